package dranozo.sdk.ui.onboarding.views;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.DrawableFromName;
import dranozo.sdk.ui.onboarding.scenes.QuizController;

/**
 * A tappable card for one game (its background and name), or for any other destination (the
 * logomark, a title and a text). Cards fade in one after another by their index.
 */
public class QuizDownloadCard extends FrameLayout {
    public QuizDownloadCard(AbstractSceneActivity activity, QuizController.GameScore score, int index, View.OnClickListener onClick) {
        this(activity, "Get it on Google Play", score.cfg.name, DrawableFromName.getBackground(score.cfg.slug), index, onClick);
    }

    public QuizDownloadCard(AbstractSceneActivity activity, String text, String title, int index, View.OnClickListener onClick) {
        this(activity, text, title, R.drawable.logomark, index, onClick);
    }

    private QuizDownloadCard(AbstractSceneActivity activity, String text, String title, int image, int index, View.OnClickListener onClick) {
        super(activity);
        inflate(activity, R.layout.gc_download_card, this);
        ((ImageView) findViewById(R.id.cardImage)).setImageResource(image);
        ((TextView) findViewById(R.id.cardTitle)).setText(title);
        ((TextView) findViewById(R.id.cardText)).setText(text);
        setOnClickListener(onClick);
        setAlpha(0.0f);
        animate().alpha(1.0f).setStartDelay(index * 100L).setDuration(300).start();
    }
}
