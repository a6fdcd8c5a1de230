/*
 * Drives the login screen: it checks the email and password fields, then, if there is
 * connectivity, runs the login service call in a guarded command. The returned user is saved with
 * its score. Success or failure is sent out as a local "onUserConnectedAction" broadcast carrying
 * a boolean. UI changes from the command are posted through getHandler(). The lost-password dialog
 * and the create-account link also end in local broadcasts, so handling them is left to whatever
 * receives those actions.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Login;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import javax.security.auth.login.LoginException;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_login)
public final class LoginFragment extends BaseLoginFragment implements View.OnClickListener {

  private EditText email;

  private EditText password;

  private TextView lostPassword;

  private Button buttonValidate;

  private TextView createAccount;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // Pan mode shifts the window so the focused field stays visible above the soft keyboard.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    return view;
  }

  @Override
  public void onFulfillDisplayObjects() {

    // Listen the user input to reset the error message after the text change
    email.addTextChangedListener(new MainActivity.SimpleTextWatcher() {

      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        email.setError(null);
      }
    });

    // Listen the user input to reset the error message after the text change
    password.addTextChangedListener(new MainActivity.SimpleTextWatcher() {

      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        password.setError(null);
      }
    });

    // One listener serves all three views, and onClick tells them apart by identity.
    buttonValidate.setOnClickListener(this);
    lostPassword.setOnClickListener(this);
    createAccount.setOnClickListener(this);
  }

  @Override
  public void onClick(final View v) {
    if (v == buttonValidate) {
      // Stops at the first invalid field, which then shows its own error.
      if (dataValidation()) {

        // Without connectivity only an alert is shown, and no request is made.
        if (getAggregate().getConnectivityListener().hasConnectivity()) {

          // Disable the button to avoid multiples click during
          // processing and update
          buttonValidate.setEnabled(false);
          // The button and progress bar are restored through updateUILocally, in both success and
          // failure.
          onToggleProgressBar(true);

          // Convert the username and password for the WebService
          final String email = this.email.getText().toString();
          final String password = this.password.getText().toString();

          // Failures inside runGuarded reach onThrowable below instead of being thrown to this
          // click handler.
          SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getContext()) {

            @Override
            public Throwable onThrowable(final Throwable throwable) {
              if (Smartable.log.isWarnEnabled()) {
                Smartable.log.warn("Cannot login the user", throwable);
              }

              // A LoginException re-enables the button and shows an alert. Every other throwable
              // re-enables the button and goes to the default handler.
              if (throwable instanceof LoginException) {

                // Re-enables the button and broadcasts false before the error alert is shown.
                updateUILocally(false);
                // Posted through the handler like the other UI changes from this command.
                getHandler().post(new Runnable() {

                  @Override
                  public void run() {
                    Tools.alertDialog(getContext(), getString(R.string.log_user_error_title), getString(R.string.log_user_error_message));
                  }

                });

                if (Smartable.log.isErrorEnabled()) {
                  Smartable.log.error("logging error ", throwable);
                }

                // Returning null keeps a login failure away from the default handler, since the
                // alert already told the user.
                return null;
              } else {
                updateUILocally(false);
                // Any other failure also restores the button, then goes to the inherited handling.
                return super.onThrowable(throwable);
              }
            }

            @Override
            protected void runGuarded() throws LoginException {
              // Region and language come from the preferences and are null when never set.
              final Login user = NuxeAcademyServices.getInstance().login(getPreferences().getString("region", null),
                  getPreferences().getString("language", null), null, null, email, password, null);

              // The saving happens before the success broadcast, so receivers of true find the
              // user already saved.
              saveUserAndScore(user, email);

              // Only reached when login and saving did not throw.
              updateUILocally(true);
            }

            private void updateUILocally(final boolean connectionSucceeded) {
              // Posting keeps the view changes off the thread running the command.
              getHandler().post(new Runnable() {

                @Override
                public void run() {
                  // The button stays disabled after a success, so the same form cannot be sent
                  // twice.
                  if (!connectionSucceeded) {
                    buttonValidate.setEnabled(true);
                  }

                  // Sent in both cases, with "businessObject" telling receivers whether the login
                  // succeeded.
                  final Intent intent = new Intent("onUserConnectedAction");
                  intent.putExtra("businessObject", connectionSucceeded);
                  LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                  onToggleProgressBar(false);
                }

              });
            }

          });

        } else {
          Tools.alertDialog(getContext(), getString(R.string.network_error_unavailable_title), getString(R.string.network_error_unavailable_message));
        }
      }
    } else if (v == lostPassword) {
      final EditText input = new EditText(getContext());
      // dpToPx is based on the screen's xdpi, so the 5 dp padding follows the physical density.
      int margin = dpToPx(5);
      input.setPadding(margin, margin, margin, margin);
      input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

      final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
      alert.setTitle(R.string.french_login_lost_password_title).setMessage(R.string.french_login_lost_password_message).setView(input)
          .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              final String email = input.getText().toString();
              // The typed email is sent as is, with no format check like the one on the login
              // form.
              final Intent intent = new Intent("onLoastPasswordAction");
              intent.putExtra("businessObject", email);
              LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }

          }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              // Do nothing
            }

          }).show();
    } else if (v == createAccount) {
      // Only announces the request, and the receiver of the action opens any account creation
      // screen.
      final Intent intent = new Intent("onCreateAccountAction");
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(final View rootView) {
    email = (EditText) rootView.findViewById(R.id.lEmail);
    password = (EditText) rootView.findViewById(R.id.lPassword);
    buttonValidate = (Button) rootView.findViewById(R.id.lValidateButton);
    lostPassword = (TextView) rootView.findViewById(R.id.lLostPassword);
    createAccount = (TextView) rootView.findViewById(R.id.lCreateAccount);
  }

  /**
   * Validates the different fields on the login form.
   * 
   * @return true if the data are valid.
   */
  private boolean dataValidation() {
    final String emailStr = email.getText().toString();
    final String passwordStr = password.getText().toString();

    boolean formState = false;

    if (emailStr == null || emailStr.isEmpty()) {
      email.setError(getString(R.string.form_error_empty));
    } else if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
      email.setError(getString(R.string.form_error_email_invalid));
    } else if (passwordStr == null || passwordStr.isEmpty()) {
      password.setError(getString(R.string.form_error_empty));
    } else {
      formState = true;
    }

    return formState;
  }

  private int dpToPx(final int dp) {
    // Divides the horizontal dpi by the 160 baseline, so with an xdpi of 320 a value of 5 dp gives
    // round(5 * 2.0) = 10 px.
    return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
  }

}
