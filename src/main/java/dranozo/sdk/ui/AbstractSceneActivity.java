/*
 * Gives SDK activities a callback form of startActivityForResult and three sound effects. Each
 * request gets a fresh code mapped to its callback, and onActivityResult looks the code up when
 * the result returns.
 */
package dranozo.sdk.ui;

import android.content.Intent;
import android.media.AudioManager;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the SDK's activities: sound effects, and activity results handed to a callback.
 */
public abstract class AbstractSceneActivity extends AppCompatActivity {
    public interface ResultCallback {
        void onResult(int resultCode, Intent data);
    }

    private final SparseArray<ResultCallback> resultCallbacks = new SparseArray<>();
    private int nextRequestCode = 1;

    public void startActivityForResult(Intent intent, ResultCallback callback) {
        // Codes count up from 1, so requests in flight never share a callback.
        int requestCode = nextRequestCode++;
        resultCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            // Removed before the call, so each callback runs at most once; codes not in the map go
            // only to super.
            resultCallbacks.remove(requestCode);
            callback.onResult(resultCode, data);
        }
    }

    public void playFxWoosh() {
        // Each sound maps to one of the system's key-press effects.
        playFx(AudioManager.FX_KEYPRESS_SPACEBAR);
    }

    public void playFxCoinLand() {
        playFx(AudioManager.FX_KEYPRESS_STANDARD);
    }

    public void playFxCoinInsert() {
        playFx(AudioManager.FX_KEYPRESS_RETURN);
    }

    private void playFx(int effect) {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).playSoundEffect(effect);
    }
}
