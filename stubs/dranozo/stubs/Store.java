package dranozo.stubs;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here: every purchase
 * answers unpaid. Not the real store.
 */
public class Store {
    public interface PurchaseCallback {
        /** receipt is the store's receipt of a paid purchase, or null when nothing was paid. */
        void onResult(String receipt);
    }

    public static Store instance = new Store();

    public void purchase(Activity activity, String productId, PurchaseCallback callback) {
        callback.onResult(null);
    }
}
