package com.torbelor.crashplayer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the Arcade device API, using plain {@link HttpURLConnection} and
 * {@link org.json}.
 *
 * Calls that need an account send the stored device token as an
 * {@code Authorization: Bearer} header. Every method does blocking network
 * I/O and must be called off the UI thread.
 */
public class ArcadeClient {

    private static final String TAG = "ArcadeClient";

    private static final int TIMEOUT_JSON_MS     = 20_000;
    /** Cart downloads get a longer read timeout. */
    private static final int TIMEOUT_DOWNLOAD_MS = 300_000;

    /**
     * Thrown for anything that went wrong — network failure, an unexpected
     * response, or the Arcade rejecting us outside of pairing. The message is
     * always a human-readable sentence.
     */
    public static class ArcadeException extends Exception {
        public ArcadeException(String message) { super(message); }
        public ArcadeException(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * The Arcade returned 401 or there is no stored token: this device is not
     * linked, and the user has to link it again.
     */
    public static class NotLinkedException extends ArcadeException {
        public NotLinkedException() {
            super("This device is no longer linked to an Arcade account.");
        }
    }

    /** Outcome of one poll against POST /api/devices/token. */
    public enum PollResult {
        /** Authorization is still pending — keep polling. */
        PENDING,
        /** Approved; the token is already saved in the store. */
        LINKED,
        /** The user denied the link. */
        DENIED,
        /** The device_code expired before anyone approved it. */
        EXPIRED
    }

    /**
     * What POST /api/devices/code returned. The user approves {@link #userCode};
     * we keep {@link #deviceCode} to poll with.
     */
    public static class PairingCode {
        public final String userCode;
        public final String deviceCode;
        public final String verificationUri;
        public final String verificationUriComplete;

        /** The poll interval in seconds. Mutable — slow_down raises it. */
        public double intervalSeconds;
        /** Wall-clock time at which the code expires. */
        public final long expiresAtMillis;

        PairingCode(String userCode, String deviceCode, String verificationUri,
                    String verificationUriComplete, double intervalSeconds, double expiresInSeconds) {
            this.userCode = userCode;
            this.deviceCode = deviceCode;
            this.verificationUri = verificationUri;
            this.verificationUriComplete = verificationUriComplete;
            this.intervalSeconds = intervalSeconds;
            // Expiry is measured from when this response was parsed, not from when the Arcade
            // issued the code. For example, expires_in 300 gives now + 300000 ms.
            this.expiresAtMillis = System.currentTimeMillis() + (long) (expiresInSeconds * 1000);
        }

        public long secondsRemaining() {
            // Integer division truncates, so 1999 ms left reports 1. Once expired it stays at 0
            // and never goes negative.
            return Math.max(0, (expiresAtMillis - System.currentTimeMillis()) / 1000);
        }
    }

    /** The first 8 bytes every cart file starts with. */
    private static final byte[] CART_MAGIC = "CRSHCART".getBytes(StandardCharsets.US_ASCII);

    private final ArcadeTokenStore tokenStore;

    public ArcadeClient(Context context) {
        this.tokenStore = new ArcadeTokenStore(context);
    }

    public ArcadeTokenStore tokenStore() { return tokenStore; }

    public boolean isLinked() { return tokenStore.isLinked(); }

    // --- Pairing -------------------------------------------------------------

    /** Starts a pairing session. Returns a code the user enters on the website. */
    public PairingCode requestPairingCode() throws ArcadeException {
        JSONObject body = new JSONObject();
        try {
            body.put("device_name", ArcadeConfig.deviceName());
            body.put("platform", ArcadeConfig.PLATFORM);
        } catch (Exception e) {
            throw new ArcadeException("Could not build the pairing request.", e);
        }

        // No bearer token is sent, because the device has none while pairing. A 401 here still
        // goes through readResponse, which forgets any stored token.
        JSONObject json = postJson("/api/devices/code", body, /*token=*/null);
        String userCode = json.optString("user_code", null);
        String deviceCode = json.optString("device_code", null);
        if (userCode == null || deviceCode == null) {
            throw new ArcadeException("The Arcade returned an incomplete pairing code.");
        }
        return new PairingCode(
                userCode,
                deviceCode,
                json.optString("verification_uri", "https://games-hub.example/link"),
                json.optString("verification_uri_complete",
                        "https://games-hub.example/link/" + userCode),
                json.optDouble("interval", 5),
                json.optDouble("expires_in", 300));
    }

    /**
     * One poll against POST /api/devices/token. The caller owns the loop;
     * this owns the parsing and persisting the token on success.
     * Sleeps for the code's current interval first.
     */
    public PollResult pollForToken(PairingCode code) throws ArcadeException {
        try {
            // The sleep comes before the request, so even the first poll waits a full interval: 5
            // s means 5000 ms. Restoring the interrupt flag lets callers further up still see the
            // cancellation.
            Thread.sleep((long) (code.intervalSeconds * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ArcadeException("Pairing was cancelled.", e);
        }

        JSONObject body = new JSONObject();
        try {
            body.put("device_code", code.deviceCode);
        } catch (Exception e) {
            throw new ArcadeException("Could not build the pairing request.", e);
        }

        HttpURLConnection conn = null;
        try {
            // The request carries no Authorization header. The device identifies itself only by
            // device_code in the body.
            conn = open("/api/devices/token", "POST", null, TIMEOUT_JSON_MS);
            writeJsonBody(conn, body);

            // The status is read here rather than through readResponse. 428, 403 and 400 are
            // normal outcomes of polling, and this path never clears the stored token.
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                JSONObject json = readJson(conn.getInputStream());
                String token = json.optString("access_token", null);
                // An empty token is refused as well. isLinked would report an empty stored token
                // as not linked.
                if (token == null || token.isEmpty()) {
                    throw new ArcadeException("The Arcade approved this device but sent no token.");
                }
                // The token is saved before LINKED is returned, so the caller can make
                // authenticated calls right away.
                tokenStore.setToken(token);
                return PollResult.LINKED;
            }

            // The error body can be read only once, so it is read here and both 428 branches share
            // it.
            String error = errorReason(conn);
            if (status == 428) {
                // Still pending; slow_down additionally asks us to back off by 5 seconds.
                if ("slow_down".equals(error)) {
                    // Raising the interval on the shared PairingCode makes the caller's next poll
                    // sleep longer: 5, then 10, then 15 s.
                    code.intervalSeconds += 5;
                    Log.i(TAG, "Arcade asked us to slow down; interval now "
                            + code.intervalSeconds + "s");
                }
                return PollResult.PENDING;
            }
            if (status == HttpURLConnection.HTTP_FORBIDDEN) return PollResult.DENIED;
            if (status == HttpURLConnection.HTTP_BAD_REQUEST) return PollResult.EXPIRED;

            throw new ArcadeException("The Arcade returned an unexpected response (" + status + ").");
        } catch (IOException e) {
            throw new ArcadeException("Couldn't reach the Arcade. Check your connection.", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // --- Library -------------------------------------------------------------

    /** GET /api/me/library — the signed-in user's games. */
    public List<ArcadeGame> myLibrary() throws ArcadeException {
        JSONObject json = getJson("/api/me/library");
        JSONArray games = json.optJSONArray("games");
        List<ArcadeGame> result = new ArrayList<>();
        // A response without a games array gives an empty list, not an error. Entries that are not
        // objects, or that fromJson rejects, are skipped.
        if (games == null) return result;

        for (int i = 0; i < games.length(); i++) {
            JSONObject item = games.optJSONObject(i);
            if (item == null) continue;
            ArcadeGame game = ArcadeGame.fromJson(item);
            if (game != null) result.add(game);
        }
        return result;
    }

    /** GET /api/games/{slug_or_id}/cart — streams the cart into {@code dest}. */
    public void downloadCart(String slugOrId, File dest) throws ArcadeException {
        HttpURLConnection conn = null;
        try {
            conn = open("/api/games/" + slugOrId + "/cart", "GET", requireToken(), TIMEOUT_DOWNLOAD_MS);

            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // The token is cleared before throwing, so isLinked is already false when the
                // caller handles NotLinkedException.
                tokenStore.forgetToken();
                throw new NotLinkedException();
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ArcadeException(errorMessage(conn,
                        "Couldn't download this game (" + status + ")."));
            }

            // Stream to disk, then verify the magic before keeping the file.
            InputStream in = new BufferedInputStream(conn.getInputStream());
            // This creates or truncates dest. Both failure paths below delete it, so a failed
            // download leaves no partial file.
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) != -1) {
                    out.write(buf, 0, read);
                }
            } finally {
                // out is closed before isCrashCart reopens the file, so every written byte is on
                // disk when the header is checked.
                try { out.close(); } catch (IOException ignored) { }
                try { in.close(); } catch (IOException ignored) { }
            }

            // A 200 response can still carry something other than a cart. Anything that does not
            // start with the magic is deleted.
            if (!isCrashCart(dest)) {
                //noinspection ResultOfMethodCallIgnored - best-effort cleanup only
                dest.delete();
                throw new ArcadeException("The Arcade sent something that isn't a game cart.");
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored - best-effort cleanup only
            dest.delete();
            throw new ArcadeException("The download failed. Check your connection.", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Byte-exact magic check. A short or unreadable file is not a cart. */
    private static boolean isCrashCart(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] header = new byte[CART_MAGIC.length];
            int read = in.read(header);
            // Fewer than 8 bytes read counts as not a cart.
            if (read != header.length) return false;
            for (int i = 0; i < CART_MAGIC.length; i++) {
                if (header[i] != CART_MAGIC[i]) return false;
            }
            return true;
        } catch (IOException ignored) {
            return false;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * DELETE /api/devices/self, then forget the token locally once the Arcade
     * has confirmed it (204) or had already lost it (401).
     */
    public void unlink() throws ArcadeException {
        String token = tokenStore.getToken();
        // With no token there is nothing to revoke, so no request is made.
        if (token == null) return;

        HttpURLConnection conn = null;
        try {
            conn = open("/api/devices/self", "DELETE", token, TIMEOUT_JSON_MS);
            int status = conn.getResponseCode();
            // 401 means the Arcade had already forgotten us, which is the goal.
            if (status != HttpURLConnection.HTTP_NO_CONTENT && status != HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new ArcadeException(errorMessage(conn,
                        "Couldn't unlink this device (" + status + ")."));
            }
        } catch (IOException e) {
            throw new ArcadeException("Couldn't reach the Arcade to unlink. Try again.", e);
        } finally {
            if (conn != null) conn.disconnect();
        }

        // This is reached only after 204 or 401. If the call throws, the token is kept, so unlink
        // can be retried.
        tokenStore.forgetToken();
    }

    // --- HTTP helpers --------------------------------------------------------

    /** The stored token, or {@link NotLinkedException} if there is none. */
    private String requireToken() throws NotLinkedException {
        String token = tokenStore.getToken();
        // Null and empty both count as not linked, matching isLinked.
        if (token == null || token.isEmpty()) throw new NotLinkedException();
        return token;
    }

    private HttpURLConnection open(String path, String method, String token, int readTimeout)
            throws IOException {
        URL url = new URL(ArcadeConfig.BASE_URL + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        // The connect timeout is always 20 s; only the read timeout varies, with 300 s for cart
        // downloads.
        conn.setConnectTimeout(TIMEOUT_JSON_MS);
        conn.setReadTimeout(readTimeout);
        conn.setRequestProperty("Accept", "application/json");
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        return conn;
    }

    private static void writeJsonBody(HttpURLConnection conn, JSONObject body) throws IOException {
        // setDoOutput has to be set before getOutputStream, or the body cannot be written.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    private JSONObject postJson(String path, JSONObject body, String token) throws ArcadeException {
        HttpURLConnection conn = null;
        try {
            conn = open(path, "POST", token, TIMEOUT_JSON_MS);
            writeJsonBody(conn, body);
            return readResponse(conn);
        } catch (IOException e) {
            throw new ArcadeException("Couldn't reach the Arcade. Check your connection.", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private JSONObject getJson(String path) throws ArcadeException {
        HttpURLConnection conn = null;
        try {
            conn = open(path, "GET", requireToken(), TIMEOUT_JSON_MS);
            return readResponse(conn);
        } catch (IOException e) {
            throw new ArcadeException("Couldn't reach the Arcade. Check your connection.", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Reads a 200 response as JSON; turns a 401 into {@link NotLinkedException}. */
    private JSONObject readResponse(HttpURLConnection conn) throws IOException, ArcadeException {
        int status = conn.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            return readJson(conn.getInputStream());
        }
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Any 401 on an authenticated JSON call drops the stored token, so the user must link
            // again.
            tokenStore.forgetToken();
            throw new NotLinkedException();
        }
        throw new ArcadeException(errorMessage(conn,
                "The Arcade returned an error (" + status + ")."));
    }

    private static JSONObject readJson(InputStream in) throws IOException, ArcadeException {
        // Collect all bytes first so multi-byte UTF-8 sequences are never split.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int read;
        try {
            while ((read = in.read(buf)) != -1) {
                bytes.write(buf, 0, read);
            }
        } finally {
            // The stream is closed even when reading fails partway.
            try { in.close(); } catch (IOException ignored) { }
        }
        try {
            // The body must be a single JSON object. An array or non-JSON body becomes an
            // ArcadeException.
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new ArcadeException("The Arcade sent a response we couldn't read.", e);
        }
    }

    /** The {"error": "..."} code from an error body, or null if it isn't JSON. */
    private static String errorReason(HttpURLConnection conn) {
        JSONObject json = readErrorJson(conn);
        // The raw error code goes to control flow such as slow_down. It is null when the body has
        // no error or is not JSON.
        return json == null ? null : json.optString("error", null);
    }

    /** The {"error": "..."} detail from an error body, or {@code fallback}. */
    private static String errorMessage(HttpURLConnection conn, String fallback) {
        JSONObject json = readErrorJson(conn);
        if (json != null) {
            String detail = json.optString("error", null);
            // An empty detail falls back to the caller's sentence, so the user never sees a blank
            // message.
            if (detail != null && !detail.isEmpty()) return detail;
        }
        return fallback;
    }

    private static JSONObject readErrorJson(HttpURLConnection conn) {
        InputStream err = conn.getErrorStream();
        // This is null when the connection has no error body to read.
        if (err == null) return null;
        try {
            return readJson(err);
        } catch (Exception e) {
            // Any failure reading the error body is swallowed, so the caller's own status handling
            // still runs.
            return null;
        }
    }
}
