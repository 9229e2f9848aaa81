// Stand-in for the Play Billing library's billing-flow params (obfuscated name G); not the real library.
package com.android.billingclient.api;

public class G {

    final Q productDetails;

    private G(Q productDetails) {
        this.productDetails = productDetails;
    }

    public static a_2 k() {
        return new a_2();
    }

    public static class a_2 {

        private Q productDetails;

        private a_2() {
        }

        public a_2 a(Q productDetails) {
            this.productDetails = productDetails;
            return this;
        }

        public G a() {
            return new G(productDetails);
        }
    }
}
