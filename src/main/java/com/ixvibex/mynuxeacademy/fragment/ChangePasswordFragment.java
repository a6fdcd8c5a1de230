/*
 * Form for changing the user's password. It checks that the old, new and confirmation fields are
 * filled and that new and confirmation match. When the form passes, it broadcasts
 * "onPasswordValidationAction" with the old and new passwords under the extra keys; the actual
 * change is left to the receiver. Each field's error marker clears as soon as the user edits that
 * field.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.R;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * Fragment allowing the user to change his password
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_change_password)
public final class ChangePasswordFragment extends NuxeAcademyFragment implements View.OnClickListener
{
  /**
   * Code to identify the old password in the broadcast
   */
  public static final String OLD_PASSWORD_EXTRA = "oldPasswordExtra";

  /**
   * Code to identify the new password in the broadcast
   */
  public static final String NEW_PASSWORD_EXTRA = "newPasswordExtra";

  private EditText oldPassword;

  private EditText newPassword;

  private EditText confirmPassword;

  private Button validatePassword;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // ADJUST_PAN pans the window so the focused field stays visible instead of resizing the
    // layout. The mode is set on the activity's window, so it also applies to whatever that window
    // shows next.
    getActivity().getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // Clears this field's error on any edit, so a marker from an earlier failed check does not
    // linger while the user corrects it.
    oldPassword.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        oldPassword.setError(null);
      }
    });
    newPassword.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        newPassword.setError(null);
      }
    });
    confirmPassword.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        confirmPassword.setError(null);
      }
    });
    // Only the validate button triggers onClick; the text watchers never submit.
    validatePassword.setOnClickListener(this);
  }

  /**
   * Validate the password change form, and sends a broadcast with the passwords
   */
  @Override
  public void onClick(View v)
  {
    if (v == validatePassword)
    {
      if (formChecked())
      {
        // Sends only the old and new passwords; the confirmation is checked locally and never
        // leaves the form.
        Intent customIntent = new Intent("onPasswordValidationAction");
        customIntent.putExtra(OLD_PASSWORD_EXTRA, oldPassword.getText().toString());
        customIntent.putExtra(NEW_PASSWORD_EXTRA, newPassword.getText().toString());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(customIntent);
      }
    }
  }

  /**
   * This method instantiates and associates some instance variables to their underlying Android {@link View}.
   */
  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    oldPassword = (EditText) rootView.findViewById(R.id.cpOldPassword);
    newPassword = (EditText) rootView.findViewById(R.id.cpNewPassword);
    confirmPassword = (EditText) rootView.findViewById(R.id.cpNewPasswordConfirm);
    validatePassword = (Button) rootView.findViewById(R.id.cpChangePasswordButton);
  }

  private boolean formChecked()
  {
    // Checks run in order and stop at the first failure, so each tap flags at most one field. For
    // example, an empty old field with a mismatched confirmation flags only the old field. A field
    // is empty only at zero length, so spaces pass.
    boolean isFormChecked;
    if (oldPassword.getText() == null ||
        oldPassword.getText().length() <= 0)
    {

      oldPassword.setError(getString(R.string.form_error_empty));
      isFormChecked = false;
    } else if (newPassword.getText() == null ||
        newPassword.getText().length() <= 0)
    {

      newPassword.setError(getString(R.string.form_error_empty));
      isFormChecked = false;
    } else if (confirmPassword.getText() == null ||
        confirmPassword.getText().length() <= 0)
    {

      confirmPassword.setError(getString(R.string.form_error_empty));
      isFormChecked = false;
    } else if (!confirmPassword.getText().toString().equals(newPassword.getText().toString()))
    {

      // The match is an exact, case-sensitive string comparison. "Abc1" and "abc1" are rejected
      // with the mismatch error on the confirmation field.
      confirmPassword.setError(getString(R.string.form_error_password_do_not_match));
      isFormChecked = false;
    } else
    {
      isFormChecked = true;
    }
    return isFormChecked;
  }
}
