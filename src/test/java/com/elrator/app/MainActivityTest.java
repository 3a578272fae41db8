/*
 * Launches the app from its manifest through AndroidHost and checks the resumed activity's wiring:
 * Firebase configured from the google_app_id resource, the ShareMedia plugin and the direct
 * native-share JavaScript interface registered, and light status and navigation bars. The second
 * test drives connectivity through ShadowConnectivityManager and the activity controller. It
 * checks that the WebView cache mode switches between LOAD_DEFAULT and LOAD_CACHE_ELSE_NETWORK and
 * that the single network callback is removed on destroy.
 */
package com.elrator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Trabajo 1: el arranque desde el manifiesto. */
    @Test
    public void startsFromTheLauncherWithFirebasePluginAndNativeShareBridge() throws Exception {
        MainActivity activity = (MainActivity) AndroidHost.launch().get();

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        FirebaseApp firebase = FirebaseApp.getInstance();
        // Compared against the string resource, so the check holds for whatever id the build
        // supplies. getInstance() fails if launch did not initialize a default FirebaseApp.
        assertEquals(activity.getString(R.string.google_app_id), firebase.getOptions().getApplicationId());
        assertNotNull(activity.getBridge().getPlugin("ShareMedia"));

        WebView webView = activity.getBridge().getWebView();
        assertTrue(shadowOf(webView).getJavascriptInterface("LaPipolNativeShare")
            instanceof MainActivity.DirectNativeShareBridge);
        WindowInsetsControllerCompat bars =
            WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
    }

    /** Trabajo 2: el modo de caché del WebView sigue a la red. */
    @Test
    public void webViewCacheModeFollowsTheNetwork() throws Exception {
        ActivityController<? extends Activity> controller = AndroidHost.launch();
        MainActivity activity = (MainActivity) controller.get();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager network = shadowOf(cm);
        WebSettings settings = activity.getBridge().getWebView().getSettings();
        // Robolectric's default network is a connected cellular one.
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());

        // Kept so the same connected network can be restored later.
        NetworkInfo cellular = cm.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // After the network is cleared, a pause/resume cycle makes the activity re-evaluate
        // connectivity on resume. The idle runs any work it posted before the cache mode is read.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());

        network.setActiveNetworkInfo(cellular);
        // Exactly one callback must be registered. The test then calls its onAvailable by hand to
        // simulate the network returning.
        assertEquals(1, network.getNetworkCallbacks().size());
        network.getNetworkCallbacks().iterator().next().onAvailable(cm.getActiveNetwork());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());

        // Driving the activity to destroy must unregister the callback, and an empty list shows
        // none is left behind.
        controller.pause().stop().destroy();
        assertTrue(network.getNetworkCallbacks().isEmpty());
    }
}
