/*
 * Shows the code entry scene for the given address and checks the entered code with the server. On
 * success the access token and user id are stored and the stream connection is restarted before
 * validCodeEntered runs; on failure the server's message is shown and the player may try again.
 * Cancel is offered only when showCancel is set.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dranozo.sdk.DranoZo;
import dranozo.sdk.GCApi;
import dranozo.sdk.GCState;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.utilities.SoftInputLayoutAdjuster;

/**
 * Asks for the code that the server e-mailed. A wrong code is refused on screen; the right one
 * logs the player in: the access token is kept and the stream logs in again with it.
 */
public class LoginCodeController extends AbstractSceneController {
    public interface Callback {
        void validCodeEntered();

        void cancelClicked();
    }

    private String email;
    private boolean showCancel;
    private Callback callback;

    /** The adjuster already keeps root above the keyboard. */
    public LoginCodeController(AbstractSceneActivity activity, ViewGroup root, SoftInputLayoutAdjuster adjuster) {
        super(activity, root, R.layout.gc_onboarding_code, R.id.login_code);
    }

    public void go(String email, boolean showCancel, Callback callback) {
        this.email = email;
        this.showCancel = showCancel;
        this.callback = callback;
        go();
    }

    @Override
    protected void onEnter() {
        ((TextView) root.findViewById(R.id.codeText)).setText("We sent a login code to " + email + ". Enter it here:");
        EditText field = root.findViewById(R.id.codeField);
        TextView error = root.findViewById(R.id.codeError);
        View submit = root.findViewById(R.id.codeSubmit);
        submit.setOnClickListener((v) -> {
            // Disabled while the check is pending to avoid sending the same code twice; only the
            // failure path enables it again.
            submit.setEnabled(false);
            GCApi.verifyCode(email, field.getText().toString().trim(), (response) -> {
                // The order matters: token and user id are saved before reconnect, so the new
                // connection logs in as this player.
                DranoZo.saveTokens(response.accessToken, true);
                GCState.setUserID(response.userId);
                DranoZo.connection.reconnect();
                callback.validCodeEntered();
            }, (failure) -> {
                submit.setEnabled(true);
                // The failure's own message is shown as it comes from the server.
                error.setText(failure.message);
                error.setVisibility(View.VISIBLE);
            });
        });
        View cancel = root.findViewById(R.id.codeCancel);
        cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener((v) -> callback.cancelClicked());
    }

    @Override
    protected void onExit() {
    }
}
