/*
 * Sends the e-mail login requests to the HTTP API as JSON POSTs. emailLogin and verifyCode only
 * name a path and its fields, and post does the work on a new thread. Results come back through a
 * main-looper Handler, so exactly one of the two callbacks runs, on the UI thread. A status below
 * 400 yields a Response; a higher status, a network failure or an unparsable body yields an Error.
 */
package dranozo.sdk;

import android.os.Handler;
import android.os.Looper;

import dranozo.sdk.utilities.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Calls the DranoZo HTTP API at the configured URL. Callbacks run on the UI thread.
 */
public class GCApi {
    public static class Response {
        public final boolean needCode;
        public final String accessToken;
        public final String userId;

        /**
         * Keys missing from the answer read as false or "", so an empty 2xx body gives needCode
         * false and an empty token and user id.
         */
        Response(JSONObject json) {
            needCode = json.optBoolean("needCode");
            accessToken = json.optString("accessToken");
            userId = json.optString("userId");
        }
    }

    public static class Error {
        /** "offline" when the server can't be reached. */
        public final String code;
        public final String message;

        Error(String code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public interface OnResponse {
        void onResponse(Response response);
    }

    public interface OnError {
        void onError(Error error);
    }

    /** Starts a login by e-mail; the response says whether a code was sent to it. */
    public static void emailLogin(String email, boolean existingMember, OnResponse onResponse, OnError onError) {
        // Fields alternate names and values; the flag is sent as the string "true" or "false", not
        // as a JSON boolean.
        post("/login/email", new String[] { "email", email, "existing", Boolean.toString(existingMember) }, onResponse, onError);
    }

    /** Checks the code sent by emailLogin; the response holds the account's access token. */
    public static void verifyCode(String email, String code, OnResponse onResponse, OnError onError) {
        post("/login/code", new String[] { "email", email, "code", code }, onResponse, onError);
    }

    private static void post(String path, String[] fields, OnResponse onResponse, OnError onError) {
        // Bound to the main looper whatever thread calls post, so every callback runs on the UI
        // thread.
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject answer;
            int status;
            try {
                JSONObject body = new JSONObject();
                for (int i = 0; i < fields.length; i += 2) {
                    body.put(fields[i], fields[i + 1]);
                }
                HttpURLConnection http = (HttpURLConnection) new URL(GCConfig.C.apiUrl + path).openConnection();
                // Ten seconds each for connecting and for reading; a timeout is an IOException and
                // so reports "offline".
                http.setConnectTimeout(10000);
                http.setReadTimeout(10000);
                http.setRequestMethod("POST");
                http.setRequestProperty("Content-Type", "application/json");
                http.setDoOutput(true);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                status = http.getResponseCode();
                // Error statuses carry their body on the error stream, which can be null; a
                // missing or empty body is parsed as "{}".
                InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
                String text = in == null ? "" : Streams.readText(in);
                answer = new JSONObject(text.isEmpty() ? "{}" : text);
            } catch (IOException e) {
                ui.post(() -> onError.onError(new Error("offline", "We couldn't reach DranoZo. Check your connection and try again.")));
                return;
            } catch (Exception e) {
                ui.post(() -> onError.onError(new Error("invalid_response", e.getMessage())));
                return;
            }
            if (status < 400) {
                ui.post(() -> onResponse.onResponse(new Response(answer)));
            } else {
                // Uses the server's own code and message when it sent them; otherwise a 500 with
                // an empty body gives code "error" and message "Error 500".
                ui.post(() -> onError.onError(new Error(answer.optString("code", "error"), answer.optString("message", "Error " + status))));
            }
        }, "GCApi").start();
    }
}
