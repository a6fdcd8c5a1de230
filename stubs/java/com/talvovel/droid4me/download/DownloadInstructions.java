// Stand-in for the droid4me framework: the hooks through which BitmapDownloader binds, caches and decodes images.
package com.talvovel.droid4me.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.InputStream;

public final class DownloadInstructions
{

  public interface Instructions
  {

    /**
     * Called on the UI thread with the image of the view.
     *
     * @return true when the bitmap has been bound
     */
    boolean onBindBitmap(boolean fromMemoryCache, View view, Bitmap bitmap, String url, Object imageSpecs);

    /**
     * @return a placeholder to show while the image is loaded, or null
     */
    Bitmap hasTemporaryBitmap(View view, String url, Object imageSpecs);

    void onBindTemporaryBitmap(View view, Bitmap bitmap, String url, Object imageSpecs);

    /**
     * Called on a worker thread before downloading.
     *
     * @return the locally stored stream of the image, or null to download it
     */
    InputStream getInputStream(String url, Object imageSpecs, String uriHash,
        BasisDownloadInstructions.InputStreamDownloadInstructor instructor);

    /**
     * Called on a worker thread with the downloaded stream.
     *
     * @return the stream to decode, or null
     */
    InputStream onInputStreamDownloaded(String url, Object imageSpecs, String uriHash, InputStream inputStream);

  }

  public abstract static class AbstractInstructions
      implements Instructions
  {

    /**
     * Called on a worker thread.
     */
    protected Bitmap convertInputStreamToBitmap(InputStream inputStream, String bitmapUid, Object imageSpecs, String url)
    {
      return BitmapFactory.decodeStream(inputStream);
    }

  }

}
