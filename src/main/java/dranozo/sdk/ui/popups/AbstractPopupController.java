package dranozo.sdk.ui.popups;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.transition.Scene;

import dranozo.sdk.ui.AbstractSceneActivity;

/**
 * A popup shown above whatever its activity shows. Its scene root may be handed to scene
 * controllers, which replace its content; onExit comes only when the popup closes. A
 * PopupActivity finishes when its last popup closes.
 */
public abstract class AbstractPopupController {
    protected AbstractSceneActivity activity;
    private Scene scene;
    private FrameLayout container;

    protected abstract int getSceneId();

    protected abstract int getLayoutId();

    protected abstract void onEnter(Scene scene);

    protected abstract void onExit(Scene scene);

    public void go(AbstractSceneActivity activity) {
        this.activity = activity;
        container = new FrameLayout(activity);
        container.setId(getSceneId());
        activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scene = Scene.getSceneForLayout(container, getLayoutId(), activity);
        scene.enter();
        onEnter(scene);
    }

    /** Closes the popup, then runs then (may be null). A closed popup ignores further calls. */
    public void close(Runnable then) {
        if (container == null) {
            return;
        }
        onExit(scene);
        ViewGroup content = (ViewGroup) container.getParent();
        content.removeView(container);
        container = null;
        if (content.getChildCount() == 0) {
            activity.finish();
        }
        if (then != null) {
            then.run();
        }
    }

    public Resources getResources() {
        return activity.getResources();
    }
}
