// Stand-in: Robolectric has no ServiceWorkerController (it belongs to the WebView engine). This
// shadow gives a plain controller that keeps the client it is handed, so that tests can reach it.
package webkit;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    public static final class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;

        /**
         * Gives null in this stub, unlike Android's controller, which returns the service workers'
         * settings object.
         */
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }
}
