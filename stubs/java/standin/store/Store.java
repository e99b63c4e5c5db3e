// Stands in for the app store's billing service (not served by any registry, and a real purchase
// needs the store app). It answers every purchase as unpaid; only test code can make it answer paid.
package standin.store;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The purchase flow SubscribeActivity starts. A real store shows its own purchase screen over the
 * given activity and answers later; this one answers at once, on the main looper.
 */
public final class Store {

    /**
     * Null: every purchase answers unpaid. Package-private so that only code in this package can
     * set it, which is test code (src/test/java/standin/store); nothing in the app or the start
     * sets it.
     */
    static String paidPurchaseToken = null;

    private Store() {

    }

    public interface PurchaseListener {
        /**
         * @param paid          whether the store took the payment
         * @param purchaseToken the store's proof of the purchase, for the backend; null when unpaid
         */
        void onPurchaseFinished(boolean paid, String purchaseToken);
    }

    /**
     * Asks the store to sell productId. The answer comes on the main looper, never from inside
     * this call, as the store's would.
     */
    public static void purchase(Activity activity, String productId, PurchaseListener listener) {

        final String token = paidPurchaseToken;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseFinished(token != null, token));
    }
}
