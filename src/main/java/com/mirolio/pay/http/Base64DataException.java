package com.mirolio.pay.http;

import java.io.IOException;

/**
 * Indicates unexpected or unreadable Base64 data.
 */
public class Base64DataException extends IOException {
    public Base64DataException(String detailMessage) {
        super(detailMessage);
    }
}
