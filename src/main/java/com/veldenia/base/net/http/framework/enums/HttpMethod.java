/*
 * Lists the two request methods, GET and POST, each tagged with a private integer code.
 */
package com.veldenia.base.net.http.framework.enums;

public enum HttpMethod {

    GET(0), POST(1);

    private int code;

    private HttpMethod(int code) {
        this.code = code;
    }

}
