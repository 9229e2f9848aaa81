// Stand-in for the Play Billing library's product details (obfuscated name Q); not the real library.
package com.android.billingclient.api;

public class Q {

    private final String productId;
    private final String price;

    Q(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String b() {
        return productId;
    }

    public String a() {
        return price;
    }
}
