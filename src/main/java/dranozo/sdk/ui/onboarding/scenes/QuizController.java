package dranozo.sdk.ui.onboarding.scenes;

import dranozo.sdk.GCConfig;

/**
 * The games quiz's results: how well each game matches the player.
 */
public class QuizController {
    public static class GameScore {
        public final GCConfig.GamesConfig.GameConfig cfg;
        public final int score;

        public GameScore(GCConfig.GamesConfig.GameConfig cfg, int score) {
            this.cfg = cfg;
            this.score = score;
        }
    }
}
