// Stand-in for the Play Billing library's consume params (obfuscated name L); not the real library.
package com.android.billingclient.api;

public class L {

    final String purchaseToken;

    private L(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {

        private String purchaseToken;

        private a_2() {
        }

        public a_2 a(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public L a() {
            return new L(purchaseToken);
        }
    }
}
