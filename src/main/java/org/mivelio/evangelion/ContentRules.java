package org.mivelio.evangelion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Pattern;

/** Pure website-content gates with no Android or network dependencies. */
final class ContentRules {
    /** The reader page may be at most 4 MiB of text. */
    private static final int MAX_HTML = 4 * 1024 * 1024;
    private static final String BRIDGE = "<script src=\"android-bridge.js\"></script>";
    private static final Pattern LOADS_BRIDGE =
            Pattern.compile("<script[^>]*\\ssrc=[\"']?android-bridge\\.js", Pattern.CASE_INSENSITIVE);

    private ContentRules() {}

    /** Accepts a reader page and makes sure it loads the Android bridge before its head ends. */
    static String readerHtml(String html) throws IOException {
        String lower = html == null ? "" : html.toLowerCase(Locale.ROOT);
        int head = lower.indexOf("</head>");
        if (head < 0 || html.length() > MAX_HTML || !lower.contains("<html"))
            throw new IOException("The reader page is not valid.");
        if (LOADS_BRIDGE.matcher(html).find()) return html;
        return html.substring(0, head) + BRIDGE + html.substring(head);
    }

    /** A relative path of plain segments, so no name reaches outside its slot directory. */
    static String path(String name) throws IOException {
        if (name == null || name.length() > 200 || !name.matches("[A-Za-z0-9._-]+(/[A-Za-z0-9._-]+)*"))
            throw new IOException("Invalid content path.");
        for (String segment : name.split("/")) {
            if (segment.equals(".") || segment.equals("..")) throw new IOException("Invalid content path.");
        }
        return name;
    }

    static URI address(String base, String path) throws IOException {
        return URI.create(base + "/" + path(path));
    }

    /** Streams a file while hashing it; exactly bytes must arrive, and no byte past them is written. */
    static void copy(InputStream source, OutputStream destination, long bytes, String sha256,
            UpdateRules.Progress progress) throws Exception {
        UpdateRules.copyExact(source, destination, bytes, sha256, progress);
    }

    /** SHA256withRSA over the raw bytes; the signature file holds base64 text. */
    static void signature(byte[] data, byte[] signature, String publicKey) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        verifier.update(data);
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(new String(signature, StandardCharsets.US_ASCII).trim());
        } catch (IllegalArgumentException e) {
            throw new SignatureException("The signature is not base64 text.");
        }
        if (!verifier.verify(raw)) throw new SignatureException("The signature does not match.");
    }
}
