/*
 * Static helpers for updates. fetchInfo() gets the version JSON through the replaceable net
 * transport, and parse() checks it and builds an Info. isNewer() compares its versionCode with
 * BuildConfig's. download() fetches the APK and rejects it unless its SHA-256 hex matches
 * the JSON. install() writes the bytes into a full-install PackageInstaller session whose result
 * is broadcast to UpdateReceiver. All of these block on network or I/O, so callers run them on
 * executor.
 */
package io.github.valvavo.directionassistant;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Over-the-air app updates from the project's downloads site.
 *  Version info (version.json) comes from HTTPS GET; the APK itself is
 *  written into a PackageInstaller session. */
final class Updater {
    static final String BASE = "https://updates.example/direction-assistant/downloads/";
    static final String VERSION_URL = BASE + "version.json";
    /** Ceiling for any download. */
    private static final int MAX_APK = 30 * 1024 * 1024;
    /** Single thread, so update work runs one job at a time. */
    static Executor executor = Executors.newSingleThreadExecutor();

    private Updater() {}

    static final class Info {
        final int versionCode;
        final String versionName;
        final String apkUrl;
        final String sha256;
        /**
         * Both default to empty strings when the JSON omits them.
         */
        final String notesSk, notesEn;
        Info(int vc, String vn, String url, String sha, String nsk, String nen) {
            versionCode = vc; versionName = vn; apkUrl = url; sha256 = sha;
            notesSk = nsk; notesEn = nen;
        }
        /** Release notes in the app's language. */
        String notes(Context ctx) {
            // Chooses the Slovak notes when the first two characters of tts_lang are "sk",
            // otherwise the English notes.
            return "sk".equals(ctx.getString(R.string.tts_lang).substring(0, 2))
                    ? notesSk : notesEn;
        }
    }

    /** Transport indirection (the default implementation does an HTTPS GET). */
    interface Net { byte[] get(String url) throws IOException; }
    /**
     * Not final, so the transport can be swapped; fetchInfo and download both go through it.
     */
    static Net net = Updater::httpGet;

    static Info parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // The apk field may be a full URL or a bare filename. Enforce an exact
        // https host+path prefix so a lookalike host can't pass.
        String apk = o.getString("apk");
        if (!apk.startsWith("https://")) apk = BASE + apk;
        if (!apk.startsWith(BASE)) throw new JSONException("APK not on the project site");
        // Lowercased first so uppercase hex is accepted, then required to be exactly 64 hex
        // digits, the length of a SHA-256 digest in hex.
        String sha = o.getString("sha256").toLowerCase(Locale.ROOT);
        if (!sha.matches("[0-9a-f]{64}")) throw new JSONException("bad sha256");
        // getInt and getString throw JSONException when versionCode, versionName, apk or sha256 is
        // missing or mistyped.
        return new Info(o.getInt("versionCode"), o.getString("versionName"), apk, sha,
                o.optString("notes_sk", ""), o.optString("notes_en", ""));
    }

    static Info fetchInfo() throws IOException {
        try {
            // JSON errors are wrapped into IOException so callers handle a single checked type.
            return parse(new String(net.get(VERSION_URL), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static boolean isNewer(Info v) {
        // A null Info is never newer.
        return v != null && v.versionCode > BuildConfig.VERSION_CODE;
    }

    static String sha256(byte[] data) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, even when negative (-1 gives "ff"),
            // producing the same 64-character form that parse() accepts.
            for (byte b : h) sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Turned into an unchecked exception so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    static byte[] download(Info info) throws IOException {
        byte[] apk = net.get(info.apkUrl);
        // Both sides are lowercase hex, so a plain string comparison is enough.
        if (!sha256(apk).equals(info.sha256)) throw new IOException("checksum mismatch");
        return apk;
    }

    static void install(Context ctx, byte[] apk) throws IOException {
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        // A self-update replaces the whole APK.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this app's own package name.
        params.setAppPackageName(ctx.getPackageName());
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31 and later a prompt-free update is requested; if the system still needs
            // confirmation, UpdateReceiver gets a pending-user-action status.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        // On any failure the session is abandoned so it doesn't linger.
        int sessionId = installer.createSession(params);
        try {
            PackageInstaller.Session session = installer.openSession(sessionId);
            try {
                // The declared length equals the byte count, and fsync flushes the data before the
                // stream closes and the session is committed.
                try (OutputStream out = session.openWrite("app.apk", 0, apk.length)) {
                    out.write(apk);
                    session.fsync(out);
                }
                Intent cb = new Intent(ctx, UpdateReceiver.class);
                // Using sessionId as the request code gives each session its own PendingIntent; it
                // is mutable so the installer can add the status extras.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, sessionId, cb,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(pi.getIntentSender());
            } finally {
                // commit() only starts the install, so closing the session here does not wait for
                // the result.
                session.close();
            }
        } catch (IOException | RuntimeException e) {
            // The session is abandoned and the original exception is rethrown for UpdateFlow to
            // report.
            installer.abandonSession(sessionId);
            throw e;
        }
    }

    private static byte[] httpGet(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            // Always revalidate instead of using a cached copy.
            c.setUseCaches(false);
            c.setRequestProperty("Cache-Control", "no-cache");
            // Any status other than 200 is an IOException carrying the code.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[16384];
                int n;
                // read() returns -1 at end of stream, which ends the loop.
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                    // Checked after each chunk, so up to one 16 KiB chunk beyond the limit can be
                    // buffered before it throws.
                    if (buf.size() > MAX_APK) throw new IOException("too large");
                }
                return buf.toByteArray();
            }
        } finally {
            // Runs on every path, including the size and status errors.
            c.disconnect();
        }
    }
}
