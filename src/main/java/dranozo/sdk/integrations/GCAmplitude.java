/*
 * Reports usage to Amplitude. The constructor initializes the SDK with a test or regular key,
 * turns on foreground tracking, reads the app version and build, and sends a first identify
 * through onFocus(true). onFocus sets user properties from GCConfig, GCState and DranoZo, and
 * first calls checkIfUserIDChanged so that the user id is current. track turns the parameters into
 * JSON, mirrors some event types into user properties, then logs the event. userId and userIdSent
 * record the last id sent.
 */
package dranozo.sdk.integrations;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.utilities.Connectivity;
import dranozo.sdk.utilities.Log;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCAmplitude {
    private static final Log log = new Log("GCAmplitude", false, true, true);
    /**
     * Last user id sent to Amplitude; empty until the first check.
     */
    private String userId = "";
    /**
     * Null until the first send, so the hourly resend applies only after one send.
     */
    private Date userIdSent = null;
    /**
     * Fallbacks kept if the package lookup below fails.
     */
    private String appVersion = "0.0.android";
    private String appBuild = "0.0.android";

    public GCAmplitude(final Activity activity, boolean test) {
        log.info("Creating instance");
        // Initialization must come before onFocus, whose identify and setUserId go through the
        // same instance.
        Amplitude.getInstance()
                .initialize(activity, test ? "YOUR_AMPLITUDE_TEST_API_KEY" : "YOUR_AMPLITUDE_API_KEY")
                .enableForegroundTracking(activity.getApplication());
        // A NameNotFoundException is swallowed and leaves the "0.0.android" fallbacks.
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            this.appVersion = pInfo.versionName;
            this.appBuild = Integer.toString(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        this.onFocus(true);
        log.info("Created instance");
    }

    /**
     * Sends the id when the != check finds uid is not the stored userId, or when the last send is
     * over an hour old; e.g. sent at 10:00 and checked at 11:05, it is sent again.
     */
    public void checkIfUserIDChanged() {
        String uid = GCState.getUserID();
        Date now = new Date();
        Date hourAgo = new Date(now.getTime() - (60 * 60 * 1000));
        if (this.userId != uid || (this.userIdSent != null && this.userIdSent.before(hourAgo))) {
            Amplitude.getInstance().setUserId(uid);
            this.userId = uid;
            this.userIdSent = now;
        }
    }

    /**
     * set overwrites on every call, setOnce keeps the first value ever recorded, and add
     * increments a counter.
     */
    public void onFocus(Boolean eligible) {
        checkIfUserIDChanged();
        String mode = GCConfig.C.dranozo_2.mode;
        // An empty mode is reported as "production".
        if (mode.isEmpty()) mode = "production";
        Identify eventProps = new Identify()
                .set("DranoZo SDK Version", DranoZo.getSdkVersion())
                .setOnce("DranoZo First SDK Version", DranoZo.getSdkVersion())
                .set("Build Type", mode)
                .set("Platform", "Android")
                .set("Has Android", true)
                .set("Tokens", GCState.getTokenCount())
                .set("App Name", GCConfig.C.dranozo_2.name)
                .set("Gates Config", GCConfig.C.gatesconfig.getDescription())
                .setOnce("Internet", Connectivity.getInternetString(DranoZo.getActivity()))
                .set("App Version", this.appVersion)
                .set("App Build", this.appBuild);

        // Game-level properties are sent only outside the main app; "Game Launched Total" rises by
        // 1 only when eligible is true, as it is in the constructor.
        if (!DranoZo.isMainApp()) {
            eventProps = eventProps
            .setOnce("First Game", GCConfig.C.dranozo_2.name)
            .setOnce("First Game Genre", GCConfig.C.dranozo_2.genres)
            .set("Game Genre", GCConfig.C.dranozo_2.genres);

            if (eligible) {
                eventProps = eventProps.add("Game Launched Total", 1);
            }
        }
        Amplitude.getInstance().identify(eventProps);
    }

    /**
     * Copies parameters into JSON, unboxing Boolean, Integer and Long and putting anything
     * else as is. A failing put stops the copy, and later entries are not added.
     */
    public void track(String eventType, Map<String, Object> parameters) {
        // Stays empty for null parameters, and the event is still logged.
        JSONObject eventProperties = new JSONObject();
        if (parameters != null) {
            try {
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    if (value instanceof Boolean) {
                        eventProperties.put(key, (boolean) value);
                        continue;
                    }
                    if (value instanceof Integer) {
                        eventProperties.put(key, (int) value);
                        continue;
                    }
                    if (value instanceof Long) {
                        eventProperties.put(key, (long) value);
                        continue;
                    }
                    eventProperties.put(key, value);
                }
            } catch (JSONException e1) {
            }
        }

        // Each listed event also updates a user property before it is logged; other event types
        // update none.
        try {
            switch (eventType) {
                case "Token Used":
                case "Tokens Claimed":
                    // Tokens is read from GCState at the moment track runs.
                    Amplitude.getInstance().identify(
                            new Identify()
                                    .set("Tokens", GCState.getTokenCount()));
                    break;
                case "Push Received":
                    Amplitude.getInstance().identify(new Identify().add("Pushes Received", 1));
                    break;
                case "Push Tapped":
                    Amplitude.getInstance().identify(new Identify().add("Pushes Opened", 1));
                    break;
                case "Push Token Registered":
                    Amplitude.getInstance().identify(new Identify().set("Push Enabled", 1));
                    break;
                case "Onboarding Email Submitted":
                    // getString throws JSONException if the key is missing or null. The error is
                    // logged, that identify is skipped, and the event is still logged.
                    Amplitude.getInstance().identify(new Identify().set("Email", eventProperties.getString("Email")));
                    break;

                case "Subscription Product Viewed":
                    Amplitude.getInstance().identify(
                             new Identify()
                             .set("Subscription Offer Id", eventProperties.getString("Subscription Offer Id"))
                             );
                    break;
                case "Pro Feature Accessed":
                    Amplitude.getInstance().identify(
                            new Identify()
                                    .add("Pro Feature Accessed", 1));
                    break;
                case "Install Attributed":
                    // One missing install key skips all eight install properties, since the
                    // identify is built before it is sent.
                    Amplitude.getInstance().identify(
                            new Identify()
                                    .set("Install Tracker Token", eventProperties.getString("Install Tracker Token"))
                                    .set("Install Tracker Name", eventProperties.getString("Install Tracker Name"))
                                    .set("Install Network", eventProperties.getString("Install Network"))
                                    .set("Install Campaign", eventProperties.getString("Install Campaign"))
                                    .set("Install Ad Group", eventProperties.getString("Install Ad Group"))
                                    .set("Install Creative", eventProperties.getString("Install Creative"))
                                    .set("Install Click Label", eventProperties.getString("Install Click Label"))
                                    .set("Install Ad ID", eventProperties.getString("Install Ad ID"))
                                    );
                    break;
            }
        } catch (JSONException e) {
            log.error("error", e);
        }

            // Runs after any identify outcome, so every tracked event is logged.
            Amplitude.getInstance().logEvent(eventType, eventProperties);
    }
}
