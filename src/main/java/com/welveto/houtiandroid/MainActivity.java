package com.welveto.houtiandroid;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, RewardedVideoAdListener {
    /**
     * AssetWebViewClient intercepts requests with this prefix and strips it to get the asset path;
     * the three longer prefixes below only choose the MIME type.
     */
    protected final String MV_REQUEST_URL = "https://rpgmv/";
    protected final String MV_REQUEST_DATA_URL = "https://rpgmv/data/";
    protected final String MV_REQUEST_IMAGE_URL = "https://rpgmv/img/";
    protected final String MV_REQUEST_AUDIO_URL = "https://rpgmv/audio/";
    private WebView webView;
    /**
     * JSON form of the last queried purchases, built in the billing callback and read later in a
     * Runnable posted to the WebView.
     */
    private JSONArray purchaseJsonList;
    private BillingClient mBillingClient;
    /**
     * Set only by checkUnsuedPurchaseItems; consumePurchases returns early while it is still null.
     */
    private List<Purchase> purchaseList = null;
    /**
     * False while consumePurchases is issuing consume requests and true once the loop ends;
     * onCompleteConsume notifies the page only when it is true.
     */
    private Boolean isFinishConsume;
    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Empty while a purchase flow waits for its result; once set, further onPurchasesUpdated calls
     * are ignored until execPurchase clears it again.
     */
    private String purchasesUpdatedResult = "";
    /**
     * Set by onRewarded or onRewardedVideoCompleted and read when the ad closes, to report
     * complete or cancel.
     */
    private Boolean isRewarded = false;

    /**
     * Bridge object exposed to page JavaScript. Its methods run on a WebView background thread, so
     * the ones that touch the activity UI post their work to the Handler; setHandler must be
     * called before playRewardVideo or callBrowser runs.
     */
    public class ScriptHandler {
        Handler handler;

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        /***
         * ログイントークン
         */
        @JavascriptInterface
        public void setLoginToken(String token) {
            Common.writeLoginToken(token);
        }

        @JavascriptInterface
        public String getLoginToken() {
            return Common.readLoginToken();
        }

        /***
         * リモートプッシュ通知用FCMトークン
         */
        @JavascriptInterface
        public String getFCMRegistorationId() {
            return Common.readFCMToken();
        }

        /***
         * 未消費アイテム
         */
        @JavascriptInterface
        public void checkUnsuedItems() {
            // The result does not come back as a return value; it arrives later as a JSON array
            // through mc.nativeApp.callback.
            MainActivity.this.checkUnsuedPurchaseItems();
        }

        @JavascriptInterface
        public void requestConsumePurchase(String tokens) {
            // Expects a comma-separated list of purchase tokens; checkUnsuedItems must have run
            // first so that purchaseList is filled.
            MainActivity.this.consumePurchases(tokens);
        }

        /***
         * 購入処理
         * @param productId
         */
        @JavascriptInterface
        public void purchase(final String productId) {
            MainActivity.this.execPurchase(productId);
        }

        @JavascriptInterface
        public void playRewardVideo() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.showRewardVideo();
                }
            });
        }

        @JavascriptInterface
        public void callBrowser(final String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hands the URL to whatever app handles ACTION_VIEW for it, outside the
                    // WebView.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void setActors(String actorList) {
            Common.writeActors(actorList);
        }

        @JavascriptInterface
        public String getActors() {
            return Common.readActors();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        View decor = this.getWindow().getDecorView();
        // Immersive sticky mode hides both bars; onResume and onWindowFocusChanged set the same
        // flags again so the bars stay hidden when the activity comes back.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AssetWebViewClient());


        ScriptHandler scriptHandler = new ScriptHandler();
        // This Handler is created on the UI thread here, so work posted from the bridge methods
        // runs on the main looper.
        scriptHandler.setHandler(new Handler());
        webView.addJavascriptInterface(scriptHandler, "androidMessageHandlers");

        webView.getSettings().setDomStorageEnabled(true);
        // Builds the launch query string. With no login or FCM token it becomes
        // ?launch=1&device_id=<uuid>; with both it becomes
        // ?launch=1&token=T&registration_id=F&device_id=<uuid>.
        String param = "?launch=1";
        String token = Common.readLoginToken();
        if (token != null) {
            param = "?launch=1&token=" + token;
        }
        String fcm = Common.readFCMToken();
        if (fcm != null) {
            // Appended with & even when no login token was added, because param already starts
            // with ?launch=1.
            param += "&registration_id=" + fcm;
        }
        String uuid = Common.readUUID();
        if (uuid == null) {
            // A random device id is generated only when none is stored, so later launches send the
            // same value.
            uuid = UUID.randomUUID().toString();
            Common.writeUUID(uuid);
        }
        param += "&device_id=" + uuid;
        String url = "file:///android_asset/index.html" + param;
        webView.loadUrl(url);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // Reward広告初期化
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        // Preloads the first rewarded video so showRewardVideo has one ready when the page asks.
        loadRewardedVideoAd();

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build()
        );
    }

    @Override
    protected void onResume() {
        // Lifecycle events are passed on to the ad instance, here and in onPause and onDestroy.
        mRewardedVideoAd.resume(this);
        super.onResume();

        View decor = this.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
        // Tells the page the activity is visible again; this runs on every resume.
        webView.loadUrl("javascript:mc.nativeApp.onResume()");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View decor = this.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
    }

    @Override
    protected void onPause() {
        mRewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }


    /***
     * 購入処理実行
     * @param productId
     */
    public void execPurchase(final String productId) {
        // Builds a new BillingClient for each purchase, replacing any earlier one. The flow
        // launches only after the connection reports OK; any other setup code sends nothing back
        // to the page.
        mBillingClient = BillingClient.newBuilder(MyApplication.getInstance()).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Clearing the result here lets onPurchasesUpdated report the first outcome of
                    // this flow.
                    purchasesUpdatedResult = "";
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSku(productId)
                            .setType(BillingClient.SkuType.INAPP)
                            .build();
                    mBillingClient.launchBillingFlow(MainActivity.this, flowParams);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /***
     * 購入完了コールバック
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // Only the first update after execPurchase clears the result is forwarded; later ones
        // return here.
        if(!purchasesUpdatedResult.equals("")){
            return;
        }
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            // 購入成功
            Log.v("PURCHASE", "success " + responseCode);
            purchasesUpdatedResult = "success";
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // ユーザーによるキャンセル
            Log.v("PURCHASE", "USER_CANCELED " + responseCode);
            purchasesUpdatedResult = "cancel";
        } else {
            // エラー
            Log.v("PURCHASE", "error : " + responseCode);
            // Other codes pass through as-is, so responseCode 3 gives "error,3"; an OK code that
            // comes with a null list also ends up here.
            purchasesUpdatedResult = "error," + responseCode;
        }

        // Posted to the WebView so that loadUrl runs on the WebView's thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.v("onPurchasesUpdated", purchasesUpdatedResult);
                webView.loadUrl("javascript:mc.nativeApp.callback('" + purchasesUpdatedResult + "')");
            }
        });
    }


    /***
     * 未消費アイテムリクエスト
     */
    public void checkUnsuedPurchaseItems() {
        // setupBillingClient creates a new client, and that client is also the one
        // consumePurchases uses later.
        setupBillingClient(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Queries the INAPP purchases the client reports as owned; the list is kept
                    // for consumePurchases.
                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    purchaseList = purchasesResult.getPurchasesList();

                    purchaseJsonList = new JSONArray();
                    for (Purchase purchase : purchaseList) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("product_id", purchase.getSku());
                            // Each entry carries the SKU, the raw purchase JSON and the signature;
                            // if building the JSON fails, that purchase is logged and skipped.
                            json.put("receipt", purchase.getOriginalJson());
                            json.put("signature", purchase.getSignature());
                            purchaseJsonList.put(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            String unsuedItemJSON = purchaseJsonList.toString();
                            Log.v("checkUnsuedItems", unsuedItemJSON);
                            // The array is inserted as a JavaScript literal, so the page receives
                            // an array rather than a string; an empty list gives [].
                            webView.loadUrl("javascript:mc.nativeApp.callback(" + unsuedItemJSON + ")");
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }


    /***
     * 消費処理
     * @param tokens
     */
    public void consumePurchases(String tokens) {
        // purchaseList is set only by checkUnsuedPurchaseItems, and the client by it or by
        // execPurchase; without both, nothing is consumed and the page gets no callback.
        if (purchaseList == null || mBillingClient == null) {
            Log.v("consumePurchases", "empty purchaseList or empty billingClient");
            return;
        }
        isFinishConsume = false;
        // One listener is shared by every consume request, and each OK response calls
        // onCompleteConsume, so the page can receive one callback per OK response.
        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    onCompleteConsume();
                }
            }
        };

        // 消費処理
        for (Purchase p : purchaseList) {
            // The token string is split again for every purchase. For example, tokens "a,b" with
            // purchases holding b and c consume only b; a token listed twice is sent to
            // consumeAsync twice.
            StringTokenizer st = new StringTokenizer(tokens, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.equals(p.getPurchaseToken())) {
                    mBillingClient.consumeAsync(token, consumeResponseListener);
                }
            }
        }
        isFinishConsume = true;
    }


    /***
     * 全ての消費処理完了
     */
    public void onCompleteConsume() {
        if (!isFinishConsume) {
            return;
        }
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.v("onCompleteConsume", "onCompleteConsume");
                // An empty string argument tells the page that consumption has finished.
                webView.loadUrl("javascript:mc.nativeApp.callback('')");
            }
        });
    }


    /**
     * Replaces mBillingClient on every call; the given listener decides what runs once the
     * connection is set up.
     */
    public void setupBillingClient(BillingClientStateListener listener) {
        mBillingClient = BillingClient.newBuilder(MyApplication.getInstance()).setListener(this).build();
        mBillingClient.startConnection(listener);
    }

    // 報酬動画再生処理
    public void showRewardVideo() {
        // Reset before showing so that a reward from an earlier video does not count; if no ad is
        // loaded, nothing plays and the page gets no callback.
        isRewarded = false;
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        }
    }

    // 報酬動画のコールバックリスナー
    @Override
    public void onRewarded(RewardItem reward) {
        Log.v("reward", "onRewarded "
                + "currency:" + reward.getType()
                + " amount:" + reward.getAmount());
        isRewarded = true;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.v("reward", "onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.v("reward", "onRewardedVideoAdClosed");
        // Loads the next video right away so that a later request has one ready.
        loadRewardedVideoAd();  // プレイ後次に備える

        webView.post(new Runnable() {
            @Override
            public void run() {
                // Reports complete if either reward callback fired during this showing, otherwise
                // cancel.
                String status = isRewarded ? "complete" : "cancel";
                webView.loadUrl("javascript:mc.nativeApp.callback('" + status + "')");
            }
        });
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.v("reward", "onRewardedVideoAdFailedToLoad");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.v("reward", "onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.v("reward", "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.v("reward", "onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.v("reward", "onRewardedVideoCompleted");
        // Finishing the video counts as rewarded even if onRewarded never fires.
        isRewarded = true;
    }

    /***
     * webviewのオフラインリソース対策
     */
    private class AssetWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith(MV_REQUEST_URL)) {
                url = url.replace(MV_REQUEST_URL, "");
                AssetManager assetManager = getResources().getAssets();
                try {
                    InputStream istream = assetManager.open(url);
                    Map<String, String> headerMap = new HashMap<String, String>();
                    headerMap.put("Access-Control-Allow-Origin", "*");
                    String mimeType = "";
                    if (request.getUrl().toString().startsWith(MV_REQUEST_IMAGE_URL)) {
                        mimeType = "image/png";
                    } else if (request.getUrl().toString().startsWith(MV_REQUEST_DATA_URL)) {
                        mimeType = "application/json";
                    } else if (request.getUrl().toString().startsWith(MV_REQUEST_AUDIO_URL)) {
                        mimeType = "audio/mp4";
                    }
                    WebResourceResponse response = new WebResourceResponse(
                            mimeType,
                            null,
                            200,
                            "OK",
                            headerMap,
                            istream
                    );
                    return response;
                } catch (IOException e) {
                    // If the asset cannot be opened, control falls through to the default handling
                    // below rather than returning an error response.
                    e.printStackTrace();
                }
            }
            // Requests outside the prefix, and assets that failed to open, get the default
            // WebViewClient handling.
            return super.shouldInterceptRequest(view, request);
        }
    }
}
