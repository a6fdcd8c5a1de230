/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why a player could not be initialized.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult
{

  /**
   * No developer key was given.
   */
  DEVELOPER_KEY_INVALID;

  /**
   * The stand-in needs no YouTube app, so none of its failures is one the user can fix.
   */
  public boolean isUserRecoverableError()
  {
    return false;
  }

  /**
   * A dialog telling the error; the request code would only serve an activity fixing it, and there is none.
   */
  public Dialog getErrorDialog(Activity activity, int requestCode)
  {
    return new AlertDialog.Builder(activity).setMessage("The YouTube player cannot start: " + name()).setPositiveButton(android.R.string.ok, null).create();
  }

}
