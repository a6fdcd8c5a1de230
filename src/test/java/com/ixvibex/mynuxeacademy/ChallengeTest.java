/*
 * Covers the challenges of the French demo user: the list and its ranking, sending a challenge
 * photo with a comment, a failed send and its retry, a refused permission, and an unreachable
 * server. Photos are picked by answering the outside picker with a generated picture file.
 * Stopping BackendServer makes the next call fail, and Screen.startBackend restores it before the
 * retry is tapped. openChallenge and openPicker share the path from Home to the first challenge.
 */
package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;

import java.io.IOException;

import org.junit.Test;

import backend.BackendServer;
import device.Screen;

/** Jobs 18 to 20: browse the challenges, send a challenge photo, view the ranking. */
public class ChallengeTest
    extends Jobs
{

  @Test
  public void browsesTheChallengesAndOpensTheRanking()
  {
    logInFrance().tap("hButtonPlay").tapText(text(R.string.game_challenge_challenge_button));
    assertShows("Ma vitrine");
    assertShows("Mon conseil");
    assertShows(text(R.string.challenge_button_participate));
    assertShows("1.18  <versionTextView>");
    screen.tap("bottomBar");
    // The ranking text, formatted with 40 points, has its -_ and _- markers stripped before it is
    // matched.
    assertShows(text(R.string.ranking_text, 40).replaceAll("-_|_-", ""));
    assertShows("Classement général");
    // The first place is built from the ordinal suffix resource followed by the user line
    // formatted with 2.
    assertShows("1" + text(R.string.ranking_first_extension) + " " + text(R.string.ranking_user, 2));
    // the best of all has the whole gauge
    assertEquals(3600, ((ClipDrawable) ((ImageView) screen.view("imageStars")).getDrawable()).getLevel());
  }

  @Test
  public void sendsARotatedPhotoWithAComment()
      throws IOException
  {
    // the challenge's link opens outside the app
    openChallenge().tap("textUrl");
    // The link went out as an intent whose data ends with the search path.
    assertTrue(screen.outside.get(0).getDataString().endsWith("/html/recherche"));
    // Granting the permission opens the picker, which is answered with a 300 by 200 picture.
    screen.tap("challengeButton").permit("grant").answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(300, 200))));
    assertShows(text(R.string.challenge_add_comment));
    screen.tap("ActionMenuItemView");
    final Bitmap shown = ((BitmapDrawable) ((ImageView) screen.view("android:icon")).getDrawable()).getBitmap();
    // The 300 by 200 picture is shown taller than it is wide, so it was turned.
    assertTrue(shown.getHeight() > shown.getWidth());
    screen.tap("addComment").type("editTextComment", "Ma vitrine de juin").tap("confirm");
    // Once a comment is confirmed, the comment button offers to modify it.
    assertShows(text(R.string.challenge_modify_comment));
    screen.tap("confirm");
    assertShows(text(R.string.challenge_end_title));
    screen.tap("goToChallenge");
    assertShows(text(R.string.challenge_button_already_participated));
    // After taking part, the challenge's button reads already participated and can no longer be
    // tapped.
    assertFalse(screen.view("challengeButton").isEnabled());
    screen.tap("bottomBar");
    // The ranking now carries 50 points, where browsing alone showed 40.
    assertShows(text(R.string.ranking_text, 50).replaceAll("-_|_-", ""));
  }

  @Test
  public void aFailedSendOffersRetryAndASecondSendIsRefused()
      throws IOException
  {
    openPicker().answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(300, 200))));
    BackendServer.stop();
    // Confirming with the server stopped fails, and the send error is shown.
    screen.tap("confirm");
    assertShows(text(R.string.challenge_send_photo_error_message));
    Screen.startBackend();
    // The dialog's first button retries the send once the server is back.
    screen.tap("android:button1");
    assertShows(text(R.string.challenge_end_title));
    // Sending the same challenge a second time is refused by the server with its
    // already-participated message.
    screen.back().tap("confirm");
    assertShows("Vous avez déjà participé à ce défi.");
    // The dialog's third button leads back to the challenge, now marked as already participated.
    screen.tap("android:button3");
    assertShows(text(R.string.challenge_button_already_participated));
  }

  @Test
  public void aRefusedPermissionShowsASnackbar()
  {
    openChallenge().tap("challengeButton").permit("deny");
    assertShows(text(R.string.permission_denied));
    // After a plain refusal, the message has no settings action.
    assertFalse(screen.texts().contains(text(R.string.settings)));
    // "never ask again": the Snackbar opens the app's settings
    screen.waitFor(3000).tap("challengeButton").permit("never").tapText(text(R.string.settings));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, newestOutside().getAction());
  }

  @Test
  public void withoutPointsThereIsNoRanking()
  {
    // The new account's language is the spinner's first entry; being new, it has no points, so
    // there is no ranking and no stars.
    screen.pick("rsLanguageSpinner", 0);
    createAccountAndLogIn().tap("hButtonPlay").tapText(text(R.string.game_challenge_challenge_button)).tap("bottomBar");
    assertShows(text(R.string.ranking_none));
    assertFalse(screen.shows("imageStars"));
  }

  @Test
  public void withoutTheServerTheChallengesOfferRetry()
  {
    logInFrance().tap("hButtonPlay");
    // The server stops after Home has loaded, so only the challenge list fails.
    BackendServer.stop();
    screen.tapText(text(R.string.game_challenge_challenge_button));
    assertShows(text(R.string.network_error_message));
    Screen.startBackend();
    // Retry, with the server back, loads the challenges.
    screen.tap("retry");
    assertShows("Ma vitrine");
  }

  /** From Home, the first challenge's Participate. */
  private Screen openChallenge()
  {
    logInFrance().tap("hButtonPlay").tapText(text(R.string.game_challenge_challenge_button)).tap("challengeButton");
    // The first challenge's title is now the fragment's title.
    assertShows("Ma vitrine  <fragmentTitle>");
    return screen;
  }

  /** The challenge's "take photo": the permissions are asked and allowed, then the picker opens. */
  private Screen openPicker()
  {
    // The second tap is on the detail page's own button.
    return openChallenge().tap("challengeButton").permit("grant");
  }

}
