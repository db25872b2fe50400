/*
 * Boots the app like StarfaceTest's launch, but loads whatever class the launcher intent names
 * instead of fixing WebActivity. Then it prints that class, the URL its WebView loaded and whether
 * the "starface" bridge was registered.
 */
package com.fenrimex.starface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import crm.CrmStub;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, not a test: with the CRM stand-in up, launches the app through its launcher intent
 * as the phone does, and prints what its WebView loaded. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server is never stopped, so it keeps listening until the JVM ends.
        CrmStub.start(80, new File("target/crm-files"));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws if the launcher names a class that is not an Activity.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // The activity's layout must contain R.id.webview holding a WebView, or this cast fails.
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));
        System.out.println("started " + main.getName() + ", loaded " + web.getLastLoadedUrl());
        System.out.println("JS bridge: " + (web.getJavascriptInterface("starface") != null ? "starface" : "none"));
    }
}
