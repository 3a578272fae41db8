package com.elrator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Trabajo 1: el arranque desde el manifiesto. */
    @Test
    public void startsFromTheLauncherWithFirebasePluginAndNativeShareBridge() throws Exception {
        MainActivity activity = (MainActivity) AndroidHost.launch().get();

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        FirebaseApp firebase = FirebaseApp.getInstance();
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
}
