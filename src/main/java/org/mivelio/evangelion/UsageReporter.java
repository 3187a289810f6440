/*
 * Sends at most one pseudonymous usage report per UTC day while the user has opted in and the
 * activity is resumed. Turning sharing on or off clears the stored preferences and bumps a
 * generation counter; each background step rechecks that counter under consentLock, so work
 * started under an earlier choice writes nothing. Resuming schedules a report on the main looper
 * after 8 seconds. The single worker thread registers for a bearer token when none is valid, then
 * posts the version and the day, and afterwards re-arms an hourly retry while still resumed. close
 * stops scheduling and shuts the worker down.
 */
package org.mivelio.evangelion;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Android transport and consent manager for pseudonymous daily usage reports. */
final class UsageReporter {
    private static final String BASE = "https://usage-reports.example";
    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Claimed by maybeReport with compareAndSet and cleared in the worker's finally block, so at
     * most one report runs at a time.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Guards generation, the consent-dependent preference writes and the connection handle.
     */
    private final Object consentLock = new Object();
    /**
     * Kept as a single instance so removeCallbacks matches the runnable that was posted.
     */
    private final Runnable report = this::maybeReport;
    /**
     * The request in flight, so setEnabled(false) or close can disconnect it from another thread.
     */
    private volatile HttpsURLConnection connection;
    private volatile boolean enabled, closed, resumed;
    /**
     * Not volatile; every read and write happens while holding consentLock.
     */
    private long generation;
    private final long versionCode;
    private final String versionName;

    UsageReporter(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("usage-sharing", Context.MODE_PRIVATE);
        enabled = prefs.getBoolean("enabled", false);
        // Fallbacks used when the package lookup throws.
        long code = 2;
        String name = "1.1.0";
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older devices use the int field.
            code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            name = info.versionName;
        } catch (Exception ignored) {}
        versionCode = code;
        versionName = name;
    }

    String state() {
        JSONObject state = new JSONObject();
        try {
            state.put("enabled", enabled);
            state.put("lastReportedDay", prefs.getString("lastDay", ""));
        } catch (Exception ignored) {}
        return state.toString();
    }

    void refresh() { activity.usageStatus(state()); }

    void setEnabled(boolean requested) {
        synchronized (consentLock) {
            // Closed or unchanged requests only redraw the status.
            if (closed || requested == enabled) { refresh(); return; }
            // Bumping the generation invalidates work started under the previous choice.
            generation++;
            enabled = requested;
            // clear() removes the token, expiry, lastDay, lastAttempt and the old installationId,
            // so opting back in registers as a new installation.
            SharedPreferences.Editor edit = prefs.edit().clear().putBoolean("enabled", requested);
            if (requested) edit.putString("installationId", UUID.randomUUID().toString());
            edit.apply();
            HttpsURLConnection current = connection;
            // Disconnecting makes the worker's pending I/O fail.
            if (!requested && current != null) current.disconnect();
        }
        ui.removeCallbacks(report);
        refresh();
        if (requested) onResume();
    }

    void onResume() {
        resumed = true;
        ui.removeCallbacks(report);
        // Delays the first report by 8 seconds after each resume.
        if (enabled && !closed) ui.postDelayed(report, 8_000);
    }

    void onPause() { resumed = false; ui.removeCallbacks(report); }

    private boolean online() {
        try {
            ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            // VALIDATED needs a network that has been confirmed to reach the internet; any
            // exception, such as no active network, counts as offline.
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception ignored) { return false; }
    }

    private boolean allowed(long sourceGeneration) {
        // Callers hold consentLock, because generation is only consistent under it.
        return enabled && !closed && generation == sourceGeneration;
    }

    private void maybeReport() {
        long now = System.currentTimeMillis();
        // busy is claimed last, so every later early return must clear it again, as the check
        // below does.
        if (closed || !resumed || !UsageRules.shouldReport(enabled, online(),
                prefs.getString("lastDay", ""), prefs.getLong("lastAttempt", 0), now)
                || !busy.compareAndSet(false, true)) return;
        final long startedGeneration;
        synchronized (consentLock) {
            startedGeneration = generation;
            if (!allowed(startedGeneration)) { busy.set(false); return; }
            // Record the attempt before network I/O so retries stay throttled.
            prefs.edit().putLong("lastAttempt", now).apply();
        }
        worker.execute(() -> {
            try {
                String token = prefs.getString("token", "");
                // The token is renewed when it is missing or expires within 60 seconds.
                if (token.isEmpty() || prefs.getLong("expiresAt", 0) <= System.currentTimeMillis() + 60_000) {
                    String installationId;
                    synchronized (consentLock) {
                        if (!allowed(startedGeneration)) return;
                        installationId = prefs.getString("installationId", "");
                        // setEnabled(true) normally stores the id; it is generated here only if it
                        // is absent.
                        if (installationId.isEmpty()) {
                            installationId = UUID.randomUUID().toString();
                            prefs.edit().putString("installationId", installationId).apply();
                        }
                    }
                    // An empty token means the registration request is sent without an
                    // Authorization header.
                    JSONObject registration = post("/api/usage/register",
                            new JSONObject().put("installationId", installationId), "", startedGeneration);
                    token = registration.getString("token");
                    long expires = registration.getLong("expiresAt");
                    // An oversized token or an expiry already past ends the run; the finally block
                    // still clears busy and re-arms the retry.
                    if (token.length() > 600 || expires <= System.currentTimeMillis()) return;
                    synchronized (consentLock) {
                        if (!allowed(startedGeneration)) return;
                        prefs.edit().putString("token", token).putLong("expiresAt", expires).apply();
                    }
                }
                // The day is taken at send time in UTC, so near midnight it can differ from the
                // day shouldReport checked.
                String day = UsageRules.day(System.currentTimeMillis());
                JSONObject response = post("/api/usage", new JSONObject()
                        .put("versionCode", versionCode).put("versionName", versionName)
                        .put("day", day), token, startedGeneration);
                synchronized (consentLock) {
                    // lastDay is stored only for an "ok": true reply under unchanged consent;
                    // otherwise the hourly throttle on lastAttempt sets when to retry.
                    if (allowed(startedGeneration) && response.optBoolean("ok", false)) {
                        prefs.edit().putString("lastDay", day).apply();
                    }
                }
            } catch (Exception ignored) {
            } finally {
                busy.set(false);
                ui.post(() -> {
                    refresh();
                    // Re-arms after RETRY, one hour, only while still enabled, open and resumed;
                    // once lastDay matches today, shouldReport stops the next run.
                    if (enabled && !closed && resumed) ui.postDelayed(report, UsageRules.RETRY);
                });
            }
        });
    }

    private JSONObject post(String path, JSONObject body, String token, long sourceGeneration)
            throws Exception {
        // openConnection does not connect yet; registering the handle under the lock lets a
        // concurrent disable find it and disconnect it.
        HttpsURLConnection current = (HttpsURLConnection) new URL(BASE + path).openConnection();
        synchronized (consentLock) {
            if (!allowed(sourceGeneration)) throw new IOException("Sharing disabled");
            connection = current;
        }
        try {
            // With redirects off, a 3xx status is not 200 and fails.
            current.setInstanceFollowRedirects(false);
            current.setConnectTimeout(10_000); current.setReadTimeout(10_000);
            current.setRequestMethod("POST"); current.setDoOutput(true);
            current.setRequestProperty("Content-Type", "application/json");
            current.setRequestProperty("User-Agent", "MiveLioEvangelion-Usage/" + versionName);
            if (!token.isEmpty()) current.setRequestProperty("Authorization", "Bearer " + token);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Sends an exact Content-Length instead of buffering the body.
            current.setFixedLengthStreamingMode(bytes.length);
            // The last consent check before any bytes leave the device.
            synchronized (consentLock) {
                if (!allowed(sourceGeneration)) throw new IOException("Sharing disabled");
            }
            try (OutputStream output = current.getOutputStream()) { output.write(bytes); }
            int status = current.getResponseCode();
            // A 401 drops the cached token so the next attempt registers again.
            if (status == 401) synchronized (consentLock) {
                if (allowed(sourceGeneration)) prefs.edit().remove("token").remove("expiresAt").apply();
            }
            if (status != 200) throw new IOException("Report unavailable");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = current.getInputStream()) {
                byte[] buffer = new byte[512];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // The body is capped at 2,048 bytes: four full 512-byte reads fit, and any
                    // further byte throws.
                    if (output.size() + read > 2_048) throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
            }
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            // The field is cleared only if it still holds this request, so a newer request's
            // handle is left alone.
            current.disconnect();
            synchronized (consentLock) {
                if (connection == current) connection = null;
            }
        }
    }

    void close() {
        synchronized (consentLock) {
            closed = true;
            // The generation bump makes every in-flight allowed() check fail, so no further writes
            // happen.
            generation++;
            HttpsURLConnection current = connection;
            if (current != null) current.disconnect();
        }
        // shutdownNow interrupts the worker; its posted UI callback checks closed before
        // re-arming.
        ui.removeCallbacks(report); worker.shutdownNow();
    }
}
