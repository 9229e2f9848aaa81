// Stand-in for the Play Billing library's acknowledge listener (obfuscated name c_2); not the real library.
package com.android.billingclient.api;

public interface c_2 {

    void a(I result);
}
