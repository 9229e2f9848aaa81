// Stand-in for the Play Billing library's setup listener (obfuscated name E); not the real library.
package com.android.billingclient.api;

public interface E {

    void a();

    void a(I result);
}
