/*
 * Shows a popup when the player has no tokens, offering several ways to get more. These are: a
 * subscription flow, a list of other games shown in EarnTokens mode, an invite share that awards
 * one token, an email login for existing members, and scheduling a daily reward notification. A
 * timer refreshes a countdown to the next recharge every second. Each flow ends in close(), which
 * calls the base close with null. onExit then cancels the timer and runs the caller's callback
 * once. The sub-flow controllers are built on this popup's own scene root.
 */
package dranozo.sdk.ui.popups.scenes;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.transition.Scene;

import dranozo.sdk.GCApi;
import dranozo.sdk.GCConfig;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.DrawableFromName;
import dranozo.sdk.ui.onboarding.scenes.AreYouSureController;
import dranozo.sdk.ui.onboarding.scenes.DownloadController;
import dranozo.sdk.ui.onboarding.scenes.EnterEmailController;
import dranozo.sdk.ui.onboarding.scenes.JoinDranoZoController;
import dranozo.sdk.ui.onboarding.scenes.LoginCodeController;
import dranozo.sdk.ui.onboarding.scenes.QuizController;
import dranozo.sdk.ui.onboarding.scenes.SpinnerController;
import dranozo.sdk.ui.onboarding.scenes.WelcomeController;
import dranozo.sdk.ui.popups.AbstractPopupController;
import dranozo.sdk.utilities.SoftInputLayoutAdjuster;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TokenEmptyController extends AbstractPopupController {
    /**
     * Set to null after its first call in onExit, so the callback fires at most once per instance.
     */
    private ITokenEmptyCallback _callback;
    /**
     * Created in onEnter and cancelled in onExit; its task runs on the timer's own thread, not the
     * UI thread.
     */
    private Timer _timer;

    public TokenEmptyController(ITokenEmptyCallback cb) {
        _callback = cb;
    }

    @Override
    protected int getSceneId() {
        return R.id.tokens_empty;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.gc_tokens_empty;
    }
    @Override
    protected void onEnter(final Scene scene) {
        DranoZo.events().track("Tokens Empty Viewed");

        final ViewGroup root = scene.getSceneRoot();

        root.findViewById(R.id.close).setOnClickListener((v) -> close());
        root.findViewById(R.id.tokenButtonSubscribe).setOnClickListener((v) -> {
            DranoZo.events().track("Token Empty Subscribe Viewed");
            JoinDranoZoController ctrl = new JoinDranoZoController(activity, root);
            // The boolean passed back chooses the path. True runs WelcomeController and then
            // closes. False gives one more chance through AreYouSureController, where declining
            // again closes the popup.
            ctrl.go(null,
                    getResources().getString(R.string.subscribe_to_dranozo),
                    getResources().getString(R.string.play_1_and_other_games_unlocked, GCConfig.C.dranozo_2.name),
                    getResources().getString(R.string.subscribe),
                    getResources().getString(R.string.no_thanks), "", (subscribe) -> {
                        if (subscribe) {
                            new WelcomeController(activity, root).go(() -> close());
                        } else {
                            AreYouSureController sure = new AreYouSureController(activity, root);
                            sure.go(
                                    getResources().getString(R.string.are_you_sure),
                                    getResources().getString(R.string.check_out_subscriber_features_in_1, GCConfig.C.dranozo_2.name),
                                    getResources().getString(R.string.subscribe),
                                    false,
                                    GCConfig.C.games.get(GCConfig.C.dranozo_2.slug).getSubBenefits(""),
                                    (subscribe2) -> {
                                        if (subscribe2) {
                                            new WelcomeController(activity, root).go(() -> close());
                                        } else {
                                            close();
                                        }
                                    });
                        }
                    });
        });
        root.findViewById(R.id.tokenButtonOtherGame).setOnClickListener((v) -> {
            DranoZo.events().track("Token Empty Other Games Viewed");
            // Lists every configured game except those for which getBackground returns
            // R.drawable.logomark, each with a score of 0.
            ArrayList<QuizController.GameScore> games = new ArrayList<>();
            for (GCConfig.GamesConfig.GameConfig game : GCConfig.C.games.all()) {
                if (DrawableFromName.getBackground(game.slug) != R.drawable.logomark) {
                    games.add(new QuizController.GameScore(game, 0));
                }
            }
            // Passing false hides the continue button until a card is tapped, unless the
            // experiment flag in DownloadController enables it.
            new DownloadController(activity, root, DownloadController.Usage.EarnTokens).go(games, false, () -> close());
        });

        root.findViewById(R.id.tokenButtonInvite).setOnClickListener((v) -> {
            // Shares a plain-text message: the subject names the game, and the body is a Play
            // Store link built from the host app's package name.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "I think you'll like " + GCConfig.C.dranozo_2.name);
            i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            // resultCode and data are not read, so any return from the chooser leads to the
            // one-token award popup.
            activity.startActivityForResult(Intent.createChooser(i, "Share DranoZo"), (int resultCode, Intent data) -> {
                TokenAwardController ctrl = new TokenAwardController(TokenAwardController.Usage.InviteSent,
                        "invite sent",
                                "Thanks for sharing, here's your token!", "", 1, () -> {
                        // The award popup only animates the coin; the stored count is raised here
                        // in its close callback, and then this popup closes too.
                        GCState.setTokenCount(GCState.getTokenCount() + 1);
                        close();
                });
                ctrl.go(activity);
            });
        });

        root.findViewById(R.id.already_a_member_button).setOnClickListener((v) -> {
            SoftInputLayoutAdjuster adjuster = new SoftInputLayoutAdjuster(root);
            EnterEmailController enter = new EnterEmailController(activity, root, adjuster);
            enter.go("Enter your e-mail:", false, true,
                    (EnterEmailController.Result result, String email) -> {
                        switch (result) {
                            // Skipped, Ok and Cancelled all just close the popup; only Validate
                            // starts a login request.
                            case Skipped:
                            case Ok:
                            case Cancelled:
                                close();
                                break;
                            case Validate:
                                // The spinner stays up while GCApi.emailLogin runs, until the code
                                // screen, the close or the error dialog follows.
                                SpinnerController loginSpinner = new SpinnerController(activity, root, R.layout.gc_onboarding_spinner1, R.id.spinner1);
                                loginSpinner.go("", true, 0, null);
                                GCApi.emailLogin(email, true, (response) -> {
                                    // When the response asks for a code, the code screen is shown,
                                    // and both a valid code and cancel close the popup. Otherwise
                                    // the popup closes at once.
                                    if (response.needCode) {
                                        LoginCodeController code = new LoginCodeController(activity, root, adjuster);
                                        code.go(email, true, new LoginCodeController.Callback() {
                                            @Override
                                            public void validCodeEntered() {
                                                close();
                                            }

                                            @Override
                                            public void cancelClicked() {
                                                close();
                                            }
                                        });
                                    } else {
                                        close();
                                    }
                                }, (error) -> {
                                    // The error code "offline" gives the no-connection title; any
                                    // other code is titled "Invalid Email". The dialog's OK button
                                    // closes the popup.
                                    new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DranoZoAlertDialog))
                                            .setTitle(error.code.equals("offline") ? "No Internet Connection" : "Invalid Email")
                                            .setMessage(error.message)
                                            .setNeutralButton(android.R.string.ok, (dialog, which) -> close())
                                            .show();
                                });
                                break;
                        }
                    });
        });

        TextView notifyButtonWide = root.findViewById(R.id.notifyButtonWide);
        TextView notifyButtonNarrow = root.findViewById(R.id.notifyButtonNarrow);
        // Both notify buttons stay hidden until the row has been laid out and can be measured.
        notifyButtonNarrow.setVisibility(View.GONE);
        notifyButtonWide.setVisibility(View.GONE);
        // Posting runs this after layout, when widths are known. If the free-tokens row is wider
        // than the root, the narrow button is shown; if not, the wide one. If the row is missing,
        // neither button appears.
        root.post(() -> {
            // which notification button should we show?
            ViewGroup freeRow = root.findViewById(R.id.moreFreeTokensContainer);
            if (freeRow != null) {
                if (freeRow.getWidth() > root.getWidth()) {
                    notifyButtonNarrow.setVisibility(View.VISIBLE);
                } else {
                    notifyButtonWide.setVisibility(View.VISIBLE);
                }
            }
        });
        // Shared by both buttons. Hiding both means this popup cannot schedule the notification
        // twice. The dialog's OK button does nothing beyond dismissing it.
        View.OnClickListener notifyClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyButtonNarrow.setVisibility(View.GONE);
                notifyButtonWide.setVisibility(View.GONE);
                DranoZo.tokens.scheduleDailyRewardNotification();
                new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DranoZoAlertDialog))
                    .setTitle("Notification Scheduled")
                        .setMessage("We'll let you know when it's time! Did you know that you can earn tokens by downloading more DranoZo games?")
                        .setNeutralButton(android.R.string.ok, (dialog, which) -> {}).show();
            }
        };
        notifyButtonWide.setOnClickListener(notifyClick);
        notifyButtonNarrow.setOnClickListener(notifyClick);

        //
        // set up the timeouts timer
        //
        final TextView timeoutLabel = root.findViewById(R.id.tokenDailyTimeout);
        // Runs at a fixed rate of once every 1000 ms, with the first run immediately. The label is
        // updated through post because the task is off the UI thread.
        _timer = new Timer();
        _timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                int secToRecharge = DranoZo.tokens.getSecondsToNextRecharge();
                // For 3725 seconds: 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes, and 5 seconds. The
                // "%2d" format pads the hours with a space, giving " 1h 02m 05s".
                int hours = secToRecharge / 3600;
                int min = (secToRecharge % 3600) / 60;
                int sec = secToRecharge % 60;
                timeoutLabel.post(() -> {
                    timeoutLabel.setText(String.format("%2dh %02dm %02ds", hours, min, sec));
                });
            }
        }, 0, 1000);
    }

    /**
     * Passes null to the base close; the caller's callback is delivered from onExit instead.
     */
    public void close() {
        close(null);
    }
    @Override
    protected void onExit(final Scene scene) {
        // Stops the countdown task so it no longer posts updates to the label.
        _timer.cancel();
        if (_callback != null) {
            _callback.onClose();
            _callback = null;
        }
    }

    /**
     * Notified from onExit, whatever way the popup was closed.
     */
    public interface ITokenEmptyCallback {
        void onClose();
    }
}
