package dranozo.sdk.ui;

import android.view.ViewGroup;

import androidx.transition.Scene;
import androidx.transition.TransitionManager;

/**
 * One screen shown in a root view; go() replaces what the root showed before, whose controller
 * then gets onExit.
 */
public abstract class AbstractSceneController {
    protected final AbstractSceneActivity activity;
    protected final ViewGroup root;
    private final int layoutId;
    private final int sceneId;

    public AbstractSceneController(AbstractSceneActivity activity, ViewGroup root, int layoutId, int sceneId) {
        this.activity = activity;
        this.root = root;
        this.layoutId = layoutId;
        this.sceneId = sceneId;
    }

    public void go() {
        Scene scene = Scene.getSceneForLayout(root, layoutId, activity);
        scene.setEnterAction(() -> {
            // The screen's view carries the scene id, so it can be found in the root.
            root.getChildAt(0).setId(sceneId);
            onEnter();
        });
        scene.setExitAction(this::onExit);
        TransitionManager.go(scene, null);
    }

    protected abstract void onEnter();

    protected abstract void onExit();
}
