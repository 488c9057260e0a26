/*
 * Runs purchase flows through a launched MainActivity against the local EnjoylixServer and the
 * payment WebView it opens. Each outcome is read from the onPurchaseFinish text that
 * Launcher.await returns for a prefix. Pressing back, or a payment result sent through the page's
 * AndroidPaymentBridge, ends a purchase. Refused starts end at once with final code 4, or with 2
 * when the server knows no devices.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.evriren.AMTRoot;
import com.evriren.MainActivity;
import com.evriren.host.EnjoylixServer;
import com.evriren.host.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManager2Test {
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Launcher.launch();
    }

    /**
     * Returns the first WebView child of the main layout, or null when none is attached, so it
     * tells whether the payment page is open.
     */
    WebView page() {
        ViewGroup layout = activity.getMainLayout();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof WebView) {
                return (WebView) layout.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void productInfoAnswersTheKnownProductsOnly() throws Exception {
        Launcher.play("AMTRoot.purchaseRequestProductInfo [coins_small, nope, coins_big] [a, b, c] 21");
        String info = Launcher.await("onPurchaseRequestProductInfoFinish");
        // Known ids may come back in either order. The unknown nope is dropped, each known id gets
        // false in the fourth list, and 21 is echoed last.
        assertTrue(info, info.matches(".*\\[coins_(small|big), coins_(small|big)\\], \\[.*\\], \\[.*\\], \\[false, false\\], 21\\)"));
        assertTrue(info.contains("Small coin pack") && info.contains("Big coin pack") && info.contains("100 coins")
                && info.contains("450 coins") && !info.contains("nope"));
    }

    @Test
    public void purchaseOpensThePaymentPageAndBackFinishesIt() throws Exception {
        // This returns true only while a payment page is open.
        assertFalse(AMTRoot.purchaseOpenSubscriptionSettings());
        Launcher.play("AMTRoot.purchaseStart \"coins_small\" \"order-1\" 31");
        Launcher.settleUntil(() -> page() != null, 5000);
        assertTrue(AMTRoot.purchaseOpenSubscriptionSettings());
        String url = page().getUrl();
        assertTrue(url, url.matches("http://127.0.0.1:8631/enjoylix/pay\\?transaction_id=.+&return_type=post_message"));
        // Back closes the page and finishes the purchase with status 0, no transaction and final
        // code 0.
        Launcher.play("back");
        assertNull(page());
        assertEquals("onPurchaseFinish([coins_small], [0], [order-1], [], [], 31, 0)", Launcher.await("onPurchaseFinish"));
    }

    @Test
    public void onlyAPaymentThePageReportsIsAPurchase() throws Exception {
        AMTRoot.purchaseStart("coins_big", "order-3", 33);
        Launcher.settleUntil(() -> page() != null, 5000);
        // Takes the transaction id from the page URL, from after transaction_id= up to the last
        // ampersand.
        String transaction = page().getUrl().replaceAll(".*transaction_id=(.*)&.*", "$1");
        EnjoylixServer.pay(transaction);
        // Calls onPaymentResult on the page's bridge object by reflection, as page script would,
        // with status 1; setAccessible lets the call through whatever access the method has.
        Object bridge = shadowOf(page()).getJavascriptInterface("AndroidPaymentBridge");
        Method result = bridge.getClass().getDeclaredMethod("onPaymentResult", int.class, String.class);
        result.setAccessible(true);
        result.invoke(bridge, 1, transaction);
        assertEquals("onPurchaseFinish([coins_big], [1], [order-3], [" + transaction + "], [], 33, 0)", Launcher.await("onPurchaseFinish"));
        assertNotNull(Launcher.await("onEnjoylixBalanceChanged(550"));
    }

    @Test
    public void refusedPurchasesReportTheErrorAndACancelledState() throws Exception {
        AMTRoot.purchaseStart("coins_small", "a", 43);
        AMTRoot.purchaseStart("coins_big", "b", 44);
        // A second start while the first purchase is still pending is refused at once with code 4.
        // The first purchase is then finished with back.
        assertEquals("onPurchaseFinish([coins_big], [0], [b], [], [], 44, 4)", Launcher.await("onPurchaseFinish([coins_big]"));
        Launcher.settleUntil(() -> page() != null, 5000);
        activity.onBackPressed();
        assertNotNull(Launcher.await("onPurchaseFinish([coins_small], [0], [a]"));
        // Each start below is expected to be refused with code 4: request number 0, the unknown id
        // nope, starter_bundle, and a start after the login manager is destroyed.
        AMTRoot.purchaseStart("coins_big", "c", 0);
        assertEquals("onPurchaseFinish([coins_big], [0], [c], [], [], 0, 4)", Launcher.await("onPurchaseFinish([coins_big], [0], [c]"));
        AMTRoot.purchaseStart("nope", "u", 41);
        assertEquals("onPurchaseFinish([nope], [0], [u], [], [], 41, 4)", Launcher.await("onPurchaseFinish([nope]"));
        AMTRoot.purchaseStart("starter_bundle", "p", 42);
        assertEquals("onPurchaseFinish([starter_bundle], [0], [p], [], [], 42, 4)", Launcher.await("onPurchaseFinish([starter_bundle]"));
        activity.getLoginManager().destroy(activity);
        AMTRoot.purchaseStart("coins_big", "d", 45);
        assertEquals("onPurchaseFinish([coins_big], [0], [d], [], [], 45, 4)", Launcher.await("onPurchaseFinish([coins_big], [0], [d]"));
    }

    @Test
    public void serverRefusingTheSignInCancelsWithANetworkError() throws Exception {
        // With no devices known to the server, the start ends with code 2 and no page is opened.
        EnjoylixServer.devices.clear();
        AMTRoot.purchaseStart("coins_small", "s", 51);
        assertEquals("onPurchaseFinish([coins_small], [0], [s], [], [], 51, 2)", Launcher.await("onPurchaseFinish"));
        assertNull(page());
    }
}
