/*
 * Reads the SDK's JSON config from a raw resource into one shared instance, C, which DranoZo.start
 * loads before anything reads it. load builds a fresh object from the "settings", "game", "games"
 * and "gatesconfig" sections and publishes it only at the end, so a failed read leaves C as it
 * was. Required keys use get calls that throw when a key is absent, while a few optional ones fall
 * back to defaults. The nested types wrap the game, the catalogue keyed by slug, and the raw gates
 * JSON.
 */
package dranozo.sdk;

import android.content.Context;
import android.os.Build;

import dranozo.sdk.utilities.Streams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's configuration, read from res/raw/dranozo_config.json: the settings, this game, the
 * games catalogue and the gates config.
 */
public class GCConfig {
    /**
     * Null until load succeeds; every field read goes through it.
     */
    public static GCConfig C;

    public String apiKey;
    public String streamHost;
    public int streamPort;
    public boolean secureConnection;
    public String apiUrl;
    public String analyticsUrl;
    public DranoZo.Mode mode;
    public boolean cheatMode;
    public GameInfo dranozo_2;
    public GamesConfig games;
    public GatesConfig gatesconfig;

    static void load(Context context) throws IOException, JSONException {
        JSONObject json = new JSONObject(Streams.readText(context.getResources().openRawResource(R.raw.dranozo_config)));

        GCConfig config = new GCConfig();
        JSONObject settings = json.getJSONObject("settings");
        config.apiKey = settings.getString("apiKey");
        config.streamHost = settings.getString("streamHost");
        config.streamPort = settings.getInt("streamPort");
        config.secureConnection = settings.getBoolean("secureConnection");
        config.apiUrl = settings.getString("apiUrl");
        config.analyticsUrl = settings.getString("analyticsUrl");
        // The name must match a Mode constant exactly, such as "CONSUMERGATE"; any other name
        // throws IllegalArgumentException rather than JSONException.
        config.mode = DranoZo.Mode.valueOf(settings.getString("mode"));
        // cheatMode is optional and defaults to false; the game's mode and genres below default to
        // "".
        config.cheatMode = settings.optBoolean("cheatMode");
        JSONObject game = json.getJSONObject("game");
        config.dranozo_2 = new GameInfo(game.getString("name"), game.getString("slug"), game.optString("mode"), game.optString("genres"));
        config.games = new GamesConfig(json.getJSONArray("games"));
        config.gatesconfig = new GatesConfig(json.getJSONObject("gatesconfig"));
        // Assigned only after every section has parsed.
        C = config;
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }

    /** The game this SDK runs in. */
    public static class GameInfo {
        public final String name;
        public final String slug;
        /** The build type: "" or "production" for a release, anything else for a test build. */
        public final String mode;
        public final String genres;

        GameInfo(String name, String slug, String mode, String genres) {
            this.name = name;
            this.slug = slug;
            this.mode = mode;
            this.genres = genres;
        }
    }

    /** The DranoZo games catalogue, in the config's order. */
    public static class GamesConfig {
        private final LinkedHashMap<String, GameConfig> games = new LinkedHashMap<>();

        GamesConfig(JSONArray array) throws JSONException {
            for (int i = 0; i < array.length(); i++) {
                GameConfig game = new GameConfig(array.getJSONObject(i));
                // Keyed by slug; a repeated slug replaces the earlier entry's value but keeps its
                // first position in the order.
                games.put(game.slug, game);
            }
        }

        public GameConfig get(String slug) {
            // Null for a slug not in the catalogue.
            return games.get(slug);
        }

        public List<GameConfig> all() {
            // A new list on each call, so callers may change it without touching the catalogue.
            return new ArrayList<>(games.values());
        }

        public static class GameConfig {
            public final String slug;
            public final String name;
            public final String androidPackageName;
            private final JSONArray subBenefits;

            GameConfig(JSONObject json) throws JSONException {
                slug = json.getString("slug");
                name = json.getString("name");
                androidPackageName = json.getString("androidPackageName");
                subBenefits = json.optJSONArray("subBenefits");
            }

            /** What subscribers get in this game, each line after the given bullet. */
            public ArrayList<String> getSubBenefits(String bullet) {
                ArrayList<String> result = new ArrayList<>();
                for (int i = 0; subBenefits != null && i < subBenefits.length(); i++) {
                    // With bullet "• " and entries ["Ad-free", "Bonus"], this gives "• Ad-free"
                    // and "• Bonus"; an absent array gives an empty list.
                    result.add(bullet + subBenefits.optString(i));
                }
                return result;
            }
        }
    }

    /** How the gates are set up; the server may replace it (1017). */
    public static class GatesConfig {
        /**
         * GCIconWindow reads each name's prefix (top or bottom) and suffix (left or right) to pick
         * its gravity.
         */
        public enum Position {
            top_left,
            top_right,
            bottom_left,
            bottom_right
        }

        private final JSONObject json;

        public GatesConfig(JSONObject json) {
            this.json = json;
        }

        public String getDescription() {
            // Falls back to the whole JSON text when there is no "description" key.
            return json.optString("description", json.toString());
        }
    }
}
