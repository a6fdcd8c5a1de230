/*
 * Stand-in for Android-Image-Cropper's CropImageView: shows the image with the crop window (the largest oval of
 * the asked aspect ratio, centred), drawn with its border and its guidelines, and cuts that window out of the
 * image.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Unlike the library's view, where the user drags and resizes the crop window, this one has no
 * touch handling, so the window stays where the constructor puts it.
 */
public class CropImageView
    extends View
{

  /**
   * Only OVAL exists here, while the library also has RECTANGLE.
   */
  public enum CropShape
  {
    OVAL
  }

  /**
   * Only ON exists here, while the library also has OFF and ON_TOUCH.
   */
  public enum Guidelines
  {
    ON
  }

  private final Bitmap bitmap;

  private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private final Paint guidelinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

  /**
   * The crop window, in bitmap pixels.
   */
  private final Rect window;

  CropImageView(Context context, Bitmap bitmap, int aspectRatioX, int aspectRatioY, int borderLineColor, int guidelinesColor)
  {
    super(context);
    this.bitmap = bitmap;
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    borderPaint.setColor(borderLineColor);
    guidelinesPaint.setStyle(Paint.Style.STROKE);
    guidelinesPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    guidelinesPaint.setColor(guidelinesColor);
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    if (aspectRatioX > 0 && aspectRatioY > 0)
    {
      if ((long) width * aspectRatioY > (long) height * aspectRatioX)
      {
        width = (int) ((long) height * aspectRatioX / aspectRatioY);
      }
      else
      {
        height = (int) ((long) width * aspectRatioY / aspectRatioX);
      }
    }
    final int left = (bitmap.getWidth() - width) / 2;
    final int top = (bitmap.getHeight() - height) / 2;
    window = new Rect(left, top, left + Math.max(1, width), top + Math.max(1, height));
  }

  /**
   * @return the crop window cut out of the image; outside the oval, the pixels are transparent
   */
  Bitmap getCroppedImage()
  {
    final int width = window.width();
    final int height = window.height();
    final Bitmap cropped = Bitmap.createBitmap(bitmap, window.left, window.top, width, height).copy(Bitmap.Config.ARGB_8888, true);
    final int[] pixels = new int[width * height];
    cropped.getPixels(pixels, 0, width, 0, 0, width, height);
    for (int y = 0; y < height; y++)
    {
      final float dy = (y + 0.5f - height / 2f) / (height / 2f);
      for (int x = 0; x < width; x++)
      {
        final float dx = (x + 0.5f - width / 2f) / (width / 2f);
        // The library's getCroppedImage returns the whole rectangle even for an oval shape, while
        // this stub clears the corners outside the oval to transparent.
        if (dx * dx + dy * dy > 1)
        {
          pixels[y * width + x] = Color.TRANSPARENT;
        }
      }
    }
    cropped.setPixels(pixels, 0, width, 0, 0, width, height);
    return cropped;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    if (getWidth() == 0 || getHeight() == 0)
    {
      return;
    }
    // The image is fitted and centred in the view
    final float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    final float left = (getWidth() - bitmap.getWidth() * scale) / 2;
    final float top = (getHeight() - bitmap.getHeight() * scale) / 2;
    canvas.drawBitmap(bitmap, null, new RectF(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale), imagePaint);
    final RectF shown = new RectF(left + window.left * scale, top + window.top * scale, left + window.right * scale, top + window.bottom * scale);
    // What lies outside the window is dimmed
    final Path outside = new Path();
    outside.setFillType(Path.FillType.EVEN_ODD);
    outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
    outside.addOval(shown, Path.Direction.CW);
    final Paint dimPaint = new Paint();
    dimPaint.setColor(0x88000000);
    canvas.drawPath(outside, dimPaint);
    for (int index = 1; index <= 2; index++)
    {
      final float x = shown.left + shown.width() * index / 3;
      final float y = shown.top + shown.height() * index / 3;
      canvas.drawLine(x, shown.top, x, shown.bottom, guidelinesPaint);
      canvas.drawLine(shown.left, y, shown.right, y, guidelinesPaint);
    }
    canvas.drawOval(shown, borderPaint);
  }

}
