/*
 * Asks the player to download games from a list of cards, or just to continue. go stores the game
 * list, the early-continue flag and the callback, then calls the base go(), which leads to
 * onEnter. onEnter builds one card per game and sets up the continue button. A card tap logs an
 * event, opens that game's Google Play page and reveals the button through showDoneButton. With
 * the EarnTokens usage an extra card at the end opens AppActivity on its Games tab. The done flag
 * is shared by onEnter and showDoneButton, so the button's fade-in starts at most once per entry.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranozo.sdk.GCExperiments;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.ui.onboarding.views.QuizDownloadCard;
import dranozo.sdk.utilities.ObjectAnimatorSet;

import java.util.ArrayList;

public class DownloadController extends AbstractSceneController {
    /**
     * Picks the title text and the "Origin" value that card taps log; only EarnTokens adds the
     * catalogue card at the end of the list.
     */
    public enum Usage {
        Recommendations,
        EarnTokens
    }

    /**
     * Called when the continue button is tapped, or straight from onEnter when there are no games
     * to show.
     */
    public interface Callback {
        void onDone();
    }

    private Callback callback;
    private ArrayList<QuizController.GameScore> games;
    private View doneButton;
    /**
     * True once the continue button is visible or its fade-in has started; onEnter resets it on
     * every entry.
     */
    private boolean done;
    private final Usage usage;
    /**
     * When true, the continue button is usable from the start instead of after the first card tap.
     */
    private boolean allowContinueImmediately;

    public DownloadController(AbstractSceneActivity activity, final ViewGroup root, Usage usage) {
        super(activity, root, R.layout.gc_onboarding_download, R.id.download_recommendations);
        this.usage = usage;
    }

    /**
     * Runs at most once per entry, because the done flag guards it. The button fades in over 600 ms
     * after a 500 ms delay, and it is enabled only when the fade ends, so taps during the fade do
     * nothing.
     */
    private void showDoneButton() {
        if (!done) {
            done = true;
            new ObjectAnimatorSet("DoneFadeIn",
                    ObjectAnimator.ofFloat(doneButton, "alpha", 1.0f))
                    .setStartDelay(500)
                    .setDuration(600)
                    .startThen(() -> doneButton.setEnabled(true));
        }
    }

    /**
     * The fields must be set before the base go() runs onEnter, because onEnter reads games and
     * callback.
     */
    public void go(ArrayList<QuizController.GameScore> games, boolean allowContinueImmediately, Callback callback) {
        this.games = games;
        this.callback = callback;
        this.allowContinueImmediately = allowContinueImmediately;
        go();
    }

    @Override
    protected void onEnter() {
        DranoZo.events().track("Download Games Viewed");

        // A null or empty list skips the scene: no views are set up, and the caller's callback
        // runs at once.
        if (games == null || games.size() == 0) {
            callback.onDone();
            return;
        }

        // title
        TextView titleLabel = root.findViewById(R.id.titleLabel);
        titleLabel.setText(usage == Usage.Recommendations ? "Download your recommendations" : "Play any of these games to earn tokens");

        // continue button
        doneButton = root.findViewById(R.id.buttonContinue);
        doneButton.setOnClickListener((View v) -> callback.onDone());
        // Only the exact experiment value "Enabled" under this key has the same effect as
        // allowContinueImmediately; the second argument "Disabled" is the default passed to the
        // lookup.
        if (allowContinueImmediately || GCExperiments.get("QuizContinueAlwaysAllowed", "Disabled").equals("Enabled")) {
            doneButton.setAlpha(1.0f);
            doneButton.setEnabled(true);
            // Marking the scene done here keeps a later card tap from starting a second fade-in on
            // a button that is already shown.
            done = true;
        } else {
            doneButton.setAlpha(0.0f);
            doneButton.setEnabled(false);
            done = false;
        }

        // games
        LinearLayout gamesList = root.findViewById(R.id.gamesList);
        // Removes the cards from an earlier entry, so that entering again does not add a second
        // copy of the list.
        while (gamesList.getChildCount() > 0) {
            gamesList.removeViewAt(0);
        }
        for (int i = 0; i < games.size(); i++) {
            QuizController.GameScore score = games.get(i);
            // Each lambda captures its own score, so a tap opens the store page of the game on
            // that card; i is the card's position.
            QuizDownloadCard card = new QuizDownloadCard(activity, score, i, (View v) -> {
                DranoZo.events().track("App Store Launched",
                        "App ID", score.cfg.androidPackageName,
                        "App Bundle ID", score.cfg.androidPackageName,
                        "Origin", usage == Usage.Recommendations ? "Onboarding Download" : "EarnTokens Download",
                        "App Name", score.cfg.name,
                        "Game", score.cfg.name);
                DranoZo.openGooglePlayPage(root.getContext(), score.cfg.androidPackageName);
                showDoneButton();
            });
            // Adding at index i keeps the cards in the same order as the games list.
            gamesList.addView(card, i);
        }
        if (usage == Usage.EarnTokens) {
            // Takes position games.size() + 1, which for 3 games is 4; it is appended after the
            // last game card.
            QuizDownloadCard card = new QuizDownloadCard(activity, "...or select from our entire catalogue of awesome games", "DranoZo", games.size() + 1, (View v) -> {
                DranoZo.events().track("DranoZo Launched",
                        "App ID", "dranozo.app",
                        "App Bundle ID", "dranozo.app",
                        "Origin", "EarnTokens Download",
                        "App Name", "DranoZo App",
                        "Game", "DranoZo App");
                Intent appIntent = new Intent(activity, AppActivity.class);
                // NO_HISTORY keeps AppActivity off the back stack once the user leaves it.
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                appIntent.putExtra("StartTab", "Games");
                activity.startActivity(appIntent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.nothing);
                DranoZo.uiDelta(1);
                showDoneButton();
            });
            gamesList.addView(card);
        }
    }

    @Override
    protected void onExit() {

    }
}
