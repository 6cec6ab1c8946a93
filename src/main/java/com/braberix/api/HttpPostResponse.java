/*
 * Holds the status code, body bytes and message of one HTTP POST reply.
 */
package com.braberix.api;

class HttpPostResponse {
    final int code;
    final byte[] body;
    final String message;

    HttpPostResponse(int code, byte[] body, String message) {
        this.code = code;
        this.body = body;
        this.message = message;
    }
}
