/*
 * Embeds a second Android WebView as a sibling above the Capacitor bridge WebView, driven from
 * JavaScript through plugin methods and answering through listener events. open builds and
 * configures the browser, attaches its chrome and page clients, places it by converting dp
 * arguments to pixels, and registers a back-press handler. The other methods act on the shared
 * webView field and reject, skip or resolve early when it is null. Page clients turn WebView
 * callbacks into events such as loadstart, loadstop, loaderror, progress, message and
 * navigationHandler. close and the back handler both use runCloseCleanup to detach and destroy the
 * browser, and plugin methods post their view work to the UI thread.
 */
package com.zaltenex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.MalformedURLException;
import java.net.URL;

@CapacitorPlugin(name = "FourBrowser")
public class FourBrowser extends Plugin {

    /**
     * URL most recently reported to the navigationHandler listener; set to null when
     * shouldOverrideUrlLoading lets the WebView load a URL itself.
     */
    private String targetUrl;
    /**
     * Set by loadUrl and by every onPageStarted for a non-data URL, so a "retry" message from page
     * script reloads the page that was last started.
     */
    private String lastAttemptedUrl;
    private WebView webView;
    private FrameLayout loadingOverlay;
    /**
     * Pending loadUrl call, resolved by the next onPageFinished for a non-data URL; a newer
     * loadUrl call replaces the stored one.
     */
    private PluginCall loadUrlCall;
    /**
     * Last pixel geometry computed by open or updateDimensions, padding included.
     */
    private int width;
    private int height;
    private float x;
    private float y;
    /**
     * While true the back handler does nothing; set by hide and cleared by show, open and
     * runCloseCleanup.
     */
    private boolean hidden = false;
    private OnBackPressedCallback backPressedCallback;

    /**
     * Adding 0.5 before the caller's int cast rounds to the nearest pixel, e.g. 3 dp at density
     * 1.5 gives 4.5 + 0.5 = 5.0, so 5 px rather than a truncated 4.
     */
    private float getPixels(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return dp * density + 0.5f;
    }

    private int getStatusBarHeight() {
        // getIdentifier returns 0 when the system dimension cannot be found, in which case the
        // height is reported as 0.
        int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private WebView getWebView() {
        return this.webView;
    }

    /**
     * Hands the navigation decision to JavaScript: the URL is stored and sent with whether it
     * opens a new window and whether its host matches the page now shown.
     */
    private void handleNavigation(String url, Boolean newWindow) {
        this.targetUrl = url;
        boolean sameHost = false;
        // If either URL cannot be parsed, sameHost stays false, so an unusual or missing current
        // URL is reported as a different host.
        try {
            URL currentUrl = new URL(this.webView.getUrl());
            URL targetUrl = new URL(this.targetUrl);
            sameHost = currentUrl.getHost().equals(targetUrl.getHost());
        } catch (MalformedURLException ex) {
            // no host to compare: not the same host
        }

        JSObject ret = new JSObject();
        ret.put("url", this.targetUrl);
        ret.put("newWindow", newWindow);
        ret.put("sameHost", sameHost);
        notifyListeners("navigationHandler", ret);
    }

    private void notifyNavigationStateChange() {
        if (this.webView != null) {
            JSObject ret = new JSObject();
            ret.put("canGoBack", this.webView.canGoBack());
            ret.put("canGoForward", this.webView.canGoForward());
            notifyListeners("navigationStateChange", ret);
        }
    }

    /**
     * Any earlier callback is removed first, so repeated opens never stack several back handlers
     * on the dispatcher.
     */
    private void registerBackPressedCallback() {
        removeBackPressedCallback();
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first walks the browser's own history; only when there is none left does it
                // close the browser, and while hidden it consumes the press without acting.
                if (webView != null && !hidden) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        runCloseCleanup();
                    }
                }
            }
        };
        // Tying the callback to the activity as lifecycle owner lets the dispatcher drop it when
        // the activity is destroyed.
        getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), backPressedCallback);
    }

    private void removeBackPressedCallback() {
        if (backPressedCallback != null) {
            backPressedCallback.remove();
            backPressedCallback = null;
        }
    }

    private void removeLoadingOverlay() {
        // The overlay is only detached and forgotten when it is attached to a parent; an
        // unattached overlay keeps its reference.
        if (this.loadingOverlay != null && this.loadingOverlay.getParent() != null) {
            ((ViewGroup) this.loadingOverlay.getParent()).removeView(this.loadingOverlay);
            this.loadingOverlay = null;
        }
    }

    /**
     * Shared teardown for close, open and the back handler: the back callback and overlay go
     * first, then the browser view if it is present.
     */
    private void runCloseCleanup() {
        removeBackPressedCallback();
        removeLoadingOverlay();
        if (this.webView != null) {
            ViewGroup vg = (ViewGroup) this.getBridge().getWebView().getParent();
            // The browser is added to the same parent as the bridge WebView, so more than one
            // child there means it can be removed; otherwise the view and field are kept.
            if (vg != null && vg.getChildCount() > 1) {
                vg.removeView(this.webView);
                this.webView.destroyDrawingCache();

                JSObject ret = new JSObject();
                // The exit event reads the URL before destroy, since the WebView must not be used
                // once destroyed.
                ret.put("url", this.webView.getUrl());
                notifyListeners("exit", ret);

                this.webView.destroy();
                this.webView = null;
            }
            this.hidden = false;
        }
    }

    private void showErrorPage(final String errorMessage) {
        if (this.webView == null) return;
        String title = "The website is unreachable.";
        String message = "The server did not respond or the page does not exist.";
        String html = "<!DOCTYPE html>" +
            "<html><head>" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">" +
            "<style>" +
            "* { margin: 0; padding: 0; box-sizing: border-box; }" +
            "body {" +
            "  font-family: 'Roboto', -apple-system, BlinkMacSystemFont, sans-serif;" +
            "  background: #f5f5f7;" +
            "  min-height: 100vh;" +
            "  display: flex;" +
            "  align-items: center;" +
            "  justify-content: center;" +
            "  padding: 24px;" +
            "}" +
            ".container {" +
            "  text-align: center;" +
            "  max-width: 320px;" +
            "}" +
            ".icon {" +
            "  width: 80px;" +
            "  height: 80px;" +
            "  margin: 0 auto 24px;" +
            "  background: #e5e5ea;" +
            "  border-radius: 50%;" +
            "  display: flex;" +
            "  align-items: center;" +
            "  justify-content: center;" +
            "}" +
            ".icon svg {" +
            "  width: 40px;" +
            "  height: 40px;" +
            "  fill: #8e8e93;" +
            "}" +
            "h1 {" +
            "  font-size: 20px;" +
            "  font-weight: 500;" +
            "  color: #1d1d1f;" +
            "  margin-bottom: 8px;" +
            "}" +
            "p {" +
            "  font-size: 15px;" +
            "  color: #86868b;" +
            "  line-height: 1.5;" +
            "  margin-bottom: 24px;" +
            "}" +
            "</style></head><body>" +
            "<div class=\"container\">" +
            "<div class=\"icon\">" +
            "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\">" +
            "<path d=\"M12 2C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S17.52 2 12 2zm1 15h-2v-2h2v2zm0-4h-2V7h2v6z\"/>" +
            "</svg></div>" +
            "<h1>" + title + "</h1>" +
            "<p>" + message + "</p>" +
            "</div></body></html>";
        // A null base URL loads the page as data, and the page clients return early for data:
        // URLs, so this page neither starts nor finishes a tracked load.
        this.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @PluginMethod
    public void back(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            final JSObject ret = new JSObject();
            if (webView != null) {
                webView.goBack();
                ret.put("url", webView.getUrl());
            }
            // Resolves even with no browser, then with an empty object and no url key.
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void close(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            runCloseCleanup();
            call.resolve();
        });
    }

    @PluginMethod
    public void forward(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            final JSObject ret = new JSObject();
            if (webView != null) {
                webView.goForward();
                ret.put("url", webView.getUrl());
            }
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void hide(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            hidden = true;
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
            if (backPressedCallback != null) {
                backPressedCallback.setEnabled(false);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void insertScript(final PluginCall call) {
        // An absent or empty script is rejected before any thread switch.
        final String script = call.getString("script", "");

        if (script.isEmpty()) {
            call.reject("Must provide javascript string");
            return;
        }
        if (webView != null) {
            final JSObject data = new JSObject();
            getActivity().runOnUiThread(() -> {
                // evaluateJavascript delivers the script's result as a JSON-encoded string; the
                // call is settled only inside this callback, and only when that value is non-null.
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (value != null) {
                            data.put("result", value);
                            call.resolve(data);
                        }
                    }
                });
            });
        } else {
            call.reject("Browser is not open");
        }
    }

    @PluginMethod
    public void loadUrl(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (webView == null) {
                call.reject("Browser is not open");
            } else if (call.getString("url") != null) {
                lastAttemptedUrl = call.getString("url");
                webView.loadUrl(lastAttemptedUrl);
                loadUrlCall = call;
            } else {
                call.reject("Must provide a URL to load");
            }
        });
    }

    @PluginMethod
    public void notifyWebContentProcessDidTerminate(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            notifyListeners("webContentProcessDidTerminate", new JSObject());
            call.resolve();
        });
    }

    @PluginMethod
    public void open(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Any previous browser is torn down first, so open always starts from a fresh WebView.
            runCloseCleanup();
            this.hidden = false;
            webView = new WebView(this.getContext());
            WebSettings settings = webView.getSettings();
            settings.setAllowContentAccess(true);
            settings.setAllowFileAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setJavaScriptEnabled(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setDomStorageEnabled(true);
            // Multiple-window support is what makes the WebView call onCreateWindow for popups
            // instead of loading them in place.
            settings.setSupportMultipleWindows(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);

            final String customUserAgent = call.getString("userAgent", "");
            if (!customUserAgent.isEmpty()) {
                // The custom string is appended after a space, so the default user agent stays at
                // the front.
                settings.setUserAgentString(String.format("%s %s", settings.getUserAgentString(), customUserAgent));
            }
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            final String javascript = call.getString("javascript", "");
            // injectionTime 0 (the default) runs the script at page start and 1 at page finish;
            // any other value never runs it.
            final Integer injectionTime = call.getInt("injectionTime", 0);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // A throwaway WebView receives the popup; its first resource load gives the
                    // target URL, after which it is destroyed.
                    WebView newWebView = new WebView(getActivity());
                    newWebView.setWebViewClient(
                        new WebViewClient() {
                            @Override
                            public void onLoadResource(WebView view, String url) {
                                // With a navigationHandler listener the popup URL is passed to
                                // JavaScript as a new-window navigation plus a small progress
                                // tick; without one it simply loads in the main browser.
                                if (hasListeners("navigationHandler")) {
                                    handleNavigation(url, true);

                                    final JSObject data = new JSObject();
                                    data.put("value", 0.1);
                                    notifyListeners("progress", data);
                                } else {
                                    webView.loadUrl(url);
                                }
                                newWebView.removeAllViews();
                                newWebView.destroy();
                            }
                        }
                    );

                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    final JSObject ret = new JSObject();
                    // Converts WebView's 0–100 progress to a fraction, e.g. 45 becomes 0.45.
                    double progress = newProgress / 100.0;
                    ret.put("value", progress);
                    notifyListeners("progress", ret);
                }
            });

            webView.addJavascriptInterface(
                new Object() {
                    private void reloadLastAttemptedUrl() {
                        webView.loadUrl(lastAttemptedUrl);
                    }

                    @JavascriptInterface
                    @SuppressWarnings("unused")
                    public void postMessage(String data) {
                        // JavaScript interface methods run on a background thread, so the retry
                        // reload is posted to the UI thread before touching the WebView.
                        if ("retry".equals(data) && lastAttemptedUrl != null) {
                            getActivity().runOnUiThread(this::reloadLastAttemptedUrl);
                            return;
                        }

                        JSObject ret = new JSObject();
                        ret.put("data", data);
                        notifyListeners("message", ret);
                    }
                },
                "FourBrowser"
            );

            webView.setWebViewClient(
                new WebViewClient() {
                    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                        super.doUpdateVisitedHistory(view, url, isReload);
                        // Emits canGoBack and canGoForward whenever history changes.
                        notifyNavigationStateChange();
                    }

                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // data: URLs return early, so they neither clear the overlay, inject the
                        // script, resolve a pending loadUrl call nor emit load events.
                        if (url.startsWith("data:")) {
                            return;
                        }
                        removeLoadingOverlay();

                        if (FourBrowser.this.webView != null && !javascript.isEmpty() && injectionTime == 1) {
                            FourBrowser.this.webView.evaluateJavascript(javascript, null);
                        }
                        // Resolving here, after the page finishes, is what makes loadUrl wait for
                        // the load rather than returning at once.
                        if (loadUrlCall != null) {
                            loadUrlCall.resolve();
                            loadUrlCall = null;
                        }
                        notifyNavigationStateChange();
                        JSObject data = new JSObject();
                        data.put("url", url);
                        notifyListeners("loadstop", data);
                        JSObject data2 = new JSObject();
                        data2.put("url", url);
                        notifyListeners("pageLoaded", data2);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        if (url.startsWith("data:")) {
                            return;
                        }

                        // Recording every started URL, including redirects and link clicks, keeps
                        // retry pointed at the page now loading.
                        lastAttemptedUrl = url;

                        if (!javascript.isEmpty() && injectionTime == 0) {
                            webView.evaluateJavascript(javascript, null);
                        }

                        JSObject data = new JSObject();
                        data.put("url", url);
                        notifyListeners("loadstart", data);
                        JSObject data2 = new JSObject();
                        data2.put("url", url);
                        notifyListeners("pageLoadStarted", data2);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Both error events carry the same url, error and errorCode before the
                        // content is replaced by the built-in error page.
                        Log.e("FourBrowser", "onReceivedError: errorCode=" + errorCode + ", description=" + description + ", failingUrl=" + failingUrl);

                        JSObject data = new JSObject();
                        data.put("url", failingUrl);
                        data.put("error", description);
                        data.put("errorCode", errorCode);
                        notifyListeners("loaderror", data);
                        JSObject data2 = new JSObject();
                        data2.put("url", failingUrl);
                        data2.put("error", description);
                        data2.put("errorCode", errorCode);
                        notifyListeners("pageLoadFailed", data2);

                        showErrorPage(description);
                    }

                    @Override
                    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                        super.onReceivedHttpAuthRequest(view, handler, host, realm);
                        JSObject ret = new JSObject();
                        ret.put("host", host);
                        ret.put("realm", realm);
                        ret.put("authenticationMethod", "HTTP Basic Authentication");
                        notifyListeners("authenticationChallenge", ret);
                        // Credentials are never supplied: the challenge is reported to JavaScript
                        // and the request is cancelled so the load does not wait on it.
                        handler.cancel();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Any scheme other than http or https is handed to the system as an intent
                        // and never loaded in the WebView; returning true covers the case where no
                        // app can handle it too.
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            Log.d("FourBrowser", "Non-HTTP scheme detected, delegating to system: " + url);
                            try {
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                // Clearing component and selector leaves the system to choose the
                                // target from the intent's data and browsable category rather than
                                // from names carried in the URI.
                                intent.setComponent(null);
                                intent.setSelector(null);
                                // NEW_TASK lets startActivity work when the context is not an
                                // Activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getContext().startActivity(intent);
                            } catch (Exception e) {
                                Log.w("FourBrowser", "No handler for scheme: " + url);
                            }
                            return true;
                        }

                        JSObject data = new JSObject();
                        data.put("url", url);
                        notifyListeners("beforeload", data);

                        // beforeload is sent for every http(s) navigation; with a
                        // navigationHandler listener the WebView load is cancelled and JavaScript
                        // decides, otherwise the WebView loads the URL itself.
                        if (hasListeners("navigationHandler")) {
                            handleNavigation(url, false);
                            return true;
                        }
                        targetUrl = null;
                        return false;
                    }
                }
            );

            final String url = call.getString("url", "");

            if (url.isEmpty()) {
                call.reject("Must provide a URL to open");
                return;
            }
            webView.loadUrl(url);

            // Converts the dp arguments to pixels with the screen density, offset by the bridge
            // WebView's position; e.g. width 300 at density 2 gives 600 + 8 = 608 px, and x 10
            // with the bridge at 0 gives 20 - 4 = 16.
            float scale = getContext().getResources().getDisplayMetrics().density;

            View view = this.getBridge().getWebView();
            float currentX = view.getX();
            float currentY = view.getY();

            // Web size in pixels (real absolute position) - padding included
            width = (int) (call.getInt("width", 1) * scale) + 8;
            height = (int) (call.getInt("height", 1) * scale) + 4;
            x = (int) (call.getInt("x", 0) * scale) + currentX - 4;
            y = (int) (call.getInt("y", 0) * scale) + currentY;

            // Set the position and size of the webView view
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
            webView.setLayoutParams(layoutParams);
            webView.setX(x);
            webView.setY(y);
            webView.setBackgroundColor(Color.WHITE);
            webView.requestLayout();

            ViewGroup vg = (ViewGroup) this.getBridge().getWebView().getParent();
            // Adding to the bridge WebView's parent, after it, layers the browser above the app's
            // own web content.
            vg.addView(webView);
            webView.setVisibility(View.VISIBLE);

            // The back callback is registered only once the browser is attached, so back presses
            // reach it only after a successful open.
            registerBackPressedCallback();

            call.resolve();
        });
    }

    @PluginMethod
    public void reload(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (webView != null) {
                webView.reload();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void renderOverlay(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (webView == null) {
                call.reject("Browser is not open");
                return;
            }
            WebView overlayWebView = new WebView(getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            overlayWebView.setLayoutParams(params);
            // The params object is the one already assigned to the view, so these later width and
            // height writes still reach it; getPixels rounds rather than adding open's padding.
            params.width = (int) getPixels(call.getInt("width", 1));
            params.height = (int) getPixels(call.getInt("height", 1));
            overlayWebView.setX(getPixels(call.getInt("x", 0)));
            overlayWebView.setY(getPixels(call.getInt("y", 0)));

            // The overlay is a child of the browser WebView, so its x and y are relative to the
            // browser, not the screen.
            webView.addView(overlayWebView);

            call.resolve();
        });
    }

    @PluginMethod
    public void show(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            this.hidden = false;
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                webView.onResume();
                // resumeTimers acts on the whole WebView process, not only this browser.
                webView.resumeTimers();
                webView.requestLayout();
                webView.invalidate();
            }
            if (backPressedCallback != null) {
                backPressedCallback.setEnabled(true);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void updateDimensions(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (webView == null) {
                // With no browser open the call resolves rather than rejects, so a resize before
                // open is harmless.
                call.resolve();
                return;
            }
            float scale = getContext().getResources().getDisplayMetrics().density;

            View view = this.getBridge().getWebView();
            float currentX = view.getX();
            float currentY = view.getY();

            // Web size in pixels (real absolute position) - padding included
            this.width = (int) (call.getInt("width", 1) * scale) + 8;
            this.height = (int) (call.getInt("height", 1) * scale) + 4;
            this.x = (int) (call.getInt("x", 0) * scale) + currentX - 4;
            this.y = (int) (call.getInt("y", 0) * scale) + currentY;

            // Set the position and size of the webView view
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            layoutParams.width = this.width;
            layoutParams.height = this.height;
            webView.setX(this.x);
            webView.setY(this.y);
            webView.requestLayout();

            call.resolve();
        });
    }
}
