// Stand-in for the Play Billing library's acknowledge params (obfuscated name b_2); not the real library.
package com.android.billingclient.api;

public class b_2 {

    final String purchaseToken;

    private b_2(String purchaseToken) {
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

        public b_2 a() {
            return new b_2(purchaseToken);
        }
    }
}
