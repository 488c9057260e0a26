package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.evriren.AMTRoot;
import com.evriren.MainActivity;
import com.evriren.host.EngineStub;
import com.evriren.host.EnjoylixServer;
import com.evriren.host.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManager2Test {
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Launcher.launch();
    }

    static String await(String prefix) {
        Launcher.settleUntil(() -> EngineStub.calls.stream().anyMatch(call -> call.startsWith(prefix)), 10000);
        return EngineStub.calls.stream().filter(call -> call.startsWith(prefix)).findFirst().orElse(null);
    }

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
        String info = await("onPurchaseRequestProductInfoFinish");
        assertTrue(info, info.matches(".*\\[coins_(small|big), coins_(small|big)\\], \\[.*\\], \\[.*\\], \\[false, false\\], 21\\)"));
        assertTrue(info.contains("Small coin pack") && info.contains("Big coin pack") && info.contains("100 coins")
                && info.contains("450 coins") && !info.contains("nope"));
    }

    @Test
    public void purchaseOpensThePaymentPageAndBackFinishesIt() throws Exception {
        Launcher.play("AMTRoot.purchaseStart \"coins_small\" \"order-1\" 31");
        Launcher.settleUntil(() -> page() != null, 5000);
        String url = page().getUrl();
        assertTrue(url, url.matches("http://127.0.0.1:8631/enjoylix/pay\\?transaction_id=.+&return_type=post_message"));
        Launcher.play("back");
        assertNull(page());
        String transaction = url.replaceAll(".*transaction_id=(.*)&.*", "$1");
        assertEquals("onPurchaseFinish([coins_small], [1], [order-1], [" + transaction + "], [], 31, 0)", await("onPurchaseFinish"));
    }

    @Test
    public void otherCallsAnswerAsTheirJoinedMembers() {
        assertFalse(AMTRoot.purchaseChangeAPI(0));
        assertFalse(AMTRoot.purchaseChangeAPI(1));
        assertFalse(AMTRoot.purchaseIsSubscriptionSupported());
        assertFalse(AMTRoot.purchaseIsSubscriptionUpdateSupported());
        assertFalse(AMTRoot.purchaseSetTestMode(true));
        assertFalse(AMTRoot.purchaseOpenSubscriptionSettings());
        AMTRoot.purchaseStart("coins_small", "order-2", 32);
        assertTrue(AMTRoot.purchaseOpenSubscriptionSettings());
    }

    @Test
    public void refusedPurchasesReportTheErrorAndACancelledState() throws Exception {
        AMTRoot.purchaseStart("coins_small", "a", 43);
        AMTRoot.purchaseStart("coins_big", "b", 44);
        assertEquals("onPurchaseFinish([coins_big], [0], [b], [], [], 44, 4)", await("onPurchaseFinish([coins_big]"));
        Launcher.settleUntil(() -> page() != null, 5000);
        activity.onBackPressed();
        assertNotNull(await("onPurchaseFinish([coins_small], [1], [a]"));
        AMTRoot.purchaseStart("coins_big", "c", 0);
        assertEquals("onPurchaseFinish([coins_big], [0], [c], [], [], 0, 4)", await("onPurchaseFinish([coins_big], [0], [c]"));
        AMTRoot.purchaseStart("nope", "u", 41);
        assertEquals("onPurchaseFinish([nope], [0], [u], [], [], 41, 4)", await("onPurchaseFinish([nope]"));
        AMTRoot.purchaseStart("starter_bundle", "p", 42);
        assertEquals("onPurchaseFinish([starter_bundle], [0], [p], [], [], 42, 4)", await("onPurchaseFinish([starter_bundle]"));
        activity.getLoginManager().destroy(activity);
        AMTRoot.purchaseStart("coins_big", "d", 45);
        assertEquals("onPurchaseFinish([coins_big], [0], [d], [], [], 45, 4)", await("onPurchaseFinish([coins_big], [0], [d]"));
    }

    @Test
    public void serverRefusingTheSignInCancelsWithANetworkError() throws Exception {
        EnjoylixServer.devices.clear();
        AMTRoot.purchaseStart("coins_small", "s", 51);
        assertEquals("onPurchaseFinish([coins_small], [0], [s], [], [], 51, 2)", await("onPurchaseFinish"));
        assertNull(page());
    }
}
