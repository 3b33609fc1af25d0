// Stand-in for the Play Billing library's client; the billing service is not rebuilt.
// It answers unpaid, later on the main thread like the real service: a launched flow ends
// with flowResponse and no purchase. Only a test's own call sets flowResponse or adds to owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /** The owned, unconsumed purchases the service holds. */
    public static final List<Purchase> owned = new ArrayList<>();
    /** How a launched flow ends; with OK the service sells the item. */
    public static int flowResponse = BillingResponse.USER_CANCELED;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Always reports OK and never calls onBillingServiceDisconnected, unlike a real service.
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        final int response = flowResponse;
        handler.post(() -> {
            if (response != BillingResponse.OK) {
                listener.onPurchasesUpdated(response, null);
                return;
            }
            Purchase purchase = new Purchase(params.getSku(), UUID.randomUUID().toString());
            owned.add(purchase);
            listener.onPurchasesUpdated(response, Collections.singletonList(purchase));
        });
        return BillingResponse.OK;
    }

    /**
     * skuType is ignored here and every owned purchase is returned; the library filters by type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned));
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        handler.post(() -> {
            boolean consumed = owned.removeIf(p -> p.getPurchaseToken().equals(purchaseToken));
            consumeListener.onConsumeResponse(consumed ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED, purchaseToken);
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
