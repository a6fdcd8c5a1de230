/*
 * Shows one challenge's name, image, description and an optional underlined link, and lets the
 * user take or pick a photo to submit for it. The challenge comes either serialized in the
 * arguments or as an id; with an id, the whole challenge list is fetched from the web service and
 * searched. The photo button goes through ChallengeDetailFragmentPermissionsDispatcher, which
 * calls takeOrSelectPicture once the permissions are held. takeOrSelectPicture stores a target Uri
 * in outputFileUri and opens a chooser. onActivityResult then works out which Uri holds the
 * picture and broadcasts a request to open SendChallengeFragment with that image and the
 * challenge.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.NuxeAcademyApplication;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Challenge;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.download.DownloadSpecs;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_challenge_detail)
public final class ChallengeDetailFragment extends NuxeAcademyFragment implements View.OnClickListener
{

  /**
   * Request code that onActivityResult matches to recognise the result of the chooser started by
   * takeOrSelectPicture.
   */
  private static final int PICTURE_REQUEST_CODE = 1;

  /**
   * Root container that both permission Snackbars are anchored to.
   */
  private View container;

  private TextView title;

  private TextView description;

  private Button takePhoto;

  /**
   * Challenge on screen. It stays null when the arguments yield none, and then
   * onFulfillDisplayObjects shows its error state.
   */
  private Challenge.Data challenge;

  /**
   * Set only on the lookup-by-id path of onRetrieveBusinessObjects.
   */
  private Challenge challengeList;

  private ImageView icon;

  /**
   * Where camera apps are told to write the photo. takeOrSelectPicture sets it before the chooser
   * starts, and onActivityResult reads it back when the result carries no usable data.
   */
  private Uri outputFileUri;

  private TextView textUrl;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Cancelled results and any other request code are ignored, so nothing is broadcast.
    if (resultCode == Activity.RESULT_OK && requestCode == PICTURE_REQUEST_CODE)
    {
      Uri selectedImageUri;
      final boolean isCamera;
      // A null result Intent counts as a camera capture, because camera apps that wrote to
      // EXTRA_OUTPUT may return no data. An Intent with no action counts as a gallery pick.
      // Otherwise only ACTION_IMAGE_CAPTURE counts as camera.
      if (data != null)
      {
        final String action = data.getAction();
        if (action == null)
        {
          isCamera = false;
        } else
        {
          isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
      } else
      {
        isCamera = true;
      }
      if (isCamera)
      {
        selectedImageUri = outputFileUri;
      } else if ("inline-data".equals(data.getAction()))
      {
        // Saves the inline bitmap returned by the camera to a file
        final File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "storecheck_diary_image_" + System.currentTimeMillis() + ".jpg");

        try
        {
          // The thumbnail bitmap is read from the "data" extra and written as JPEG at quality 80.
          // The missing Pictures directory is created first, and the timestamped name keeps each
          // capture in its own file.
          final Bitmap image = (Bitmap) data.getExtras().get("data");
          f.getParentFile().mkdirs();

          FileOutputStream fos = new FileOutputStream(f);
          image.compress(Bitmap.CompressFormat.JPEG, 80, fos);
          fos.close();
        } catch (IOException e)
        {
          // A write failure is only logged; the Uri of f is still passed on below.
          if (log.isErrorEnabled())
          {
            log.error("An error occured while saving the image");
          }
        }

        selectedImageUri = Uri.fromFile(f);
      } else
      {
        // Gallery pickers return the chosen image through getData(). When that is absent, the
        // camera target outputFileUri is used.
        if (data != null && data.getData() != null)
        {
          selectedImageUri = data.getData();
        } else
        {
          selectedImageUri = outputFileUri;
        }
      }

      // The image Uri goes under "extras_image", and the challenge goes under "businessObject",
      // the same key onRetrieveBusinessObjects reads.
      Bundle bundle = new Bundle();
      bundle.putParcelable("extras_image", selectedImageUri);
      bundle.putSerializable("businessObject", challenge);
      onFragmentSelected(SendChallengeFragment.class, bundle);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Hands the result to the dispatcher. A grant resumes takeOrSelectPicture; a refusal shows one
    // of the denial Snackbars.
    ChallengeDetailFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
  }

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();
    final Bundle extras = getArguments();
    if (extras != null)
    {
      // A serialized challenge takes precedence over an id. An id of -1 means none was given. With
      // no arguments, or neither key, challenge stays null.
      if (extras.getSerializable("businessObject") != null)
      {
        challenge = (Challenge.Data) extras.getSerializable("businessObject");
      } else if (extras.getInt("extras_business_object_id", -1) != -1)
      {
        int challengeId = extras.getInt("extras_business_object_id", -1);

        try
        {
          // Fetches every challenge for the stored language, region and id preferences, then keeps
          // the one whose id matches. The loop never stops early, so with duplicate ids the last
          // match wins; with no match, challenge stays null.
          challengeList = NuxeAcademyServices.getInstance().getChallenges(getPreferences().getString("language", null),
              getPreferences().getString("region", null), getPreferences().getString("id", null), null);
          for (Challenge.Data currentChallenge : challengeList.dataList)
          {
            if (currentChallenge.id == challengeId)
            {
              challenge = currentChallenge;
            }
          }
        } catch (Exception exception)
        {
          if (log.isErrorEnabled())
          {
            log.error("Error during the call of Challenge");
          }
          // Any exception from the call or the loop, such as a null dataList, is wrapped so the
          // lifecycle reports the business objects as unavailable.
          throw new LifeCycle.BusinessObjectUnavailableException(exception);
        }
      }
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    if (challenge != null)
    {

      title.setText(challenge.nom);
      icon.setVisibility(View.VISIBLE);
      // Loads the image asynchronously into icon and shows the placeholder drawable until it
      // arrives.
      BitmapDownloader.getInstance().get(false, false, icon, challenge.image,
          new DownloadSpecs.TemporaryImageSpecs(R.drawable.icon_challenge_placeholder), getHandler(), NuxeAcademyApplication.CACHE_IMAGE_INSTRUCTIONS);
      description.setText(challenge.description);
      takePhoto.setVisibility(View.VISIBLE);
      takePhoto.setOnClickListener(this);

      // The link is shown only for a non-null, non-empty url. Its label is challenge.text, or the
      // default resource string when text is empty.
      if (challenge.url != null && !challenge.url.isEmpty())
      {

        String urlName;

        if (TextUtils.isEmpty(challenge.text))
        {

          urlName = getString(R.string.challenge_url_title);

        } else
        {
          urlName = challenge.text;
        }
        // Upper-cases only the first character, so "see more" becomes "See more" and the rest
        // keeps its case.
        urlName = urlName.substring(0, 1).toUpperCase() + urlName.substring(1);
        final SpannableString content = new SpannableString(urlName);
        // The underline spans the whole label so it reads as a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textUrl.setText(content);
        textUrl.setOnClickListener(this);
        textUrl.setVisibility(View.VISIBLE);

      } else
      {
        textUrl.setVisibility(View.GONE);
      }
    } else
    {
      // Error state used when no challenge was found: the icon and photo button are hidden and
      // error strings replace the title and description.
      icon.setVisibility(View.GONE);
      description.setText(R.string.challenge_error);
      takePhoto.setVisibility(View.GONE);
      title.setText(R.string.challenge_title_error);
    }
  }

  @Override
  public void onClick(View view)
  {

    if (view == takePhoto)
    {

      // Goes through the dispatcher instead of calling takeOrSelectPicture directly, so the
      // picture flow starts only once camera and storage permissions are granted.
      ChallengeDetailFragmentPermissionsDispatcher.takeOrSelectPictureWithPermissionCheck(ChallengeDetailFragment.this);
    } else if (view == textUrl)
    {
      // Opens challenge.url in a Custom Tab. This listener is attached only when the url is
      // non-empty.
      new android.support.customtabs.CustomTabsIntent.Builder().build().launchUrl(getActivity(), Uri.parse(challenge.url));
    }
  }

  /**
   * Open the picture form to choose whether to take a picture with the camera of use an existing one
   */
  void takeOrSelectPicture()
  {

    // Below API 23, the target is a file Uri with a timestamped name in the public Pictures
    // directory. From API 23 on, a new MediaStore image row is inserted and its content Uri
    // becomes the target.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    {
      final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
      file.mkdirs();
      final String filename = System.currentTimeMillis() + ".jpg";
      outputFileUri = Uri.fromFile(new File(file, filename));
    } else
    {
      final ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.TITLE, "New Picture");
      values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
      outputFileUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    // Builds one explicit capture Intent per installed camera activity, each carrying
    // EXTRA_OUTPUT, so every camera shows up as its own entry in the chooser.
    final List<Intent> cameraIntents = new ArrayList<Intent>();
    final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
    final PackageManager packageManager = getContext().getPackageManager();
    if (captureIntent.resolveActivity(getContext().getPackageManager()) != null)
    {
      final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
      for (final ResolveInfo res : listCam)
      {
        final String packageName = res.activityInfo.packageName;
        final Intent intent = new Intent(captureIntent);
        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        intent.setPackage(packageName);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        cameraIntents.add(intent);
      }
    }

    // The chooser's main target is any ACTION_GET_CONTENT image picker. The camera Intents are
    // added as EXTRA_INITIAL_INTENTS, and both kinds return to onActivityResult under
    // PICTURE_REQUEST_CODE.
    final Intent galleryIntent = new Intent();
    galleryIntent.setType("image/*");
    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
    final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.challenge_photo_choose));
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
    startActivityForResult(chooserIntent, PICTURE_REQUEST_CODE);
  }

  /**
   * Called if the permissions were denied by the user
   */
  void showDeniedForCameraOrReadExternalStorage()
  {
    // Plain notice with no action, used when the user can still be asked again later.
    Snackbar.make(container, R.string.permission_denied, Snackbar.LENGTH_LONG).show();
  }

  /**
   * Called if the user has checked "never ask again"
   */
  void showNeverAskForCameraOrReadExternalStorage()
  {
    // Same message, plus a Settings action, because the system will no longer show the permission
    // prompt itself.
    Snackbar.make(container, R.string.permission_denied, Snackbar.LENGTH_LONG)
        .setAction(R.string.settings, new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package" scheme with this app's package name opens this app's own details
            // screen.
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
            startActivity(intent);
          }
        }).show();
  }
  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    // Binds the views used by onFulfillDisplayObjects and onClick. container is also the Snackbar
    // anchor.
    title = (TextView) rootView.findViewById(R.id.fragmentTitle);
    description = (TextView) rootView.findViewById(R.id.challengeText);
    takePhoto = (Button) rootView.findViewById(R.id.challengeButton);
    icon = (ImageView) rootView.findViewById(R.id.challengeIcon);
    container = rootView.findViewById(R.id.container);
    textUrl = (TextView) rootView.findViewById(R.id.textUrl);
  }

  private void onFragmentSelected(Class<? extends Fragment> fragment, Bundle passedArguments)
  {
    // Sends "onFragmentSelectedAction" through the local broadcast manager with the fragment class
    // and its argument bundle; the registered receiver carries out the navigation.
    final Intent customIntent = new Intent("onFragmentSelectedAction");
    customIntent.putExtra("extras_fragment", fragment);
    customIntent.putExtra("extras_bundle", passedArguments);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(customIntent);
  }

}
