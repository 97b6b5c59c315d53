/*
 * Robolectric tests for the FourBrowser Capacitor plugin, which opens a second WebView beside the
 * app's bridge web view and reports its calls and events back to the page. Each test sends JSON
 * calls through post, send and listen, and each of those idles the loopers so the plugin's work
 * has finished. Results are read back through answers and data from the scripts that
 * ShadowRecordingWebView records. WebView callbacks such as page start, page finish, errors and
 * new windows are fired by hand on the clients that the browser was given.
 */
package com.zaltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives FourBrowser as a page does: calls and listeners go to the bridge web view's "androidBridge" interface as
 * native-bridge.js posts them, and answers are read from the window.Capacitor.fromNative(…) scripts that Capacitor
 * evaluates on it. What a real WebView does by itself is played on the clients that open installed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FourBrowserTest.ShadowRecordingWebView.class)
public class FourBrowserTest {

    /** ShadowWebView keeps only the last evaluated script; Capacitor's answers to the page need all of them. */
    @Implements(WebView.class)
    public static class ShadowRecordingWebView extends ShadowWebView {
        /**
         * One list is kept per WebView shadow, so the app web view's answers stay apart from
         * scripts evaluated in any opened browser.
         */
        final List<String> evaluated = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before delegating so ShadowWebView still keeps the last
            // script and its callback, which the browser tests read through
            // getLastEvaluatedJavascript.
            evaluated.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static final String URL = "https://example.com/";

    private BridgeActivity activity;
    private WebView appWebView;

    @Before
    public void startApp() {
        // The WebView package is registered before the activity is built, because the bridge and
        // its web view are created during setup().
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(BridgeActivity.class).setup().get();
        // Calls are posted to this web view and answers are read from it, while opened browsers
        // sit beside it in the same parent.
        appWebView = activity.getBridge().getWebView();
    }

    /**
     * Every looper is idled, then the main one again, because work that finishes on another looper
     * may post follow-up work to the main thread.
     */
    private void runLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a call as native-bridge.js does. */
    private void post(String callbackId, String methodName, JSONObject options) throws Exception {
        // The callback id is echoed back in every answer, which is how answers() matches an answer
        // to its call.
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", "FourBrowser")
            .put("methodName", methodName).put("options", options);
        // The interface is found through the shadow and called by reflection on its runtime class,
        // by name, as the page would call it.
        Object androidBridge = shadowOf(appWebView).getJavascriptInterface("androidBridge");
        androidBridge.getClass().getMethod("postMessage", String.class).invoke(androidBridge, message.toString());
        runLoopers();
    }

    /** Calls a method, with its name as the callback id. */
    private void send(String methodName, String options) throws Exception {
        post(methodName, methodName, new JSONObject(options));
    }

    /** Adds a listener for each event, with the event name as its callback id. */
    private void listen(String... eventNames) throws Exception {
        for (String eventName : eventNames) {
            // Each listener's events are answered under its own callback id, here the event name,
            // so data(eventName) finds them.
            post(eventName, "addListener", new JSONObject().put("eventName", eventName));
        }
    }

    /** What reached the page for a callback id, oldest first. */
    private List<JSONObject> answers(String callbackId) throws Exception {
        // The loopers are idled first so that answers still pending on any looper are recorded.
        runLoopers();
        List<JSONObject> answers = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : ((ShadowRecordingWebView) Shadow.extract(appWebView)).evaluated) {
            // The prefix and the closing parenthesis are stripped to leave the JSON argument, so
            // window.Capacitor.fromNative({...}) becomes {...}.
            JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            if (answer.getString("callbackId").equals(callbackId)) {
                answers.add(answer);
            }
        }
        return answers;
    }

    private JSONObject data(String callbackId) throws Exception {
        List<JSONObject> answers = answers(callbackId);
        // Exactly one answer is required, so a missing or duplicated event fails, with the
        // callback id as the failure message.
        assertEquals(callbackId, 1, answers.size());
        return answers.get(0).getJSONObject("data");
    }

    private WebView open(String options) throws Exception {
        send("open", options);
        ViewGroup parent = (ViewGroup) appWebView.getParent();
        // The newest browser is taken to be the last child of the shared parent.
        return (WebView) parent.getChildAt(parent.getChildCount() - 1);
    }

    private WebView open() throws Exception {
        return open("{url: '" + URL + "'}");
    }

    private static void postMessage(WebView browser, String data) throws Exception {
        Object pageInterface = shadowOf(browser).getJavascriptInterface("FourBrowser");
        Method postMessage = pageInterface.getClass().getMethod("postMessage", String.class);
        // setAccessible lets reflection call the method whatever the visibility of the interface's
        // class.
        postMessage.setAccessible(true);
        postMessage.invoke(pageInterface, data);
    }

    private static void assertPlaced(View view, int width, int height, float x, float y) {
        assertEquals(width, view.getLayoutParams().width);
        assertEquals(height, view.getLayoutParams().height);
        assertEquals(x, view.getX(), 0f);
        assertEquals(y, view.getY(), 0f);
    }

    @Test
    public void openPutsTheBrowserOverTheAppWebView() throws Exception {
        // Asked for 300x200 at (10, 20), the browser is placed at 308x204 at (6, 20): 8 wider, 4
        // taller and 4 further left, with y unchanged.
        WebView browser = open("{url: '" + URL + "', width: 300, height: 200, x: 10, y: 20, userAgent: 'Four/1'}");

        assertSame(appWebView.getParent(), browser.getParent());
        assertEquals(URL, shadowOf(browser).getLastLoadedUrl());
        assertPlaced(browser, 308, 204, 6f, 20f);
        // The userAgent option is appended, after a space, to the default string.
        assertTrue(browser.getSettings().getUserAgentString().endsWith(" Four/1"));
        WebSettings settings = browser.getSettings();
        // The opened page gets no file access and no mixed content.
        assertFalse(settings.getAllowFileAccess() || settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(answers("open").get(0).getBoolean("success"));
    }

    private String error(String callbackId) throws Exception {
        // Only the first answer's error message is read, so any later answer under the same id is
        // ignored.
        return answers(callbackId).get(0).getJSONObject("error").getString("message");
    }

    @Test
    public void callsWithoutTheirInputOrTheBrowserAreRejected() throws Exception {
        send("loadUrl", "{url: 'https://example.org/'}");
        assertEquals("Browser is not open", error("loadUrl"));
        send("renderOverlay", "{width: 120, height: 80}");
        assertEquals("Browser is not open", error("renderOverlay"));
        // Unlike the other calls, updateDimensions resolves with success even when no browser is
        // open.
        send("updateDimensions", "{width: 100, height: 50}");
        assertTrue(answers("updateDimensions").get(0).getBoolean("success"));

        send("open", "{url: ''}");
        assertEquals("Must provide a URL to open", error("open"));
        // A rejected open adds nothing, so the parent still holds only the app web view.
        assertEquals(1, ((ViewGroup) appWebView.getParent()).getChildCount());

        open();
        send("insertScript", "{script: ''}");
        assertEquals("Must provide javascript string", error("insertScript"));
        // A fresh callback id is needed because error() reads the first loadUrl answer, which
        // already holds the earlier rejection.
        post("noUrl", "loadUrl", new JSONObject());
        assertEquals("Must provide a URL to load", error("noUrl"));
    }

    @Test
    public void pageLoadEventsReachThePage() throws Exception {
        listen("loadstart", "pageLoadStarted", "loadstop", "pageLoaded", "navigationStateChange", "progress");
        WebView browser = open("{url: '" + URL + "', javascript: 'window.started = 1'}");
        WebViewClient client = shadowOf(browser).getWebViewClient();

        // Without injectionTime, the script runs as soon as the page starts.
        client.onPageStarted(browser, URL, null);
        assertEquals("window.started = 1", shadowOf(browser).getLastEvaluatedJavascript());
        // A progress of 50 reaches the page as 0.5.
        shadowOf(browser).getWebChromeClient().onProgressChanged(browser, 50);
        client.doUpdateVisitedHistory(browser, URL, false);
        client.onPageFinished(browser, URL);
        // A data: page is started and finished too, and because data() requires exactly one answer
        // per event, this shows such pages raise no load events.
        client.onPageStarted(browser, "data:text/html,error", null);
        client.onPageFinished(browser, "data:text/html,error");

        assertEquals(URL, data("loadstart").getString("url"));
        assertEquals(URL, data("pageLoadStarted").getString("url"));
        assertEquals(URL, data("loadstop").getString("url"));
        assertEquals(URL, data("pageLoaded").getString("url"));
        assertEquals(0.5, data("progress").getDouble("value"), 0);
        // This is read through answers() rather than data(), so more than one state change is
        // allowed.
        JSONObject state = answers("navigationStateChange").get(0).getJSONObject("data");
        assertFalse(state.getBoolean("canGoBack"));
        assertFalse(state.getBoolean("canGoForward"));
    }

    @Test
    public void scriptWithInjectionTimeOneRunsWhenThePageHasFinished() throws Exception {
        WebView browser = open("{url: '" + URL + "', javascript: 'window.finished = 1', injectionTime: 1}");
        WebViewClient client = shadowOf(browser).getWebViewClient();

        client.onPageStarted(browser, URL, null);
        // With injectionTime 1, nothing is evaluated when the page starts.
        assertEquals(null, shadowOf(browser).getLastEvaluatedJavascript());
        client.onPageFinished(browser, URL);
        assertEquals("window.finished = 1", shadowOf(browser).getLastEvaluatedJavascript());
    }

    @Test
    public void loadUrlResolvesOnceThePageHasFinished() throws Exception {
        WebView browser = open();
        send("loadUrl", "{url: 'https://example.org/'}");
        assertEquals("https://example.org/", shadowOf(browser).getLastLoadedUrl());
        // The call stays pending until the page has finished loading.
        assertTrue(answers("loadUrl").isEmpty());

        shadowOf(browser).getWebViewClient().onPageFinished(browser, "https://example.org/");
        assertTrue(answers("loadUrl").get(0).getBoolean("success"));
    }

    @Test
    public void backForwardAndReload() throws Exception {
        WebView browser = open();
        // Two history entries with the second one current give back and forward one step each.
        shadowOf(browser).pushEntryToHistory(URL);
        shadowOf(browser).pushEntryToHistory("https://example.com/next");

        send("back", "{}");
        assertEquals(URL, data("back").getString("url"));
        send("forward", "{}");
        assertEquals("https://example.com/next", data("forward").getString("url"));
        send("reload", "{}");
        assertEquals(1, shadowOf(browser).getReloadInvocations());
    }

    @Test
    public void systemBackGoesBackInTheBrowserThenClosesIt() throws Exception {
        listen("exit");
        WebView browser = open();
        shadowOf(browser).pushEntryToHistory(URL);
        shadowOf(browser).pushEntryToHistory("https://example.com/next");

        // With history to go back to, the first press goes back inside the browser and keeps it
        // open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertNotNull(browser.getParent());

        // With no history left, the next press closes the browser and sends exit with its current
        // URL.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(null, browser.getParent());
        assertEquals(URL, data("exit").getString("url"));
    }

    @Test
    public void hiddenBrowserIsGoneAndLeavesSystemBackToTheAppUntilShown() throws Exception {
        // This counts the presses the app handles itself, and it is an array so the anonymous
        // callback can change it.
        int[] appBackPresses = { 0 };
        activity.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                appBackPresses[0]++;
            }
        });
        WebView browser = open();
        send("hide", "{}");
        assertEquals(View.GONE, browser.getVisibility());
        // While the browser is hidden, the app's callback gets the press and the browser stays
        // attached.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, appBackPresses[0]);
        assertSame(appWebView.getParent(), browser.getParent());

        send("show", "{}");
        assertEquals(View.VISIBLE, browser.getVisibility());
        // Once the browser is shown, the dispatcher calls its callback first because it was added
        // after the app's, so the press closes the browser and the app's count stays at 1.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, appBackPresses[0]);
        assertEquals(null, browser.getParent());
    }

    @Test
    public void updateDimensionsMovesAndResizes() throws Exception {
        WebView browser = open();
        // 100x50 at (5, 6) becomes 108x54 at (1, 6), the same +8, +4 and -4 that open applies.
        send("updateDimensions", "{width: 100, height: 50, x: 5, y: 6}");

        assertPlaced(browser, 108, 54, 1f, 6f);
    }

    @Test
    public void closeRemovesTheBrowser() throws Exception {
        WebView replaced = open();
        // A second open happens while the first browser is still open, and after close neither
        // browser is attached.
        WebView browser = open();
        // The listener is added after both opens, so the single exit answer that data() checks
        // comes from close.
        listen("exit");
        send("close", "{}");

        assertEquals(null, replaced.getParent());
        assertEquals(null, browser.getParent());
        assertEquals(URL, data("exit").getString("url"));
    }

    @Test
    public void insertScriptResolvesWithItsResult() throws Exception {
        WebView browser = open();
        send("insertScript", "{script: '1 + 1'}");
        assertEquals("1 + 1", shadowOf(browser).getLastEvaluatedJavascript());

        // The result reaches the page only when the evaluation callback fires, and here that
        // callback is given "2" by hand.
        shadowOf(browser).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals("2", data("insertScript").getString("result"));
    }

    @Test
    public void pageMessagesReachTheAppAndRetryReloads() throws Exception {
        listen("message");
        WebView browser = open();
        postMessage(browser, "hello");
        assertEquals("hello", data("message").getString("data"));

        // A page start is marked at a failed URL, so a "retry" message then reloads that URL.
        shadowOf(browser).getWebViewClient().onPageStarted(browser, "https://example.com/failed", null);
        postMessage(browser, "retry");
        // The loopers are idled here because postMessage, unlike post, does not idle them.
        runLoopers();
        assertEquals("https://example.com/failed", shadowOf(browser).getLastLoadedUrl());
        // "retry" is not forwarded as a message, so only "hello" was answered.
        assertEquals(1, answers("message").size());
    }

    @Test
    public void loadErrorsReachThePageAndShowTheErrorPage() throws Exception {
        listen("loaderror", "pageLoadFailed");
        WebView browser = open();
        // Error code -2 and its description are reported for URL, and both error events must carry
        // all three values.
        shadowOf(browser).getWebViewClient().onReceivedError(browser, -2, "net::ERR_NAME_NOT_RESOLVED", URL);

        for (String event : new String[] { "loaderror", "pageLoadFailed" }) {
            JSONObject error = data(event);
            assertEquals(URL, error.getString("url"));
            assertEquals("net::ERR_NAME_NOT_RESOLVED", error.getString("error"));
            assertEquals(-2, error.getInt("errorCode"));
        }
        // The browser also shows a built-in error page through loadDataWithBaseURL.
        assertTrue(shadowOf(browser).getLastLoadDataWithBaseURL().data.contains("The website is unreachable."));
    }

    @Test
    public void linksGoToTheNavigationHandlerWhenOneListens() throws Exception {
        listen("beforeload");
        WebView browser = open();
        WebViewClient client = shadowOf(browser).getWebViewClient();

        // With only beforeload listened to, the link is not overridden and WebView loads it
        // itself.
        assertFalse(client.shouldOverrideUrlLoading(browser, "https://example.com/next"));
        assertEquals("https://example.com/next", data("beforeload").getString("url"));

        listen("navigationHandler");
        // Once navigationHandler has a listener, the link is held (the method returns true) and
        // reported instead.
        assertTrue(client.shouldOverrideUrlLoading(browser, "https://example.com/held"));
        JSONObject navigation = data("navigationHandler");
        assertEquals("https://example.com/held", navigation.getString("url"));
        assertFalse(navigation.getBoolean("newWindow"));
        assertTrue(navigation.getBoolean("sameHost"));

        // With about:blank as the current entry the host no longer matches, so sameHost becomes
        // false.
        shadowOf(browser).pushEntryToHistory("about:blank");
        assertTrue(client.shouldOverrideUrlLoading(browser, "https://example.com/from-blank"));
        assertFalse(answers("navigationHandler").get(1).getJSONObject("data").getBoolean("sameHost"));
    }

    private WebView newWindow(WebView browser) {
        // onCreateWindow hands the new WebView back through the WebViewTransport in the message,
        // and the test reads it after the call.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = browser.new WebViewTransport();
        message.obj = transport;
        // Returning true means the browser accepted the new window.
        assertTrue(shadowOf(browser).getWebChromeClient().onCreateWindow(browser, false, true, message));
        return transport.getWebView();
    }

    @Test
    public void newWindowsLoadInTheBrowserOrGoToTheNavigationHandler() throws Exception {
        WebView browser = open();
        WebView window = newWindow(browser);
        // With no handler listening, the window's first resource load is sent to the browser
        // itself.
        shadowOf(window).getWebViewClient().onLoadResource(window, "https://example.org/window");
        assertEquals("https://example.org/window", shadowOf(browser).getLastLoadedUrl());

        listen("navigationHandler");
        window = newWindow(browser);
        // With a handler listening, the load is reported instead as a new window on another host,
        // example.net rather than example.com.
        shadowOf(window).getWebViewClient().onLoadResource(window, "https://example.net/held");
        JSONObject navigation = data("navigationHandler");
        assertEquals("https://example.net/held", navigation.getString("url"));
        assertTrue(navigation.getBoolean("newWindow"));
        assertFalse(navigation.getBoolean("sameHost"));
    }

    @Test
    public void otherSchemesGoToTheSystem() throws Exception {
        WebView browser = open();
        // A tel: link is taken over and sent to the system as ACTION_VIEW, and the browser stays
        // open.
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "tel:+15550100"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:+15550100", intent.getDataString());
        assertSame(appWebView.getParent(), browser.getParent());
    }

    @Test
    public void httpAuthenticationIsReportedAndCancelled() throws Exception {
        listen("authenticationChallenge");
        WebView browser = open();
        boolean[] cancelled = { false };
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The challenge is reported with the method given as Basic, and the request is cancelled
        // rather than answered.
        shadowOf(browser).getWebViewClient().onReceivedHttpAuthRequest(browser, handler, "example.com", "Members");

        JSONObject challenge = data("authenticationChallenge");
        assertEquals("example.com", challenge.getString("host"));
        assertEquals("Members", challenge.getString("realm"));
        assertEquals("HTTP Basic Authentication", challenge.getString("authenticationMethod"));
        assertTrue(cancelled[0]);
    }

    @Test
    public void renderOverlayPlacesAWebViewInsideTheBrowser() throws Exception {
        WebView browser = open();
        send("renderOverlay", "{width: 120, height: 80, x: 10, y: 20}");

        // The overlay is the browser's first child, sized as asked but placed half a pixel off, so
        // (10, 20) becomes (10.5, 20.5).
        assertPlaced((WebView) browser.getChildAt(0), 120, 80, 10.5f, 20.5f);
    }

    @Test
    public void contentProcessTerminationIsReported() throws Exception {
        listen("webContentProcessDidTerminate");
        // No browser needs to be open, and the notice reaches its listener as a success answer.
        send("notifyWebContentProcessDidTerminate", "{}");
        assertTrue(answers("webContentProcessDidTerminate").get(0).getBoolean("success"));
    }
}
