// Stand-in for the Play Billing library's billing result (obfuscated name I); not the real library.
package com.android.billingclient.api;

public class I {

    private final int code;
    private final String message;

    public I(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int b() {
        return code;
    }

    public String a() {
        return message;
    }
}
