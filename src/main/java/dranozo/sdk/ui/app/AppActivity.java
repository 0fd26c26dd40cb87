package dranozo.sdk.ui.app;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranozo.sdk.DranoZo;
import dranozo.sdk.GCConfig;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.onboarding.scenes.QuizController;
import dranozo.sdk.ui.onboarding.views.QuizDownloadCard;

import java.util.List;

/**
 * The DranoZo app screen inside a game, opened on the tab named by the "StartTab" extra: the
 * games catalogue, one card per game opening its store page. Whoever opens it counts it in with
 * DranoZo.uiDelta(1); it counts itself off when it closes.
 */
public class AppActivity extends AbstractSceneActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gc_app);
        String tab = getIntent().getStringExtra("StartTab");
        ((TextView) findViewById(R.id.appTitle)).setText(tab == null ? "Games" : tab);

        LinearLayout list = findViewById(R.id.appGamesList);
        List<GCConfig.GamesConfig.GameConfig> games = GCConfig.C.games.all();
        for (int i = 0; i < games.size(); i++) {
            GCConfig.GamesConfig.GameConfig game = games.get(i);
            list.addView(new QuizDownloadCard(this, new QuizController.GameScore(game, 0), i, (v) -> {
                DranoZo.events().track("App Store Launched",
                        "App ID", game.androidPackageName,
                        "Origin", "DranoZo App Games",
                        "Game", game.name);
                DranoZo.openGooglePlayPage(this, game.androidPackageName);
            }));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            DranoZo.uiDelta(-1);
        }
    }
}
