/*
 * Stand-in for Android-Image-Cropper's CropImage: picks an image (camera or documents, through a chooser), tells
 * which permissions the pick needs, and starts CropImageActivity, which crops the image to the asked aspect ratio,
 * as an oval, and returns the file it wrote.
 */
package com.theartofdev.edmodo.cropper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public final class CropImage
{

  public static final class ActivityBuilder
  {

    private final Uri source;

    private int aspectRatioX;

    private int aspectRatioY;

    private int guidelinesColor = 0xAAFFFFFF;

    private int borderLineColor = 0xAAFFFFFF;

    private ActivityBuilder(Uri source)
    {
      this.source = source;
    }

    /**
     * ON, the only guidelines there are: they are always drawn.
     */
    public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines)
    {
      return this;
    }

    /**
     * OVAL, the only shape there is: the window is always an oval.
     */
    public ActivityBuilder setCropShape(CropImageView.CropShape cropShape)
    {
      return this;
    }

    /**
     * Without an aspect ratio, the whole image is kept.
     */
    public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY)
    {
      this.aspectRatioX = aspectRatioX;
      this.aspectRatioY = aspectRatioY;
      return this;
    }

    public ActivityBuilder setGuidelinesColor(int guidelinesColor)
    {
      this.guidelinesColor = guidelinesColor;
      return this;
    }

    public ActivityBuilder setBorderLineColor(int borderLineColor)
    {
      this.borderLineColor = borderLineColor;
      return this;
    }

    /**
     * Starts the crop activity for the fragment, which receives the result under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void start(Context context, Fragment fragment)
    {
      final Intent intent = new Intent(context, CropImageActivity.class).setData(source);
      intent.putExtra(CropImageActivity.EXTRA_ASPECT_RATIO_X, aspectRatioX);
      intent.putExtra(CropImageActivity.EXTRA_ASPECT_RATIO_Y, aspectRatioY);
      intent.putExtra(CropImageActivity.EXTRA_GUIDELINES_COLOR, guidelinesColor);
      intent.putExtra(CropImageActivity.EXTRA_BORDER_LINE_COLOR, borderLineColor);
      fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }

  }

  /**
   * What CropImageActivity returns: the cropped file, or the error that stopped it.
   */
  public static final class ActivityResult
  {

    private final Uri uri;

    private final Exception error;

    private ActivityResult(Uri uri, Exception error)
    {
      this.uri = uri;
      this.error = error;
    }

    public Uri getUri()
    {
      return uri;
    }

    public Exception getError()
    {
      return error;
    }

  }

  public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;

  public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

  public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

  static final String EXTRA_ERROR = "cropImageError";

  public static ActivityBuilder activity(Uri uri)
  {
    return new ActivityBuilder(uri);
  }

  /**
   * Opens a chooser between the camera and the documents holding images; the fragment receives the pick under
   * PICK_IMAGE_CHOOSER_REQUEST_CODE.
   */
  public static void startPickImageActivity(Context context, Fragment fragment)
  {
    final Intent documents = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    final Intent chooser = Intent.createChooser(documents, "Select source");
    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
    {
      chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { new Intent(MediaStore.ACTION_IMAGE_CAPTURE) });
    }
    fragment.startActivityForResult(chooser, PICK_IMAGE_CHOOSER_REQUEST_CODE);
  }

  /**
   * @return the picked document, or the camera's picture written to a file of the cache directory; null if the pick
   * holds neither
   */
  public static Uri getPickImageResultUri(Context context, Intent data)
  {
    if (data == null)
    {
      return null;
    }
    if (data.getData() != null)
    {
      return data.getData();
    }
    final Bitmap picture = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
    if (picture == null)
    {
      return null;
    }
    final File file = new File(context.getCacheDir(), "pickImageResult.jpeg");
    try (FileOutputStream outputStream = new FileOutputStream(file))
    {
      picture.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
    }
    catch (Exception exception)
    {
      return null;
    }
    return Uri.fromFile(file);
  }

  /**
   * @return true when the app, which declares the camera permission, does not hold it: the camera would then refuse
   * to start
   */
  public static boolean isExplicitCameraPermissionRequired(Context context)
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
  }

  /**
   * @return true when the image cannot be read without the storage permission, which the app does not hold
   */
  public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    {
      return false;
    }
    try (InputStream inputStream = context.getContentResolver().openInputStream(uri))
    {
      return inputStream == null;
    }
    catch (Exception exception)
    {
      return true;
    }
  }

  public static ActivityResult getActivityResult(Intent data)
  {
    return data == null ? null : new ActivityResult(data.getData(), (Exception) data.getSerializableExtra(EXTRA_ERROR));
  }

  private CropImage()
  {
  }

}
