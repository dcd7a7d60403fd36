// Stand-in for the SDK's backend (test/example only): a request the server refuses, with its HTTP status.
package com.jaltezo.backend;

final class HttpError extends RuntimeException {
    final int status;

    HttpError(int status, String message) {
        super(message);
        this.status = status;
    }
}
