package com.telronia.app;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps track of downloaded web bundles: the one in use, the one lined up for
 * the next launch, the previous good one to fall back to, versions that
 * failed, and withdrawn signing keys.
 * <ul>
 *   <li>A newly switched-to bundle must report {@link #ready} within
 *       {@link #READY_WITHIN_MS} of {@link #startClock}. After
 *       {@link #MAX_LAUNCHES} launches that don't, it is marked bad and the
 *       previous bundle, or the packed copy, is used instead.</li>
 *   <li>Bad versions are remembered, up to {@link #MAX_BAD} of them.</li>
 *   <li>Bundle folders that are no longer referenced are deleted.</li>
 * </ul>
 * Turning back is one step, not a history: there is only one previous bundle.
 */
final class BundleStore {
    static final String TAG = "TelroniaBundle";
    /** How many launches a new bundle gets to reach ready() before it is marked bad. */
    static final int MAX_LAUNCHES = 2;
    /** A ready() arriving after this long doesn't count. Measured on the elapsed-realtime clock. */
    static final long READY_WITHIN_MS = 10000L;
    /** How many bad versions are remembered. */
    private static final int MAX_BAD = 20;

    /** A version is also its folder's name, so it must not be a path, "." or "..". */
    static boolean validVersion(String version) {
        // The pattern alone accepts "." and "..", hence the two extra checks.
        return version != null && version.matches("[A-Za-z0-9._-]{1,80}")
                && !version.equals(".") && !version.equals("..");
    }

    static File root(Context context) {
        return new File(context.getFilesDir(), "bundles");
    }

    static File dir(Context context, String version) {
        if (!validVersion(version)) throw new IllegalArgumentException("bad version");
        return new File(root(context), version);
    }

    // What is running in this process and how it has fared, so that the watchdog
    // answers for the right page.
    private static String running;
    /**
     * True until startLaunch runs, so calls from the watchdog before then do nothing.
     */
    private static boolean confirmed = true;
    private static long launchedAt;

    static synchronized String running() {
        return running;
    }

    /**
     * Decides which bundle runs this launch, switching to the one lined up if
     * there is one, and returns its folder, or null for the packed copy.
     */
    static synchronized File startLaunch(Context context) {
        State s = State.load(context);
        String binary = BuildConfig.VERSION_CODE + "/" + BuildConfig.VERSION_NAME;
        if (!binary.equals(s.binary)) {
            // A new binary drops all downloaded bundles.
            s.binary = binary;
            // Only bundle references are dropped. The bad list, floor and revoked keys are kept,
            // and cleanUp deletes the old folders.
            s.current = s.next = s.previous = null;
            s.good = true;
            s.launches = 0;
        }

        if (s.next != null) {
            // Lining up the version that is already current is ignored, so its launch count isn't
            // reset.
            if (!s.bad.contains(s.next) && usable(context, s.next) && !s.next.equals(s.current)) {
                // Only a confirmed bundle becomes the fallback. An unconfirmed current is dropped,
                // and cleanUp deletes its folder.
                if (s.current != null && s.good) s.previous = s.current;
                s.current = s.next;
                s.good = false;
                s.launches = 0;
                Log.i(TAG, "switching to " + s.current);
            }
            // A rejected candidate is not retried, and cleanUp below deletes its folder.
            s.next = null;
        }

        // Catches a bundle that used up its launches without launchTimedOut running, for example
        // because the process died. With MAX_LAUNCHES 2, the third start after two unconfirmed
        // ones marks it bad here.
        if (s.current != null && !s.good && s.launches >= MAX_LAUNCHES) markBad(context, s);
        if (s.current != null && !usable(context, s.current)) {
            // The folder is incomplete. Go to the previous bundle or, failing that, to the packed copy.
            Log.w(TAG, s.current + " is missing files; using "
                    + (s.previous != null ? s.previous : "the packed copy"));
            s.current = (s.previous != null && usable(context, s.previous)) ? s.previous : null;
            s.previous = null;
            s.good = true;
            s.launches = 0;
        }

        // Saved before cleanUp, so the folders it deletes are ones the saved state no longer
        // names.
        s.save(context);
        cleanUp(context, s);
        running = s.current;
        confirmed = s.good;
        // Cleared so that startClock can count this launch, and ready() has no deadline until it
        // does.
        launchedAt = 0;
        return s.current != null ? dir(context, s.current) : null;
    }

    /**
     * Counts a launch of a not yet confirmed bundle and starts the
     * {@link #ready} deadline. Returns whether the clock was started.
     */
    static synchronized boolean startClock(Context context) {
        // There is nothing to time for the packed copy or a confirmed bundle. The clock starts at
        // most once per startLaunch.
        if (running == null || confirmed || launchedAt != 0) return false;
        State s = State.load(context);
        // The state on disk may have changed since startLaunch. Count the launch only if it still
        // names this bundle as unconfirmed.
        if (!running.equals(s.current) || s.good) return false;
        s.launches++;
        s.save(context);
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
        launchedAt = SystemClock.elapsedRealtime();
        return true;
    }

    /** The page reports that it is running. Ignored if it comes after the deadline. */
    static synchronized void ready(Context context) {
        if (running == null || confirmed) return;
        // launchedAt is 0 when startClock hasn't run this launch. In that case there is no
        // deadline and ready() is accepted.
        if (launchedAt != 0 && SystemClock.elapsedRealtime() - launchedAt > READY_WITHIN_MS) return;
        State s = State.load(context);
        // If revoke() or another launch has changed current since startLaunch, the report is
        // ignored and confirmed stays false.
        if (!running.equals(s.current)) return;
        s.good = true;
        s.launches = 0;
        // Raise the floor to this bundle's build date; a recovery bundle sets it outright.
        JSONObject m = manifest(new File(dir(context, running), BundleUpdater.MANIFEST));
        if (m != null) {
            String t = m.optString("builtAt", "");
            // Dates compare as strings, so builtAt must be in a fixed-width form where text order
            // matches time order.
            if (BundleUpdater.RECOVERY_KEY.equals(m.optString("keyId")) || t.compareTo(s.floor) > 0) {
                s.floor = t;
            }
        }
        s.save(context);
        confirmed = true;
        Log.i(TAG, running + " is running");
    }

    /**
     * Called when ready() didn't come in time. Once the bundle has used up
     * {@link #MAX_LAUNCHES} launches, marks it bad and returns true so the
     * caller can relaunch.
     */
    static synchronized boolean launchTimedOut(Context context) {
        if (running == null || confirmed) return false;
        State s = State.load(context);
        if (!running.equals(s.current) || s.good) return false;
        Log.w(TAG, running + " didn't reach ready() (launch " + s.launches + " of " + MAX_LAUNCHES + ")");
        // For example, a first timeout with launches at 1 returns false and the next launch tries
        // again. At launches 2 the bundle is marked bad.
        if (s.launches < MAX_LAUNCHES) return false;
        markBad(context, s);
        s.save(context);
        cleanUp(context, s);
        return true;
    }

    /**
     * Changes only s; the caller must save it.
     */
    private static void markBad(Context context, State s) {
        Log.w(TAG, s.current + " is bad; going back to "
                + (s.previous != null ? s.previous : "the packed copy"));
        // Move this version to the end so it is the last to be forgotten.
        s.bad.remove(s.current);
        s.bad.add(s.current);
        while (s.bad.size() > MAX_BAD) s.bad.remove(0);
        // The previous bundle is used only if its folder is still whole. It is then cleared,
        // because turning back is one step.
        s.current = (s.previous != null && usable(context, s.previous)) ? s.previous : null;
        s.previous = null;
        s.good = true;
        s.launches = 0;
    }

    /** What is lined up for the next launch, as long as its folder is still whole. */
    static synchronized String next(Context context) {
        String n = State.load(context).next;
        return (n != null && usable(context, n)) ? n : null;
    }

    static synchronized boolean isRevoked(Context context, String version) {
        return State.load(context).revoked.contains(version);
    }

    /**
     * Adds withdrawn signing keys and drops the current, next or previous
     * bundle if it was signed with one. Takes effect on the next launch.
     */
    static synchronized void revoke(Context context, List<String> keys) {
        if (keys.isEmpty()) return;
        State s = State.load(context);
        // Duplicates are skipped, so repeated calls don't grow the list.
        for (String k : keys) if (!s.revoked.contains(k)) s.revoked.add(k);
        if (s.current != null && signedWithRevoked(context, s, s.current)) {
            // The previous bundle is not promoted here. The next launch uses the packed copy
            // unless something is lined up.
            s.current = null; // signed with a dead key: keep nothing of it
            s.good = true;
            s.launches = 0;
        }
        if (s.next != null && signedWithRevoked(context, s, s.next)) s.next = null;
        if (s.previous != null && signedWithRevoked(context, s, s.previous)) s.previous = null;
        s.save(context);
        Log.w(TAG, "keys withdrawn: " + keys);
    }

    private static boolean signedWithRevoked(Context context, State s, String version) {
        // A bundle whose manifest can't be read counts as revoked.
        JSONObject m = manifest(new File(dir(context, version), BundleUpdater.MANIFEST));
        return m == null || s.revoked.contains(m.optString("keyId"));
    }

    /**
     * The lowest build date a bundle may have: the saved floor, or the packed
     * copy's builtAt if that is later.
     */
    static synchronized String floor(Context context) {
        String floor = State.load(context).floor;
        // Any failure reading the packed manifest leaves the saved floor as it is.
        try (InputStream in = context.getAssets().open("public/" + BundleUpdater.MANIFEST)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            for (int n; (n = in.read(b)) >= 0; ) buf.write(b, 0, n);
            String packed = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8))
                    .optString("builtAt", "");
            if (packed.compareTo(floor) > 0) floor = packed;
        } catch (Exception ignored) {}
        return floor;
    }

    private static JSONObject manifest(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            for (int n; (n = in.read(b)) >= 0; ) buf.write(b, 0, n);
            return new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    static synchronized boolean isBad(Context context, String version) {
        return State.load(context).bad.contains(version);
    }

    /**
     * Moves a bundle folder, already fully written into {@code staging}, into
     * place and lines it up for the next launch.
     */
    static synchronized void install(Context context, File staging, String version) throws IOException {
        File where = dir(context, version);
        State s = State.load(context);
        // Replacing the current folder would change files under the running page, and bad versions
        // stay refused. An invalid version has already thrown in dir().
        if (version.equals(s.current) || s.bad.contains(version)) {
            throw new IOException("not installing " + version);
        }
        File root = root(context);
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("can't create " + root);
        }
        // A folder of the same name, such as the previous or the lined-up bundle, is replaced.
        if (where.exists()) deleteTree(where);
        // renameTo doesn't move across file systems, so staging must be on the same volume as the
        // files dir.
        if (!staging.renameTo(where)) throw new IOException("can't move the bundle into place");

        // Any earlier lined-up version is replaced, and cleanUp deletes its folder.
        s.next = version;
        s.save(context);
        cleanUp(context, s);
        Log.i(TAG, version + " is ready for the next launch");
    }

    /**
     * A bundle folder is usable if it has both index.html and its manifest.
     * No signature check happens here.
     */
    private static boolean usable(Context context, String version) {
        // Checked first because dir() throws on an invalid version.
        if (!validVersion(version)) return false;
        File d = dir(context, version);
        return new File(d, "index.html").isFile()
                && new File(d, BundleUpdater.MANIFEST).isFile();
    }

    private static void cleanUp(Context context, State s) {
        File[] entries = root(context).listFiles();
        // listFiles returns null when the root folder doesn't exist yet.
        if (entries == null) return;
        for (File f : entries) {
            String name = f.getName();
            // The folder of the page running now is kept, even when the saved state no longer
            // names it. Everything else under the root is deleted, including stray files.
            if (!name.equals(s.current) && !name.equals(s.next) && !name.equals(s.previous)
                    && !name.equals(running)) {
                deleteTree(f);
            }
        }
    }

    static void deleteTree(File where) {
        File[] children = where.isDirectory() ? where.listFiles() : null;
        if (children != null) for (File c : children) deleteTree(c);
        if (where.exists() && !where.delete()) Log.w(TAG, "couldn't delete " + where);
    }

    /** The persisted state, kept in bundle-state.json. */
    private static final class State {
        /** The app build that wrote the state; bundles are dropped when this changes. */
        String binary;
        String current;
        boolean good = true;
        int launches;
        String next;
        String previous;
        final List<String> bad = new ArrayList<>();
        /** The lowest build date accepted from a downloaded bundle. */
        String floor = "";
        /** Signing key ids that have been withdrawn. */
        final List<String> revoked = new ArrayList<>();

        private static File file(Context context) {
            return new File(context.getFilesDir(), "bundle-state.json");
        }

        static State load(Context context) {
            State s = new State();
            File f = file(context);
            // No file means defaults: nothing downloaded, so the packed copy runs.
            if (!f.isFile()) return s;
            try (FileInputStream in = new FileInputStream(f)) {
                // Read at most 64 KiB.
                int len = (int) Math.min(f.length(), 65536);
                byte[] b = new byte[len];
                int at = 0;
                for (int n; at < len && (n = in.read(b, at, len - at)) >= 0; at += n) {}
                JSONObject o = new JSONObject(new String(b, 0, at, StandardCharsets.UTF_8));
                s.binary = o.optString("binary", null);
                s.current = version(o, "current");
                s.good = o.optBoolean("good", true);
                s.launches = o.optInt("launches", 0);
                s.next = version(o, "next");
                s.previous = version(o, "previous");
                s.floor = o.optString("floor", "");
                // Revoked keys are only ever added, never removed.
                JSONArray rv = o.optJSONArray("revoked");
                if (rv != null) for (int i = 0; i < rv.length(); i++) s.revoked.add(rv.getString(i));
                // Entries that aren't valid versions are skipped.
                JSONArray arr = o.optJSONArray("bad");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        if (validVersion(arr.optString(i, null))) s.bad.add(arr.optString(i));
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "bundle state unreadable", e);
                // Any read or parse error starts from a fresh state, which also empties bad,
                // revoked and the floor.
                return new State();
            }
            return s;
        }

        private static String version(JSONObject o, String key) {
            // Saved nulls come back as JSONObject.NULL, and optString would turn that into the
            // text "null", which passes validVersion. The isNull check keeps them null.
            String v = o.isNull(key) ? null : o.optString(key, null);
            return validVersion(v) ? v : null;
        }

        void save(Context context) {
            try {
                JSONObject o = new JSONObject();
                o.put("binary", binary == null ? JSONObject.NULL : binary);
                o.put("current", current == null ? JSONObject.NULL : current);
                o.put("good", good);
                o.put("launches", launches);
                o.put("next", next == null ? JSONObject.NULL : next);
                o.put("previous", previous == null ? JSONObject.NULL : previous);
                o.put("bad", new JSONArray(bad));
                o.put("floor", floor);
                o.put("revoked", new JSONArray(revoked));
                File f = file(context);
                // Write, fsync, rename: a power cut should leave the last complete state, not half a file.
                File tmp = new File(f.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                    // Synced before the rename so the renamed file already has its data on disk.
                    out.getFD().sync();
                }
                if (!tmp.renameTo(f)) throw new IOException("rename failed");
            } catch (Exception e) {
                // A failed save is only logged, and this process still acts on the in-memory
                // state.
                Log.e(TAG, "couldn't save the bundle state", e);
            }
        }
    }

    private BundleStore() {}
}
