package com.telronia.app;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the update server for a new web bundle.
 *
 * <p>We fetch `telronia-bundle.json`, check its signature against the keys compiled
 * into this APK, check it against anything revoked, check its minimum shell version,
 * fetch the listed files, verify every size and hash, and hand the set to
 * {@link BundleStore}.
 *
 * <p>Signature check: ECDSA P-256 with SHA-256, verified over the manifest bytes
 * exactly as served. The .sig is standard base64 of the DER signature, trimmed
 * before decoding.
 */
final class BundleUpdater {

    /** This shell's version. Manifests that need a newer shell are ineligible. */
    static final int SHELL = 1;

    /** Ceilings. */
    private static final int MAX_MANIFEST_BYTES = 1024 * 1024;
    /**
     * Byte limits. A manifest or signature body one byte over its cap fails the fetch. The 200 MiB
     * total is the sum of the sizes the manifest declares, and it is checked while parsing.
     */
    private static final int MAX_SIGNATURE_BYTES = 4096;
    private static final int MAX_FILES = 5000;
    private static final long MAX_TOTAL_BYTES = 200L * 1024 * 1024;

    /** The manifest format this build understands. */
    private static final int FORMAT = 1;

    /** A manifest path: relative segments joined by '/', each starting with a letter or digit. */
    private static final String PATH = "[A-Za-z0-9][A-Za-z0-9._-]*(/[A-Za-z0-9][A-Za-z0-9._-]*)*";

    static final String MANIFEST = "telronia-bundle.json";
    static final String SIGNATURE = "telronia-bundle.sig";

    /** The recovery key. Only manifests it signs may revoke keys, and they skip the rollback check. */
    static final String RECOVERY_KEY = "telronia-recovery-2026";

    /** Trusted signing keys by id (SubjectPublicKeyInfo, base64-DER). */
    private static final Map<String, String> KEYS;

    static {
        // Insertion order is the order verifiedBy tries the keys, so the recovery key is tried
        // first.
        Map<String, String> keys = new LinkedHashMap<>();
        keys.put(RECOVERY_KEY, "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE/239beOtdVL5M8WN47hI0nIg4bvY/EsCjH5+RUd4Iz2HzlUuDNG8PzK1mJvE+ExY4Ro5pKNO7flTnjvjfiJ5+w==");
        keys.put("telronia-2026", "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEucPvVL5TfVLUYr3+E4LeZSEkim4ZkY64ysOqYkNANaB1fJEIGrqmNdOgTzAosWX860Y73Aebvp3xpCbcYiygAA==");
        if (BuildConfig.BUNDLE_TEST_KEY != null) keys.put("telronia-test", BuildConfig.BUNDLE_TEST_KEY);
        KEYS = Collections.unmodifiableMap(keys);
    }

    /** The outcome of one check. */
    static final class Result {
        /**
         * version is null for every failed result.
         */
        final String status;   // downloaded | current | ineligible | failed
        final String version;
        final String error;

        Result(String status, String version, String error) {
            this.status = status;
            this.version = version;
            this.error = error;
        }
    }

    interface Done {
        void done(Result result);
    }

    /**
     * One worker thread, so checks run one at a time in the order requested.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /** When the last check started, on the SystemClock since boot. Volatile: it is set
     *  by the caller and read from other threads.
     *
     *  <p>SystemClock is monotonic, so changing the wall clock does not affect it. */
    private static volatile long lastCheck;

    private BundleUpdater() {
    }

    /** Start a check off the main thread. The callback runs on the worker thread. */
    static void check(Context context, Done done) {
        // The application context outlives the caller, so queued work holds no activity.
        final Context app = context.getApplicationContext();
        // Stamped when the check is requested, not when it finishes.
        lastCheck = SystemClock.elapsedRealtime();
        EXECUTOR.execute(() -> {
            Result result;
            // Any throwable becomes a failed result, so done always receives exactly one result.
            try {
                result = run(app);
            } catch (Throwable t) {
                result = new Result("failed", null, t.getMessage() == null ? t.toString() : t.getMessage());
            }
            if ("failed".equals(result.status)) {
                Log.w(BundleStore.TAG, "update check failed: " + result.error);
            } else {
                Log.i(BundleStore.TAG, "update check: " + result.status
                    + (result.version == null ? "" : " " + result.version));
            }
            if (done != null) done.done(result);
        });
    }

    /** True when {@link #RECHECK_MS} has passed since the last check started. */
    static boolean due() {
        // Before the first check, lastCheck is 0, so this compares against the time since boot.
        return SystemClock.elapsedRealtime() - lastCheck > RECHECK_MS;
    }

    /** How long {@link #due()} waits between checks. */
    static final long RECHECK_MS = 60L * 60L * 1000L;

    /** One full check-and-install pass. Throws on anything that should stop it. */
    private static Result run(Context context) throws Exception {
        String origin = origin();

        byte[] manifestBytes = fetch(origin + "/" + MANIFEST, MAX_MANIFEST_BYTES);
        byte[] sigBytes = fetch(origin + "/" + SIGNATURE, MAX_SIGNATURE_BYTES);
        String sigText = new String(sigBytes, StandardCharsets.US_ASCII).trim();

        // Verify before parsing: the signature, not the parser, gates the content.
        byte[] sigDer = Base64.decode(sigText, Base64.DEFAULT);
        // Verified over the raw bytes. The JSON is parsed only after a key matches, and a
        // malformed signature counts as no match.
        String keyId = verifiedBy(manifestBytes, sigDer);
        if (keyId == null) return failed("the update isn't signed with Telronia's key");
        JSONObject json = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        // The manifest must name the key that actually signed it. A missing keyId also fails.
        if (!keyId.equals(json.opt("keyId"))) return failed("the update names a different key");
        // Parse errors throw and reach the caller as a failed result through check.
        Manifest manifest = Manifest.parse(json);

        // A key already withdrawn is refused before its "revokes" list is acted on.
        if (BundleStore.isRevoked(context, keyId)) {
            return failed("the update is signed with a withdrawn key");
        }

        // The recovery key may revoke; nothing else may.
        boolean recovery = RECOVERY_KEY.equals(keyId);
        // Revocation happens before any version check, so a recovery manifest revokes keys even
        // when it then reports current or ineligible.
        if (recovery) BundleStore.revoke(context, manifest.revokes);

        // Order matters: an already running version reports current before the rollback, shell or
        // bad-version checks can fail it. builtAt strings compare by time because they have a
        // fixed width.
        if (manifest.version.equals(BundleStore.running())) {
            return new Result("current", manifest.version, null);
        }
        // Anti-rollback, except for manifests signed by the recovery key.
        if (!recovery && manifest.builtAt.compareTo(BundleStore.floor(context)) < 0) {
            return failed(manifest.version + " is older than what this app has run");
        }
        // Ineligible is not a failure. A newer shell may accept the same manifest.
        if (manifest.minShell > SHELL) {
            return new Result("ineligible", manifest.version, null);
        }
        if (BundleStore.isBad(context, manifest.version)) {
            return failed(manifest.version + " didn't start before");
        }
        // Already staged for the next start, so nothing is downloaded.
        if (manifest.version.equals(BundleStore.next(context))) {
            return new Result("downloaded", manifest.version, null); // already have it
        }

        // Download, verify every file's size and hash, then install.
        File staging = new File(context.getFilesDir(), "bundle-download");
        // Clears anything an interrupted download left behind, so mkdirs below starts from an
        // empty tree.
        BundleStore.deleteTree(staging);
        File version = new File(staging, manifest.version);
        try {
            if (!version.mkdirs()) throw new IOException("can't create the download directory");
            // The trailing separator keeps a sibling directory such as "v2" from passing the
            // prefix test for "v".
            String base = version.getCanonicalPath() + File.separator;
            for (Manifest.Entry file : manifest.files) {
                File out = new File(version, file.path);
                // The path pattern already excludes traversal; double-check anyway.
                if (!out.getCanonicalPath().startsWith(base)) throw new IOException("bad path " + file.path);
                File parent = out.getParentFile();
                // Nested paths need their directories. An existing directory is reused.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("can't create " + file.path);
                }
                download(origin + "/" + file.path, out, file);
            }
            // The manifest and signature are stored beside the files. Parse rejects root files
            // with these names, so neither overwrites a downloaded file.
            try (OutputStream os = new FileOutputStream(new File(version, MANIFEST))) {
                os.write(manifestBytes);
            }
            try (OutputStream os = new FileOutputStream(new File(version, SIGNATURE))) {
                // Re-encoded from the decoded DER, so the stored copy is unwrapped base64 with no
                // surrounding whitespace.
                os.write(Base64.encode(sigDer, Base64.NO_WRAP));
            }
            BundleStore.install(context, version, manifest.version);
        } catch (Exception e) {
            // Staging is removed on any failure, including a failed install, and the message
            // becomes the result.
            BundleStore.deleteTree(staging);
            return failed(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        // Staging is also removed after a successful install.
        BundleStore.deleteTree(staging);
        return new Result("downloaded", manifest.version, null);
    }

    private static Result failed(String message) {
        return new Result("failed", null, message);
    }

    /** The update origin. It must be https, with no path or query. */
    private static String origin() throws IOException {
        // The origin is a compile-time constant. It is never taken from the page.
        Uri uri = Uri.parse(BuildConfig.SERVER);
        // Scheme and host are lowercased, so the https test ignores case.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https")) {
            throw new IOException("updates need an https server");
        }
        String path = uri.getPath();
        // Only a bare origin passes. An empty path or "/" is allowed; any other path or a query is
        // not.
        if (host.isEmpty() || (path != null && !path.isEmpty() && !path.equals("/")) || uri.getQuery() != null) {
            throw new IOException("bad server address");
        }
        // The encoded authority keeps any port.
        return scheme + "://" + uri.getEncodedAuthority();
    }

    /** The id of the trusted key that signed this, or null. */
    private static String verifiedBy(byte[] manifest, byte[] signature) {
        for (Map.Entry<String, String> entry : KEYS.entrySet()) {
            try {
                // An exception for one key, such as a malformed DER signature, is swallowed so the
                // next key is still tried.
                KeyFactory keys = KeyFactory.getInstance("EC");
                PublicKey key = keys.generatePublic(new X509EncodedKeySpec(Base64.decode(entry.getValue(), Base64.DEFAULT)));
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(key);
                verifier.update(manifest);
                if (verifier.verify(signature)) return entry.getKey();
            } catch (Exception ignored) {
                // Try the next key.
            }
        }
        return null;
    }

    /** Open a GET that must succeed and must not come from the web cache. */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setUseCaches(false);
        // Redirects are not followed, so a 3xx response fails the status check below.
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(15000);
        http.setReadTimeout(30000);
        http.setRequestProperty("Cache-Control", "no-cache");
        http.setRequestProperty("Pragma", "no-cache");
        int code = http.getResponseCode();
        if (code != 200) {
            http.disconnect();
            // Only the last path segment goes into the message.
            throw new IOException(url.substring(url.lastIndexOf('/') + 1) + ": HTTP " + code);
        }
        return http;
    }

    /** Fetch a small body (manifest, signature), capped. */
    private static byte[] fetch(String url, int max) throws IOException {
        HttpURLConnection http = open(url);
        try (InputStream in = http.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                // Checked after each chunk. A body of exactly max bytes is accepted; max + 1 is
                // not.
                if (out.size() > max) throw new IOException("response too large");
            }
            return out.toByteArray();
        } finally {
            http.disconnect();
        }
    }

    /** Stream one file to disk, hashing and sizing as we go. */
    private static void download(String url, File out, Manifest.Entry expected) throws Exception {
        HttpURLConnection http = open(url);
        try (InputStream in = http.getInputStream();
             OutputStream os = new FileOutputStream(out)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) >= 0) {
                total += read;
                // Checked per chunk, so an oversized file stops as soon as it passes the declared
                // size.
                if (total > expected.size) {
                    throw new IOException(expected.path + ": larger than the manifest says");
                }
                digest.update(buffer, 0, read);
                os.write(buffer, 0, read);
            }
            // Catches short bodies, including an empty body where the declared size is non-zero.
            if (total != expected.size) throw new IOException(expected.path + ": size doesn't match");
            String hex = hex(digest.digest());
            // hex yields lowercase, the only form parse accepts for sha256.
            if (!hex.equals(expected.sha256)) throw new IOException(expected.path + ": hash doesn't match");
        } finally {
            http.disconnect();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // %02x prints a byte as unsigned, so (byte) 0xAB gives "ab", not "ffffffab". Each byte
        // yields exactly two digits.
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    // -------------------------------------------------------------------
    // The manifest, parsed
    // -------------------------------------------------------------------

    private static final class Manifest {
        String version;
        String builtAt;
        int minShell;
        final List<String> revokes = new ArrayList<>();
        Entry[] files;

        static final class Entry {
            final String path;
            final String sha256;
            final long size;

            Entry(String path, String sha256, long size) {
                this.path = path;
                this.sha256 = sha256;
                this.size = size;
            }
        }

        static Manifest parse(JSONObject json) throws IOException {
            Manifest manifest = new Manifest();
            // intOf rejects strings and decimals, so "1" or 1.0 is an unknown format.
            if (!intOf(json.opt("format")) || ((Number) json.opt("format")).longValue() != FORMAT) {
                throw new IOException("unknown manifest format");
            }
            Object version = json.opt("version");
            if (!(version instanceof String) || !BundleStore.validVersion((String) version)) {
                throw new IOException("bad version");
            }
            manifest.version = (String) version;
            Object builtAt = json.opt("builtAt");
            // A fixed-width UTC timestamp with milliseconds. Every field is zero-padded, so the
            // string comparison in run orders these by time.
            if (!(builtAt instanceof String) || !((String) builtAt).matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z")) {
                throw new IOException("bad builtAt");
            }
            manifest.builtAt = (String) builtAt;

            JSONArray revokes = json.optJSONArray("revokes");
            if (revokes != null) {
                // Non-string entries become "" rather than failing the parse.
                for (int i = 0; i < revokes.length(); i++) manifest.revokes.add(revokes.optString(i, ""));
            }

            Object shell = json.opt("minShell");
            // minShell must be an integer from SHELL up to Integer.MAX_VALUE, so intValue below
            // cannot wrap. A value of 0 is rejected.
            if (!intOf(shell) || ((Number) shell).longValue() < SHELL || ((Number) shell).longValue() > Integer.MAX_VALUE) {
                throw new IOException("bad minShell");
            }
            manifest.minShell = ((Number) shell).intValue();

            // The entry point is fixed, and any other value fails.
            if (!"index.html".equals(json.opt("entry"))) throw new IOException("bad entry");

            Object files = json.opt("files");
            if (!(files instanceof JSONArray) || ((JSONArray) files).length() == 0) throw new IOException("no files");
            JSONArray list = (JSONArray) files;
            if (list.length() > MAX_FILES) throw new IOException("too many files");
            manifest.files = new Entry[list.length()];

            Set<String> seen = new HashSet<>();
            boolean hasEntry = false;
            long total = 0;
            for (int i = 0; i < list.length(); i++) {
                Object entry = list.opt(i);
                if (!(entry instanceof JSONObject)) throw new IOException("bad file entry");
                JSONObject file = (JSONObject) entry;
                Object path = file.opt("path");
                Object sha = file.opt("sha256");
                Object size = file.opt("size");
                // Paths are at most 512 characters. PATH forbids empty segments and a leading dot,
                // so "..", "/x" and "a//b" fail.
                if (!(path instanceof String) || !((String) path).matches(PATH) || ((String) path).length() > 512) {
                    throw new IOException("bad path");
                }
                String name = (String) path;
                // Duplicate paths are rejected, as are root files named like the manifest or
                // signature.
                if (name.equals(MANIFEST) || name.equals(SIGNATURE) || !seen.add(name)) {
                    throw new IOException("bad path " + name);
                }
                if (!(sha instanceof String) || !((String) sha).matches("[0-9a-f]{64}")) {
                    throw new IOException("bad hash for " + name);
                }
                if (!intOf(size) || ((Number) size).longValue() < 0) throw new IOException("bad size for " + name);
                long bytes = ((Number) size).longValue();
                total += bytes;
                // The running total is checked after each file, so the first file that crosses the
                // ceiling fails.
                if (total > MAX_TOTAL_BYTES) throw new IOException("the update is too large");
                if ("index.html".equals(name)) hasEntry = true;
                manifest.files[i] = new Entry(name, (String) sha, bytes);
            }
            if (!hasEntry) throw new IOException("no index.html");
            return manifest;
        }

        /**
         * org.json yields Integer or Long for whole numbers. Other numbers are Double and fail.
         */
        private static boolean intOf(Object value) {
            return value instanceof Integer || value instanceof Long;
        }
    }
}
