package dranozo.sdk.ui.popups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import dranozo.sdk.DranoZo;
import dranozo.sdk.ui.AbstractSceneActivity;


/**
 * A translucent activity above the game that shows one popup controller, counted as visible SDK
 * UI from its launch until it finishes.
 */
public class PopupActivity extends AbstractSceneActivity {
    private static final SparseArray<AbstractPopupController> pending = new SparseArray<>();
    private static int nextId;

    public static void Launch(Activity activity, AbstractPopupController controller) {
        int id;
        synchronized (pending) {
            id = ++nextId;
            pending.put(id, controller);
        }
        DranoZo.uiDelta(1);
        activity.startActivity(new Intent(activity, PopupActivity.class).putExtra("popup", id));
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AbstractPopupController controller;
        synchronized (pending) {
            int id = getIntent().getIntExtra("popup", 0);
            controller = pending.get(id);
            pending.remove(id);
        }
        // Restored by the system without a launch: there is nothing to show.
        if (controller == null) {
            finish();
            return;
        }
        controller.go(this);
    }

    /** A popup closes through its own buttons only, so its callback always runs. */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            DranoZo.uiDelta(-1);
        }
    }
}
