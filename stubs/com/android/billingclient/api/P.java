// Stand-in for the Play Billing library's purchases-updated listener (obfuscated name P); not the real library.
package com.android.billingclient.api;

import java.util.List;

public interface P {

    void a(I result, List<N> purchases);
}
