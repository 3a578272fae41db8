// El anfitrión Android de las pruebas y del arranque: Robolectric, más las piezas del proveedor
// de WebView que Robolectric no tiene (el paquete WebView actual y ServiceWorkerController).
package com.elrator.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

final class AndroidHost {

    /**
     * Shared by every callPlugin call in the JVM and never reset, so callback ids keep growing
     * across tests ("cb-1", "cb-2", ...) and a reply is never matched to an earlier request.
     */
    private static int nextCallback = 0;

    private AndroidHost() {}

    /** Arranca la actividad lanzadora del manifiesto, como lo hace Android. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // Removes any FirebaseApp left by an earlier launch in the same JVM, so the activity's
        // startup can initialize the default app again instead of finding a stale one.
        FirebaseApp.clearInstancesForTest();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        // Set before the activity builds its WebView, so any lookup of the current WebView package
        // during startup finds this PackageInfo.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        Context context = RuntimeEnvironment.getApplication();
        // The launcher is resolved from the manifest, not named in code. If no launcher activity
        // were declared, this intent would be null and the next line would throw
        // NullPointerException.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible in order, so callers receive
        // an activity in the RESUMED state.
        return Robolectric.buildActivity(activityClass, launcher).setup();
    }

    /**
     * Llama al plugin ShareMedia como lo hace la página, por androidBridge.postMessage, y
     * devuelve lo que llega a window.Capacitor.fromNative(...).
     */
    static JSONObject callPlugin(MainActivity activity, String methodName, JSONObject options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // Posting JSON to the bridge's registered "androidBridge" interface sends the call through
        // the same message path the page uses.
        MessageHandler androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        String callbackId = "cb-" + (++nextCallback);
        androidBridge.postMessage(new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", "ShareMedia")
            .put("methodName", methodName)
            .put("options", options)
            .toString());

        String prefix = "window.Capacitor.fromNative(";
        // Polls for up to 20 seconds. Each pass runs pending main-looper tasks and inspects the
        // last evaluated script, and the 10 ms sleep gives work running off the main thread time
        // to post its reply.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                // Drops the prefix and the final closing parenthesis. For example,
                // "window.Capacitor.fromNative({\"callbackId\":\"cb-3\"})" leaves the JSON object
                // text.
                JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                // Only the most recent script is visible, so a reply carrying another callbackId
                // is skipped and polling continues.
                if (callbackId.equals(message.optString("callbackId"))) return message;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Sin respuesta del plugin para " + methodName);
    }

    /** Robolectric no tiene proveedor de WebView; el puente de Capacitor pide este controlador. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new anonymous controller: the settings getter returns null and
            // the client setter ignores its argument, so no state survives between calls.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
