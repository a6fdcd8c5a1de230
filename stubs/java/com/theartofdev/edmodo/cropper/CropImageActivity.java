/*
 * Stand-in for Android-Image-Cropper's CropImageActivity: shows the image in a CropImageView; its "Crop" button
 * (android:id/button1) writes the cropped image as a PNG file of the cache directory and returns that file's uri
 * with RESULT_OK, an unreadable image returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error, back cancels.
 */
package com.theartofdev.edmodo.cropper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

public class CropImageActivity
    extends Activity
{

  static final String EXTRA_ASPECT_RATIO_X = "aspectRatioX";

  static final String EXTRA_ASPECT_RATIO_Y = "aspectRatioY";

  static final String EXTRA_GUIDELINES_COLOR = "guidelinesColor";

  static final String EXTRA_BORDER_LINE_COLOR = "borderLineColor";

  /**
   * The largest side of the decoded image.
   */
  private static final int MAXIMUM_SIZE = 2048;

  private CropImageView cropImageView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    final Bitmap bitmap;
    try
    {
      bitmap = decode(intent.getData());
    }
    catch (IOException | SecurityException exception)
    {
      finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, exception));
      return;
    }
    // A colour extra left out reads as 0, which is fully transparent, so that line cannot be seen;
    // the library's own defaults are translucent white.
    cropImageView = new CropImageView(this, bitmap, intent.getIntExtra(EXTRA_ASPECT_RATIO_X, 0), intent.getIntExtra(EXTRA_ASPECT_RATIO_Y, 0), intent.getIntExtra(EXTRA_BORDER_LINE_COLOR, 0), intent.getIntExtra(EXTRA_GUIDELINES_COLOR, 0));
    final Button cropButton = new Button(this);
    cropButton.setId(android.R.id.button1);
    cropButton.setText("Crop");
    cropButton.setOnClickListener(view -> crop());
    final LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    layout.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    setContentView(layout);
  }

  private void crop()
  {
    try
    {
      final File file = File.createTempFile("cropped", ".png", getCacheDir());
      try (FileOutputStream outputStream = new FileOutputStream(file))
      {
        // This stub always writes a PNG at quality 100, while the library takes the format and
        // quality from its options, which default to JPEG at 90.
        cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.PNG, 100, outputStream);
      }
      finishWith(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
    catch (IOException exception)
    {
      finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, exception));
    }
  }

  private Bitmap decode(Uri uri)
      throws IOException
  {
    if (uri == null)
    {
      throw new IOException("No image to crop");
    }
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    try (InputStream inputStream = getContentResolver().openInputStream(uri))
    {
      BitmapFactory.decodeStream(inputStream, null, options);
    }
    options.inSampleSize = 1;
    while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAXIMUM_SIZE)
    {
      options.inSampleSize *= 2;
    }
    options.inJustDecodeBounds = false;
    try (InputStream inputStream = getContentResolver().openInputStream(uri))
    {
      final Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
      if (bitmap == null)
      {
        throw new IOException("Cannot decode the image " + uri);
      }
      return bitmap;
    }
  }

  private void finishWith(int resultCode, Intent result)
  {
    setResult(resultCode, result);
    finish();
  }

}
