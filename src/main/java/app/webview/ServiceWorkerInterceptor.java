/*
 * Routes every service-worker request through MainActivity.loadVoiceAsset, the same handler
 * AppWebViewClient uses for page requests, so both paths get the same answers. When it returns
 * null, WebView loads the request normally.
 */
package app.webview;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import tech.norrirex.elementedu.MainActivity;
import util.AppUtils;

public final class ServiceWorkerInterceptor extends ServiceWorkerClient {
    public final MainActivity activity;

    public ServiceWorkerInterceptor(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        AppUtils.checkParameter(request, "request");
        Uri url = request.getUrl();
        AppUtils.requireNotNull(url, "getUrl(...)");
        return MainActivity.loadVoiceAsset(activity, url);
    }
}
