/*
 * Builds the DranoZo icon window as an overlay and adds it to the game's activity. The logo
 * toggles the expanded flag, which shows the panel and also decides whether setTimerCountdown
 * shows the timer. Award banners queue as runnables that run one at a time on the UI thread.
 * queueNotification adds one and starts it when no banner is up, and endNotification, fired by the
 * timer or a tap, hides the banner and runs the next.
 */
package dranozo.sdk.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dranozo.sdk.GCConfig;
import dranozo.sdk.R;

import java.util.ArrayDeque;

/**
 * The DranoZo icon laid over the game's activity. A tap on the logo expands or collapses it:
 * expanded, it shows the DranoZo panel; collapsed, the play time left. It also shows the token
 * counter during token popups, and award banners one after another.
 */
public class GCIconWindow {
    private final View window;
    private final View panel;
    private final View tokenCounter;
    private final ImageView tokenImage;
    private final TextView tokenCountLabel;
    private final TextView timerLabel;
    private final View banner;
    private final ImageView bannerIcon;
    private final TextView bannerText;
    /**
     * Touched only from runnables on the window's UI thread, so it needs no lock.
     */
    private final ArrayDeque<Runnable> notifications = new ArrayDeque<>();
    private boolean expanded = true;
    /**
     * True while a banner is up; cleared when the queue runs empty.
     */
    private boolean showingNotification;
    /**
     * One fixed instance, so removeCallbacks can cancel the same Runnable that postDelayed
     * scheduled; a fresh method reference would not match.
     */
    private final Runnable endNotification = this::endNotification;

    public GCIconWindow(Activity activity) {
        window = activity.getLayoutInflater().inflate(R.layout.gc_icon_window, null);
        panel = window.findViewById(R.id.iconPanel);
        tokenCounter = window.findViewById(R.id.iconTokenCounter);
        tokenImage = window.findViewById(R.id.iconTokenImage);
        tokenCountLabel = window.findViewById(R.id.iconTokenCount);
        timerLabel = window.findViewById(R.id.iconTimer);
        banner = window.findViewById(R.id.iconBanner);
        bannerIcon = window.findViewById(R.id.iconBannerImage);
        bannerText = window.findViewById(R.id.iconBannerText);
        window.findViewById(R.id.iconLogo).setOnClickListener((v) -> {
            expanded = !expanded;
            panel.setVisibility(expanded ? View.VISIBLE : View.GONE);
        });
        // Laid over the game's content in the top end corner until setTimerCountdown moves it.
        activity.addContentView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isShowingTokenCount() {
        return tokenCounter.getVisibility() == View.VISIBLE;
    }

    public void showTokenCount(int count) {
        tokenCountLabel.setText(Integer.toString(count));
        tokenCounter.setVisibility(View.VISIBLE);
    }

    public void hideTokenCount() {
        tokenCounter.setVisibility(View.GONE);
    }

    public View getTokenImage() {
        return tokenImage;
    }

    /** Shows the play time left as m:ss (hidden at 0) and moves the window to the given corner. */
    public void setTimerCountdown(int seconds, GCConfig.GatesConfig.Position position) {
        // For example, 125 seconds shows as "2:05".
        timerLabel.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
        // Shown only when time is left and the window is collapsed.
        timerLabel.setVisibility(seconds > 0 && !expanded ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) window.getLayoutParams();
        // For example, bottom_left gives BOTTOM | START.
        int gravity = (position.name().startsWith("top") ? Gravity.TOP : Gravity.BOTTOM) | (position.name().endsWith("left") ? Gravity.START : Gravity.END);
        // Layout params are set again only when the corner changes, sparing a relayout on every
        // call.
        if (params.gravity != gravity) {
            params.gravity = gravity;
            window.setLayoutParams(params);
        }
    }

    /**
     * Queues an award banner with its title and icon (PNG or JPEG bytes; the logomark when none
     * decodes), shown for the given seconds once earlier banners are done, or until tapped when
     * persistent. Safe to call from any thread.
     */
    public void queueNotification(String title, String identifier, float seconds, byte[] icon, boolean showIcon, boolean playSound,
                                  boolean persistent, boolean expand, Runnable onTap) {
        // Posted so that the queue and views are only touched on the UI thread; the banner's setup
        // is captured now and runs when its turn comes.
        window.post(() -> {
            notifications.add(() -> {
                bannerText.setText(title);
                Bitmap bitmap = icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length);
                if (bitmap != null) {
                    bannerIcon.setImageBitmap(bitmap);
                } else {
                    bannerIcon.setImageResource(R.drawable.logomark);
                }
                bannerIcon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
                banner.setTag(identifier);
                banner.setVisibility(View.VISIBLE);
                banner.setOnClickListener((v) -> {
                    if (onTap != null) {
                        onTap.run();
                    }
                    endNotification();
                });
                if (playSound) {
                    banner.playSoundEffect(SoundEffectConstants.CLICK);
                }
                if (expand && !expanded) {
                    // A simulated tap on the logo, so the panel toggles exactly as if the player
                    // had tapped it.
                    window.findViewById(R.id.iconLogo).performClick();
                }
                if (!persistent) {
                    // For example, 2.5 seconds becomes 2500 ms; a persistent banner stays until it
                    // is tapped.
                    banner.postDelayed(endNotification, (long) (seconds * 1000));
                }
            });
            // Starts at once only when no banner is up; otherwise endNotification reaches this one
            // later.
            if (!showingNotification) {
                showNextNotification();
            }
        });
    }

    private void showNextNotification() {
        Runnable next = notifications.poll();
        // An empty queue leaves the flag false, so the next queued banner starts itself.
        showingNotification = next != null;
        if (next != null) {
            next.run();
        }
    }

    private void endNotification() {
        // A second end call for a banner already hidden does nothing, so it can't skip a queued
        // banner.
        if (banner.getVisibility() == View.VISIBLE) {
            banner.removeCallbacks(endNotification);
            banner.setVisibility(View.GONE);
            showNextNotification();
        }
    }
}
