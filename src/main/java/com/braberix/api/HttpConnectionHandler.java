/*
 * Sends a byte payload as an HTTP POST and collects the reply. postToUrl writes the body and
 * returns the open connection; the caller then passes that connection to readResponse to get the
 * status code, body bytes and status message.
 */
package com.braberix.api;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpConnectionHandler {

    static HttpURLConnection postToUrl(String url, byte[] payload) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

        con.setRequestMethod("POST");

        con.setRequestProperty("Accept", "*/*");

        con.setRequestProperty("Content-Type", "application/octet-stream");


        // Must be set before getOutputStream, or the connection will not accept a request body.
        con.setDoOutput(true);

        Logger.Log(LogLevel.Debug, "Sending 'POST' request to URL : " + url);

        try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
            wr.write(payload);
            wr.flush();
        }

        return con;
    }


    static HttpPostResponse readResponse(HttpURLConnection con) throws IOException {
        Logger.Log(LogLevel.Debug, "Reading response");

        // Waits for the server's reply. Codes of 400 and up make the following getInputStream call
        // throw IOException.
        int responseCode = con.getResponseCode();

        Logger.Log(LogLevel.Debug, "Response Code : " + responseCode);
        byte[] responseBytes = readFully(con.getInputStream());

        return new HttpPostResponse(responseCode, responseBytes, con.getResponseMessage());
    }


    private static byte[] readFully(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Copies up to 8192 bytes per read until read returns -1 at end of stream, so a body of
        // any length is gathered.
        while ((bytesRead = in.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }
}
