/*
 * Shows the e-mail scene and reports the player's choice through one callback: a Result plus the
 * trimmed address for Ok or Validate, or null for Skipped and Cancelled. go stores the title and
 * the skip and validate settings, and onEnter wires the buttons from them. Validate differs from
 * Ok only in the value passed; no server check happens here.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.utilities.SoftInputLayoutAdjuster;

/**
 * Asks for an e-mail address. An empty or malformed one is refused on screen; a good one is
 * handed on as Ok, or as Validate when the caller checks it with the server.
 */
public class EnterEmailController extends AbstractSceneController {
    public enum Result {
        Skipped,
        Ok,
        Cancelled,
        Validate
    }

    public interface Callback {
        void onResult(Result result, String email);
    }

    private String title;
    private boolean allowSkip;
    private boolean validate;
    private Callback callback;

    /** The adjuster already keeps root above the keyboard. */
    public EnterEmailController(AbstractSceneActivity activity, ViewGroup root, SoftInputLayoutAdjuster adjuster) {
        super(activity, root, R.layout.gc_onboarding_email, R.id.enter_email);
    }

    /**
     * onEnter reads these fields, so they are set before go() shows the scene.
     */
    public void go(String title, boolean allowSkip, boolean validate, Callback callback) {
        this.title = title;
        this.allowSkip = allowSkip;
        this.validate = validate;
        this.callback = callback;
        go();
    }

    @Override
    protected void onEnter() {
        ((TextView) root.findViewById(R.id.emailTitle)).setText(title);
        EditText field = root.findViewById(R.id.emailField);
        TextView error = root.findViewById(R.id.emailError);
        root.findViewById(R.id.emailSubmit).setOnClickListener((v) -> {
            String email = field.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                error.setText(email.isEmpty() ? "Please enter your e-mail." : "That doesn't look like an e-mail address.");
                error.setVisibility(View.VISIBLE);
                return;
            }
            callback.onResult(validate ? Result.Validate : Result.Ok, email);
        });
        View skip = root.findViewById(R.id.emailSkip);
        skip.setVisibility(allowSkip ? View.VISIBLE : View.GONE);
        // The Skip button is wired even when hidden; while it is GONE it cannot be tapped.
        skip.setOnClickListener((v) -> callback.onResult(Result.Skipped, null));
        root.findViewById(R.id.emailCancel).setOnClickListener((v) -> callback.onResult(Result.Cancelled, null));
    }

    @Override
    protected void onExit() {
    }
}
