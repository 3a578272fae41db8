/*
 * Hosts the Capacitor web app in one activity, keeps its system bars light and switches the
 * WebView cache mode with connectivity. On creation it makes sure Firebase has a default app,
 * registers the share plugin, lets the bridge build the WebView, then attaches a JavaScript object
 * named LaPipolNativeShare and a default-network callback. The callback and onResume both re-run
 * the cache-mode update, which reads the current active network. The nested bridge class forwards
 * page calls to static ShareMediaPlugin helpers and always answers with a JSON string holding ok
 * plus either results or an error.
 */
package com.elrator.app;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The inherited bridge field holds the WebView once the bridge is built; the helpers below check
 * it for null before using it.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";

    /**
     * Set to true only after the interface was added, so later calls do not add it twice; a failed
     * attempt leaves it false and the next call retries.
     */
    private boolean directBridgeRegistered = false;

    // Cache de imágenes del WebView para uso offline. Se adapta al estado
    // de la red: online consulta la red y refresca caché; offline la sirve.
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Forces day mode whatever the system setting, set before super.onCreate so the activity
        // is created with it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Asegura que FirebaseApp esté inicializado antes de cualquier servicio que lo use.
        try {
            // Initializing only when no app exists avoids initializing the default app twice; any
            // failure is only logged and startup goes on.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this);
                Log.i(TAG, "FirebaseApp inicializado desde recursos en MainActivity.");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Aviso verificando FirebaseApp en MainActivity: " + t.getMessage(), t);
        }

        // Registrar el plugin de Capacitor antes de super.onCreate().
        registerPlugin(ShareMediaPlugin.class);

        super.onCreate(savedInstanceState);

        // Runs once the window exists and again in onResume, so the light bars are reapplied each
        // time the activity comes back.
        applyLightSystemBars();
        // This call and the one in load() both try; whichever first finds a WebView attaches the
        // interface and the flag turns the other into a no-op.
        registerDirectNativeShareBridge();
        configureOfflineImageCache();
    }

    @Override
    protected void load() {
        // Registering before the inherited load lets the interface exist when the page is loaded.
        registerDirectNativeShareBridge();
        super.load();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyLightSystemBars();
        // Rechecks connectivity on every return to the foreground, alongside the network callback.
        updateWebViewCacheMode();
    }

    private void applyLightSystemBars() {
        try {
            Window window = getWindow();
            if (window == null) return;

            WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
            if (controller != null) {
                // Light appearance gives dark icons, which stay readable on the white bars set
                // below.
                controller.setAppearanceLightStatusBars(true);
                controller.setAppearanceLightNavigationBars(true);
            }

            // Colores de barras solo por debajo de API 35.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // From API 35 on these colours are not set here and the bars stay as the system
                // draws them.
                window.setStatusBarColor(Color.WHITE);
                window.setNavigationBarColor(Color.WHITE);
            }

            // setNavigationBarContrastEnforced existe desde API 29
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setNavigationBarContrastEnforced(true);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering stops the system from calling into this activity after it is gone;
            // clearing the field marks it as no longer registered.
            if (networkCallback != null) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    // ─────────────────────────────────────────────────────────────────────
    // Cache de WebView adaptado a la red
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Consulta el estado actual de la red. Devuelve true si hay alguna red
     * disponible (celular, WiFi, ethernet). Sirve para decidir qué
     * modo de caché usar en el WebView.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a ConnectivityManager, or when the query throws, the device is treated as
            // online so the normal cache mode is kept.
            if (cm == null) return true;
            Network active = cm.getActiveNetwork();
            // No active network, or one without capabilities, counts as offline. Example: an
            // active Wi-Fi network gives true; an active network with none of the three transports
            // gives false.
            if (active == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (caps == null) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * ONLINE:  WebSettings.LOAD_DEFAULT consulta la caché HTTP normal.
     * OFFLINE: WebSettings.LOAD_CACHE_ELSE_NETWORK sirve lo que el WebView
     *          cacheó previamente.
     */
    private void updateWebViewCacheMode() {
        try {
            // Does nothing until the bridge and its WebView exist.
            if (bridge == null || bridge.getWebView() == null) return;
            final WebView webView = bridge.getWebView();
            // Connectivity is read on the calling thread, which may be the network callback
            // thread, and the result is captured for the posted task.
            final boolean online = isNetworkAvailable();
            // WebSettings is changed on the WebView's own thread through post. Example: with no
            // active network, online is false and the mode becomes LOAD_CACHE_ELSE_NETWORK.
            webView.post(() -> {
                try {
                    WebSettings settings = webView.getSettings();
                    settings.setDomStorageEnabled(true);
                    settings.setCacheMode(online
                        ? WebSettings.LOAD_DEFAULT
                        : WebSettings.LOAD_CACHE_ELSE_NETWORK);
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Configura el WebView para que use la caché offline y registra un
     * NetworkCallback para recalcular el modo cuando cambia la red.
     */
    private void configureOfflineImageCache() {
        // Sets the mode for the current state before any callback fires.
        updateWebViewCacheMode();

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && networkCallback == null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    // Both gaining and losing the network re-run the same active-network check, so
                    // the mode follows whatever is active when the check runs.
                    @Override public void onAvailable(Network network) {
                        updateWebViewCacheMode();
                    }
                    @Override public void onLost(Network network) {
                        updateWebViewCacheMode();
                    }
                };
                cm.registerDefaultNetworkCallback(networkCallback);
            }
        } catch (Throwable t) {
            Log.w(TAG, "No se pudo registrar NetworkCallback para cache offline: " + t.getMessage());
        }
    }

    private void registerDirectNativeShareBridge() {
        if (directBridgeRegistered) return;
        try {
            // Looks up the Capacitor WebView by its view id first, then falls back to the bridge's
            // WebView.
            WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
            if (webView == null && bridge != null) {
                webView = bridge.getWebView();
            }

            if (webView == null) return;

            // JavaScript must be on for the page to call the injected object, which it sees as
            // window.LaPipolNativeShare.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new DirectNativeShareBridge(this), "LaPipolNativeShare");
            directBridgeRegistered = true;
        } catch (Throwable t) {
            Log.w(TAG, "No se pudo registrar puente directo LaPipolNativeShare: " + t.getMessage());
        }
    }

    public static final class DirectNativeShareBridge {
        /**
         * A weak reference stops the object, which the WebView holds, from keeping a finished
         * activity alive; the application context serves work that needs no activity.
         */
        private final WeakReference<MainActivity> activityRef;
        private final Context appContext;

        public DirectNativeShareBridge(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            this.appContext = activity.getApplicationContext();
        }

        /**
         * Downloads rawUrl through ShareMediaPlugin and returns {ok:true,dataUrl} or
         * {ok:false,error}. It runs on the WebView's JavaScript thread, not the UI thread, and
         * needs no activity.
         */
        @JavascriptInterface
        public String fetchImageAsDataUrl(String rawUrl) {
            JSONObject result = new JSONObject();
            try {
                String dataUrl = ShareMediaPlugin.fetchRemoteImageAsDataUrl(rawUrl);
                result.put("ok", true);
                result.put("dataUrl", dataUrl);
            } catch (Throwable t) {
                Log.e(TAG, "DirectNativeShareBridge.fetchImageAsDataUrl error", t);
                try {
                    result.put("ok", false);
                    // The error text falls back to the exception class name, so an IOException
                    // with no message gives "IOException"; the other methods do the same.
                    result.put("error", t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
                } catch (Throwable ignored) {}
            }
            return result.toString();
        }

        @JavascriptInterface
        public String shareContent(String optionsJson) {
            JSONObject result = new JSONObject();
            try {
                MainActivity activity = activityRef.get();
                // The activity is handed to the share helper, so a missing, finishing or destroyed
                // one is reported as an error instead.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    throw new IllegalStateException("Actividad principal no disponible para compartir");
                }

                // A null argument parses as an empty object, so every option takes its default.
                JSONObject options = new JSONObject(optionsJson == null ? "{}" : optionsJson);
                String title = options.optString("title", "");
                // text and dataUrl become Java null when absent or JSON null, while a missing
                // title becomes an empty string. Example: {} gives title "" and text null.
                String text = options.has("text") && !options.isNull("text")
                    ? options.optString("text", "")
                    : null;
                String dataUrl = options.has("dataUrl") && !options.isNull("dataUrl")
                    ? options.optString("dataUrl", "")
                    : null;
                String fileName = options.optString("fileName", "la-pipol-uce.png");
                String dialogTitle = options.optString("dialogTitle", "Compartir con La Pipol UCE");

                ShareMediaPlugin.shareMediaContent(appContext, activity, title, text, dataUrl, fileName, dialogTitle);
                result.put("ok", true);
            } catch (Throwable t) {
                Log.e(TAG, "DirectNativeShareBridge.shareContent error", t);
                try {
                    result.put("ok", false);
                    result.put("error", t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
                } catch (Throwable ignored) {}
            }
            return result.toString();
        }

        @JavascriptInterface
        public String saveImageToGallery(String optionsJson) {
            JSONObject result = new JSONObject();
            try {
                // Missing dataUrl or fileName are passed to the helper as empty strings.
                JSONObject options = new JSONObject(optionsJson == null ? "{}" : optionsJson);
                String dataUrl = options.optString("dataUrl", "");
                String fileName = options.optString("fileName", "");

                ShareMediaPlugin.SaveGalleryOutcome outcome =
                    ShareMediaPlugin.saveImageDataUrlToGallery(appContext, dataUrl, fileName);

                // ok only means nothing threw; whether the file was written is in saved, and uri
                // and reason are added only when non-null.
                result.put("ok", true);
                result.put("saved", outcome.saved);
                if (outcome.uri != null) result.put("uri", outcome.uri);
                result.put("savedInDownloads", outcome.savedInDownloads);
                if (outcome.reason != null) result.put("reason", outcome.reason);
            } catch (Throwable t) {
                Log.e(TAG, "DirectNativeShareBridge.saveImageToGallery error", t);
                try {
                    result.put("ok", false);
                    result.put("error", t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
                } catch (Throwable ignored) {}
            }
            return result.toString();
        }

        @JavascriptInterface
        public String openSavedImage(String uriString) {
            JSONObject result = new JSONObject();
            try {
                MainActivity activity = activityRef.get();
                // The URI is opened through the activity, so it must still be alive.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    throw new IllegalStateException("Actividad principal no disponible para abrir imagen");
                }
                ShareMediaPlugin.openSavedContentUri(activity, uriString);
                result.put("ok", true);
            } catch (Throwable t) {
                Log.e(TAG, "DirectNativeShareBridge.openSavedImage error", t);
                try {
                    result.put("ok", false);
                    result.put("error", t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
                } catch (Throwable ignored) {}
            }
            return result.toString();
        }
    }
}
