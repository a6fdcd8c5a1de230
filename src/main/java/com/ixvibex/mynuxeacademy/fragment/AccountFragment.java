/*
 * Shows and edits the signed-in user's account: postal address, zip code, city, phone number,
 * profile picture and, for French-language users, a star count from the ranks service.
 * onRetrieveBusinessObjects loads data into the user and rank fields. onFulfillDisplayObjects then
 * fills the views that onRetrieveDisplayObjectsCustom looked up, snapshots the shown values and
 * makes the fields editable. Saving, picture upload and picture refresh run as SmartCommands
 * guarded commands, which pass their view changes back through the fragment handler or
 * runOnUiThread. Navigation and the app-wide progress bar are driven by local broadcasts, and a
 * picture change runs as a pick, permission, crop and upload chain across onClick,
 * onActivityResult and onRequestPermissionsResult.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Rank;
import com.ixvibex.mynuxeacademy.bo.User;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Account screen bound to the fragment_account layout through the annotation. It is its own click
 * listener, so onClick tells sources apart by comparing the clicked view with the stored button
 * and field references.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_account)
public final class AccountFragment
    extends NuxeAcademyFragment
    implements View.OnClickListener
{

  private Button changePassword;

  private Button updateData;

  private EditText address;

  private EditText zipCode;

  private EditText city;

  private EditText phoneNumber;

  private TextView addressLabel;

  private TextView fragmentTitle;

  private TextView myStarsLabel;

  /**
   * Account data loaded in onRetrieveBusinessObjects. It stays null when that call fails;
   * onFulfillDisplayObjects then stops before filling or enabling the fields, and a save click
   * does nothing.
   */
  private User user;

  /**
   * Snapshot of the address text taken once the user data is shown. dataValidation compares
   * against it and its three siblings to skip saves where nothing changed.
   */
  private String addressOrig;

  private String zipCodeOrig;

  private String cityOrig;

  /**
   * Holds the phone number as first displayed, including the spaces added by the grouping in
   * onFulfillDisplayObjects, so every comparison strips whitespace from it first.
   */
  private String phoneNumberOrig;

  private LinearLayout starsContainer;

  /**
   * Points rank, fetched only when the language preference is "fr". While it is null the stars
   * block is hidden.
   */
  private Rank rank;

  private TextView currentStars;

  private Button giftConversion;

  /**
   * Progress dialog for the current picture upload. The upload command and its error handler share
   * it so either can dismiss it, and a retry replaces it with a new one.
   */
  private ProgressDialog dialog;

  private CircleImageView profilePicture;

  private TextView profileFullName;

  /**
   * Written by the background fetch in updateProfilePic and read by the Glide load it hands to the
   * UI thread.
   */
  private String profilePictureUrl;

  private TextView modifyProfilePicture;

  /**
   * Picked image kept aside while the storage permission request (code 201) is pending, so
   * onRequestPermissionsResult can start the crop once access is granted.
   */
  private Uri cropImageUri;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Pan mode keeps the layout size unchanged and shifts the window so a focused field stays
    // visible above the soft keyboard.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    setHasOptionsMenu(true);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    try
    {
      // The user comes from the service with the language, id and token stored in preferences. If
      // this throws, the rank fetch below is skipped.
      user = NuxeAcademyServices.getInstance().getUser(false, true, getPreferences().getString("language", null), getPreferences().getString("id", null), getPreferences().getString("token", null));
      // Refreshes the stored "beta" preference from the freshly loaded user.
      updateUserPrefs(user);
      if (getPreferences().getString("language", null).equalsIgnoreCase("fr"))
      {
        // getting the points rank
        rank = NuxeAcademyServices.getInstance().getRanks(getPreferences().getString("language", null), getPreferences().getString("region", null), getPreferences().getString("id", null), null);
      }
    }
    catch (Values.CacheException exception)
    {
      // A cache failure is logged as a warning. Both branches report the exception through the
      // aggregate's handler and let the screen build with whatever was loaded.
      if (log.isWarnEnabled())
      {
        log.warn("Cannot retrieve the user", exception);
      }
      getAggregate().getExceptionHandler().reportIssueIfNecessary(true, exception);
    }
    catch (Exception exception)
    {
      if (log.isErrorEnabled())
      {
        // This branch catches any other failure, including one thrown by getUser, though its log
        // message names the rank call.
        log.error("Error during the call of rank");
      }
      getAggregate().getExceptionHandler().reportIssueIfNecessary(true, exception);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // The picture fetch runs in its own command, whether or not the user loaded.
    updateProfilePic();
    if (user != null)
    {
      profileFullName.setText(user.firstname + " " + user.lastname);
    }
    addressLabel.setText(getString(R.string.prefix_sign) + getString(R.string.account_label_address));
    myStarsLabel.setText(getString(R.string.prefix_sign) + getString(R.string.account_label_my_stars));
    // Fields start with TYPE_NULL so no soft keyboard opens on them. enterEditMode at the end
    // restores real input types, and that only happens when a user was loaded.
    address.setInputType(InputType.TYPE_NULL);
    zipCode.setInputType(InputType.TYPE_NULL);
    city.setInputType(InputType.TYPE_NULL);
    phoneNumber.setInputType(InputType.TYPE_NULL);
    modifyProfilePicture.setOnClickListener(this);
    changePassword.setOnClickListener(this);
    updateData.setOnClickListener(this);
    address.setOnClickListener(this);
    zipCode.setOnClickListener(this);
    city.setOnClickListener(this);
    phoneNumber.setOnClickListener(this);
    giftConversion.setOnClickListener(this);
    giftConversion.setEnabled(true);

    // Each watcher clears the error that dataValidation set on its field as soon as the text
    // changes.
    address.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
      {
        address.setError(null);
      }
    });

    zipCode.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        zipCode.setError(null);
      }
    });

    city.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        city.setError(null);
      }
    });

    phoneNumber.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        phoneNumber.setError(null);
      }
    });
    // Stars show only for the "fr" language with a loaded rank, with the user's points formatted
    // into the account_label_stars string.
    if (getPreferences().getString("language", null).equalsIgnoreCase("fr") && rank != null)
    {
      starsContainer.setVisibility(View.VISIBLE);
      currentStars.setText(String.format(getString(R.string.account_label_stars), rank.data.userPoints));
    }
    else
    {
      starsContainer.setVisibility(View.GONE);
    }

    if (user == null)
    {
      // Returning here leaves the fields empty and non-editable, and the snapshots stay null.
      return;
    }
    fragmentTitle.setText(R.string.menu_title_account);
    address.setText(user.address);
    zipCode.setText(user.zip);
    city.setText(user.city);

    String phone = "";
    if (!TextUtils.isEmpty(user.phone))
    {
      // splits the number into an optional "+XX X" prefix followed by groups of two digits
      phone = user.phone;

      // Worked example: "+33612345678" first matches as "+33", "6", "12", then "34", "56", "78",
      // giving "+33 6 12 34 56 78 " with a trailing space. "0612345678" gives "06 12 34 56 78 ".
      // Characters outside every match, such as a lone last digit, are not copied into the result.
      final String regex = "(?:(\\+\\d{2})(\\d))?(\\d{2})";
      final Matcher matcher = Pattern.compile(regex).matcher(phone);
      String builtPhoneNumber = "";
      while (matcher.find())
      {
        if (matcher.group(1) != null)
        {
          builtPhoneNumber = builtPhoneNumber + matcher.group(1) + " ";
        }
        if (matcher.group(2) != null)
        {
          builtPhoneNumber = builtPhoneNumber + matcher.group(2) + " ";
        }
        if (matcher.group(3) != null)
        {
          builtPhoneNumber = builtPhoneNumber + matcher.group(3) + " ";
        }
      }
      phone = builtPhoneNumber;
    }
    phoneNumber.setText(phone);

    // Snapshots are taken after the texts are set, so they hold exactly what is shown, including
    // the spaced phone number.
    addressOrig = address.getText().toString();
    zipCodeOrig = zipCode.getText().toString();
    cityOrig = city.getText().toString();
    phoneNumberOrig = phoneNumber.getText().toString();

    // enable edit mode for the text fields
    enterEditMode();
  }

  @Override
  public void onClick(View v)
  {
    // changePassword and onFragmentSelected both request a fragment switch by broadcasting
    // "onFragmentSelectedAction" with the target class under "extras_fragment".
    if (v == changePassword)
    {
      Intent intent = new Intent("onFragmentSelectedAction");
      intent.putExtra("extras_fragment", ChangePasswordFragment.class);
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
    else if (v == updateData)
    {
      // A save needs valid, changed input and a loaded user. Otherwise the click does nothing
      // beyond any field errors that dataValidation sets.
      if (dataValidation() && user != null)
      {
        if (getAggregate().getConnectivityListener().hasConnectivity())
        {
          // The global progress bar is shown and the save button disabled until updateUILocally
          // re-enables it, which blocks a second submit while the request is in flight.
          onToggleProgressBar(true);
          updateData.setEnabled(false);
          giftConversion.setEnabled(true);
          // Field values are read here on the calling thread and captured as finals, so the
          // command never touches the views. The phone is sent with all whitespace removed.
          final String address = this.address.getText().toString();
          final String zip = this.zipCode.getText().toString();
          final String city = this.city.getText().toString();
          final String phone = this.phoneNumber.getText().toString().replaceAll("\\s", "");
          SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getContext())
          {
            @Override
            public Throwable onThrowable(Throwable throwable)
            {
              if (Smartable.log.isWarnEnabled())
              {
                Smartable.log.warn("Cannot update the user", throwable);
              }
              // On failure the button and progress bar are restored without the
              // "onUserUpdatedAction" broadcast, and the exception is reported.
              updateUILocally(false);
              AccountFragment.this.getAggregate().getExceptionHandler().reportIssueIfNecessary(true, throwable);
              return null;
            }

            @Override
            protected void runGuarded()
            {
              final String language = AccountFragment.this.getPreferences().getString("language", null);
              final String id = AccountFragment.this.getPreferences().getString("id", null);
              final String token = AccountFragment.this.getPreferences().getString("token", null);
              // updateUILocally(true) runs only if updateUser returns without throwing.
              NuxeAcademyServices.getInstance().updateUser(language, id, token, address, zip, city, phone);
              updateUILocally(true);
            }

            private void updateUILocally(boolean updateSucceeded)
            {
              // View changes are posted through the fragment handler because the guarded command
              // may finish away from the UI thread.
              AccountFragment.this.getHandler().post(new Runnable()
              {
                public void run()
                {
                  if (updateSucceeded)
                  {
                    // Success is announced by broadcast so other screens that hold user data can
                    // refresh.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("onUserUpdatedAction"));
                  }
                  onToggleProgressBar(false);
                  updateData.setEnabled(true);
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
    else if (v == giftConversion)
    {
      onFragmentSelected(StoreFragment.class);
    }
    else if (v == modifyProfilePicture)
    {
      // The camera permission prompt comes first only when CropImage reports it is required. Its
      // answer returns to onRequestPermissionsResult under code 2011, which then opens the picker.
      if (CropImage.isExplicitCameraPermissionRequired(getContext()))
      {
        requestPermissions(new String[] { Manifest.permission.CAMERA }, 2011);
      }
      else
      {
        CropImage.startPickImageActivity(getContext(), this);
      }
    }
  }

  @Override
  @SuppressLint("NewApi")
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {

    // Picker result: if reading the chosen URI needs the storage permission, the URI is parked in
    // cropImageUri and cropping waits for the grant (code 201). Otherwise cropping starts at once.
    if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK)
    {
      Uri imageUri = CropImage.getPickImageResultUri(getContext(), data);
      if (CropImage.isReadExternalStoragePermissionsRequired(getContext(), imageUri))
      {
        cropImageUri = imageUri;
        requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 201);
      }
      else
      {
        startCropImageActivity(imageUri);
      }
    }

    // Crop result: success uploads the cropped file and an error shows a toast. Any other result
    // code, such as a cancel, does nothing.
    if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
    {
      CropImage.ActivityResult result = CropImage.getActivityResult(data);
      if (resultCode == Activity.RESULT_OK)
      {
        sendProfilePicture(result.getUri());
      }
      else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
      {
        result.getError();
        Toast.makeText(getContext(), "An error occured while cropping the photo", Toast.LENGTH_LONG).show();
      }
    }
  }

  private void updateProfilePic()
  {
    SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getContext())
    {
      @Override
      protected void runGuarded()
      {
        // The fetch runs inside the command. The Glide load is then passed to the UI thread,
        // because views may only be touched there.
        profilePictureUrl = NuxeAcademyServices.getInstance().getProfilePicture(false, true, AccountFragment.this.getPreferences().getString("language", null), AccountFragment.this.getPreferences().getString("id", null));
        getActivity().runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            // DiskCacheStrategy.ALL keeps the image in Glide's disk cache, and ic_profil is shown
            // until the image arrives.
            Glide.with(AccountFragment.this).load(profilePictureUrl).centerCrop().dontTransform(). //
                diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL). //
                placeholder(android.support.v7.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_profil)).dontAnimate().into(profilePicture);

          }
        });
      }

      @Override
      public Throwable onThrowable(Throwable throwable)
      {
        // Failures are dropped without logging or reporting, so the current picture stays in
        // place.
        return null;
      }
    });
  }

  // Uploads the cropped picture, then refreshes the displayed profile picture
  private void sendProfilePicture(final Uri imageCroppedUri)
  {
    // Setup the progress dialog
    dialog = ProgressDialog.show(getContext(), "", getString(R.string.challenge_post_photo), true);
    dialog.show();

    SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getContext())
    {
      @Override
      public Throwable onThrowable(Throwable throwable)
      {
        // Dismiss the progress dialog
        dialog.dismiss();

        // The retry question is shown through the handler. "Yes" calls sendProfilePicture again
        // with the same cropped URI, which starts a fresh dialog and upload, and "no" just closes
        // it.
        AccountFragment.this.getHandler().post(new Runnable()
        {
          public void run()
          {
            new android.support.v7.app.AlertDialog.Builder(getContext()).setMessage(R.string.account_send_picture_error_message).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                dialog.dismiss();
                sendProfilePicture(imageCroppedUri);
              }
            }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                dialog.dismiss();
              }
            }).show();
          }
        });
        return null;
      }

      @Override
      protected void runGuarded()
          throws FileNotFoundException
      {
        // The upload uses the stored language and id. On success the dialog closes and
        // updateProfilePic fetches the new URL, so the new picture appears only after that second
        // round trip.
        NuxeAcademyServices.getInstance().updateProfilePicture(AccountFragment.this.getPreferences().getString("language", null), AccountFragment.this.getPreferences().getString("id", null), imageCroppedUri);
        // Dismiss the progress dialog
        dialog.dismiss();

        updateProfilePic();
      }
    });

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {

    // Codes 2011 and 201 match the requests made in onClick and onActivityResult. A denied or
    // empty result shows a toast and ends the chain.
    if (requestCode == 2011)
    {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        CropImage.startPickImageActivity(getContext(), this);
      }
      else
      {
        Toast.makeText(getContext(), "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
      }
    }

    if (requestCode == 201)
    {
      // cropImageUri must still be set, since the crop needs the image that was picked before the
      // prompt.
      if (cropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        startCropImageActivity(cropImageUri);
      }
      else
      {
        Toast.makeText(getContext(), "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
      }
    }
  }

  private void startCropImageActivity(Uri imageUri)
  {
    // The crop is a 1:1 oval so the result fits the round profile view. Guideline and border
    // colors come from app resources.
    CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON).setCropShape(CropImageView.CropShape.OVAL). //
        setAspectRatio(1, 1). //
        setGuidelinesColor(ContextCompat.getColor(getContext(), R.color.game_green_dim)). //
        setBorderLineColor(ContextCompat.getColor(getContext(), R.color.regular_green)). //
        start(getContext(), this);
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    // UI Components
    fragmentTitle = (TextView) rootView.findViewById(R.id.fragmentTitle);
    // onFulfillDisplayObjects uses every reference set here, so this lookup has to have run before
    // it.
    addressLabel = (TextView) rootView.findViewById(R.id.addressLabel);
    address = (EditText) rootView.findViewById(R.id.address);
    zipCode = (EditText) rootView.findViewById(R.id.zipCode);
    city = (EditText) rootView.findViewById(R.id.city);
    phoneNumber = (EditText) rootView.findViewById(R.id.phoneNumber);
    changePassword = (Button) rootView.findViewById(R.id.changePasswordButton);
    updateData = (Button) rootView.findViewById(R.id.updateDataButton);
    myStarsLabel = (TextView) rootView.findViewById(R.id.myStarsLabel);
    giftConversion = (Button) rootView.findViewById(R.id.giftConversionButton);
    currentStars = (TextView) rootView.findViewById(R.id.currentStars);
    starsContainer = (LinearLayout) rootView.findViewById(R.id.myStarsContainer);
    profilePicture = (de.hdodenhof.circleimageview.CircleImageView) rootView.findViewById(R.id.profilePicture);
    modifyProfilePicture = (TextView) rootView.findViewById(R.id.modifyProfilePicture);
    profileFullName = (TextView) rootView.findViewById(R.id.profileFullName);
  }

  /**
   * Stores user.beta in the preferences under "beta" as the string returned by Gson().toJson.
   */
  protected void updateUserPrefs(final User user)
  {
    String beta = new Gson().toJson(user.beta);
    getPreferences().edit().putString("beta", beta).apply();
  }

  private void onToggleProgressBar(final boolean show)
  {
    // The progress bar is toggled by broadcast: action "onToggleProgressBarAction" carries the
    // boolean under "businessObject".
    Intent intent = new Intent("onToggleProgressBarAction");
    intent.putExtra("businessObject", show);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }

  private void enterEditMode()
  {
    // Edit-pen icons on the right of each field mark it as editable. The input types below bring
    // up text, number or phone keyboards.
    address.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_pen, 0);
    zipCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_pen, 0);
    city.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_pen, 0);
    phoneNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_pen, 0);
    address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
    zipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
    city.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
    phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
    // The spaced display form is replaced by the bare digits, so the user edits the raw number.
    // The snapshot keeps the spaced form, which is why comparisons strip spaces.
    phoneNumber.setText(phoneNumberOrig.replaceAll("\\s", ""));
  }

  /**
   * Checks run in field order and stop at the first empty field, which gets the form_error_empty
   * error. For example, an empty zip code and an empty city flag only the zip code.
   */
  private boolean dataValidation()
  {
    String address = this.address.getText().toString();
    String zipCode = this.zipCode.getText().toString();
    String city = this.city.getText().toString();
    String phoneNumber = this.phoneNumber.getText().toString().replaceAll("\\s", "");

    if (TextUtils.isEmpty(address))
    {
      this.address.setError(getString(R.string.form_error_empty));
      return false;
    }

    if (TextUtils.isEmpty(zipCode))
    {
      this.zipCode.setError(getString(R.string.form_error_empty));
      return false;
    }

    if (TextUtils.isEmpty(city))
    {
      this.city.setError(getString(R.string.form_error_empty));
      return false;
    }

    if (TextUtils.isEmpty(phoneNumber))
    {
      this.phoneNumber.setError(getString(R.string.form_error_empty));
      return false;
    }
    // nothing to send to the server when no value has changed
    if (address.equals(addressOrig) && zipCode.equals(zipCodeOrig) && city.equals(cityOrig) && phoneNumber.equals(phoneNumberOrig.replaceAll("\\s", "")))
    {
      // Unchanged input returns false without setting any field error.
      return false;
    }
    return true;
  }

  private void onFragmentSelected(final Class<? extends Fragment> cls)
  {
    final Intent intent = new Intent("onFragmentSelectedAction");
    intent.putExtra("extras_fragment", cls);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }
}
