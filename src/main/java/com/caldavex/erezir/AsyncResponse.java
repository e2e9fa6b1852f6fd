/*
 * Callback for a finished request: success receives the parsed reply, failure an error code and
 * message.
 */
package com.caldavex.erezir;

public interface AsyncResponse {
    void success(Object o);
    void failure(int errorCode, String msg);
}
