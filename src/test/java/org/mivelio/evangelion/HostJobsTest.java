/*
 * Starts MainActivity the way the launcher does, through the Host helper, and checks the host's
 * own jobs: serving bundled pages, opening outside links, narration, the notification stop,
 * clipboard, backup export and import, back handling, full-screen video, saving on pause and
 * appearance. Each test builds a fresh Host, calls a bridge method or a WebView client callback,
 * then advances the paused main looper so that posted work runs. It then reads what the activity
 * did through Robolectric shadows: evaluated JavaScript, started activities and services, and
 * system managers. Most checks look only at the last evaluated script; Host.scripts() is used
 * where the whole sequence matters.
 */
package org.mivelio.evangelion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The host's own jobs, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {
    /**
     * The reader page's address, and the only kind of address the request interceptor answers with
     * 200; the launch test expects the WebView to load exactly this URL.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/app/index.html";

    /**
     * idleFor moves the paused looper's clock forward. idle(0) runs only tasks that are already
     * due, while idle(5000) also runs anything delayed by up to five seconds.
     */
    private static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /**
     * String.valueOf turns a null script into "null", so a contains() check fails cleanly instead
     * of throwing when nothing has been evaluated yet.
     */
    private static String js(Host host) { return String.valueOf(host.shadow.getLastEvaluatedJavascript()); }

    @Test public void launchOpensTheReaderUnderItsStartupCover() {
        Host host = new Host();
        assertEquals(PAGE, host.shadow.getLastLoadedUrl());
        ViewGroup root = (ViewGroup) host.web.getParent();
        // The cover is the root's second child, above the WebView. After five seconds of looper
        // time the root holds only the WebView, so the cover's removal is scheduled within that
        // span.
        assertTrue(root.getChildAt(1) instanceof StartupCover);
        idle(5000);
        assertEquals(1, root.getChildCount());
    }

    @Test public void onlyBundledGetRequestsAreServed() throws Exception {
        Host host = new Host();
        WebResourceResponse page = host.serve("GET", PAGE);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("default-src 'self'"));
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("android-controls.js"));
        // Each refusal is a different case: a non-GET method, a foreign host, and a path that
        // climbs out of /app/ with "..". All three get 403, while an allowed path that does not
        // exist gets 404.
        assertEquals(403, host.serve("POST", PAGE).getStatusCode());
        assertEquals(403, host.serve("GET", "https://example.org/app/index.html").getStatusCode());
        assertEquals(403, host.serve("GET", "https://appassets.androidplatform.net/app/../content-baseline.json").getStatusCode());
        assertEquals(404, host.serve("GET", "https://appassets.androidplatform.net/app/missing.html").getStatusCode());
    }

    @Test public void onlyApprovedArticlesOpenOutside() throws Exception {
        Host host = new Host();
        ShadowActivity activity = shadowOf(host.activity);
        // Refused: plain http, a different host, and a host whose name only ends with the accepted
        // name. Since the last one is refused, the host check must be an exact match and not a
        // suffix test.
        for (String refused : new String[] {"http://en.wikipedia.org/wiki/Genesis", "https://example.org/wiki/Genesis",
                "https://notwikipedia.org/wiki/Genesis"}) {
            host.call("openExternalArticle", refused);
            // Lets the bridge's posted work reach the main thread before the started-activity
            // queue is read; without it, a null result would prove nothing.
            idle(0);
            assertNull(refused, activity.getNextStartedActivity());
        }
        host.call("openExternalArticle", "https://en.wikipedia.org/wiki/Book_of_Genesis");
        idle(0);
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://en.wikipedia.org/wiki/Book_of_Genesis", view.getDataString());
    }

    @Test public void narrationSpeaksInChunksAndReportsToThePage() throws Exception {
        // Three voices are registered before the host starts. The voices list below holds two of
        // them, with en-us-x first.
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        ShadowTextToSpeech.addVoice(new Voice("en-us-net", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, null));
        Host host = new Host();
        // Speaking before the engine has called onInit is answered at once with an error event for
        // id "early": zero offsets and "voice-unavailable".
        host.call("speak", "early", "In the beginning.", "", 1.0, 1.0);
        idle(0);
        assertTrue(js(host).contains("\"error\",\"early\",0,0,\"voice-unavailable\""));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never initialises by itself. Calling its OnInitListener with SUCCESS
        // is what makes voices and speech available.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(0);
        JSONArray voices = new JSONArray(new org.json.JSONObject((String) host.call("voices")).getJSONArray("voices").toString());
        assertEquals(2, voices.length());
        assertEquals("en-us-x", voices.getJSONObject(0).getString("voiceURI"));
        // 55 characters repeated 200 times is 11,000 characters, far above one chunk. Joining the
        // spoken chunks gives back the exact text, so chunking drops and adds nothing, spaces
        // included.
        String text = "In the beginning God created the heaven and the earth. ".repeat(200);
        host.call("speak", "p", text, "", 1.0, 1.0);
        // Runs one task at a time so that every start and end script is captured, not only the
        // last one.
        String scripts = String.join("\n", host.scripts());
        int chunks = shadowOf(tts).getSpokenTextList().size();
        assertTrue(chunks > 1);
        assertEquals(text, String.join("", shadowOf(tts).getSpokenTextList()));
        assertEquals(SpeechService.class.getName(), shadowOf(host.activity).getNextStartedService().getComponent().getClassName());
        // The engine's onStart and onDone of every chunk reach the page as one start and one end.
        int start = scripts.indexOf("nneNativeSpeech(\"start\",\"p\"");
        assertTrue(start >= 0 && scripts.indexOf("nneNativeSpeech(\"end\",\"p\"") > start);
        // The last start event is at the same index as the first, so exactly one start reaches the
        // page however many chunks were spoken.
        assertEquals(scripts.lastIndexOf("nneNativeSpeech(\"start\""), start);
        // Losing audio focus pauses the page's narration.
        shadowOf(host.activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(0);
        assertTrue(js(host).contains("nneAndroidPause()"));
        host.call("cancel");
        idle(0);
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test public void notificationStopReachesThePage() {
        Host host = new Host();
        // Starting the service with action "stop" forwards a stop to the page through the live
        // host, and the service stops itself.
        SpeechService service = Robolectric.buildService(SpeechService.class,
                new Intent(host.activity, SpeechService.class).setAction("stop")).create().startCommand(0, 1).get();
        assertTrue(js(host).contains("nneAndroidStop"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A host that finishes is replaced, and its late destroy leaves the new host reachable.
        host.activity.finish();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The old activity is destroyed after the new one is set up; MainActivity.current must
        // still point at the new one.
        host.controller.pause().stop().destroy();
        assertSame(next, MainActivity.current.get());
    }

    @Test public void copyPutsThePassageOnTheClipboard() throws Exception {
        Host host = new Host();
        host.call("copy", "In the beginning God created the heaven and the earth.");
        idle(0);
        ClipboardManager clipboard = host.activity.getSystemService(ClipboardManager.class);
        assertEquals("In the beginning God created the heaven and the earth.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void exportWritesTheBackupToTheChosenDocument() throws Exception {
        Host host = new Host();
        String backup = "{\"format\":\"nne-study-backup\",\"reader\":{\"notes\":\"Genesis 1\"}}";
        host.call("exportStudy", backup);
        ShadowActivity activity = shadowOf(host.activity);
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // The request is made off the main thread, so the test polls. Entries with request code -1
        // are skipped so that only a real for-result request is accepted.
        Host.until(() -> (asked[0] = activity.getNextStartedActivityForResult()) != null && asked[0].requestCode != -1);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked[0].intent.getAction());
        assertEquals(102, asked[0].requestCode);
        Uri chosen = Uri.parse("content://documents/study-backup.json");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // The shadow resolver hands this in-memory stream to the activity when it opens the chosen
        // URI for writing, so the test can read what was written.
        shadowOf(host.activity.getContentResolver()).registerOutputStream(chosen, document);
        activity.receiveResult(asked[0].intent, Activity.RESULT_OK, new Intent().setData(chosen));
        Host.until(() -> js(host).contains("nneBackupStatus(true"));
        assertEquals(backup, document.toString(StandardCharsets.UTF_8.name()));
        // A payload without the backup's format marker is reported to the page as failed.
        host.call("exportStudy", "{\"reader\":{}}");
        Host.until(() -> js(host).contains("nneBackupStatus(false"));
    }

    @Test public void importHandsTheChosenDocumentToThePage() {
        Host host = new Host();
        Uri[][] received = new Uri[1][];
        Uri document = Uri.parse("content://documents/backup.json");
        for (boolean picked : new boolean[] {true, false}) {
            // A non-null array is put in first, so the null check after a cancel proves the
            // callback really ran with null.
            received[0] = new Uri[] {Uri.EMPTY};
            host.shadow.getWebChromeClient().onShowFileChooser(host.web, value -> received[0] = value, null);
            ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
            assertEquals(101, asked.requestCode);
            // OK with data delivers exactly the picked URI to the page's callback; cancel delivers
            // null.
            shadowOf(host.activity).receiveResult(asked.intent, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    picked ? new Intent().setData(document) : null);
            if (picked) assertArrayEquals(new Uri[] {document}, received[0]); else assertNull(received[0]);
        }
    }

    @Test public void backLeavesTreeFullScreenBeforeAskingThePage() throws Exception {
        Host host = new Host();
        host.call("setTreeFullscreen", true);
        idle(0);
        // While the tree is full screen, the first back press only exits it; the second asks the
        // page through nneAndroidBack. Answering "true" means the page handled back, so the
        // activity does not finish.
        host.activity.onBackPressed();
        assertTrue(js(host).contains("treeExitFullscreen()"));
        host.activity.onBackPressed();
        assertTrue(js(host).contains("nneAndroidBack"));
        host.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(host.activity.isFinishing());
    }

    @Test public void customViewCoversThePageUntilHidden() {
        Host host = new Host();
        ViewGroup root = (ViewGroup) host.web.getParent();
        android.view.View video = new android.view.View(host.activity);
        boolean[] hidden = new boolean[2];
        host.shadow.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        // A second custom view while one is shown is refused at once through its own hide
        // callback. The first view stays in the root and the WebView stays GONE until
        // onHideCustomView calls the first callback.
        host.shadow.getWebChromeClient().onShowCustomView(new android.view.View(host.activity), () -> hidden[1] = true);
        assertTrue(hidden[1] && !hidden[0]);
        assertEquals(root, video.getParent());
        assertEquals(android.view.View.GONE, host.web.getVisibility());
        host.shadow.getWebChromeClient().onHideCustomView();
        assertTrue(hidden[0] && video.getParent() == null);
        assertEquals(android.view.View.VISIBLE, host.web.getVisibility());
    }

    @Test public void pauseSavesThePage() {
        Host host = new Host();
        host.controller.pause();
        assertTrue(js(host).contains("nneNativeSave()"));
    }

    @Test public void appearanceChoiceSwitchesThemeFrontDoorAndColours() throws Exception {
        Host host = new Host();
        // "neon" is refused and leaves the earlier sepia choice in place. The state then reports
        // sepia with its page colour and light flag.
        host.call("applyAppearance", "{\"theme\":\"sepia\"}");
        host.call("applyAppearance", "{\"theme\":\"neon\"}");
        idle(0);
        org.json.JSONObject state = new org.json.JSONObject((String) host.call("appearanceState"));
        assertEquals("sepia", state.getString("theme"));
        assertEquals("#f4ecd8", state.getString("page"));
        assertTrue(state.getBoolean("light"));
        PackageManager manager = host.activity.getPackageManager();
        // The choice also switches the launcher entry: the Sepia alias is enabled and Auto is
        // disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, manager.getComponentEnabledSetting(
                new ComponentName(host.activity, ThemeActivities.Sepia.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, manager.getComponentEnabledSetting(
                new ComponentName(host.activity, ThemeActivities.Auto.class)));
        // A configuration change makes the host tell the page phoneAppearanceSync(false).
        host.controller.configurationChange(new android.content.res.Configuration(host.activity.getResources().getConfiguration()));
        assertTrue(js(host).contains("phoneAppearanceSync(false)"));
        host.controller.pause().stop().destroy();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new activity started after the old one is destroyed gets the sepia theme, so the
        // choice outlives the activity.
        assertEquals(R.style.AppThemeSepia, (int) shadowOf(next).callGetThemeResId());
    }
}
