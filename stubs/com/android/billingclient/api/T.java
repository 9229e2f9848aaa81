// Stand-in for the Play Billing library's product query params (obfuscated name T); not the real library.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class T {

    final List<String> productIds;
    final String productType;

    private T(List<String> productIds, String productType) {
        this.productIds = productIds;
        this.productType = productType;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {

        private List<String> productIds = new ArrayList<>();
        private String productType;

        private a_2() {
        }

        public a_2 a(List<String> productIds) {
            this.productIds = new ArrayList<>(productIds);
            return this;
        }

        public a_2 a(String productType) {
            this.productType = productType;
            return this;
        }

        public T a() {
            return new T(new ArrayList<>(productIds), productType);
        }
    }
}
