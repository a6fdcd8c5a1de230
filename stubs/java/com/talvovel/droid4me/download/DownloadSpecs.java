// Stand-in for the droid4me framework: the image specifications given to BitmapDownloader.get().
package com.talvovel.droid4me.download;

public final class DownloadSpecs
{

  /**
   * Asks for a placeholder image while the real one is loaded.
   */
  public static class TemporaryImageSpecs
  {

    /**
     * The drawable of the placeholder, -1 for none.
     */
    public final int imageResourceId;

    public TemporaryImageSpecs(int imageResourceId)
    {
      this.imageResourceId = imageResourceId;
    }

  }

}
