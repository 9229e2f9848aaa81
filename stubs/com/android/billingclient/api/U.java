// Stand-in for the Play Billing library's product-details listener (obfuscated name U); not the real library.
package com.android.billingclient.api;

import java.util.List;

public interface U {

    void a(I result, List<Q> details);
}
