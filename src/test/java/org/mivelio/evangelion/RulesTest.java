/*
 * Tests the static rules that the jobs use, with plain JUnit and no Android runtime: speech
 * chunking, when to send a usage report, which appearance payloads are accepted, release addresses
 * and limits, verified copying, content paths, signatures, bridge injection into reader HTML, and
 * pruning of content slots. Each test gives one accepted input with its exact result, then
 * boundary or hostile inputs that must be refused or must throw.
 */
package org.mivelio.evangelion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/** The pure rules that the jobs rest on: speech chunks, usage, appearance, updates and content. */
public class RulesTest {
    /**
     * The base that release names resolve against; accepted addresses keep its scheme, host, port
     * and directory.
     */
    private static final String MANIFEST = "https://reader-feed.example/releases/latest.json";

    private static String sha(byte[] data) throws Exception {
        return UpdateRules.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test public void speechChunksBreakAtSentencesThenWordsThenHard() {
        String text = "One two three four. Five six seven eight nine ten.";
        // "One two three four. " is 20 characters, so with a limit of 30 the first chunk ends
        // after that sentence at 20. The remaining 30 characters fit the limit exactly as one
        // chunk, [20, 50].
        List<int[]> sentence = SpeechChunks.split(text, 30);
        assertArrayEquals(new int[] {0, 20}, sentence.get(0));
        assertArrayEquals(new int[] {20, 50}, sentence.get(1));
        // "aaaa bbbb c" would pass 12 at the next word, so the chunk breaks after the last space
        // that fits, at 10.
        assertArrayEquals(new int[] {0, 10}, SpeechChunks.split("aaaa bbbb cccc dddd", 12).get(0));
        List<int[]> hard = SpeechChunks.split("abcdefghijklmnopqrstuvwxyz", 10);
        // With no spaces, the 26 letters are cut at every 10: [0,10], [10,20] and [20,26].
        assertEquals(3, hard.size());
        assertArrayEquals(new int[] {20, 26}, hard.get(2));
        // A surrogate pair at the limit stays whole in the next chunk.
        assertArrayEquals(new int[] {0, 9}, SpeechChunks.split("aaaaaaaaa\uD83D\uDE00bbb", 10).get(0));
        assertTrue(SpeechChunks.split("", 10).isEmpty());
        // A limit of 7 throws, while 10 is accepted.
        assertThrows(IllegalArgumentException.class, () -> SpeechChunks.split("text", 7));
    }

    @Test public void usageReportsOncePerDayAndRetriesAfterAnHour() {
        long now = 1_800_000_000_000L;
        // Reporting is refused when the last reported day is today. An earlier day with no attempt
        // yet allows a report.
        assertFalse(UsageRules.shouldReport(true, true, UsageRules.day(now), 0, now));
        assertTrue(UsageRules.shouldReport(true, true, "2000-01-01", 0, now));
        assertFalse(UsageRules.shouldReport(true, true, "2000-01-01", now - UsageRules.RETRY + 1, now));
        // An attempt RETRY minus one millisecond ago blocks; exactly RETRY ago allows. The wait is
        // inclusive at its end.
        assertTrue(UsageRules.shouldReport(true, true, "2000-01-01", now - UsageRules.RETRY, now));
        // Either leading flag being false blocks the report, whatever the other values are.
        assertFalse(UsageRules.shouldReport(false, true, "", 0, now));
        assertFalse(UsageRules.shouldReport(true, false, "", 0, now));
    }

    @Test public void appearanceAcceptsOnlyAThemePayload() {
        assertTrue(AppearanceRules.accepted("{\"theme\":\"midnight\"}"));
        // Refused: null, a bare word, an unknown theme name, an extra key, an unquoted value, and
        // a valid sepia payload padded with 80 spaces. The last one shows that length is limited
        // even when the JSON is valid.
        for (String refused : new String[] {null, "sepia", "{\"theme\":\"neon\"}", "{\"theme\":\"sepia\",\"x\":1}",
                "{\"theme\":sepia}", "{\"theme\":\"sepia\"" + " ".repeat(80) + "}"}) {
            assertFalse(refused, AppearanceRules.accepted(refused));
        }
    }

    @Test public void releaseAddressesStayOnTheManifestsOrigin() throws Exception {
        assertEquals("https://reader-feed.example/releases/the-bible-17.apk",
                UpdateRules.releaseUri(MANIFEST, "the-bible-17.apk").toString());
        // Refused: a different host, a different port, a query string, a ".." climb out of the
        // directory, plain http, and a name starting with a dot.
        for (String href : new String[] {"https://other.example/releases/a.apk", "https://reader-feed.example:8443/releases/a.apk",
                "a.apk?x=1", "../content/a.apk", "http://reader-feed.example/releases/a.apk", ".hidden.apk"}) {
            assertThrows(href, Exception.class, () -> UpdateRules.releaseUri(MANIFEST, href));
        }
    }

    @Test public void releaseInformationIsBounded() throws Exception {
        String sha = "a".repeat(64);
        // The accepted baseline. Each line below changes one field: wrong package, versionCode 0,
        // empty versionName, minSdk 25, 999 bytes, one byte over MAX_APK_BYTES, and a hash that is
        // not hex.
        UpdateRules.validateRelease("org.mivelio.evangelion", 17, "1.4.7", 26, 5000, sha);
        assertThrows(Exception.class, () -> UpdateRules.validateRelease("org.example", 17, "1.4.7", 26, 5000, sha));
        assertThrows(Exception.class, () -> UpdateRules.validateRelease("org.mivelio.evangelion", 0, "1.4.7", 26, 5000, sha));
        assertThrows(Exception.class, () -> UpdateRules.validateRelease("org.mivelio.evangelion", 17, "", 26, 5000, sha));
        assertThrows(Exception.class, () -> UpdateRules.validateRelease("org.mivelio.evangelion", 17, "1.4.7", 25, 5000, sha));
        assertThrows(Exception.class, () -> UpdateRules.validateRelease("org.mivelio.evangelion", 17, "1.4.7", 26, 999, sha));
        assertThrows(Exception.class, () -> UpdateRules.validateRelease("org.mivelio.evangelion", 17, "1.4.7", 26,
                UpdateRules.MAX_APK_BYTES + 1, sha));
        assertThrows(Exception.class, () -> UpdateRules.validateRelease("org.mivelio.evangelion", 17, "1.4.7", 26, 5000, "g".repeat(64)));
    }

    @Test public void downloadsMustMatchTheirSizeAndHash() throws Exception {
        byte[] apk = new byte[2000];
        apk[7] = 7;
        String sha = sha(apk);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The expected hash is given in upper case and still matches, so the hex comparison
        // ignores case.
        UpdateRules.copyVerified(new ByteArrayInputStream(apk), out, 2000, sha.toUpperCase(), null);
        assertArrayEquals(apk, out.toByteArray());
        ByteArrayOutputStream longer = new ByteArrayOutputStream();
        assertThrows(Exception.class, () -> UpdateRules.copyVerified(new ByteArrayInputStream(new byte[2001]), longer, 2000, sha, null));
        // Input longer than the declared size throws, and the output never grows past the declared
        // 2000 bytes.
        assertTrue(longer.size() <= 2000);
        assertThrows(Exception.class, () -> UpdateRules.copyVerified(new ByteArrayInputStream(apk, 0, 1999), new ByteArrayOutputStream(), 2000, sha, null));
        // Input one byte short fails, and so do the right number of different bytes, which fail
        // the hash.
        assertThrows(Exception.class, () -> UpdateRules.copyVerified(new ByteArrayInputStream(new byte[2000]), new ByteArrayOutputStream(), 2000, sha, null));
        // The size and hash agree with each other, yet 999 bytes is refused because it is below
        // the APK minimum.
        assertThrows(Exception.class, () -> UpdateRules.copyVerified(new ByteArrayInputStream(apk, 0, 999), new ByteArrayOutputStream(), 999, sha, null));
    }

    @Test public void contentPathsStayInsideTheirSlot() throws Exception {
        assertEquals("assets/app.1a2b.js", ContentRules.path("assets/app.1a2b.js"));
        assertEquals("https://reader-feed.example/content/latest.json",
                ContentRules.address("https://reader-feed.example", "content/latest.json").toString());
        // Refused: a leading "..", a ".." inside the path, an absolute path, a backslash, an empty
        // segment, "." alone and the empty string.
        for (String name : new String[] {"../index.html", "assets/../../x", "/index.html", "assets\\x.js", "assets//x.js", ".", ""}) {
            assertThrows(name, Exception.class, () -> ContentRules.path(name));
        }
    }

    @Test public void contentCopyTakesSmallFilesAndReportsProgress() throws Exception {
        // Below copyVerified's APK minimum; the size, hash and overrun checks are the ones tested above.
        byte[] file = "reader".getBytes(StandardCharsets.UTF_8);
        List<Long> progress = new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ContentRules.copy(new ByteArrayInputStream(file), out, file.length, sha(file), progress::add);
        assertArrayEquals(file, out.toByteArray());
        // The progress callback gets running byte counts, and its last value equals the file's
        // length.
        assertEquals(Long.valueOf(file.length), progress.get(progress.size() - 1));
    }

    @Test public void contentSignaturesAreVerified() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] data = "{\"schema\":1}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data);
        // The signature is Base64 with spaces before it and a newline after it, and it still
        // verifies, so surrounding whitespace is trimmed.
        byte[] signature = ("  " + Base64.getEncoder().encodeToString(signer.sign()) + "\n").getBytes(StandardCharsets.US_ASCII);
        // The public key is given as Base64 of its standard X.509 encoding.
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        ContentRules.signature(data, signature, key);
        byte[] tampered = "{\"schema\":2}".getBytes(StandardCharsets.UTF_8);
        assertThrows(GeneralSecurityException.class, () -> ContentRules.signature(tampered, signature, key));
        // Input that is not Base64 throws GeneralSecurityException like a failed verification, not
        // a decoding error of another type.
        assertThrows(GeneralSecurityException.class, () -> ContentRules.signature(data, "not base64!".getBytes(), key));
    }

    @Test public void readerPagesLoadTheBridgeOnce() throws Exception {
        String page = ContentRules.readerHtml("<html><head><title>R</title></head><body></body></html>");
        // Injecting twice gives the same page, and a page that already loads android-bridge.js is
        // left unchanged even with upper-case tags.
        assertEquals(page, ContentRules.readerHtml(page));
        String own = "<HTML><head><script defer src='android-bridge.js'></script></head></HTML>";
        assertEquals(own, ContentRules.readerHtml(own));
        // The bridge script appears exactly once, and before </head>; a page without a head
        // throws.
        assertEquals(1, page.split("android-bridge\\.js", -1).length - 1);
        assertTrue(page.indexOf("android-bridge.js") < page.indexOf("</head>"));
        assertThrows(Exception.class, () -> ContentRules.readerHtml("<html><body>No head</body></html>"));
    }

    @Test public void pruneKeepsTheActiveAndPendingSlots() throws Exception {
        File root = Files.createTempDirectory("reader-content").toFile();
        File active = new File(root, "v-2-aaaaaaaaaaaaaaaaaaaa"), pending = new File(root, "v-3-bbbbbbbbbbbbbbbbbbbb");
        File old = new File(root, "v-1-cccccccccccccccccccc"), download = new File(root, "download-123");
        for (File slot : new File[] {active, pending, old, download}) {
            new File(slot, "assets").mkdirs();
            Files.write(new File(slot, "assets/a.js").toPath(), new byte[] {1});
        }
        // Keeps the active slot and the slot named as pending, and deletes every other version
        // slot and the download directory.
        ContentStore.prune(root, active, pending.getName());
        assertTrue(active.isDirectory() && pending.isDirectory());
        assertFalse(old.exists() || download.exists());
        // remove deletes the whole content root, contents included.
        ContentStore.remove(root);
        assertFalse(root.exists());
    }
}
