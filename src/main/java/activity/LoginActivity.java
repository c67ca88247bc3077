/*
 * Drives one screen through three modes: login, sign-up and password reset. It switches modes by
 * changing texts, hints and button backgrounds in place rather than loading new layouts.
 * onLoginClicked checks the inputs, the network and the password rules for the current mode. It
 * then passes the email, with whitespace removed, and the password to a cloud Client call run
 * through AsyncTask, together with a callback object that holds this activity. The "callingClass"
 * extra decides whether the bottom layout is shown and where the back button leads, and onCreate
 * calls equals on it, so every Intent that starts this activity is expected to carry it.
 */
package activity;

import RenvoRia.cloud.Client;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.MessageDialog;
import app.ui.handlers.LoginAccountTokenCallback;
import app.ui.handlers.LoginCreateAccountCallback;
import app.ui.handlers.LoginResetPasswordCallback;
import app.ui.handlers.SubActivity;

import helper.base.app.core.common.util.DeviceUtils;

import il.co.wearabledevices.Galsafen.R;

public class LoginActivity extends SubActivity {

    public enum Mode {LOGIN, SIGN_UP, RESET_PASSWORD}

    /**
     * Every screen starts in LOGIN. The text watcher, onLoginClicked and onSignUpClicked all
     * branch on this value.
     */
    public Mode mode = Mode.LOGIN;
    public EditText emailInput;
    public EditText passwordInput;
    public TextWatcher textWatcher;
    public Button enterButton;
    public TextView leftBottomText;
    public TextView rightBottomText;
    public TextView titleText;
    /**
     * Set on the first back press and never reset, so later presses return at once and cannot
     * start a second activity.
     */
    public boolean navigating = false;

    /**
     * A static entry point that puts the given activity back into login mode.
     */
    public static void resetLoginMode(LoginActivity activity) {
        activity.showLoginMode();
    }

    public final void animateLayouts() {
        // One Animation instance is loaded and started on both layouts, so they slide up together.
        Animation iconsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_250);
        ConstraintLayout bottomLayout = findViewById(R.id.bottomLayout);
        ConstraintLayout inputLayout = findViewById(R.id.inputLayout);
        // When the caller is onboarding, the bottom layout is skipped because onCreate made it
        // invisible.
        if (!getIntent().getStringExtra("callingClass").equals(OnBoardingActivity.class.getSimpleName())) {
            bottomLayout.startAnimation(iconsAnimation);
        }
        inputLayout.startAnimation(iconsAnimation);
    }

    public final void showLoginMode() {
        mode = LoginActivity.Mode.LOGIN;
        titleText.setText("Login");
        enterButton.setText("Login");
        passwordInput.setHint("Password");
        enterButton.setBackground(getDrawable(R.drawable.login_button));
        leftBottomText.setText("New to galsafen?");
        rightBottomText.setText(R.string.SIGN_UP);
        // Login is the only mode that shows the reset-password link; the other two modes hide it.
        findViewById(R.id.resetPasswordLayout).setVisibility(View.VISIBLE);
        animateLayouts();
    }

    @Override
    public void onBackPressed() {
        try {
            if (navigating) {
                return;
            }
            navigating = true;
            String callingClass = getIntent().getStringExtra("callingClass");
            Class newClass;
            // The caller's simple class name chooses the target. AccountActivity and
            // OnBoardingActivity return to themselves, while a null name, MainActivity or any
            // other name goes to MainActivity.
            if (callingClass != null && !callingClass.equals(MainActivity.class.getSimpleName())) {
                if (callingClass.equals(AccountActivity.class.getSimpleName())) {
                    newClass = AccountActivity.class;
                } else if (callingClass.equals(OnBoardingActivity.class.getSimpleName())) {
                    newClass = OnBoardingActivity.class;
                } else {
                    newClass = MainActivity.class;
                }
            } else {
                newClass = MainActivity.class;
            }
            Intent intent = new Intent(getApplicationContext(), newClass);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Touching the screen hides the soft keyboard when a view has focus. Returning false
        // leaves the event unconsumed.
        findViewById(R.id.screen).setOnTouchListener((v, event) -> {
            if (getCurrentFocus() != null && v != emailInput && v != passwordInput) hideKeyboard(this);
            return false;
        });

        titleText = findViewById(R.id.txtTitle);
        emailInput = findViewById(R.id.txtEmail);
        passwordInput = findViewById(R.id.txtPass);
        textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only sign-up mode recolours the button while the user types. For example, "a@b"
                // with "12345" keeps signin_button, and a sixth character switches it to
                // login_button.
                if (mode == LoginActivity.Mode.SIGN_UP) {
                    if (!emailInput.getText().toString().contains("@") || passwordInput.getText().length() < 6) {
                        enterButton.setBackground(getDrawable(R.drawable.signin_button));
                    } else {
                        enterButton.setBackground(getDrawable(R.drawable.login_button));
                    }
                }
            }
        };
        enterButton = findViewById(R.id.btnEnter);
        leftBottomText = findViewById(R.id.txtLeftBottom);
        rightBottomText = findViewById(R.id.txtRightBottom);
        // Both fields share one watcher, so a change to either one re-checks both.
        passwordInput.addTextChangedListener(textWatcher);
        emailInput.addTextChangedListener(textWatcher);

        if (getIntent().getStringExtra("callingClass").equals(OnBoardingActivity.class.getSimpleName())) {
            findViewById(R.id.bottomLayout).setVisibility(View.INVISIBLE);
        }
    }

    public void onLoginClicked(View view) {
        // An empty field stops every mode here, before the network check.
        if (emailInput.getText().toString().equals("") || passwordInput.getText().toString().equals("")) {
            Toast.makeText(this, "enter email and password", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!DeviceUtils.isInternetAvailable(this)) {
            Toast.makeText(this, "Login requires internet connection", Toast.LENGTH_LONG).show();
            return;
        }
        hideKeyboard(this);
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Passwords shorter than 6 characters are rejected in sign-up and reset, but login accepts
        // any length.
        if (mode != Mode.LOGIN && password.length() < 6) {
            Toast.makeText(this, "password must be 6 characters or more", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (mode) {
            case LOGIN:
                AsyncTask.execute(() -> Client.getAccountToken(email.replaceAll("\\s+", ""), password, new LoginAccountTokenCallback(LoginActivity.this)));
                break;
            case SIGN_UP:
                // A '/' in the password is refused only when creating an account or resetting the
                // password.
                if (password.contains("/")) {
                    Toast.makeText(this, "password can't contain '/'", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The same rule the watcher uses to colour the button. Here it returns with no
                // message.
                if (!emailInput.getText().toString().contains("@") || passwordInput.getText().length() < 6) {
                    return;
                }
                AsyncTask.execute(() -> Client.createAccount(email.replaceAll("\\s+", ""), password, new LoginCreateAccountCallback(LoginActivity.this)));
                break;
            case RESET_PASSWORD:
                if (password.contains("/")) {
                    Toast.makeText(this, "password can't contain '/'", Toast.LENGTH_SHORT).show();
                    return;
                }
                AsyncTask.execute(() -> Client.resetPassword(email.replaceAll("\\s+", ""), password, new LoginResetPasswordCallback(LoginActivity.this)));
                break;
        }
    }

    public void onResetPasswordClicked(View view) {
        mode = LoginActivity.Mode.RESET_PASSWORD;
        titleText.setText("Reset password");
        enterButton.setText("Send me a reset link to my Email ");
        passwordInput.setHint("New Password");
        enterButton.setBackground(getDrawable(R.drawable.reset_password_button));
        // Hides the reset link while reset mode is active; showLoginMode shows it again.
        findViewById(R.id.resetPasswordLayout).setVisibility(View.INVISIBLE);
        leftBottomText.setText("Already have an account?");
        rightBottomText.setText(R.string.LOGIN);
        animateLayouts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so both layouts slide in again when the activity comes back to the
        // front.
        animateLayouts();
    }

    public void onSignUpClicked(View view) {
        // From SIGN_UP or RESET_PASSWORD, this same handler returns to login mode, so one control
        // switches between the modes.
        if (mode == LoginActivity.Mode.LOGIN) {
            mode = LoginActivity.Mode.SIGN_UP;
            titleText.setText("Create an account");
            enterButton.setText("Sign up");
            passwordInput.setHint("Password");
            enterButton.setBackground(getDrawable(R.drawable.signin_button));
            leftBottomText.setText("Already have an account?");
            rightBottomText.setText(R.string.LOGIN);
            findViewById(R.id.resetPasswordLayout).setVisibility(View.INVISIBLE);
            // Sets the button colour straight away from the current inputs, because the watcher
            // only runs when the text changes.
            if (!emailInput.getText().toString().contains("@") || passwordInput.getText().length() < 6) {
                enterButton.setBackground(getDrawable(R.drawable.signin_button));
            } else {
                enterButton.setBackground(getDrawable(R.drawable.login_button));
            }
            animateLayouts();
        } else {
            showLoginMode();
        }
    }

    /**
     * A static handler that only dismisses the given dialog; the view argument is unused.
     */
    public static void onDismissClicked(MessageDialog dialog, View view) {
        dialog.dismiss();
    }

    public void hideKeyboard(Activity activity) {
        // Hides the keyboard using the focused view's window token, and does nothing when no view
        // has focus.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * The same as onDismissClicked: it only dismisses the dialog that is passed in.
     */
    public static void onDismissDialogClicked(MessageDialog dialog, View view) {
        dialog.dismiss();
    }
}
