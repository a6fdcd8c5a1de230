package com.ixvibex.mynuxeacademy.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Challenge;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fragment used to send a new challenge<br/>
 * The user can see the photo he/she took and send it to the server.<br/>
 * He or she can add a comment that will be sent with the photo<br/>
 * A photo can be rotate.
 */

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_send_challenge)
public class SendChallengeFragment
    extends NuxeAcademyFragment
    implements View.OnClickListener
{
  private TextView title;

  private TextView description;

  private Bitmap bitmap;

  private Uri imageUri;

  private ImageView image;

  private Button confirm;

  private Button addComment;

  private ProgressDialog dialog;

  private String comment;

  /**
   * The challenge received in the arguments.
   */
  private Challenge.Data challenge;

  /**
   * Method called when the fragment initializes the menu.<br/>
   * Used to add the rotate button
   *
   * @param menu     used to add action to the toolbar
   * @param inflater passed to the parent implementation
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    final MenuItem item = menu.add(0, 0, 0, R.string.challenge_rotate);
    Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_rotate);
    drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.regular_green), PorterDuff.Mode.SRC_ATOP);
    item.setIcon(drawable);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    {
      @Override
      public boolean onMenuItemClick(MenuItem item)
      {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.challenge_loading));
        progressDialog.show();
        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(getActivity(), "", R.string.challenge_rotate_fail, progressDialog)
        {
          /**
           * Rotates the photo by 90 degrees, writes it back to its {@link Uri} and displays it.
           *
           * @throws IOException if the image {@link Uri} cannot be opened or written
           */
          @Override
          protected void runGuardedDialog() throws IOException
          {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            // The stream is opened before the field is replaced. If the Uri cannot be opened, the
            // FileNotFoundException leaves the displayed bitmap unrotated.
            OutputStream outputStream = getContext().getContentResolver().openOutputStream(imageUri);

            // Each tap rotates the current bitmap another 90 degrees, swapping width and height.
            // The result overwrites the file behind imageUri as a quality 100 JPEG.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            // The command runs asynchronously, so the ImageView is updated through the handler.
            getHandler().post(new Runnable()
            {
              @Override
              public void run()
              { image.setImageBitmap(bitmap); }
            });
          }
        });
        return true;
      }
    });
    MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  /**
   * Method used to retrieve the challenge from the {@link Bundle} and the photo taken
   *
   * @throws LifeCycle.BusinessObjectUnavailableException if any object cannot be retrieved
   */
  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();
    Bundle bundle = getArguments();
    if (bundle != null) {
      challenge = (Challenge.Data) bundle.getSerializable("businessObject");
      imageUri = bundle.getParcelable("extras_image");
    }
    // The photo is decoded only when both arguments are present. Otherwise the fields stay null
    // and the error texts are displayed.
    if (challenge != null && imageUri != null) {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      try {
        // The screen width in pixels bounds the longer side of the decoded photo.
        bitmap = decodeUri(getContext(), imageUri, displayMetrics.widthPixels);
      } catch (IOException e) {
        throw new LifeCycle.BusinessObjectUnavailableException("Cannot decode the photo to send", e);
      }
    }
  }

  /**
   * Method used to set text and click listener.
   */
  @Override
  public void onFulfillDisplayObjects()
  {
    // Listeners are attached only when everything was loaded, so in the error state the buttons do
    // nothing.
    if (challenge == null || imageUri == null || bitmap == null) {
      description.setText(R.string.challenge_error);
      title.setText(R.string.challenge_title_error);
    } else
    {
      title.setText(challenge.nom);
      description.setText(challenge.description);
      image.setImageBitmap(bitmap);
      confirm.setOnClickListener(this);
      addComment.setOnClickListener(this);
    }
  }

  /**
   * Method used to determine which action to perform depending on the button clicked.
   *
   * @param v button clicked
   */
  @Override
  public void onClick(View v)
  {
    if (v == confirm) {
      // The dialog field is kept so the send callbacks can dismiss it.
      dialog = ProgressDialog.show(getContext(), "", getString(R.string.challenge_post_photo), true);
      dialog.show();
      sendChallenge();
    } else if (v == addComment)
    {
      addComment();
    }
  }

  /**
   * Opens a dialog to ask the user for a comment
   */
  private void addComment()
  {
    // getContext() is null once the fragment is detached.
    if (getContext() != null) {
      final Dialog dialog = new Dialog(getContext());
      dialog.setContentView(R.layout.dialog_add_comment);
      Window window = dialog.getWindow();
      window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
      window.setGravity(Gravity.CENTER);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      ImageView cancel = dialog.findViewById(R.id.cancelButton);
      final EditText editTextComment = dialog.findViewById(R.id.editTextComment);
      Button confirm = dialog.findViewById(R.id.confirm);
      // Prefills the current comment and puts the cursor at its end.
      editTextComment.setText(comment);
      editTextComment.setSelection(editTextComment.getText().length());
      dialog.show();
      cancel.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        { dialog.dismiss(); }
      });

      confirm.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The comment is stored only on confirm; cancel discards the edit.
          comment = editTextComment.getText().toString();
          updateCommentButton();
          dialog.dismiss();
        }
      });
    }
  }

  /**
   * Update the text of the button to add a comment
   */
  private void updateCommentButton()
  {
    // A null or empty comment restores the "add" label.
    if (TextUtils.isEmpty(comment)) {
      addComment.setText(R.string.challenge_add_comment);
    } else
    {
      addComment.setText(R.string.challenge_modify_comment);
    }
  }

  /**
   * Method used to retrieve the {@link View} from the fragment layout.
   *
   * @param view the View of the fragment
   */
  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    // Without this call onCreateOptionsMenu is never invoked, and the rotate item is missing.
    setHasOptionsMenu(true);
    title = view.findViewById(R.id.fragmentTitle);
    description = view.findViewById(R.id.challengeText);
    image = view.findViewById(android.R.id.icon);
    confirm = view.findViewById(R.id.confirm);
    addComment = view.findViewById(R.id.addComment);
  }

  /**
   * Decode an image from its {@link Uri} to a {@link Bitmap}.<br/>
   * If the image is too big (> maxDimension) the image is downsampled to reduce the memory used.
   *
   * @param context      the {@link Context} to use
   * @param imgUri       the uri of the image to decode
   * @param maxDimension the max dimension of the image
   * @return the decode image
   * @throws IOException if the image cannot be read
   */
  public Bitmap decodeUri(Context context, Uri imgUri, int maxDimension)
      throws IOException
  {
    if (imgUri == null) { return null; }
    // The first pass reads only the bounds and allocates no pixels. It consumes the stream, so the
    // image is opened again for the real decode.
    InputStream opener = context.getContentResolver().openInputStream(imgUri);
    BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
    // retrieve the size of the bitmap
    sizeOptions.inJustDecodeBounds = true;
    sizeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    sizeOptions.inDither = true;
    BitmapFactory.decodeStream(opener, null, sizeOptions);
    opener.close();

    // Bounds stay -1 when the stream is not a decodable image. The method then returns null, and
    // onFulfillDisplayObjects shows the error texts.
    if (sizeOptions.outWidth != -1 && sizeOptions.outHeight != -1) {
      double thumbnailRatio = 1.0f;
      int maxBitmapWidthOrHeight;
      if (sizeOptions.outHeight > sizeOptions.outWidth) {
        maxBitmapWidthOrHeight = sizeOptions.outHeight;
      } else
      {
        maxBitmapWidthOrHeight = sizeOptions.outWidth;
      }

      if (maxBitmapWidthOrHeight > maxDimension) {
        // This is integer division, so the ratio is already floored. A 4000 px side with a 1080 px
        // screen gives 4000 / 1080 = 3, then a sample size of 2, so the photo is decoded at 2000
        // px.
        thumbnailRatio = maxBitmapWidthOrHeight / maxDimension;
      }

      BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
      decodeOptions.inSampleSize = getPowerOfTwoForSampleRatio(thumbnailRatio);
      decodeOptions.inDither = true;
      decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

      opener = getContext().getContentResolver().openInputStream(imgUri);
      Bitmap toReturn = BitmapFactory.decodeStream(opener, null, decodeOptions);
      opener.close();
      return toReturn;
    }
    return null;
  }

  /**
   * Method used to send the photo and the comment to the server.<br/>
   * The webservice send :
   * The language, the region and the id of the role
   * The id of the challenge
   * The image
   * The comment
   */
  private void sendChallenge()
  {
    SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getContext())
    {
      @Override
      public Throwable onThrowable(Throwable throwable)
      {
        dialog.dismiss();
        getHandler().post(new Runnable()
        {
          @Override
          public void run()
          {
            // The retry prompt is only built while the activity is still alive. Yes calls
            // sendChallenge again.
            if (getActivity() != null && !getActivity().isFinishing()) {
              new AlertDialog.Builder(getContext()).setMessage(R.string.challenge_send_photo_error_message).setPositiveButton(R.string.dialog_yes,
                  new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  dialog.dismiss();
                  sendChallenge();
                }
              }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                { dialog.dismiss(); }
              }).show();
            }
          }
        });
        return null;
      }

      @Override
      protected void runGuarded() throws Exception
      {
        // Null preferences are passed as null. The bitmap is always written to the same internal
        // file before upload, and persistImage yields null if that write fails. The comment is
        // null if none was entered.
        final String response = NuxeAcademyServices.getInstance().postChallenge(getPreferences()
                .getString("language", null), getPreferences()
                .getString("region", null), getPreferences()
                .getString("id", null), String.valueOf(challenge.id),
            persistImage(bitmap, "nuxe_temp_image"), "nuxe_challenge.jpg", comment);
        // Only the string "204" counts as success. Any other non-null value is shown to the user,
        // and OK returns to ChallengeFragment. Null throws, which leads to the retry prompt in
        // onThrowable.
        if (response != null && response.equals("204")) {
          if (log.isDebugEnabled()) { log.debug("Successfull send challenge"); }
          dialog.dismiss();
          onFragmentSelected(ChallengeEndFragment.class);
        } else if (response != null)
        {
          if (log.isDebugEnabled()) { log.debug("Error while sending challenge, code: " + response); }
          dialog.dismiss();
          getHandler().post(new Runnable()
          {
            @Override
            public void run()
            {
              AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
              builder.setMessage(response);
              // Pour un seul bouton
              builder.setNeutralButton("Ok", new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  dialog.dismiss();
                  onFragmentSelected(ChallengeFragment.class);
                }
              });
              builder.show();
            }
          });
        } else
        {
          throw new Exception();
        }
      }
    });
  }

  /**
   * Floors the ratio and rounds it down to a power of two: 3.0 gives 2, 5.0 gives 4. A ratio below
   * 1 gives 0, which is mapped to 1 (no downsampling).
   */
  private int getPowerOfTwoForSampleRatio(double ratio)
  {
    int k = Integer.highestOneBit((int) Math.floor(ratio));
    if (k == 0) return 1;
    else return k;
  }

  /**
   * Navigation is requested by a local broadcast carrying the fragment class. The receiver of
   * "onFragmentSelectedAction" performs the switch.
   */
  private void onFragmentSelected(Class<? extends android.support.v4.app.Fragment> fragmentClass)
  {
    Intent intent = new Intent("onFragmentSelectedAction");
    intent.putExtra("extras_fragment", fragmentClass);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }

  /**
   * The fixed name means every send overwrites the same file in the app's files directory. Returns
   * null on any write failure.
   */
  private File persistImage(Bitmap bitmap, String name)
  {
    File filesDir = getContext().getFilesDir();
    File imageFile = new File(filesDir, name + ".jpg");

    OutputStream os;
    try {
      os = new FileOutputStream(imageFile);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
      os.flush();
      os.close();
      return imageFile;
    } catch (Exception e) {
      log.error("Error writing bitmap", e);
      return null;
    }
  }

}
