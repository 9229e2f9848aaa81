// Stand-in for the Play Billing library's billing client (obfuscated name g): a small local billing
// service, not the real library. It never charges; only markPaid (called by a test) adds purchases,
// and the purchase flow answers paid only for a product so marked, else "User canceled".
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class g {

    private static final List<N> PAID = new ArrayList<>();

    private final P purchasesListener;
    private volatile boolean connected;
    private volatile boolean ended;

    private g(P purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored here, while the real builder keeps it to reach the Play Store billing
     * service.
     */
    public static a_2 a(Context context) {
        return new a_2();
    }

    public static void markPaid(String productId, String productType) {
        synchronized (PAID) {
            PAID.add(new N(productId, productType));
        }
    }

    public void a(final E listener) {
        post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                // Connecting always succeeds here with code 0, whereas the real client can report
                // a failure code instead.
                listener.a(new I(0, ""));
            }
        });
    }

    public void a() {
        ended = true;
        connected = false;
    }

    public boolean b() {
        return connected && !ended;
    }

    public I a(String feature) {
        if ("subscriptions".equals(feature)) {
            return new I(0, "");
        }
        return new I(-2, "Feature not supported");
    }

    public void a(T params, final U listener) {
        final List<Q> details = new ArrayList<>();
        for (String id : params.productIds) {
            // Prices come from the id's trailing digits, so "gems250" gives "$250.00" and an id
            // without digits gives "$0.00"; the real library gets prices from Google Play.
            int start = id.length();
            while (start > 0 && Character.isDigit(id.charAt(start - 1))) {
                start--;
            }
            String digits = start < id.length() ? id.substring(start) : "0";
            String price = "$" + new BigDecimal(digits).setScale(2).toPlainString();
            details.add(new Q(id, price));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(new I(0, ""), details);
            }
        });
    }

    public I a(Activity activity, G params) {
        final P listener = purchasesListener;
        final N purchase = find(params.productDetails.b());
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (purchase != null) {
                        listener.a(new I(0, ""), Collections.singletonList(purchase));
                    } else {
                        listener.a(new I(1, "User canceled"), null);
                    }
                }
            });
        }
        return new I(0, "");
    }

    public O b(String productType) {
        List<N> result = new ArrayList<>();
        synchronized (PAID) {
            for (N purchase : PAID) {
                if (purchase.productType != null && purchase.productType.equals(productType)) {
                    result.add(purchase);
                }
            }
        }
        return new O(result);
    }

    public void a(L params, final M listener) {
        final String token = params.purchaseToken;
        final N purchase = find(token);
        synchronized (PAID) {
            PAID.remove(purchase);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(result(purchase), token);
            }
        });
    }

    public void a(b_2 params, final c_2 listener) {
        final N purchase = find(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(result(purchase));
            }
        });
    }

    /** A marked purchase by its token, or by its product id. */
    private static N find(String key) {
        synchronized (PAID) {
            for (N purchase : PAID) {
                // Matching by product id as well as by token differs from the real library, which
                // acknowledges and consumes only by purchase token.
                if (purchase.token.equals(key) || purchase.productId.equals(key)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static I result(N purchase) {
        return purchase != null ? new I(0, "") : new I(8, "Item not owned");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class a_2 {

        private P purchasesListener;

        private a_2() {
        }

        public a_2 b() {
            return this;
        }

        public a_2 a(P listener) {
            this.purchasesListener = listener;
            return this;
        }

        public g a() {
            return new g(purchasesListener);
        }
    }
}
