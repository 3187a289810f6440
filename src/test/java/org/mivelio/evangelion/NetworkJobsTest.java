/*
 * Starts a separate JVM running stubs/ReaderWebsite.java over a temporary directory, once for the
 * whole class, and checks usage sharing, website content updates and app updates against it. Tests
 * shape what the site serves by writing files under root. They confirm that requests arrived
 * through served, which collects the server's output lines. Each test gives its host a Wi-Fi
 * network through the shadow ConnectivityManager; before that, jobs report offline. Host.until
 * polls state from the bridge while worker threads talk to the server.
 */
package org.mivelio.evangelion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Usage sharing, website content and app updates, through the stand-in website in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * Written by the daemon reader thread and read by the test threads, so it needs a thread-safe
     * list.
     */
    private static final List<String> served = new CopyOnWriteArrayList<>();
    private static Process website;
    private static File root;

    /**
     * Hands the keystore path and password to the server through system properties. Output is read
     * until a line contains "listening", so no test runs before the server is ready; earlier lines
     * are kept for the failure message.
     */
    @BeforeClass public static void startWebsite() throws Exception {
        root = Files.createTempDirectory("reader-website").toFile();
        new File(root, "content").mkdirs();
        new File(root, "releases").mkdirs();
        website = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dstub.keystore=" + System.getProperty("stub.keystore"), "-Dstub.password=" + System.getProperty("stub.password"),
                "stubs/ReaderWebsite.java", root.getPath()).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(website.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = output.readLine()) != null && !line.contains("listening")) served.add(line);
        if (line == null) throw new AssertionError("The stand-in website did not start: " + served);
        // Drains the rest of the output so the child process never blocks on a full pipe. As a
        // daemon, it does not keep the test JVM alive.
        Thread reader = new Thread(() -> output.lines().forEach(served::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass public static void stopWebsite() {
        website.destroy();
    }

    /**
     * Builds Wi-Fi capabilities with internet access, optionally marked validated, and attaches
     * them to the active network.
     */
    private static void network(Host host, boolean validated) {
        ConnectivityManager manager = host.activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
        shadowOf(network).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), network);
    }

    /**
     * Wraps checked exceptions as AssertionError so that it can be used inside the BooleanSupplier
     * lambdas given to Host.until.
     */
    private static JSONObject state(Host host, String call) {
        try { return new JSONObject((String) host.call(call)); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static void write(String path, byte[] data) throws Exception {
        Files.write(new File(root, path).toPath(), data);
    }

    @Test public void usageSharingReportsOnceADayUntilTurnedOff() throws Exception {
        Host host = new Host();
        network(host, true);
        host.call("setUsageSharing", true);
        String today = UsageRules.day(System.currentTimeMillis());
        // Advances the looper clock nine seconds so that the delayed report becomes due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
        Host.until(() -> today.equals(state(host, "usageState").optString("lastReportedDay")));
        // The server logs each report as one line; the expected line names the host's version and
        // today's day.
        assertTrue(served.contains("usage report: versionCode=16 versionName=\"1.4.6\" day=\"" + today + "\""));
        host.call("setUsageSharing", false);
        // A condition that is already true idles the main looper exactly once, letting the
        // opt-out's posted work run.
        Host.until(() -> true);
        SharedPreferences prefs = host.activity.getSharedPreferences("usage-sharing", Context.MODE_PRIVATE);
        // Turning sharing off deletes the stored token and installationId, not just the enabled
        // flag.
        assertFalse(prefs.contains("token") || prefs.contains("installationId"));
        assertFalse(state(host, "usageState").getBoolean("enabled"));
    }

    @Test public void contentUpdatesEndAtTheSignatureCheck() throws Exception {
        write("content/latest.json", ("{\"schema\":1,\"applicationId\":\"org.mivelio.evangelion\",\"version\":\"aaaaaaaaaaaaaaaaaaaa\","
                + "\"revision\":2,\"minNativeCode\":16,\"files\":[{\"path\":\"index.html\",\"bytes\":1,\"sha256\":\"" + "0".repeat(64) + "\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        write("content/latest.sig", java.util.Base64.getEncoder().encode(new byte[384]));
        Host host = new Host();
        // With no network set yet, the check ends as "offline".
        host.call("checkContent");
        Host.until(() -> state(host, "contentState").optString("status").equals("offline"));
        network(host, true);
        host.call("checkContent");
        // With a validated network, the check reaches the downloaded manifest and signature and
        // ends in "error" with the verification message. pending stays false, so nothing is
        // staged.
        Host.until(() -> state(host, "contentState").optString("status").equals("error"));
        assertTrue(state(host, "contentState").getString("message").contains("The signed update could not be verified."));
        assertFalse(state(host, "contentState").getBoolean("pending"));
    }

    private static JSONObject release(int code, long bytes, String sha) throws Exception {
        // versionName comes from the code: 17 gives "1.4.7" and 18 gives "1.4.8", which the
        // offeredVersion checks rely on.
        return new JSONObject().put("packageName", "org.mivelio.evangelion").put("versionCode", code).put("versionName", "1.4." + (code - 10))
                .put("minSdk", 26).put("bytes", bytes).put("sha256", sha).put("apk", "the-bible-" + code + ".apk");
    }

    @Test public void appUpdatesDownloadVerifiedAndInstall() throws Exception {
        byte[] apk = new byte[5000];
        // A fixed seed gives the same 5000 bytes each run, and the manifest carries their real
        // SHA-256, so this download verifies.
        new java.util.Random(17).nextBytes(apk);
        write("releases/the-bible-17.apk", apk);
        write("releases/latest.json", release(17, apk.length,
                UpdateRules.hex(MessageDigest.getInstance("SHA-256").digest(apk))).toString().getBytes(StandardCharsets.UTF_8));
        Host host = new Host();
        network(host, true);
        host.call("checkUpdates");
        Host.until(() -> state(host, "updateState").optString("status").equals("available"));
        assertEquals("1.4.7", state(host, "updateState").getString("offeredVersion"));
        host.call("downloadUpdate");
        Host.until(() -> state(host, "updateState").optBoolean("ready"));
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        PackageInstaller installer = host.activity.getPackageManager().getPackageInstaller();
        boolean[] committed = new boolean[1];
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            @Override public void onFinished(int id, boolean success) { committed[0] = success; }
        });
        host.call("installUpdate");
        Host.until(() -> true);
        // installUpdate evaluates a script in the page; the test answers its callback with null
        // before waiting for the session to commit.
        host.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        // Robolectric's installer answers a commit at once without a status, which counts as a
        // failure; the real installer's success follows it.
        Host.until(() -> committed[0] && state(host, "updateState").optString("message").startsWith("Update was not installed"));
        // Sends the receiver a success status, as the installer would, which sets the final
        // "Update installed." message.
        host.activity.sendBroadcast(new Intent(host.activity, UpdateInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        Host.until(() -> state(host, "updateState").optString("message").equals("Update installed."));
        // A release whose APK does not match its sha256 is refused and nothing is ready.
        write("releases/the-bible-18.apk", apk);
        write("releases/latest.json", release(18, apk.length, "ab".repeat(32)).toString().getBytes(StandardCharsets.UTF_8));
        host.call("checkUpdates");
        // Also waits for busy to clear, so that the check has finished before the download is
        // requested.
        Host.until(() -> state(host, "updateState").optString("offeredVersion").equals("1.4.8") && !state(host, "updateState").optBoolean("busy"));
        host.call("downloadUpdate");
        Host.until(() -> state(host, "updateState").optString("status").equals("error"));
        assertFalse(state(host, "updateState").getBoolean("ready"));
    }
}
