/*
 * Helpers for two formats: mapToXML builds command XML as text, while toStrings, toBytes and toMap
 * turn frame data between maps of strings and UTF-8 JSON. Frame uses the last three. A decoding
 * failure is raised as IOException so that the reader treats it like a broken stream.
 */
package com.braberix.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes commands as XML, and frame data as JSON with string values.
 */
public final class Parser {
    private Parser() {
    }

    /**
     * A command element holding one child element per map entry, such as
     * {@code <getReport><name>EMVConfiguration</name></getReport>}. A null map gives an empty command.
     */
    public static String mapToXML(String command, Map<?, ?> map) {
        StringBuilder xml = new StringBuilder("<").append(command).append('>');
        if (map != null) {
            // Children follow the map's iteration order; a value of A&B is written as A&amp;B, and
            // a null value as the text null.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                xml.append('<').append(entry.getKey()).append('>')
                        .append(escape(String.valueOf(entry.getValue())))
                        .append("</").append(entry.getKey()).append('>');
            }
        }
        return xml.append("</").append(command).append('>').toString();
    }

    private static String escape(String text) {
        // & is replaced first, so the entities added for < and > are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> toStrings(Map<?, ?> map) {
        // LinkedHashMap keeps the caller's entry order; a null key or value becomes the string
        // null.
        Map<String, String> strings = new LinkedHashMap<>();
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                strings.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return strings;
    }

    static byte[] toBytes(Map<String, String> data) {
        return new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8);
    }

    static Map<String, String> toMap(byte[] bytes) throws IOException {
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            Map<String, String> data = new LinkedHashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each key is read back with getString, and a JSONException from any entry fails
                // the whole frame.
                data.put(key, json.getString(key));
            }
            return data;
        } catch (JSONException e) {
            throw new IOException("Unreadable data: " + e.getMessage(), e);
        }
    }
}
