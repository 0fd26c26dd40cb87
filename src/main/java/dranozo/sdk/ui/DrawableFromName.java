package dranozo.sdk.ui;

import dranozo.sdk.R;

/**
 * Finds a game's drawables by its slug.
 */
public class DrawableFromName {
    /** The drawable background_<slug>, or the logomark when the game has none. */
    public static int getBackground(String slug) {
        try {
            return R.drawable.class.getField("background_" + slug).getInt(null);
        } catch (Exception e) {
            return R.drawable.logomark;
        }
    }
}
