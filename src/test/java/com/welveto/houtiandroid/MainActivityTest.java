/*
 * Drives MainActivity under Robolectric the way the page would: it calls the object registered on
 * the WebView as "androidMessageHandlers" and reads back what the WebView was last told to load.
 * Each test calls launch() first, which records the URL loaded during create and then runs the
 * rest of the lifecycle and the main looper. Replies from the activity arrive through callbacks
 * that the billing and ad stubs post to the main looper, so answer() idles the looper before it
 * reads the reply. Purchases and the flow outcome live in static fields of BillingClient, and each
 * test sets them itself.
 */
package com.welveto.houtiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/** What the app does for the game page, driven as the page drives it: through the bridge on the launched app's WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * What the WebView was last told to load once launch() has run, as the first test checks.
     */
    private static final String RESUME = "javascript:mc.nativeApp.onResume()";
    /**
     * Opening of every reply to the page; the argument and the closing parenthesis follow, e.g.
     * CALLBACK + "'success')".
     */
    private static final String CALLBACK = "javascript:mc.nativeApp.callback(";

    private ActivityController<MainActivity> controller;
    private WebView webView;
    /**
     * The bridge object the page's JavaScript calls, taken from the WebView shadow after launch.
     */
    private MainActivity.ScriptHandler page;
    /**
     * The first URL, loaded during create, before the later lifecycle steps load RESUME over it.
     */
    private String launchUrl;

    /**
     * Both fields are static, so without this a purchase or an OK flow result set by one test
     * could carry into the next.
     */
    @Before
    public void resetBillingService() {
        BillingClient.owned.clear();
        BillingClient.flowResponse = BillingClient.BillingResponse.USER_CANCELED;
    }

    /**
     * Reads the launch URL right after create, because the later steps load RESUME and would
     * replace the last loaded URL.
     */
    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        webView = controller.get().findViewById(R.id.webView);
        launchUrl = shadowOf(webView).getLastLoadedUrl();
        controller.start().postCreate(null).resume().visible();
        // Runs whatever was posted to the main looper during launch, which is where the billing
        // and ad stubs deliver their callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast holds only if the activity registers a MainActivity.ScriptHandler under this
        // name.
        page = (MainActivity.ScriptHandler) shadowOf(webView).getJavascriptInterface("androidMessageHandlers");
        return controller.get();
    }

    /** What the WebView is told to load after the page's call, once the main looper has run; "about:blank" for nothing. */
    private String answer(Runnable pageCall) {
        // Blanking first is what makes an unanswered call read as about:blank rather than as an
        // older reply.
        webView.loadUrl("about:blank");
        pageCall.run();
        // Replies come from callbacks that are posted to the looper, so they exist only after it
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Calls the activity's WebViewClient directly with a minimal GET request for url; null means
     * the client leaves the request to the WebView.
     */
    private WebResourceResponse request(String url) {
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // Marks the request as a subresource rather than a page navigation.
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /**
     * A token saved before launch shows up in the launch URL next to a device id that must parse
     * as a UUID. The same id returns after a full teardown and relaunch, so it is kept rather than
     * made anew for each launch.
     */
    @Test
    public void launchShowsTheGamePageWithTokenAndTheSameDeviceId() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Common.writeLoginToken("T1");
        MainActivity activity = launch();
        String prefix = "file:///android_asset/index.html?launch=1&token=T1&device_id=";
        assertTrue(launchUrl, launchUrl.startsWith(prefix));
        // UUID.fromString throws on a malformed id, and that throw is the check.
        UUID.fromString(launchUrl.substring(prefix.length()));
        assertTrue(webView.getSettings().getJavaScriptEnabled() && webView.getSettings().getDomStorageEnabled());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // The resume load replaces the launch URL, which is why launch() reads launchUrl after
        // create.
        assertEquals(RESUME, shadowOf(webView).getLastLoadedUrl());
        // The first activity is fully destroyed before the second launch, so a matching id must
        // come from storage that outlives it.
        controller.pause().stop().destroy();
        String first = launchUrl;
        launch();
        assertEquals(first, launchUrl);
    }

    @Test
    public void loginTokenIsKeptInPreferences() {
        launch();
        assertNull(page.getLoginToken());
        page.setLoginToken("T1");
        assertEquals("T1", page.getLoginToken());
        page.setLoginToken("T2");
        assertEquals("T2", page.getLoginToken());
        assertEquals("T2", RuntimeEnvironment.getApplication()
                .getSharedPreferences("mchouti", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void registrationIdReachesPageAndLaunchUrl() {
        Common.writeFCMToken("F1");
        launch();
        assertEquals("F1", page.getFCMRegistorationId());
        assertTrue(launchUrl, launchUrl.startsWith("file:///android_asset/index.html?launch=1&registration_id=F1&device_id="));
    }

    @Test
    public void zeroReadsBackAsNoneAndStaysOutOfTheLaunchUrl() {
        Common.writeLoginToken("0");
        Common.writeFCMToken("0");
        launch();
        assertNull(page.getLoginToken());
        assertNull(page.getFCMRegistorationId());
        assertFalse(launchUrl, launchUrl.contains("token=") || launchUrl.contains("registration_id="));
    }

    @Test
    public void actorsAreKept() {
        launch();
        assertEquals("", page.getActors());
        page.setActors("[1,2]");
        assertEquals("[1,2]", page.getActors());
        page.setActors("[3]");
        assertEquals("[3]", page.getActors());
    }

    @Test
    public void purchaseAnswersThePage() {
        launch();
        BillingClient.flowResponse = BillingClient.BillingResponse.OK;
        assertEquals(CALLBACK + "'success')", answer(() -> page.purchase("gem")));
        assertEquals("gem", BillingClient.owned.get(0).getSku());
        BillingClient.flowResponse = BillingClient.BillingResponse.USER_CANCELED;
        assertEquals(CALLBACK + "'cancel')", answer(() -> page.purchase("coin")));
        // Still 1, because the cancelled coin flow bought nothing.
        assertEquals(1, BillingClient.owned.size());
    }

    @Test
    public void failedFlowIsAnErrorWithItsCodeAndASecondAnswerIsIgnored() {
        MainActivity activity = launch();
        BillingClient.flowResponse = 6;
        assertEquals(CALLBACK + "'error,6')", answer(() -> page.purchase("gem")));
        assertEquals("about:blank", answer(() -> activity.onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Collections.singletonList(new Purchase("gem", "t1")))));
    }

    @Test
    public void unconsumedItemsListOwnedPurchases() throws Exception {
        launch();
        assertEquals(CALLBACK + "[])", answer(() -> page.checkUnsuedItems()));
        BillingClient.owned.add(new Purchase("gem", "t1"));
        BillingClient.owned.add(new Purchase("coin", "t2"));
        String url = answer(() -> page.checkUnsuedItems());
        // Cuts off the CALLBACK prefix and the trailing ')', e.g. "...callback([])" leaves "[]".
        JSONArray items = new JSONArray(url.substring(CALLBACK.length(), url.length() - 1));
        assertEquals(2, items.length());
        assertEquals("coin", items.getJSONObject(1).getString("product_id"));
        assertTrue(items.getJSONObject(1).getString("receipt").contains("t2"));
        assertTrue(items.getJSONObject(1).has("signature"));
    }

    @Test
    public void consumeTakesTheListedPurchases() {
        launch();
        BillingClient.owned.add(new Purchase("gem", "t1"));
        BillingClient.owned.add(new Purchase("coin", "t2"));
        BillingClient.owned.add(new Purchase("gem", "t3"));
        // The query comes first, because the next test shows that a consume request without a
        // prior query gets no reply.
        answer(() -> page.checkUnsuedItems());
        assertEquals(CALLBACK + "'')", answer(() -> page.requestConsumePurchase("t1,t3")));
        String next = answer(() -> page.checkUnsuedItems());
        assertTrue(next, next.contains("t2") && !next.contains("t1") && !next.contains("t3"));
    }

    @Test
    public void consumeNeedsAQueryAndAnOwnedToken() {
        launch();
        BillingClient.owned.add(new Purchase("gem", "t1"));
        assertEquals("about:blank", answer(() -> page.requestConsumePurchase("t1")));
        answer(() -> page.checkUnsuedItems());
        assertEquals("about:blank", answer(() -> page.requestConsumePurchase("t9")));
        assertEquals(1, BillingClient.owned.size());
    }

    @Test
    public void rewardVideoPlaysAndTheNextIsLoaded() {
        launch();
        assertEquals(CALLBACK + "'complete')", answer(() -> page.playRewardVideo()));
        assertEquals(CALLBACK + "'complete')", answer(() -> page.playRewardVideo()));
    }

    @Test
    public void videoClosedWithoutRewardIsCancelAndNoneLoadedPlaysNothing() {
        MainActivity activity = launch();
        // Calling onRewardedVideoAdClosed directly, with no reward earned, gives 'cancel'.
        assertEquals(CALLBACK + "'cancel')", answer(activity::onRewardedVideoAdClosed));
        ShadowLog.clear();
        // Both plays run before the looper idles; the first show() clears loaded at once, so the
        // second finds nothing loaded and only one onRewardedVideoAdOpened is logged under the tag
        // "reward".
        answer(() -> {
            page.playRewardVideo();
            page.playRewardVideo();
        });
        assertEquals(1, ShadowLog.getLogsForTag("reward").stream().filter(l -> l.msg.equals("onRewardedVideoAdOpened")).count());
    }

    @Test
    public void browserOpensTheUrl() {
        MainActivity activity = launch();
        page.callBrowser("https://example.com/news");
        page.callBrowser("https://example.com/help");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/help", intent.getDataString());
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void gameFilesAreServedFromAssets() throws Exception {
        launch();
        WebResourceResponse json = request("https://rpgmv/data/t.json");
        assertEquals("application/json", json.getMimeType());
        assertEquals("*", json.getResponseHeaders().get("Access-Control-Allow-Origin"));
        // data/t.json must exist as an asset holding {}; trim drops any trailing whitespace.
        assertEquals("{}", new String(json.getData().readAllBytes()).trim());
        assertEquals("image/png", request("https://rpgmv/img/t.png").getMimeType());
        assertEquals("audio/mp4", request("https://rpgmv/audio/t.m4a").getMimeType());
        assertEquals("", request("https://rpgmv/index.html").getMimeType());
    }

    @Test
    public void otherRequestsGetDefaultHandling() {
        launch();
        assertNull(request("https://rpgmv/data/none.json"));
        assertNull(request("https://example.com/index.html"));
    }
}
