// Stand-in: Robolectric has no WebView provider, so ServiceWorkerController.getInstance() throws.
// This shadow hands out one controller that keeps the client it is given.
package com.norrinix.ai;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    static ServiceWorkerClient client;

    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        public void setServiceWorkerClient(ServiceWorkerClient given) {
            client = given;
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
