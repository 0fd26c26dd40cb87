/*
 * Holds one ad for later display: load logs the ad's identifier, type and presentation, then
 * replaces any earlier ad, and the generated getter hands the current ad to readers. The field is
 * volatile, so a reader on another thread sees the newest ad once load has stored it.
 */
package dranozo.sdk.ui.ads;

import dranozo.sdk.utilities.Log;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Holds the ad that the server sent last (1006), ready to be shown.
 */
public class GCAds {
    private static final Log log = new Log("GCAds", true, true, true);
    @Getter
    private volatile Ad loadedAd;

    public void load(Ad ad) {
        // A null ad fails here on getIdentifier, before the field is changed.
        log.info("Loaded ad " + ad.getIdentifier() + " (" + ad.getAdType() + ", " + ad.getPresentationType() + ")");
        loadedAd = ad;
    }

    @Getter
    @AllArgsConstructor
    public static class Ad {
        public enum AdType { Image, Video }
        public enum PresentationType { Interstitial, Banner }
        public enum ActionType { OpenStore, OpenUrl }

        private final String identifier;
        private final AdType adType;
        private final int durationSeconds;
        private final String mediaUrl;
        private final PresentationType presentationType;
        private final ActionType actionType;
        private final String actionTarget;
        private final String title;
        private final String message;
    }
}
