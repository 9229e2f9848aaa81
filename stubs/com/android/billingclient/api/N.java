// Stand-in for the Play Billing library's purchase (obfuscated name N); not the real library.
package com.android.billingclient.api;

import java.util.UUID;

public class N {

    final String productId;
    final String productType;
    final String token;
    volatile boolean acknowledged;

    N(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        // A local random UUID, where real purchase tokens come from Google Play.
        this.token = UUID.randomUUID().toString();
        this.acknowledged = false;
    }

    public int b() {
        return 1;
    }

    public String c() {
        return token;
    }

    public String e() {
        return productId;
    }

    public boolean f() {
        return acknowledged;
    }

    public boolean g() {
        return "subs".equals(productType);
    }
}
