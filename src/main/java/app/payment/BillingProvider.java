/*
 * Declares the contract a purchase backend fulfils: activity lifecycle hooks, request methods that
 * mostly take a caller-chosen requestId, and a nested BillingListener through which results are
 * reported. A provider is given its listener with setListener, bound to an activity with
 * attachRoot and freed with release; PurchaseManager drives this sequence. The onProductInfo and
 * onPurchases callbacks also carry a requestId.
 */
package app.payment;

import android.content.Intent;

import com.evriren.AMTActivity;

public interface BillingProvider {

    enum ProviderType {
        DEFAULT,
        YOOKASSA,
        XSOLLA,
        /**
         * NUM is not a real backend; PurchaseManager.changeAPI uses it as the value for an unknown
         * type number.
         */
        NUM;
    }

    /**
     * PurchaseManager turns these into ints for the game: PURCHASED becomes 1, RESTORED 2 and
     * CANCELED 0.
     */
    enum PurchaseState {
        PURCHASED,
        CANCELED,
        RESTORED
    }

    interface BillingListener {
        void onReady();
        void onError(int errorCode, String details);
        void onProductInfo(String[] skuArray, String[] nameArray, String[] priceArray,
                            boolean[] isPurchased, long requestId);
        void onPurchases(String[] productIdArray, PurchaseState[] statesArray, String[] orderIdArray,
                          byte[][] certificateArray, String[]  tokenArray, long requestId);

        /**
         * Listener whose methods all do nothing, for places that need a non-null listener but
         * ignore results.
         */
        BillingListener EMPTY_LISTENER = new BillingListener() {
            @Override
            public void onReady(){}
            @Override
            public void onError(int errorCode, String details){}
            @Override
            public void onProductInfo(String[] skuArray, String[] nameArray,
                                       String[] priceArray, boolean[] isPurchased, long requestId){}
            @Override
            public void onPurchases(String[] productIdArray, PurchaseState[] statesArray, String[] orderIdArray,
                                     byte[][] certificateArray, String[]  tokenArray, long requestId){}
        };
    }

    // Provider
    ProviderType getProvider();

    void release();
    void setListener(BillingListener billingListener);
    /**
     * PurchaseManager calls this on attach only while the running activity is started, and again
     * through setRoot.
     */
    void attachRoot(AMTActivity amtActivity);

    boolean isSupported();
    boolean isConnected();
    boolean isAvailable();
    boolean isBusy();
    /**
     * Returns true when the provider's own screen took the back press, so the game does not get it.
     */
    boolean onBackPressed();

    /**
     * PurchaseManager calls this on attach when the activity is already resumed, so a provider
     * swapped in mid-session still gets the resume signal.
     */
    void onResume();
    void onStop();

    void handleIntent(Intent data);
    void handleActivityResult(int requestCode, int resultCode, Intent data);
    String getErrorMessage(int errorCode);

    // Actions
    boolean verifyPurchase(String product, String productState, String info, long requestId);
    boolean requestProductInfo(String[] skuArray, String[] itemTypeArray, long requestId);
    boolean consumeItem(long requestId);
    boolean setAutoRestore(boolean clear);
    boolean purchase(String productId, String payload, long requestId);
    boolean queryItem(String productId, String productState, long requestId);
    boolean acknowledgePurchase(long requestId);
}
