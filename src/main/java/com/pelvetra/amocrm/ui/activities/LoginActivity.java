/*
 * Validates the sign-in form and then runs LoginHandler on a new thread, with a status view in
 * place of the form while it works. The handler's showProgress override swaps the form back in.
 * Before that, the account domain is reset to the locale's. In old-version mode only a message is
 * shown and no listener is set, so nothing here can start a sign-in. Forgot-password opens a web
 * page, and Register hands the typed email to RegisterActivity.
 */
package com.pelvetra.amocrm.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.amocrmApp;
import com.pelvetra.amocrm.sync.LoginHandler;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

/**
 * Sign-in form. LoginHandler does the request, the choice among several accounts and the start
 * of the app. Started with SplashActivity.OLD_VERSION_FLAG on a system too old for the app, where
 * it only says so: a sign-in would lead back here through SplashActivity.
 */
public class LoginActivity extends ActionBarActivity {
    private static final String TAG = LoginActivity.class.getName();

    private EditText mLoginView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        getSupportActionBar().hide();

        mLoginView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);

        // The return comes before any listener is attached, so the hidden fields and buttons stay
        // inert.
        if (getIntent().getBooleanExtra(SplashActivity.OLD_VERSION_FLAG, false)) {
            findViewById(R.id.login_fields).setVisibility(View.GONE);
            findViewById(R.id.old_version_message).setVisibility(View.VISIBLE);
            return;
        }

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is the id an Enter key sends instead of an editor action, so both Done
                // and Enter submit the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset page follows the server region HttpRequestClient reports: English for
                // .com, Russian otherwise.
                String url = HttpRequestClient.isCom() ? Constants.FORGOT_PASSWORD_URL_EN : Constants.FORGOT_PASSWORD_URL_RU;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // Whatever email was typed is carried over. This activity then finishes, so Back
                // from registration does not return to it.
                intent.putExtra(RegisterActivity.EXTRA_EMAIL, mLoginView.getText().toString());
                startActivity(intent);
                finish();
            }
        });
    }

    private void attemptLogin() {
        // Errors from an earlier attempt are cleared first, so only the current failure is marked.
        mLoginView.setError(null);
        mPasswordView.setError(null);

        // The login is trimmed but the password is not, since spaces may belong to it.
        String login = mLoginView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        // Checks run in order and stop at the first failure, which gets the error and the focus.
        // For example, both fields empty marks only the login.
        if (TextUtils.isEmpty(login)) {
            mLoginView.setError(getString(R.string.error_field_required));
            mLoginView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
            return;
        }
        // No thread is started offline; the form stays as it is and a toast explains why.
        if (!Utils.isOnline(this, false)) {
            Toast.makeText(this, R.string.error_network_unreachable, Toast.LENGTH_SHORT).show();
            return;
        }

        // The account's own domain is not known before the sign-in: the locale's one is asked,
        // and LoginHandler's domain check replaces it with the account's.
        amocrmApp.useLocaleDomains();

        // The form is hidden before the thread starts. Only the handler's call to the override
        // below shows it again.
        showProgress(true);
        new Thread(new LoginHandler(this, login, password) {
            @Override
            public void showProgress() {
                LoginActivity.this.showProgress(false);
            }
        }).start();
    }

    /**
     * The two views are always opposite: one visible, the other gone.
     */
    private void showProgress(boolean show) {
        mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Screen tracking is reported on each start and stopped in onStop, so the two calls stay
        // paired.
        Utils.sendScreenName(this, TAG);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.stopTrack(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The log is closed when this screen is destroyed.
        Log.close();
    }
}
