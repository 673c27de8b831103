/*
 * Wraps a Play billing client for one activity. The constructor builds the client with this object
 * as its purchase listener and connects at once, telling the BillingUpdatesListener when setup
 * succeeds. Purchase, consume and SKU-detail requests go through executeServiceRequest, which runs
 * them now if connected, or else starts a new connection and runs them once setup succeeds.
 * Purchase results come back in onPurchasesUpdated and are sorted into updated, cancelled or
 * failed. mIsServiceConnected is the shared state that decides between running a request and
 * reconnecting.
 */
package com.lornerix.signin2.util;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the connection to Play billing and hands its results to a BillingUpdatesListener. A call
 * made while disconnected reconnects first and runs once the connection is set up.
 */
public class BillingManager implements PurchasesUpdatedListener {
    public static final String TAG = "BillingManager";

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result, String sku, String attach, String orderId);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchasesCancelled();

        void onPurchasesFailed(int responseCode);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private BillingClient mBillingClient;
    /**
     * True only between a setup answered with OK and the next disconnect or destroy; read by
     * executeServiceRequest.
     */
    private boolean mIsServiceConnected = false;

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();

        // onBillingClientSetupFinished is reported only for an OK setup; a failed setup calls no
        // listener method.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated: " + resultCode);
        if (resultCode == BillingClient.BillingResponse.OK) {
            // A null purchase list is replaced by an empty one, so the listener never receives
            // null on success.
            mBillingUpdatesListener.onPurchasesUpdated(purchases != null ? purchases : new ArrayList<Purchase>());
        } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
            mBillingUpdatesListener.onPurchasesCancelled();
        } else {
            mBillingUpdatesListener.onPurchasesFailed(resultCode);
        }
    }

    public void initiatePurchaseFlow(final String skuId, final String skuType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(skuType).build();
                mBillingClient.launchBillingFlow(mActivity, params);
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final String sku, final String attach, final String orderId) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The consume callback gives only the response code and token, so sku, attach and
                // orderId are carried in through the final parameters and handed back together in
                // onConsumeFinished.
                mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String token) {
                        mBillingUpdatesListener.onConsumeFinished(token, responseCode, sku, attach, orderId);
                    }
                });
            }
        });
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                // SKU details go straight to the caller's listener, not to
                // mBillingUpdatesListener.
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    public void destroy() {
        // The null check makes a second destroy call only reset the flag.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        mIsServiceConnected = false;
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.i(TAG, "Setup finished. Response code: " + billingResponseCode);
                // A non-OK setup leaves the flag false and drops executeOnSuccess; the next
                // request tries to connect again.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // The flag is set before the pending request runs, so a request made from
                    // inside it runs directly instead of starting another connection.
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing is retried on its own; the next request reconnects through
                // executeServiceRequest.
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }
}
