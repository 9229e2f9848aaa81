// Stand-in for the Play Billing library's purchases query result (obfuscated name O); not the real library.
package com.android.billingclient.api;

import java.util.List;

public class O {

    private final List<N> purchases;

    O(List<N> purchases) {
        this.purchases = purchases;
    }

    public List<N> a() {
        return purchases;
    }
}
