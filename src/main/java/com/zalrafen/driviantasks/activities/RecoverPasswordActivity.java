/*
 * Lets the user request a password reset for an email address. recoverButton validates the address
 * locally, swaps the form for a spinner and calls the reset method on OAuthService. On success the
 * screen closes. On failure the form comes back with a message from the inner handler, which falls
 * back to a generic recovery error when the base handler returns -1.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.RetrofitErrorHandler;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.oauth.OAuthService;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RecoverPasswordActivity extends AppCompatActivity {

    @BindView(R.id.recoverContainer)
    LinearLayout recoverContainer;
    @BindView(R.id.recoverSpinner)
    ProgressBar recoverSpinner;
    @BindView(R.id.recoverEmail)
    EditText recoverEmail;
    @BindView(R.id.recoverErrorMessage)
    TextView recoverErrorMessage;


    /**
     * Set by initialize() in onCreate. It is used for the service lookup and inside the error
     * handler, so it must be set before any click reaches recoverButton.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);
        ButterKnife.bind(this);

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        this.context = this;
    }

    @OnClick(R.id.backButton)
    void backButton() {
        finish();
    }

    @OnClick(R.id.recoverButton)
    void recoverButton() {

        // An invalid address never reaches the network; only the invalid_email message is shown
        // and the form stays visible.
        if (Utils.isValidEmail(recoverEmail.getText().toString())) {
            // Hiding the whole container also hides the recover button, so no second request can
            // start while one is in flight.
            showSpinner();

            String email = recoverEmail.getText().toString();

            OAuthService.getInterface(context).resetPassword(email, new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    hideSpinner();
                    hideAllMsgs();
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    hideSpinner();
                    // Maps the failure to a string resource id, which setErrorMessage shows under
                    // the restored form.
                    int messageResId = new RetrofitRecoverPasswordErrorHandler().getErrorMessage(error);
                    setErrorMessage(messageResId);
                }
            });
        } else {
            setErrorMessage(R.string.invalid_email);
        }
    }

    private void showSpinner() {
        recoverContainer.setVisibility(View.GONE);
        recoverSpinner.setVisibility(View.VISIBLE);
    }

    private void hideSpinner() {
        recoverSpinner.setVisibility(View.GONE);
        recoverContainer.setVisibility(View.VISIBLE);
    }

    private void hideAllMsgs() {
        recoverErrorMessage.setVisibility(View.GONE);
    }

    private void setErrorMessage(int messageResId) {
        recoverErrorMessage.setText(messageResId);
        recoverErrorMessage.setVisibility(View.VISIBLE);
    }

    class RetrofitRecoverPasswordErrorHandler extends RetrofitErrorHandler {
        /**
         * -1 means the base handler has no specific message, so recovery_password_error is
         * returned instead.
         */
        int getErrorMessage(RetrofitError error) {
            int errorStringId = super.getErrorMessage(error, context);
            if (errorStringId != -1) {
                return errorStringId;
            } else {
                return R.string.recovery_password_error;
            }
        }
    }
}
