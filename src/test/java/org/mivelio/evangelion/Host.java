package org.mivelio.evangelion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Test helpers: the app as its launcher starts it, its WebView, and its "NNEAndroid" bridge. */
final class Host {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final ShadowWebView shadow;
    final Object bridge;

    Host() {
        // Each test is a fresh process: no live host from an earlier test.
        MainActivity.current = new WeakReference<>(null);
        ThemeActivities.Auto door = Robolectric.buildActivity(ThemeActivities.Auto.class).setup().get();
        Intent next = shadowOf(door).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        shadow = shadowOf(web);
        bridge = shadow.getJavascriptInterface("NNEAndroid");
    }

    /** Calls a bridge method by name, as the page's JavaScript does. */
    Object call(String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    WebResourceResponse serve(String method, String url) {
        return shadow.getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** Runs the main looper one task at a time and returns each script the activity evaluated. */
    List<String> scripts() {
        List<String> seen = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadow.getLastEvaluatedJavascript();
            if (script != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(script))) seen.add(script);
        }
        return seen;
    }

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            java.util.concurrent.TimeUnit.MILLISECONDS.sleep(20);
        }
        throw new AssertionError("Timed out waiting");
    }
}
