/*
 * Reports an HTTP response as an AppException titled with its code and message.
 */
package app.http;

import network.Response;

public final class HttpException extends AppException {

    public final transient Response response;


    public HttpException(Response response) {
        super("HTTP " + response.code + " " + response.message);
        this.response = response;
    }
}
