// Stand-in for the droid4me framework: the download instructions' basis, of which the app uses the stream
// instructor type.
package com.talvovel.droid4me.download;

public final class BasisDownloadInstructions
{

  /**
   * Handed to Instructions.getInputStream(); this stand-in has no deferred stream download and passes null.
   */
  public interface InputStreamDownloadInstructor
  {
  }

}
