/*
 * Robolectric tests that drive the root activity and its web page through page events and check
 * the answers: store purchases, Facebook sign-in, deep links from view intents and from Branch,
 * and the session and page data given to Bugsnag. The nested shadow classes replace the store
 * client, the Graph request and the Branch session start only in the tests whose Config lists
 * them. Their static fields carry what they captured back to the test, and reset clears the
 * connection count before each test.
 */
package com.telranor.telranor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bugsnag.android.Bugsnag;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginFragment;
import com.telranor.telranor.activities.DefaultWithSideMenuActivity;
import com.telranor.telranor.util.BillingManager;
import com.telranor.telranor.util.Session;

import io.branch.referral.Branch;

import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static com.telranor.telranor.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Purchases, Facebook sign-in, deep links and the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pages.RecordingWebView.class)
public class AccountJobsTest {

    /**
     * A store where products exist and purchases come back paid: test code only.
     */
    @Implements(BillingClient.class)
    public static class PaidStore {
        /**
         * Number of startConnection calls; reset sets it to 0 before each test so counts start
         * fresh.
         */
        static int connections;
        /**
         * The last state listener, kept so a test can report a lost connection through it.
         */
        static BillingClientStateListener connection;
        /**
         * The BillingClient being shadowed, used to reach its own purchases listener.
         */
        @RealObject BillingClient client;

        @Implementation
        public void startConnection(BillingClientStateListener listener) {
            connections++;
            connection = listener;
            // Setup success is posted to the main looper, not called inline, so it arrives only
            // when the main looper runs its queue.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> listener.onBillingSetupFinished(BillingClient.BillingResponse.OK));
        }

        @Implementation
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) throws Exception {
            List<SkuDetails> details = new ArrayList<>();
            // Reads the requested ids from the params' private mSkus field and makes one detail
            // per id, each priced 1990000 micros (1.99) in EUR.
            for (String sku : ReflectionHelpers.<List<String>>getField(params, "mSkus")) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("price_amount_micros", 1990000).put("price_currency_code", "EUR").toString()));
            }
            listener.onSkuDetailsResponse(BillingClient.BillingResponse.OK, details);
        }

        @Implementation
        public int launchBillingFlow(Activity activity, BillingFlowParams params) throws Exception {
            // The purchase's product id is copied from the flow params' private mSku field.
            Purchase purchase = new Purchase(new JSONObject().put("orderId", "GPA.1").put("productId", ReflectionHelpers.getField(params, "mSku"))
                    .put("purchaseTime", 1).put("purchaseToken", "token").toString(), "signature");
            // Calls the client's own purchases listener directly, so a launched flow finishes paid
            // without any UI.
            ReflectionHelpers.<PurchasesUpdatedListener>getField(client, "mPurchasesUpdatedListener")
                    .onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(purchase));
            return BillingClient.BillingResponse.OK;
        }
    }

    /**
     * Facebook's Graph server answering /me.
     */
    @Implements(GraphRequest.class)
    public static class FacebookServer {
        @RealObject GraphRequest request;

        @Implementation
        public GraphRequestAsyncTask executeAsync() throws Exception {
            // The response is built by reflection from the request, no connection, a raw body of
            // {} and a JSON object whose id is 1.
            GraphResponse response = ReflectionHelpers.callConstructor(GraphResponse.class, ClassParameter.from(GraphRequest.class, request),
                    ClassParameter.from(HttpURLConnection.class, null), ClassParameter.from(String.class, "{}"),
                    ClassParameter.from(JSONObject.class, new JSONObject().put("id", "1")));
            // The callback runs on the calling thread before this returns, and null is returned in
            // place of an async task.
            request.getCallback().onCompleted(response);
            return null;
        }
    }

    /**
     * Branch's server: keeps the listener of the session.
     */
    @Implements(Branch.class)
    public static class BranchServer {
        static Branch.BranchReferralInitListener listener;

        @Implementation
        public boolean initSession(Branch.BranchReferralInitListener initListener, Uri data, Activity activity) {
            // The listener is only stored, so each test decides when session init finishes and
            // with what data.
            listener = initListener;
            return true;
        }
    }

    @Before
    public void reset() {
        // Only the count is reset; PaidStore.connection and BranchServer.listener keep values from
        // earlier tests until they are overwritten.
        PaidStore.connections = 0;
    }

    private ActivityController<DefaultWithSideMenuActivity> root;

    private CobaltFragment page() {
        // The controller is kept in root, which facebookLogin and the result checks use later.
        root = launchLoaded();
        return content(root.get());
    }

    @Test
    public void plainStoreSupportsSubscriptionsKnowsNoProductAndEndsUnpaid() throws Exception {
        CobaltFragment page = page();
        event(page, "canBuy", "{}", "can");
        event(page, "getProductDetails", "{productIds:['gold']}", "details");
        event(page, "buyProduct", "{productId:'gold', sessionToken:'Bearer abc'}", "buy");
        // With the real BillingClient the assertions expect canBuy to succeed, no product details
        // and no callback at all for buy.
        assertEquals("success", callback(page, "can").getString("result"));
        assertEquals(0, callback(page, "details").getJSONObject("productDetailsList").length());
        assertNull(callback(page, "buy"));
    }

    @Test
    @Config(shadows = {Pages.RecordingWebView.class, PaidStore.class})
    public void paidStoreGivesProductDetailsAndAPaidPurchase() throws Exception {
        CobaltFragment page = page();
        event(page, "getProductDetails", "{productIds:['gold', 'silver']}", "details");
        JSONObject details = callback(page, "details");
        assertEquals("success", details.getString("result"));
        // Both ids come back from PaidStore; price is compared with the raw micros value and
        // currency with the code.
        assertEquals(1990000, details.getJSONObject("productDetailsList").getJSONObject("silver").getLong("price"));
        assertEquals("EUR", details.getJSONObject("productDetailsList").getJSONObject("gold").getString("currency"));
        event(page, "buyProduct", "{productId:'gold', sessionToken:'Bearer abc'}", "buy");
        // The buy succeeds because PaidStore's launchBillingFlow calls the purchases listener at
        // once with an OK purchase.
        assertEquals("success", callback(page, "buy").getString("result"));
    }

    @Test
    @Config(shadows = {Pages.RecordingWebView.class, PaidStore.class})
    public void billingManagerReconnectsBeforeARequestAndForwardsOnlyPaidResults() throws Exception {
        List<Object> updates = new ArrayList<>();
        BillingManager manager = new BillingManager(Robolectric.buildActivity(Activity.class).setup().get(), new BillingManager.BillingUpdatesListener() {
            @Override public void onBillingClientSetupFinished() { }
            @Override public void onConsumeFinished(String token, int result) { }
            @Override public void onPurchasesUpdated(List<Purchase> purchases) { updates.add(purchases); }
        });
        // Lets the posted setup finish first; then the connection is dropped through the stored
        // listener.
        idle();
        PaidStore.connection.onBillingServiceDisconnected();
        List<Integer> answered = new ArrayList<>();
        manager.querySkuDetailsAsync(new org.json.JSONArray().put("gold"), (code, list) -> answered.add(list.size()));
        idle();
        // The query after the disconnect made the manager connect again: two startConnection
        // calls, and one detail for the one id.
        assertEquals(2, PaidStore.connections);
        assertEquals(List.of(1), answered);
        // A null id list answers at once with an empty list and opens no new connection.
        manager.querySkuDetailsAsync(null, (code, list) -> answered.add(list.size()));
        assertEquals(2, PaidStore.connections);
        assertEquals(List.of(1, 0), answered);

        // Cancelled and error updates are not forwarded; OK is forwarded even with an empty
        // purchase list.
        manager.onPurchasesUpdated(BillingClient.BillingResponse.USER_CANCELED, null);
        manager.onPurchasesUpdated(BillingClient.BillingResponse.ERROR, null);
        assertTrue(updates.isEmpty());
        manager.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.emptyList());
        assertEquals(1, updates.size());
    }

    private Intent facebookLogin(CobaltFragment page) throws Exception {
        event(page, "thirdPartyAuth", "{provider:'facebook', scope:['email', 'public_profile']}", null);
        // The login must start FacebookActivity for a result, with the request code of the
        // Facebook callback manager's login offset.
        ShadowActivity.IntentForResult login = shadowOf(root.get()).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), login.requestCode);
        return login.intent;
    }

    @Test
    @Config(shadows = {Pages.RecordingWebView.class, FacebookServer.class})
    public void facebookSignInAnswersTheSessionOrCancelled() throws Exception {
        CobaltFragment page = page();
        // A provider other than facebook starts no activity.
        event(page, "thirdPartyAuth", "{provider:'twitter', scope:['email']}", null);
        assertNull(shadowOf(root.get()).getNextStartedActivityForResult());

        // A cancelled result must produce a thirdPartyAuthResult event with success false and
        // errorCode cancelled.
        shadowOf(root.get()).receiveResult(facebookLogin(page), Activity.RESULT_CANCELED, null);
        idle();
        JSONObject cancelled = eventReceived(page, "thirdPartyAuthResult");
        assertEquals("facebook", cancelled.getString("provider"));
        assertFalse(cancelled.getBoolean("success"));
        assertEquals("cancelled", cancelled.getString("errorCode"));

        Intent login = facebookLogin(page);
        // The login request is read back from the started intent through LoginFragment's key
        // constants, so the result can be built for that same request.
        Bundle requestBundle = login.getBundleExtra(ReflectionHelpers.<String>getStaticField(LoginFragment.class, "REQUEST_KEY"));
        Parcelable request = requestBundle.getParcelable(ReflectionHelpers.<String>getStaticField(LoginFragment.class, "EXTRA_REQUEST"));
        Date expires = new Date(2000000000000L);
        // A token for the app's own Facebook app id with a fixed expiry, so expiration_date can be
        // compared exactly in milliseconds.
        AccessToken token = new AccessToken("fb-token", RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id), "1",
                List.of("email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, expires, new Date(), null);
        // The login result class is reached by name, and its token result is created by reflection
        // for the request read above.
        Class<?> resultClass = Class.forName("com.facebook.login.LoginClient$Result");
        Parcelable result = ReflectionHelpers.callStaticMethod(resultClass, "createTokenResult",
                ClassParameter.from(request.getClass(), request), ClassParameter.from(AccessToken.class, token));
        // The result goes back under LoginFragment's result key, as the login activity would send
        // it.
        shadowOf(root.get()).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(ReflectionHelpers.<String>getStaticField(LoginFragment.class, "RESULT_KEY"), result));
        idle();
        JSONObject signedIn = eventReceived(page, "thirdPartyAuthResult");
        assertTrue(signedIn.getBoolean("success"));
        assertEquals("fb-token", signedIn.getJSONObject("session").getString("token"));
        // expiration_date is the token's expiry in milliseconds since the epoch.
        assertEquals(expires.getTime(), signedIn.getJSONObject("session").getLong("expiration_date"));
    }

    @Test
    public void deepLinkOnTheSiteOpensTheRootPageWithItsPath() throws Exception {
        // A view intent on the app's own site must show a deepLink carrying only the path in the
        // onPageShown event.
        ActivityController<DefaultWithSideMenuActivity> link = Robolectric.buildActivity(DefaultWithSideMenuActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.family-site.example/albums/5"))).setup();
        idle();
        loaded(content(link.get()));
        assertEquals("/albums/5", eventReceived(content(link.get()), "onPageShown").getJSONObject("deepLink").getString("url"));

        // The same path on another host must give no onPageShown event.
        ActivityController<DefaultWithSideMenuActivity> other = Robolectric.buildActivity(DefaultWithSideMenuActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.elsewhere.example/albums/5"))).setup();
        idle();
        loaded(content(other.get()));
        assertNull(eventReceived(content(other.get()), "onPageShown"));
    }

    @Test
    @Config(shadows = {Pages.RecordingWebView.class, BranchServer.class})
    public void branchLinkGivesTheSameDataOrTheDeepLinkEventOnceRunning() throws Exception {
        JSONObject params = new JSONObject().put("$canonical_url", "https://www.family-site.example/posts/9").put("~channel", "mail");
        // Created and started but not resumed, so the Branch data arrives before the activity
        // runs.
        root = Robolectric.buildActivity(DefaultWithSideMenuActivity.class).create().start();
        // Data given before resume must be kept for the first page shown: the canonical URL
        // reduced to its path, with the params passed through.
        BranchServer.listener.onInitFinished(params, null);
        root.resume().visible();
        idle();
        CobaltFragment page = content(root.get());
        loaded(page);
        JSONObject shown = eventReceived(page, "onPageShown").getJSONObject("deepLink");
        assertEquals("/posts/9", shown.getString("url"));
        assertEquals("mail", shown.getJSONObject("params").getString("~channel"));

        // Once the page runs, a new Branch link arrives as a deepLink event instead.
        BranchServer.listener.onInitFinished(new JSONObject().put("$canonical_url", "https://www.family-site.example/posts/10"), null);
        idle();
        assertEquals("/posts/10", eventReceived(page, "deepLink").getString("url"));
        // A canonical URL on another host sends nothing new, so the last deepLink event still
        // holds the earlier path.
        BranchServer.listener.onInitFinished(new JSONObject().put("$canonical_url", "https://www.elsewhere.example/posts/11"), null);
        idle();
        assertEquals("/posts/10", eventReceived(page, "deepLink").getString("url"));
    }

    @Test
    public void sessionKeepsUserAndBaseUrlAndPagesSetTheReportContext() throws Exception {
        CobaltFragment page = page();
        // sessionChanged sets the report user id. An empty one resets it to the default id from
        // resources, while the base URL stays as last given.
        event(page, "sessionChanged", "{userId:'42', baseUrl:'https://api.family-site.example'}", null);
        assertEquals("42", userId());
        event(page, "sessionChanged", "{}", null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bugsnag_default_user_id), userId());
        assertEquals("https://api.family-site.example", Session.getInstance(RuntimeEnvironment.getApplication()).getBaseUrl());

        event(page, "pageChanged", "{page:'/feed'}", null);
        // pageChanged sets the report context to the activity and fragment class names and stores
        // the page under last page in the PAGE tab; without a page that entry reads null.
        assertEquals("DefaultWithSideMenuActivity - DefaultFragment", Bugsnag.getClient().getContext());
        assertEquals("/feed", pageTab().get("last page"));
        event(page, "pageChanged", "{}", null);
        assertNull(pageTab().get("last page"));
    }

    private static String userId() {
        // The user's id is read from the Bugsnag client's user by reflection.
        return ReflectionHelpers.callInstanceMethod(Bugsnag.getClient().getUser(), "getId");
    }

    private static Map<String, Object> pageTab() {
        // The PAGE tab of the client's metadata, read by reflection.
        return ReflectionHelpers.callInstanceMethod(Bugsnag.getClient().getMetaData(), "getTab", ClassParameter.from(String.class, "PAGE"));
    }
}
