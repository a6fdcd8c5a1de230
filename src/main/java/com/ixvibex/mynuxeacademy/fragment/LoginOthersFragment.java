/*
 * Lets a user log in with name, surname, e-mail address and code. The fields are bound from the
 * inflated layout in onRetrieveDisplayObjectsCustom, and onFulfillDisplayObjects then attaches the
 * listeners. A click validates the form and checks connectivity, then runs the login in a guarded
 * command away from the UI thread. The outcome is posted back through the handler: the button is
 * re-enabled on failure, a local "onUserConnectedAction" broadcast carries the boolean result, and
 * the progress bar is hidden.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.content.Intent;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_login_others)
public final class LoginOthersFragment
    extends BaseLoginFragment
    implements View.OnClickListener
{

  /**
   * The form views are null until onRetrieveDisplayObjectsCustom assigns them, so every method
   * that touches them must run after that step.
   */
  private EditText name;

  private EditText surname;

  private EditText email;

  private EditText code;

  private Button buttonValidate;

  @Override
  public void onFulfillDisplayObjects()
  {
    // Clears any error that dataValidation put on the e-mail field as soon as its text changes, so
    // the message does not stay up while the user corrects it.
    email.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count)
      {
        email.setError(null);
      }
    });
    buttonValidate.setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
    // Validation runs first and marks the first bad field itself; only a valid form leads to the
    // connectivity check, and a missing network only shows a dialog.
    if (dataValidation()) {
      if (getAggregate().getConnectivityListener().hasConnectivity()) {
        onToggleProgressBar(true);
        // Disabled so that a second login cannot start while one is running; only
        // updateUILocally(false) turns it back on, so after a successful login it stays off.
        buttonValidate.setEnabled(false);
        // The field texts are read here on the UI thread into finals, because the command body
        // runs elsewhere and captures these copies.
        final String email = this.email.getText().toString();
        final String name = this.name.getText().toString();
        final String surname = this.surname.getText().toString();
        final String code = this.code.getText().toString();
        SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getContext())
        {
          @Override
          public Throwable onThrowable(Throwable throwable)
          {
            if (Smartable.log.isWarnEnabled())
            {
              Smartable.log.warn("Cannot login the user", throwable);
            }
            // Only a LoginException is handled here: the button comes back, the failure is
            // broadcast and a dialog is shown. Returning null marks it as handled; anything else
            // brings the button back and goes to the default handling.
            if (throwable instanceof LoginException)
            {
              updateUILocally(false);
              getHandler().post(new Runnable()
              {
                public void run()
                {
                  Tools.alertDialog(getContext(), getString(R.string.log_user_error_title), getString(R.string.log_user_error_message));
                }
              });
              return null;
            }
            updateUILocally(false);
            return super.onThrowable(throwable);
          }

          @Override
          protected void runGuarded() throws LoginException
          {
            // Region and language come from the stored preferences and are null if they were never
            // saved; a LoginException thrown here skips the save and the success broadcast and
            // ends up in onThrowable.
            Login loginData = NuxeAcademyServices.getInstance().login(getPreferences().getString("region", null), getPreferences().getString("language", null), name, surname, email, null, code);
            //if login success, save user datas to preferences
            saveUserAndScore(loginData, email);
            // Reached only when both the login and the save returned without throwing, so the
            // broadcast carries true.
            updateUILocally(true);
          }

          // Called from the command's thread, so all view changes are posted to the handler to run
          // on the main thread; the progress bar is hidden in both outcomes.
          private void updateUILocally(final boolean authorized)
        {
          getHandler().post(new Runnable() {
            public void run() {
              // allow button validation if user is not connected
              if (!authorized) {
                buttonValidate.setEnabled(true);
              }
              // Receivers registered for this action read the result under the "businessObject"
              // extra, true for a successful login and false otherwise.
              Intent localIntent =
                  new Intent("onUserConnectedAction")
                      // Puts the status into the Intent
                      .putExtra("businessObject",
                          authorized);
              // Broadcasts the Intent to receivers in this local application.
              LocalBroadcastManager.getInstance(getContext()).sendBroadcast(localIntent);
              onToggleProgressBar(false);
            }
          });
        }
        });
      } else {
        Tools.alertDialog(getContext(), getString(R.string.network_error_unavailable_title), getString(R.string.network_error_unavailable_message));
      }
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View layoutView)
  {
    name = (EditText) layoutView.findViewById(R.id.loName);
    surname = (EditText) layoutView.findViewById(R.id.loSurname);
    email = (EditText) layoutView.findViewById(R.id.loEmail);
    code = (EditText) layoutView.findViewById(R.id.loCode);
    buttonValidate = (Button) layoutView.findViewById(R.id.loValidateButton);
  }

  /**
   * Checks name, surname, code and then e-mail, and stops at the first failure, which is the only
   * field that gets an error; for example, an empty name together with a bad e-mail flags only the
   * name. Returns true only when all four are non-empty and the e-mail matches.
   */
  private boolean dataValidation()
  {
    boolean dataValidation = false;
    final String name = this.name.getText().toString();
    final String surname = this.surname.getText().toString();
    final String email = this.email.getText().toString();
    final String code = this.code.getText().toString();
    if (name != null && !name.isEmpty())
    {
      if (surname != null && !surname.isEmpty())
      {
        if (code != null && !code.isEmpty())
        {

          if (email != null && !email.isEmpty())
          {
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            {
              this.email.setError(getString(R.string.form_error_email_invalid));
            }
            else
            {
              dataValidation = true;
            }
          }
          else
          {
            this.email.setError(getString(R.string.form_error_empty));
          }

        } else {
          this.code.setError(getString(R.string.form_error_empty));
        }
      } else {
        this.surname.setError(getString(R.string.form_error_empty));
      }
    } else {
      this.name.setError(getString(R.string.form_error_empty));
    }
    return dataValidation;
  }
}
