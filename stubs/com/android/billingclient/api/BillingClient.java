// Stand-in for Google Play Billing Library 1.x (com.android.billingclient.api.BillingClient).
// Play billing is a store service that is not rebuilt: this plays the store on the device. It
// keeps the products that a test adds and the purchases it has made, and answers unpaid: a
// purchase flow ends as cancelled by the user unless a test has called payNextFlow() first.
// Answers are posted to the main looper, as Play's arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingClient {

    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    // The store, shared by every client: products by SKU, purchases by token.
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private static boolean payNext = false;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    /** Test control: the store sells this product. */
    public static synchronized void addSkuDetails(SkuDetails details) {
        products.put(details.getSku(), details);
    }

    /** Test control: the next purchase flow is paid instead of cancelled. */
    public static synchronized void payNextFlow() {
        payNext = true;
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return BillingResponse.SERVICE_DISCONNECTED;
        final int code;
        final List<Purchase> made = new ArrayList<>();
        synchronized (BillingClient.class) {
            String sku = params.getSku();
            if (!products.containsKey(sku)) {
                code = BillingResponse.ITEM_UNAVAILABLE;
            } else if (owns(sku)) {
                code = BillingResponse.ITEM_ALREADY_OWNED;
            } else if (!payNext) {
                code = BillingResponse.USER_CANCELED;
            } else {
                payNext = false;
                Purchase purchase = newPurchase(sku);
                purchases.put(purchase.getPurchaseToken(), purchase);
                made.add(purchase);
                code = BillingResponse.OK;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(code, code == BillingResponse.OK ? made : null);
            }
        });
        return code;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        final int code;
        synchronized (BillingClient.class) {
            if (!ready) code = BillingResponse.SERVICE_DISCONNECTED;
            else if (purchaseToken == null || purchaseToken.isEmpty()) code = BillingResponse.DEVELOPER_ERROR;
            else code = purchases.remove(purchaseToken) != null ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final int code = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                if (products.containsKey(sku)) found.add(products.get(sku));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(code, code == BillingResponse.OK ? found : null);
            }
        });
    }

    private static boolean owns(String sku) {
        for (Purchase purchase : purchases.values()) {
            if (purchase.getSku().equals(sku)) return true;
        }
        return false;
    }

    private Purchase newPurchase(String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            String originalJson = json.toString();
            // No Play key signs here: a digest of the purchase stands for the signature.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes("UTF-8"));
            return new Purchase(originalJson, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
