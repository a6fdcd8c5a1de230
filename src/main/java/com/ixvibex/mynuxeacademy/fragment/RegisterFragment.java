/*
 * Registration form that validates its fields, creates the account in the background and stores
 * the resulting session. onFulfillDisplayObjects wires the listeners on views found in
 * onRetrieveDisplayObjectsCustom. The validate button runs dataValidation, checks connectivity,
 * shows progress through a broadcast, then calls createAccount in a guarded command, passing this
 * fragment as the listener for onError. Every UI change after the call is posted to the handler,
 * and the host activity hears about progress, the tutorial and success only through local
 * broadcasts.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Session;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * The fragment that will display the account creation form.
 */
@ActivityAnnotations.FragmentAnnotation(
    layoutIdentifier = R.layout.fragment_register)
public final class RegisterFragment
    extends NuxeAcademyFragment
    implements View.OnClickListener, NuxeAcademyFragment.CreateAccountListener
{

  private EditText name;

  private EditText surname;

  private EditText email;

  private EditText password;

  private EditText sellingPoint;

  private TextView sellingTutorial;

  private Button buttonValidate;

  @Override
  public void onFulfillDisplayObjects()
  {
    // Each watcher clears its field's error as soon as the user edits it, so an error set by
    // dataValidation does not persist after a correction.
    name.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        name.setError(null);
      }

    });
    surname.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        surname.setError(null);
      }

    });
    email.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        email.setError(null);
      }

    });
    password.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        password.setError(null);
      }

    });
    sellingPoint.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        sellingPoint.setError(null);
      }

    });

    // Both views share onClick, which tells them apart by identity.
    sellingTutorial.setOnClickListener(this);
    buttonValidate.setOnClickListener(this);
  }

  @Override
  public void onError(final CreateAccountStatus createAccountStatus, final String errorMessage)
  {
    // Posting to the handler shows the dialog on the handler's thread, whichever thread the
    // service reports from.
    getHandler().post(new Runnable()
    {
      @Override
      public void run()
      {
        // Only Duplicate shows the server's own message; every other status shows the fixed
        // selling-point message.
        if (createAccountStatus == CreateAccountStatus.Duplicate)
        {
          // The account already exists
          Tools.alertDialog(RegisterFragment.this.getContext(), getString(R.string.create_user_error_title), errorMessage);
        }
        else
        {
          // We assume that it is a selling point that could not be found
          Tools.alertDialog(RegisterFragment.this.getContext(), getString(R.string.create_user_error_title),
              getString(R.string.create_user_selling_point_error_message));
        }
      }

    });
  }

  @Override
  public void onClick(View v)
  {
    if (v == sellingTutorial)
    {
      LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(new Intent("onShowTutorialAction"));
    }
    else if (v == buttonValidate)
    {
      if (dataValidation())
      {
        // Connectivity is checked before the progress bar is shown, so offline the user sees only
        // a dialog and no spinner.
        if (getAggregate().getConnectivityListener().hasConnectivity())
        {

          // Every outcome below reaches updateUILocally, which hides the progress bar again.
          onToggleProgressBar(true);

          // Field values are read here on the UI thread into final locals, because the anonymous
          // command runs elsewhere and can only capture final values.
          final String firstName = name.getText().toString();
          final String lastName = surname.getText().toString();
          final String mail = email.getText().toString();
          final String visibilityStore = sellingPoint.getText().toString();
          final String userPassword = password.getText().toString();

          SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getContext())
          {
            @Override
            public Throwable onThrowable(Throwable throwable)
            {
              if (Smartable.log.isWarnEnabled())
              {
                Smartable.log.warn("Cannot create the user account", throwable);
              }
              // On any exception the issue is reported and the UI is reset as a failed attempt.
              getAggregate().getExceptionHandler().reportIssueIfNecessary(true, throwable);
              updateUILocally(false);
              return null;
            }

            @Override
            protected void runGuarded()
            {

              // The fragment is passed as CreateAccountListener so the service can report specific
              // failures through onError.
              Session session = NuxeAcademyServices.getInstance().createAccount(RegisterFragment.this.getPreferences().getString("language", null),
                  lastName, firstName, mail, userPassword, visibilityStore, RegisterFragment.this);

              if (session != null)
              {
                // The stored token and id are the preference values that later service calls, such
                // as the catalog request, read back.
                RegisterFragment.this.getPreferences().edit()
                    .putString("token", session.sessionToken)
                    .putString("id", session.userId)
                    .apply();

                updateUILocally(true);
              }
              else
              {
                // The account could not be created
                updateUILocally(false);
              }

            }

            // On success the dialog is shown and "onAccountValidatedAction" is broadcast with this
            // class name; on failure only the progress bar is hidden, since errors are shown
            // elsewhere.
            private void updateUILocally(final boolean isSuccess)
            {
              getHandler().post(new Runnable()
              {
                public void run()
                {
                  if (isSuccess)
                  {
                    Tools.alertDialog(getContext(), getString(R.string.create_user_success_title), getString(R.string.create_user_success_message));
                    Intent broadcast = new Intent("onAccountValidatedAction");
                    broadcast.putExtra("businessObject", RegisterFragment.this.getClass().getName());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcast);
                  }

                  onToggleProgressBar(false);
                }
              });

            }

          });
        }
        else
        {
          Tools.alertDialog(getContext(), getString(R.string.network_error_unavailable_title), getString(R.string.network_error_unavailable_message));
        }
      }
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    name = (EditText) rootView.findViewById(R.id.rName);
    surname = (EditText) rootView.findViewById(R.id.rSurname);
    email = (EditText) rootView.findViewById(R.id.rEmail);
    password = (EditText) rootView.findViewById(R.id.rPassword);
    sellingPoint = (EditText) rootView.findViewById(R.id.rSellingPoint);
    sellingTutorial = (TextView) rootView.findViewById(R.id.rSellingTutorial);
    buttonValidate = (Button) rootView.findViewById(R.id.rValidateButton);
  }

  private void onToggleProgressBar(boolean isProgressBarDisplayed)
  {
    Intent intent = new Intent("onToggleProgressBarAction");
    // The visibility flag travels under the generic "businessObject" key.
    intent.putExtra("businessObject", isProgressBarDisplayed);
    LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
  }

  /**
   * Fields are checked in order and the check stops at the first failure, flagging only that
   * field. With an empty name and a bad email, only the name is flagged, and the email is flagged
   * on the next attempt. The email format is tested only after it is known to be non-empty.
   */
  private boolean dataValidation()
  {
    boolean result = false;

    String nameString = name.getText().toString();
    String surnameString = surname.getText().toString();
    String emailString = email.getText().toString();
    String passwordString = password.getText().toString();
    String visibilityStore = sellingPoint.getText().toString();

    if (TextUtils.isEmpty(nameString))
    {
      name.setError(getString(R.string.form_error_empty));
    }
    else if (TextUtils.isEmpty(surnameString))
    {
      surname.setError(getString(R.string.form_error_empty));
    }
    else if (TextUtils.isEmpty(emailString))
    {
      email.setError(getString(R.string.form_error_empty));
    }
    else if (!Patterns.EMAIL_ADDRESS.matcher(emailString).matches())
    {
      email.setError(getString(R.string.form_error_email_invalid));
    }
    else if (TextUtils.isEmpty(passwordString))
    {
      password.setError(getString(R.string.form_error_empty));
    }
    else if (TextUtils.isEmpty(visibilityStore))
    {
      sellingPoint.setError(getString(R.string.form_error_empty));
    }
    else
    {
      result = true;
    }

    return result;
  }
}
