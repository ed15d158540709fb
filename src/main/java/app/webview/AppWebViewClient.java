/*
 * Handles WebView callbacks for MainActivity. A failed main-frame load shows a bundled offline
 * page. A lost renderer is logged on a worker thread and the activity is recreated. Every resource
 * request goes through MainActivity.loadVoiceAsset. Navigation to the lazily resolved allowed host
 * stays in the WebView unless the path starts with /download, and every other link is handed to an
 * external app.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.concurrent.WorkerThread;
import tech.norrirex.elementedu.MainActivity;
import util.AppUtils;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        AppUtils.checkParameter(view, "view");
        AppUtils.checkParameter(request, "request");
        AppUtils.checkParameter(error, "error");
        boolean forMainFrame = request.isForMainFrame();
        // Only main-frame failures replace the page; a failed image or script leaves the current
        // page showing.
        if (forMainFrame) {
            view.loadUrl("file:///android_asset/offline.html");
        }
    }

    @Override public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        AppUtils.checkParameter(view, "view");
        AppUtils.checkParameter(detail, "detail");
        // didCrash is only called from API 26 (O); on older devices crash is reported as false.
        boolean crash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? detail.didCrash() : false;
        String combined = "render process gone (crash=" + crash + ")";
        AppUtils.checkParameter(combined, "message");
        LogTask reporter = new LogTask("webview", combined);
        // The report runs on its own thread, so the callback does not wait for the log post.
        new WorkerThread(reporter).start();
        activity.recreate();
        // Returning true tells WebView the loss was handled; returning false would let the system
        // kill the app.
        return true;
    }

    @Override public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        AppUtils.checkParameter(view, "view");
        AppUtils.checkParameter(request, "request");
        Uri url = request.getUrl();
        AppUtils.requireNotNull(url, "getUrl(...)");
        return MainActivity.loadVoiceAsset(activity, url);
    }

    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        AppUtils.checkParameter(view, "view");
        AppUtils.checkParameter(request, "request");
        Uri uri = request.getUrl();
        String host = uri.getHost();
        String allowed = (String) activity.hostProvider.getValue();
        boolean hostMatches = AppUtils.equalsSafe(host, allowed);
        if (hostMatches) {
            String path = uri.getPath();
            if (path == null) path = "";
            boolean startsDownload = path.startsWith("/download");
            boolean allow = !startsDownload;
            // own pages stay in the WebView, downloads go to an external app
            if (allow) return false;
        }
        // A start failure, such as no app handling the URI, is dropped. True is still returned, so
        // the WebView does not load the link either.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception ex) {
            // ignore
        }
        return true;
    }
}
