package dranozo.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.amplitude.api.Amplitude;

import dranozo.sdk.eventlog.GCEventLog;
import dranozo.sdk.integrations.GCAmplitude;
import dranozo.sdk.streamconnection.GCConnection;
import dranozo.sdk.streamconnection.GCMessage;
import dranozo.sdk.ui.GCIconWindow;
import dranozo.sdk.ui.ads.GCAds;
import dranozo.sdk.utilities.Log;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's entry point. A game calls {@link #start(Activity)} from its activity's onCreate; the
 * rest of the SDK reaches the shared parts through this class.
 */
public class DranoZo {
    private static final Log log = new Log("DranoZo", true, true, true);
    private static final String SDK_VERSION = "1.0.0";

    public enum Mode {
        CONSUMERGATE,
        PUBLISH_WITH_ADS
    }

    public interface GateCompletionCallback {
        void onCompleted(boolean completed);
    }

    /** Tracks an event to analytics and to the server's event log. */
    public static class Events {
        private final ExecutorService sender = Executors.newSingleThreadExecutor();

        /** keyValuePairs alternate property names and values. */
        public void track(String name, Object... keyValuePairs) {
            LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
            for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
                parameters.put((String) keyValuePairs[i], keyValuePairs[i + 1]);
            }
            amplitude.track(name, parameters);
            // The event log may send at once, which must not happen on the UI thread.
            sender.execute(() -> eventLog.log(name, parameters));
        }
    }

    public static GCTokens tokens;
    public static GCIconWindow iconWindow;
    public static GCConnection connection;
    private static Activity activity;
    private static GCAmplitude amplitude;
    private static GCEventLog eventLog;
    private static final Events events = new Events();
    private static int uiVisible;
    private static boolean paused;
    private static boolean gameStopped;

    private static final GCConnection.ConnectionListener listener = new GCConnection.ConnectionListener() {
        @Override
        public void onSessionPause(String nextState, String title) {
            // Play stops until the player resumes.
            paused = true;
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(nextState)
                    .setCancelable(false)
                    .setPositiveButton("Resume", (dialog, which) -> paused = false)
                    .show());
        }

        @Override
        public void onDebugMessage(GCMessage message) {
            try {
                log.debug("Server debug message: " + message.readString());
            } catch (Exception e) {
                log.debug("Server debug message without text");
            }
        }

        @Override
        public void onSessionEnd(String url) {
            // Logged off: forget the account, open the redirect if any, and log in again as a guest.
            saveTokens("", true);
            GCState.setMemberType("");
            GCState.setUserID("");
            if (url.length() > 0) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            connection.reconnect();
        }
    };

    /**
     * Starts the SDK on the game's activity. Called again with a new activity (after a rotation),
     * it moves the SDK's screen parts to it and keeps the running session.
     */
    public static void start(Activity gameActivity) {
        activity = gameActivity;
        GCState.init(gameActivity);
        if (connection == null) {
            try {
                GCConfig.load(gameActivity);
            } catch (Exception e) {
                throw new IllegalStateException("The DranoZo config can't be read", e);
            }
            String buildType = GCConfig.C.dranozo_2.mode;
            Amplitude.getInstance().setServerUrl(GCConfig.C.analyticsUrl);
            amplitude = new GCAmplitude(gameActivity, !buildType.equals("") && !buildType.equals("production"));
            eventLog = new GCEventLog();
            DisplayMetrics metrics = gameActivity.getResources().getDisplayMetrics();
            connection = new GCConnection(GCConfig.C.streamHost, GCConfig.C.streamPort, SDK_VERSION, GCConfig.C.mode,
                    GCConfig.C.apiKey, GCConfig.C.secureConnection, eventLog, new GCAds(),
                    metrics.widthPixels, metrics.heightPixels, listener);
            tokens = new GCTokens();
            watchFocus(gameActivity.getApplication());
        }
        iconWindow = new GCIconWindow(gameActivity);
        GCState.setAppInitialized(true);
    }

    /** Tells analytics when the game comes back to the foreground. */
    private static void watchFocus(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) { }
            @Override public void onActivityStarted(Activity a) {
                if (a == activity && gameStopped) {
                    gameStopped = false;
                    amplitude.onFocus(false);
                }
            }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { gameStopped |= a == activity; }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    public static boolean isActive() {
        return activity != null && !activity.isDestroyed() && !paused;
    }

    public static boolean hasUiVisible() {
        return uiVisible > 0;
    }

    /** SDK screens count themselves in (+1) when they open and out (-1) when they close. */
    public static synchronized void uiDelta(int delta) {
        uiVisible += delta;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static Events events() {
        return events;
    }

    public static boolean isCheatMode() {
        return GCConfig.C.cheatMode;
    }

    /** Keeps the session's access token; a shared one also serves the player's other DranoZo games. */
    public static void saveTokens(String accessToken, boolean shared) {
        GCState.setAccessToken(accessToken);
        if (shared) {
            GCState.setSharedSessionToken(accessToken);
        }
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** True inside the DranoZo app itself rather than a game. */
    public static boolean isMainApp() {
        return "dranozo.app".equals(activity.getPackageName());
    }

    public static void openGooglePlayPage(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
