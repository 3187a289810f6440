/*
 * Keeps the reader's web content in signed, versioned directories under app storage, and serves
 * its files from the active directory or, when there is none, from bundled assets. The constructor
 * picks the pending or active directory named in preferences, promotes a pending one to active
 * once it loads, and takes the version and revision from it or from the bundled baseline. check()
 * runs on one worker thread: it fetches a signed manifest, reuses or downloads each listed file
 * into a staging directory, commits it, and records it as pending for the next start. emit and
 * publish share phase, message and percent under the instance lock, and send a JSON snapshot to
 * the activity on the main thread. close() stops the timer, disconnects the open request and shuts
 * down the worker.
 */
package org.mivelio.evangelion;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentManager {
    static final String BASE = "https://reader-feed.example";
    /**
     * A pack whose minNativeCode is above this value is refused, both when a saved slot is loaded
     * at startup and when a downloaded manifest is checked.
     */
    static final int NATIVE_CODE = 16;
    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final File root, active;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that onResume and close can remove the one already
     * posted; a new method reference would not match in removeCallbacks.
     */
    private final Runnable automatic = this::automaticCheck;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Lets only one check run at a time; compareAndSet claims it, and it is released on the
     * offline return or in the worker's finally block.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final String currentVersion, currentVersionName;
    private final long currentRevision;
    private volatile String snapshot = "{}";
    private volatile boolean closed;
    /**
     * Holds the request in progress so that close(), called from another thread, can disconnect it
     * and unblock a read that is waiting.
     */
    private volatile HttpsURLConnection connection;
    /**
     * Highest revision accepted so far, stored in preferences so that an older manifest is still
     * refused after a restart.
     */
    private volatile long acceptedRevision;
    private String phase = "current";
    private String message = "Reading and study files are saved offline. Android narration is unchanged.";
    private int percent;

    ContentManager(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("website-content", Context.MODE_PRIVATE);
        root = new File(activity.getFilesDir(), "reader-content");
        root.mkdirs();
        // A changed update host clears both timestamps, so the next automaticCheck is not held
        // back by the 24-hour and 1-hour windows.
        if (!BASE.equals(prefs.getString("updateHost", ""))) {
            prefs.edit().putString("updateHost", BASE).remove("lastCheck").remove("lastAttempt").apply();
        }
        // If the baseline asset cannot be read, these defaults remain: revision 1 and empty
        // version strings.
        String baseVersion = "", baseVersionName = ""; long baseRevision = 1;
        try (InputStream in = activity.getAssets().open("content-baseline.json")) {
            JSONObject value = new JSONObject(new String(read(in, 4096), StandardCharsets.UTF_8));
            baseVersion = value.getString("version");
            baseVersionName = value.optString("versionName", "");
            baseRevision = value.getLong("revision");
        } catch (Exception e) {
            // Values read before the failure are kept; the rest stay at their defaults.
        }
        File candidate = null; Pack pack = null;
        // pending is tried before active, so a slot saved by an earlier check takes effect at this
        // start; the first slot that loads and passes the checks wins, and the loop stops.
        for (String key: new String[] {"pending", "active"}) {
            String name = prefs.getString(key, "");
            // The name must be "v-<digits>-<20 hex chars>", which never matches the "download-"
            // staging directories.
            if (!name.matches("v-[0-9]+-[a-f0-9]{20}")) {
                continue;
            }
            // Any failure removes that key, so a bad slot is not tried again; if pending fails,
            // the loop goes on to active.
            try {
                File value = new File(root, name);
                Pack valuePack = load(value);
		// Refuses a slot that needs newer native code, that is older than the baseline, or whose
		// directory name disagrees with its own manifest, e.g. "v-7-…" holding a revision 8
		// manifest.
		if (valuePack.minimum > NATIVE_CODE || valuePack.revision < baseRevision
                        || !name.equals("v-" + valuePack.revision + "-" + valuePack.version)) throw new IOException();
                // Promotion makes the pending slot active and drops the pending key in one edit.
                if (key.equals("pending")) prefs.edit().putString("active", name).remove("pending").apply();
                candidate = value; pack = valuePack; break;
            } catch (Exception e) { prefs.edit().remove(key).apply(); }
        }
        // null means every content request is served from bundled assets.
        active = candidate;
        currentVersion = pack != null ? pack.version : baseVersion;
        currentVersionName = pack != null ? pack.versionName : baseVersionName;
        currentRevision = pack == null ? baseRevision : pack.revision;
        // e.g. a current revision of 5 and a stored value of 7 give 7, so a later manifest with
        // revision 6 is rejected.
        acceptedRevision = Math.max(currentRevision, prefs.getLong("acceptedRevision", 0));
        if (!prefs.getString("pending", "").isEmpty()) {
            phase = "ready";
            message = "Website update saved. Restart the app to use it; your current reading continues.";
            percent = 100;
        }
        publish();
        // Pruning runs on the worker thread, with the root, the chosen active slot and the pending
        // name passed to ContentStore.prune.
        worker.execute(this::cleanup);
    }

    /**
     * Checks the signature and schema through Pack, then checks that every listed file exists with
     * exactly its recorded byte size. index.html must pass ContentRules.readerHtml; any exception
     * rejects the whole slot.
     */
    private Pack load(File directory) throws Exception {
        Pack pack = new Pack(Files.readAllBytes(new File(directory, "pack.json").toPath()),
                Files.readAllBytes(new File(directory, "pack.sig").toPath()));
        for (Entry entry: pack.entries) {
            File file = new File(directory, entry.path);
            if (!file.isFile() || file.length() != entry.bytes) throw new IOException("Incomplete offline slot.");
        }
        ContentRules.readerHtml(new String(Files.readAllBytes(new File(directory, "index.html").toPath()),
                StandardCharsets.UTF_8));
        return pack;
    }

    /**
     * Only "app/" paths are accepted. The bridge and controls scripts always come from assets, and
     * any "assets/app-controls.<hex>.js" is answered with the bundled android-controls.js. Other
     * names pass through ContentRules.path before a file under the active slot is opened.
     */
    InputStream open(String path) throws Exception {
        if (!path.startsWith("app/")) throw new IOException("Invalid local content path.");
        String name = path.substring(4);
        if (name.equals("android-bridge.js") || name.equals("android-controls.js")) {
            return activity.getAssets().open(path);
        }
        if (active == null) return activity.getAssets().open(path);
        ContentRules.path(name);
        if (name.matches("assets/app-controls\\.[a-f0-9]+\\.js")) return activity.getAssets().open("app/android-controls.js");
        File file = new File(active, name);
        if (name.equals("index.html")) {
            // index.html is run through readerHtml on every request and served from memory, never
            // straight from disk.
            String html = ContentRules.readerHtml(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
        }
        return new FileInputStream(file);
    }

    String state() { return snapshot; }
    void refresh() { publish(); }
    /**
     * Turning the automatic setting on also schedules a check through onResume.
     */
    void enabled(boolean value) {
        prefs.edit().putBoolean("automatic", value).apply();
        publish();
        if (value) onResume();
    }

    /**
     * Runs only if automatic is on (the default), the network is validated, the last success is
     * over 24 hours old and the last attempt over 1 hour old. e.g. an attempt 30 minutes ago skips
     * the check even if lastCheck is days old.
     */
    private void automaticCheck() {
        long now = System.currentTimeMillis();
        if (prefs.getBoolean("automatic", true) && online()
                && now - prefs.getLong("lastCheck", 0) > 24 * 60 * 60 * 1000L
                && now - prefs.getLong("lastAttempt", 0) > 60 * 60 * 1000L) check(false);
    }
    /**
     * Each resume restarts the 9-second delay, so rapid resumes lead to a single check.
     */
    void onResume() {
        ui.removeCallbacks(automatic);
        ui.postDelayed(automatic, 9000);
    }

    /**
     * Requires the validated capability; any exception, such as a missing service, counts as
     * offline.
     */
    private boolean online() {
        try {
            ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
            NetworkCapabilities network = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return network != null && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) { return false; }
    }

    /**
     * The three fields change together under the lock, so publish never mixes old and new values.
     */
    private synchronized void emit(String newPhase, String newMessage, int newPercent) {
        phase = newPhase; message = newMessage; percent = newPercent; publish();
    }

    /**
     * The snapshot is volatile, so state() on any thread reads the newest string. The posted copy
     * is dropped once close() has run.
     */
    private synchronized void publish() {
        try {
            JSONObject state = new JSONObject();
            state.put("status", phase);
            state.put("message", message);
            state.put("progress", percent);
            state.put("busy", busy.get());
            state.put("automatic", prefs.getBoolean("automatic", true));
            state.put("version", currentVersion);
            state.put("versionName", currentVersionName);
            state.put("revision", currentRevision);
            state.put("pending", !prefs.getString("pending", "").isEmpty());
            snapshot = state.toString();
            String delivered = snapshot;
            ui.post(() -> { if (!closed) activity.contentStatus(delivered); });
        } catch (Exception ignored) {}
    }

    /**
     * The limit is checked before each write. e.g. with a limit of 4096, 4000 bytes already
     * buffered and 200 more read, it throws rather than truncating.
     */
    static byte[] read(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > limit) throw new IOException("Response exceeds its limit.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Redirects are turned off, so a 3xx answer fails the 200 check. An HTML content type is
     * refused for every path except index.html. On failure the request is disconnected and the
     * shared field cleared before rethrowing.
     */
    private HttpsURLConnection connect(String path) throws Exception {
        // No new request is opened once close() has begun.
        if (closed) throw new IOException("cancelled");
        HttpsURLConnection value = (HttpsURLConnection)
                ContentRules.address(BASE, path).toURL().openConnection();
        connection = value;
        value.setInstanceFollowRedirects(false);
        value.setConnectTimeout(15000);
        value.setReadTimeout(30000);
        // Asks for an unencoded body, whose length copy() then checks against entry.bytes.
        value.setRequestProperty("Accept-Encoding", "identity");
        value.setRequestProperty("Cache-Control", "no-cache");
        value.setRequestProperty("User-Agent", "TheBible/1.4.6 ContentUpdater");
        try {
            int status = value.getResponseCode();
            if (status != 200) throw new IOException("Website returned HTTP " + status + " for " + path + ".");
            String type = value.getContentType();
            if (type != null && type.toLowerCase(Locale.ROOT).contains("text/html") && !path.equals("index.html"))
                throw new IOException("Unexpected website response.");
            return value;
        } catch (Exception e) {
            value.disconnect(); connection = null; throw e;
        }
    }

    /**
     * Reads the whole body within the limit, and always disconnects and clears the shared field.
     */
    private byte[] fetch(String path, int limit) throws Exception {
        HttpsURLConnection value = connect(path);
        try (InputStream input = value.getInputStream()) { return read(input, limit); }
        finally { value.disconnect(); connection = null; }
    }

    void check(boolean upgrade) {
        // Returns at once if closed or if another check holds busy.
        if (closed || !busy.compareAndSet(false, true)) return;
        if (!online()) {
            busy.set(false);
            emit("offline", "Your saved Bible and Android narrator work offline. Connect to refresh website content.", 0);
            return;
        }
        // The attempt time is saved before any network work, so failed attempts also hold
        // automaticCheck back for an hour.
        prefs.edit().putLong("lastAttempt", System.currentTimeMillis()).apply();
        emit("checking", "Checking the website for reading and study updates…", 0);
        worker.execute(() -> {
            File staging = null; String staged = null;
            try {
                // The manifest may be up to 128 KiB and the signature up to 4 KiB. Pack verifies
                // the signature before reading any field.
                byte[] latestJson = fetch("content/latest.json", 131072);
                byte[] latestSig = fetch("content/latest.sig", 4096);
                Pack pack = new Pack(latestJson, latestSig);
                // Returning inside the try still runs the finally block, which releases busy.
                if (pack.minimum > NATIVE_CODE) {
                    emit("native", "This website release needs a newer Android app. Your current offline reader is available.", 0);
                    return;
                }
                if (pack.revision < acceptedRevision) throw new IOException("An older website update was rejected.");
		// Same version as the running content: only lastCheck is updated, and the status shows
		// whether a saved slot is waiting for a restart.
		if (pack.version.equals(currentVersion)) {
                    prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply();
                    if (prefs.getString("pending", "").isEmpty()) emit("current", "Reading and study files are up to date. Android narration stays available offline.", 0);
                    else emit("ready", "Website update saved. Restart the app to use it; your current reading continues.", 100);
                    return;
                }
                // A new version without a higher revision is refused, e.g. a current revision of 5
                // and a manifest with revision 5 and another version.
                if (pack.revision <= currentRevision) throw new IOException("The website update revision did not advance.");
                String name = "v-" + pack.revision + "-" + pack.version;
                File slot = new File(root, name);
                // A slot left from an earlier run is checked with load and marked pending without
                // downloading anything.
                if (slot.exists()) {
                    load(slot);
                    acceptedRevision = pack.revision;
                    prefs.edit().putString("pending", name).putLong("acceptedRevision", pack.revision)
                            .putLong("lastCheck", System.currentTimeMillis()).apply();
                    emit("ready", "Website update saved. It will open automatically next time you restart the app.", 100);
                    return;
                }
                // Needs pack.total plus 10 MiB of headroom, e.g. an 30 MiB pack needs 40 MiB of
                // usable space.
                if (root.getUsableSpace() < pack.total + 10L * 1024 * 1024)
                    throw new IOException("More free storage is needed for this website update.");
                // The nanoTime suffix keeps each staging directory distinct from the "v-" slots
                // and from other staging runs.
                staging = new File(root, "download-" + System.nanoTime());
                staging.mkdirs(); long done = 0;
                for (Entry entry: pack.entries) {
                    if (closed) throw new IOException("cancelled");
                    File target = new File(staging, entry.path);
                    target.getParentFile().mkdirs();
                    boolean success = false;
                    // Reuse a matching local copy first; only files that fail verification are downloaded.
                    try {
                        // The copy comes from the active slot when there is one, otherwise from
                        // the bundled asset under "app/". copy() checks the expected size and
                        // hash; on any failure the partial file is deleted and the file is
                        // downloaded instead.
                        if (active != null) {
                            try (InputStream in = new FileInputStream(new File(active, entry.path));
                                    FileOutputStream out = new FileOutputStream(target)) {
                                ContentRules.copy(in, out, entry.bytes, entry.sha256, null);
                                out.getFD().sync();
                            }
                            success = true;
                        } else {
                            try (InputStream in = activity.getAssets().open("app/" + entry.path);
                                    FileOutputStream out = new FileOutputStream(target)) {
                                ContentRules.copy(in, out, entry.bytes, entry.sha256, null);
                                out.getFD().sync();
                            }
                            success = true;
                        }
                    } catch (Exception ignored) {
                        target.delete();
                    }
                    if (!success) {
                        // A one-element array lets the callback update the time of the last emit,
                        // limiting progress updates to about two per second; before is captured
                        // because done changes on each pass.
                        long[] lastEmit = new long[1];
                        long before = done;
                        HttpsURLConnection fileConnection = connect(entry.path);
                        try (InputStream in = fileConnection.getInputStream();
                                FileOutputStream out = new FileOutputStream(target)) {
                            // The callback cancels in the middle of a file once closed is set.
                            // e.g. before = 40 MiB, copied = 10 MiB, total = 80 MiB gives 5000/80
                            // = 62 percent after integer division.
                            ContentRules.copy(in, out, entry.bytes, entry.sha256, copied -> {
                                if (closed) throw new IOException("cancelled");
                                long now = System.currentTimeMillis();
                                if (now - lastEmit[0] > 500) {
                                    lastEmit[0] = now;
                                    emit("downloading", "Saving updated reading and study files…",
                                            (int) (((before + copied) * 100) / pack.total));
                                }
                            });
                            out.getFD().sync();
                        } finally { fileConnection.disconnect(); connection = null; }
                    }
                    // Reused files count toward done too, so the percentage covers the whole pack.
                    done += entry.bytes;
                    emit("downloading", "Saving updated reading and study files…", (int) (done * 100 / pack.total));
                }
                // The fetched manifest and signature are written last, so load(staging) checks
                // exactly the bytes that were verified.
                Files.write(new File(staging, "pack.json").toPath(), latestJson);
                Files.write(new File(staging, "pack.sig").toPath(), latestSig);
                load(staging);
                if (closed) throw new IOException("cancelled");
                // After ContentStore.commit returns, staging is set to null so the finally block
                // does not remove the committed directory.
                ContentStore.commit(staging, slot);
                staged = name; staging = null;
                acceptedRevision = pack.revision;
                prefs.edit().putString("pending", staged).putLong("acceptedRevision", pack.revision)
                        .putLong("lastCheck", System.currentTimeMillis()).apply();
                emit("ready", "Website update saved. It will open automatically next time you restart the app. Your narration and notes are unchanged.", 100);
            } catch (Exception e) {
                // IOException messages reach the user; any other exception, such as a JSON or
                // signature error, gets the general message. Nothing is emitted once closed.
                if (!closed) emit("error", "Could not refresh website content. "
                        + (e instanceof IOException ? e.getMessage() : "The signed update could not be verified.")
                        + " Your saved Bible and study data are still available.", 0);
            } finally {
                if (staging != null) ContentStore.remove(staging);
                // Runs on success and on failure: prunes, releases busy, and publishes so the
                // snapshot shows busy as false.
                cleanup(); busy.set(false); publish();
            }
        });
    }

    private void cleanup() {
        if (!closed) ContentStore.prune(root, active, prefs.getString("pending", ""));
    }

    /**
     * closed is set first so the worker loops and posted callbacks see it. Disconnecting unblocks
     * a waiting read, and shutdownNow interrupts the worker.
     */
    void close() {
        closed = true;
        ui.removeCallbacks(automatic);
        HttpsURLConnection value = connection;
        if (value != null) value.disconnect();
        worker.shutdownNow();
    }

    /**
     * One file record: the path must pass ContentRules.path, the size must be 1 byte to 25 MiB,
     * and sha256 must be 64 lowercase hex characters.
     */
    private static final class Entry {
        final String path, sha256; final long bytes;
        Entry(JSONObject value) throws Exception {
            path = value.getString("path"); sha256 = value.getString("sha256"); bytes = value.getLong("bytes");
            ContentRules.path(path);
            if (bytes < 1 || bytes > 25L * 1024 * 1024 || !sha256.matches("[a-f0-9]{64}"))
                throw new IOException("Invalid file record.");
        }
    }

    /**
     * The manifest is accepted only with schema 1, this application id, an optional x.y.z
     * versionName, a 20-hex version, a revision of at least 1, a minNativeCode of at least 4, 1 to
     * 256 unique paths including index.html, and no more than 80 MiB in total.
     */
    private static final class Pack {
        final String version, versionName; final long revision, total; final int minimum;
        final List<Entry> entries = new ArrayList<>();
        Pack(byte[] bytes, byte[] signature) throws Exception {
            // The raw bytes and signature are checked against the embedded key string before
            // parsing; a mismatch throws before any field is read.
            ContentRules.signature(bytes, signature,
                    "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAu/mzpu4qJVfsQO4B93XK4WbpZucdZQDQY72ci8GLMtlhiDGVpyH0XrfJ2jx4RARkd/DEMM/ShAO3DIL1PbHODIAjB6nQvEMvx3LbLEoGLuWF11YYP7nDoGf9jf822mqDOstFnSbk+keocXR04FEaIFvHIFedvF8c5ysNEWRTKKMouVw7qC5AI2DZihsuUPW6CfhQgbLv2EJaYrg0m1U2DbK2iQa7fP3PHDov/CyviZoUSwULMernrZIULsQtIFZjU/RgJzvqAmAoNxCqMlbBSsURzIC9nw3DWVshzbLivLLhiaxMHwTpl7Lvgn8/EHg6Q+rGUvnt3h1Efm99zj8rY2ZG84wYaU8UadtOfzFZm5GQYpnjylFsNoKfFH7SGZbSNy2VfjVeSIPMBLY1NTCX3ovBRD/4bA3/iqD9NmQqgYHaZ5AguEg2cUwjKtV3MptIsAUjNCgdRXoKGhu1oh4UBv0zbv83AfClMRi5NT9akCp/1BxitniFjaAxkLg/3oyfAgMBAAE=");
            JSONObject value = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (value.getInt("schema") != 1
                    || !"org.mivelio.evangelion".equals(value.getString("applicationId")))
                throw new IOException("Unsupported content update.");
            versionName = value.optString("versionName", "");
            if (!versionName.isEmpty() && !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+"))
                throw new IOException("Invalid reading version name.");
            version = value.getString("version");
            revision = value.getLong("revision");
            minimum = value.getInt("minNativeCode");
            if (!version.matches("[a-f0-9]{20}") || revision < 1 || minimum < 4)
                throw new IOException("Invalid content version.");
            JSONArray files = value.getJSONArray("files");
            if (files.length() < 1 || files.length() > 256) throw new IOException("Invalid content inventory.");
            Set<String> paths = new HashSet<>(); long size = 0;
            for (int index = 0; index < files.length(); index++) {
                Entry entry = new Entry(files.getJSONObject(index));
                if (!paths.add(entry.path)) throw new IOException("Duplicate content path.");
                size += entry.bytes;
                // The running sum is checked after each entry, e.g. four 25 MiB files fail on the
                // fourth, when the sum reaches 100 MiB.
                if (size > 80L * 1024 * 1024) throw new IOException("Content package is too large.");
                entries.add(entry);
            }
            if (!paths.contains("index.html")) throw new IOException("Reader is missing.");
            total = size;
        }
    }
}
