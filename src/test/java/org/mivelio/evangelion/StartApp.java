package org.mivelio.evangelion;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: launches ThemeActivities.Auto as the home screen would, follows it to
 * MainActivity, asks MainActivity's own WebViewClient for the page it loads and prints what the
 * bridge's state calls answer. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Host host = new Host();
        String url = host.shadow.getLastLoadedUrl();
        WebResourceResponse page = host.serve("GET", url);
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
        System.out.println("Loaded " + url + ": " + page.getStatusCode() + " " + page.getMimeType()
                + ", title \"" + (title.find() ? title.group(1) : "") + "\"");
        for (String script : new String[] {"android-bridge.js", "android-controls.js"}) {
            System.out.println("app/" + script + ": " + host.serve("GET", url.replace("index.html", script)).getStatusCode());
        }
        for (String call : new String[] {"appearanceState", "contentState", "updateState", "usageState", "voices"}) {
            System.out.println(call + "() = " + host.call(call));
        }
    }
}
