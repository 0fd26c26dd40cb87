/*
 * Persists the SDK's account, token and config state in a private SharedPreferences file, through
 * typed getters and setters over one put helper. init must run before any other method, because
 * prefs stays null until then and every accessor reads it. Getters return a default of 0, "" or
 * false for keys never written. The device identifier is the only value created when first read.
 */
package dranozo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's persisted state, kept in the game's SharedPreferences.
 */
public class GCState {
    /** The member type that a receipt response (1005) reports for a full member. */
    public static final String FULL_MEMBER = "1";

    /**
     * Set again on each init, for example when the SDK starts on a new activity after a rotation.
     */
    private static SharedPreferences prefs;

    static void init(Context context) {
        // The application context keeps the preferences from holding on to an activity.
        prefs = context.getApplicationContext().getSharedPreferences("dranozo_sdk", Context.MODE_PRIVATE);
    }

    private static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Picks the editor method from the value's runtime type; anything that is not an Integer
        // or a Boolean is stored as a String.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after a set already sees the new value.
        editor.apply();
    }

    public static int getTokenCount() { return prefs.getInt("tokenCount", 0); }
    public static void setTokenCount(int count) { put("tokenCount", count); }

    public static int getTokenSecondsLeft() { return prefs.getInt("tokenSecondsLeft", 0); }
    public static void setTokenSecondsLeft(int seconds) { put("tokenSecondsLeft", seconds); }

    /** "key=value,..." as GCTokens writes it. */
    public static String getTokenState() { return prefs.getString("tokenState", ""); }
    public static void setTokenState(String state) { put("tokenState", state); }

    public static boolean isLegacyUpgrade() { return prefs.getBoolean("legacyUpgrade", false); }
    public static void setIsLegacyUpgrade(boolean upgrade) { put("legacyUpgrade", upgrade); }

    public static String getMemberType() { return prefs.getString("memberType", ""); }
    public static void setMemberType(String type) { put("memberType", type); }
    /**
     * An empty or any other member type counts as not a full member.
     */
    public static boolean isFullMember() { return FULL_MEMBER.equals(getMemberType()); }

    public static boolean getAppInitialized() { return prefs.getBoolean("appInitialized", false); }
    public static void setAppInitialized(boolean initialized) { put("appInitialized", initialized); }

    public static String getUserID() { return prefs.getString("userId", ""); }
    public static void setUserID(String userId) { put("userId", userId); }

    public static String getAccessToken() { return prefs.getString("accessToken", ""); }
    public static void setAccessToken(String token) { put("accessToken", token); }

    public static String getSharedSessionToken() { return prefs.getString("sharedSessionToken", ""); }
    public static void setSharedSessionToken(String token) { put("sharedSessionToken", token); }

    /** Made once, on first use, and kept. */
    public static String getDeviceIdentifier() {
        // Defaults to null rather than "", so only a missing id leads to a new one.
        String id = prefs.getString("deviceIdentifier", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            put("deviceIdentifier", id);
        }
        return id;
    }

    public static void setHadTrial(boolean hadTrial) { put("hadTrial", hadTrial); }

    public static void setHadPaidSubscription(boolean hadPaid) { put("hadPaidSubscription", hadPaid); }

    /** The store plans that the server offers, comma-separated. */
    public static String getPlans() { return prefs.getString("plans", ""); }
    public static void setPlans(String plans) { put("plans", plans); }

    public static String getGatesConfigJSON() { return prefs.getString("gatesConfigJSON", ""); }
    public static void setGatesConfigJSON(String json) { put("gatesConfigJSON", json); }
}
