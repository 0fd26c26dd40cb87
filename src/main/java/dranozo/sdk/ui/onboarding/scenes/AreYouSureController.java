/*
 * Reuses the subscribe offer scene under its own scene id, adding a benefits list and the fixed No
 * thanks label, with an empty footer. The purchase flow and the callback's true or false come from
 * JoinDranoZoController unchanged.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.view.ViewGroup;

import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;

import java.util.List;

/**
 * The second offer after a No thanks, listing what subscribers get.
 */
public class AreYouSureController extends JoinDranoZoController {
    public AreYouSureController(AbstractSceneActivity activity, ViewGroup root) {
        super(activity, root, R.id.are_you_sure);
    }

    public void go(String title, String text, String subscribeText, boolean showLogo, List<String> benefits, Callback callback) {
        show(showLogo ? R.drawable.logomark : null, title, text, subscribeText, activity.getString(R.string.no_thanks), "", benefits, callback);
    }
}
