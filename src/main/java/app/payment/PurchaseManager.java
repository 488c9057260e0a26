/*
 * Bridges the game to whichever BillingProvider is attached: request methods reset the shared
 * error code and forward to the provider, and the provider reports back through this class as its
 * BillingListener. Product and purchase results are re-posted to the game thread through the
 * running AMTActivity and handed to static AMTRoot entry points, with the error recorded by
 * onError attached to purchase results. changeAPI can swap the provider at runtime, releasing the
 * old one and replaying the activity's started and resumed state on the new one. Every forwarding
 * method does nothing, or returns false, while no provider is attached.
 */
package app.payment;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

public class PurchaseManager implements BillingProvider.BillingListener {
    /**
     * Null until a provider is attached; the constructor leaves it null when no activity or
     * provider is available.
     */
    public BillingProvider provider = null;
    /**
     * Run at most once: either at once in the constructor when no provider exists, or from
     * onReady, which clears it afterwards.
     */
    public Runnable pendingCallback = null;
    /**
     * Zero means no error. Request methods reset it; onError keeps only the first non-zero code
     * until the next reset, and onPurchases hands it to the game.
     */
    public int errorCode = 0;

    public PurchaseManager(Runnable onCreateFinish) {
        BillingProvider billingProvider = null;
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null) {
            billingProvider = activity.createIapProvider(BillingProvider.ProviderType.DEFAULT);
        }

        // Without a provider there is nothing to wait for, so the caller's callback runs right
        // away.
        if (billingProvider == null) {
            if (onCreateFinish != null) {
                onCreateFinish.run();
            }
            return;
        }

        // Stored before attachProvider so that an onReady fired while the provider is being
        // attached still finds the callback.
        pendingCallback = onCreateFinish;
        attachProvider(billingProvider);
    }

    /**
     * Forwards to verifyPurchase, with payload as productState and oldProductId as info.
     */
    public void subscribe(String productId, String payload, String oldProductId, long requestId) {
        this.errorCode = 0;
        if (this.provider != null) {
            this.provider.verifyPurchase(productId, payload, oldProductId, requestId);
        }
    }

    @Override
    public void onError(int errorCode, String details) {
        // Example: with 5 stored, a later onError(7) is only logged and 5 stays, so the first
        // failure of a request is what reaches onPurchases.
        if (this.errorCode != 0) {
            AMTActivity.logDebug("amt_Bil", "Attempt to rewrite error code from " + this.errorCode + " to " + errorCode);
            return;
        }
        this.errorCode = errorCode;
        String errorMessage = provider.getErrorMessage(errorCode);
        String resultMessage = "Purchase error: " + (errorMessage != null ? errorMessage : "null");
        if (details != null) {
            resultMessage += ". Additional info: " + details;
        }
        AMTActivity.logDebug("amt_Bil", resultMessage);
    }

    @Override
    public void onReady() {
        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    @Override
    public void onProductInfo(String[] skuArray, String[] nameArray, String[] priceArray,
                              boolean[] isPurchased, long requestId) {
        // Product info carries no error argument, so a recorded error is simply cleared here.
        errorCode = 0;
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null) {
            // Results are delivered on the game thread; with no running activity nothing is
            // delivered.
            activity.runOnGameThread(() -> notifyProductInfo(skuArray, nameArray, priceArray, isPurchased, requestId));
        }
    }

    @Override
    public void onPurchases(String[] productIdArray, BillingProvider.PurchaseState[] statesArray, String[] orderIdArray,
                            byte[][] certificateArray, String[] tokenArray, long requestId) {
        // The error is copied before the reset because the lambda runs later, after errorCode may
        // have been reset by a new request.
        final int error = errorCode;
        errorCode = 0;
        // States become plain ints for the game side; a null entry also becomes 0.
        final int[] pendingStatesArray = new int[statesArray.length];
        for (int idx = 0; idx < statesArray.length; ++idx) {
            pendingStatesArray[idx] = (statesArray[idx] == BillingProvider.PurchaseState.PURCHASED) ? 1 : (statesArray[idx] == BillingProvider.PurchaseState.RESTORED ? 2 : 0);
        }
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null) {
            activity.runOnGameThread(() -> notifyPurchaseFinish(productIdArray, pendingStatesArray, orderIdArray, certificateArray, tokenArray, requestId, error));
        }
    }

    /**
     * Maps 0, 1 and 2 to the first three ProviderType constants; any other number maps to NUM and
     * fails. Also returns false when that type is already active, no activity runs, or the
     * activity cannot create it; e.g. changeAPI(0) while a DEFAULT provider is attached returns
     * false and keeps it.
     */
    public boolean changeAPI(int type) {
        BillingProvider.ProviderType providerType = BillingProvider.ProviderType.NUM;
        if (type == 0) {
            providerType = BillingProvider.ProviderType.DEFAULT;
        } else if (type == 1) {
            providerType = BillingProvider.ProviderType.YOOKASSA;
        } else if (type == 2) {
            providerType = BillingProvider.ProviderType.XSOLLA;
        }
        if (providerType == BillingProvider.ProviderType.NUM) {
            return false;
        }

        if (provider != null && provider.getProvider() == providerType) {
            return false;
        }

        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity == null) {
            return false;
        }

        BillingProvider billingProvider = activity.createIapProvider(providerType);
        if (billingProvider == null) {
            return false;
        }
        return attachProvider(billingProvider);
    }

    /**
     * Forwards to consumeItem with only the request id.
     */
    public void restore(final long requestId) {
        errorCode = 0;
        if (provider != null) {
            provider.consumeItem(requestId);
        }
    }

    /**
     * Forwards to queryItem with the product id and state.
     */
    public void consume(final String productId, final String productState, final long requestId) {
        errorCode = 0;
        if (provider != null) {
            provider.queryItem(productId, productState, requestId);
        }
    }

    public void destroy() {
        if (provider != null) {
            provider.release();
        }
    }

    public boolean isSubscriptionUpdateSupported() {
        if (provider == null) {
            return false;
        }
        return provider.isConnected();
    }

    public boolean isSubscriptionSupported() {
        if (provider == null) {
            return false;
        }
        return provider.isSupported();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (provider != null) {
            provider.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void processIntent(Intent intent) {
        if (provider != null) {
            provider.handleIntent(intent);
        }
    }

    public void resumeBilling() {
        if (provider != null) {
            provider.onResume();
        }
    }

    public void setRoot(AMTActivity activity) {
        if (provider != null) {
            provider.attachRoot(activity);
        }
    }

    public void stopBilling() {
        if (provider != null) {
            provider.onStop();
        }
    }

    /**
     * Returns the provider's isBusy value, or false without a provider.
     */
    public boolean openSubscriptionSettings() {
        if (provider == null) {
            return false;
        }
        return provider.isBusy();
    }

    public boolean onBackPressed() {
        if (provider == null) {
            return false;
        }
        return provider.onBackPressed();
    }

    public void requestProductInfo(String[] skus, String[] skuTypes, long requestId) {
        errorCode = 0;
        if (provider != null) {
            provider.requestProductInfo(skus, skuTypes, requestId);
        }
    }

    public void collectForgotten(long requestId) {
        errorCode = 0;
        if (provider != null) {
            provider.acknowledgePurchase(requestId);
        }
    }

    /**
     * The old provider is released before the new one is stored; passing null just releases the
     * old one, leaves provider null and returns false.
     */
    public final boolean attachProvider(BillingProvider newProvider) {
        if (provider != null) {
            provider.release();
        }
        provider = newProvider;
        if (provider == null) {
            return false;
        }
        // The listener is set before attachRoot and onResume so any callback fired during them
        // reaches this manager.
        provider.setListener(this);

        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null) {
            // Replays the activity's current lifecycle state, which a provider created mid-session
            // would otherwise not see.
            if (activity.isStarted()) {
                provider.attachRoot(activity);
            }
            if (activity.isResumed()) {
                provider.onResume();
            }
        }
        return true;
    }

    /**
     * Works only when AMTActivity.canLog() is true; the flag is passed to setAutoRestore
     * unchanged.
     */
    public boolean setTestMode(boolean clear) {
        if (!AMTActivity.canLog()) {
            return false;
        }
        if (provider == null) {
            return false;
        }
        return provider.setAutoRestore(clear);
    }

    public void start(String productId, String payload, long requestId) {
        errorCode = 0;
        if (provider != null) {
            provider.purchase(productId, payload, requestId);
        }
    }

    /**
     * Runs on the game thread via onProductInfo and passes the arrays to AMTRoot as received.
     */
    public static void notifyProductInfo(String[] skuArray, String[] nameArray, String[] priceArray,
                                         boolean[] isPurchased, long requestId) {
        AMTRoot.onPurchaseRequestProductInfoFinish(skuArray, nameArray, priceArray, isPurchased, requestId);
    }

    /**
     * Receives the int states and the error captured in onPurchases; runs on the game thread.
     */
    public static void notifyPurchaseFinish(
            String[] productIdArray, int[] statesArray, String[] orderIdArray,
            byte[][] certificateArray, String[] tokenArray, long requestId, int error) {
        AMTRoot.onPurchaseFinish(productIdArray, statesArray, orderIdArray, certificateArray, tokenArray, requestId, error);
    }
}
