/*
 * Checks update metadata and downloads before install, with static methods that share no state.
 * releaseUri accepts a manifest-relative link only when it resolves to an https APK directly under
 * /releases/ on the manifest's host. validateRelease rejects out-of-range release fields.
 * copyVerified streams bytes to a destination while counting them and hashing them with SHA-256,
 * and fails unless both the count and the digest match.
 */
package org.mivelio.evangelion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;

/** Pure update-security gates with no Android or network dependencies. */
public final class UpdateRules {
    /**
     * 150 MiB, which is 157,286,400 bytes; validateRelease and copyVerified share this upper
     * bound.
     */
    public static final long MAX_APK_BYTES = 150L * 1024L * 1024L;

    private UpdateRules() {}

    /** Automatic transfers never start disabled or while WiFi-only mode is not satisfied. */
    public static boolean automaticDownloadAllowed(
            boolean automaticEnabled, boolean wifiOnly, boolean currentWifi) {
        // With sharing enabled, wifiOnly true and a mobile network, this gives false; with
        // wifiOnly false, the current network is ignored.
        return automaticEnabled && (!wifiOnly || currentWifi);
    }

    /** Resolves a same-origin release APK path and nothing else. */
    public static URI releaseUri(String manifestUrl, String href) throws Exception {
        URI manifest = new URI(manifestUrl);
        // A relative href resolves against the manifest's directory, so "app.apk" next to a
        // manifest at /releases/index.json becomes /releases/app.apk, while an absolute href keeps
        // its own host and is caught below.
        URI resolved = manifest.resolve(href);
        // Port -1 means no port was written; the path pattern allows one segment starting with a
        // letter or digit, so nested paths, ".." and percent-encoded names all fail.
        boolean sameOrigin = "https".equals(resolved.getScheme())
                && manifest.getHost().equals(resolved.getHost())
                && resolved.getRawUserInfo() == null
                && (resolved.getPort() == -1 || resolved.getPort() == 443)
                && resolved.getRawQuery() == null && resolved.getRawFragment() == null
                && resolved.getRawPath().matches(
                        "/releases/[A-Za-z0-9][A-Za-z0-9._-]*\\.apk");
        if (!sameOrigin) throw new IOException("The release address is not trusted.");
        return resolved;
    }

    public static void validateRelease(String packageName, long versionCode, String versionName,
            int minimumSdk, long bytes, String sha256) throws IOException {
        // versionCode must fit in an int, versionName must be 1 to 40 characters, and the size
        // range matches copyVerified; every failure throws the same message.
        if (!"org.mivelio.evangelion".equals(packageName) || versionCode < 1
                || versionCode > Integer.MAX_VALUE || versionName == null
                || versionName.isEmpty() || versionName.length() > 40 || minimumSdk < 26
                || bytes < 1_000L || bytes > MAX_APK_BYTES || sha256 == null
                || !sha256.matches("[0-9a-fA-F]{64}")) {
            throw new IOException("The release information is invalid.");
        }
    }

    /** Streams a download while hashing it, enforcing the exact and maximum byte counts. */
    public static void copyVerified(InputStream source, OutputStream destination,
            long expectedBytes, String expectedSha256, Progress progress) throws Exception {
        // A size outside the range fails before any byte is read.
        if (expectedBytes < 1_000L || expectedBytes > MAX_APK_BYTES) {
            throw new IOException("Invalid download size.");
        }
        copyExact(source, destination, expectedBytes, expectedSha256, progress);
    }

    /** copyVerified's streaming, hashing and exact-size checks, for a file of any size. */
    static void copyExact(InputStream source, OutputStream destination,
            long expectedBytes, String expectedSha256, Progress progress) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        // A zero-length read is skipped, and the size check runs before the digest and the write,
        // so the destination never receives more than expectedBytes.
        for (int read; (read = source.read(buffer)) != -1;) {
            if (read == 0) continue;
            total += read;
            if (total > expectedBytes) throw new IOException("The download was larger than expected.");
            digest.update(buffer, 0, read);
            destination.write(buffer, 0, read);
            // Progress gets the running total and may throw to abort the copy.
            if (progress != null) progress.update(total);
        }
        // A short stream is caught only at end of stream; the hash is compared after the size
        // matches, and lowercasing lets uppercase hex match.
        if (total != expectedBytes) throw new IOException("The download was incomplete. Please try again.");
        if (!hex(digest.digest()).equals(expectedSha256.toLowerCase(Locale.ROOT))) {
            throw new IOException("The download failed its integrity check. Please try again.");
        }
        // The flush happens only after every check passes; bytes already written stay in the
        // destination and the stream is not closed here.
        destination.flush();
    }

    public static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        // The mask turns a negative byte such as -1 into 255, so it prints as "ff" and not as a
        // sign-extended value.
        for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return value.toString();
    }

    public interface Progress {
        void update(long bytes) throws IOException;
    }
}
