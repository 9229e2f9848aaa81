// Stand-in for the Play Billing library's consume listener (obfuscated name M); not the real library.
package com.android.billingclient.api;

public interface M {

    void a(I result, String purchaseToken);
}
