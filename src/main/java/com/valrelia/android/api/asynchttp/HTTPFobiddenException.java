/*
 * A checked HttpException for a 403 response; it carries only a message.
 */
package com.valrelia.android.api.asynchttp;

import org.apache.http.HttpException;

/**
 * An HTTP 403 answer.
 */
public class HTTPFobiddenException extends HttpException {
    public HTTPFobiddenException(String message) {
        super(message);
    }
}
