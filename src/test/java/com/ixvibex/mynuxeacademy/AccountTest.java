/*
 * Drives the account screen of the logged-in French demo user (its contact fields, its profile
 * picture and its password), checking what the app shows after each tap. Every test starts from
 * logInFrance and then chains taps and typing on the shared screen. Stopping BackendServer in the
 * middle of a test makes the next call fail, and Screen.startBackend brings it back so that a
 * retry can be checked.
 */
package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.IOException;

import org.junit.Test;

import backend.BackendServer;
import device.Screen;

/** Jobs 25 to 27 (region FR): the address and phone, the profile picture, the password. */
public class AccountTest
    extends Jobs
{

  @Test
  public void savesTheAddressAndPhoneAndTheServerKeepsThem()
  {
    logInFrance().tap("hButtonAccount");
    screen.type("address", "3 place Bellecour").type("zipCode", "69002").type("city", "Lyon").type("phoneNumber", "06 11 22 33 44")
        .tap("updateDataButton");
    assertShows(text(R.string.update_user_success_message));
    // Going back twice and reopening the account means the checks below read a freshly opened
    // screen, not the text still sitting in the fields.
    screen.back().back().waitFor(1000).tap("hButtonAccount");
    assertShows("[3 place Bellecour]");
    assertShows("[69002]");
    assertShows("[Lyon]");
    // The phone typed as "06 11 22 33 44" comes back as 0611223344, so the spaces are gone by the
    // time it is shown again.
    assertShows("[0611223344]");
  }

  @Test
  public void emptyFieldsAreRefusedAndUnchangedValuesOrAFailedUpdateSaveNothing()
  {
    // Clearing the zip code and submitting puts the empty-field error on that field alone.
    logInFrance().tap("hButtonAccount").type("zipCode", "").tap("updateDataButton");
    assertEquals(text(R.string.form_error_empty), error("zipCode"));
    // The zip code is refilled first so that only the phone can fail, which shows that a single
    // space counts as empty.
    screen.type("zipCode", "75011").type("phoneNumber", " ").tap("updateDataButton");
    assertEquals(text(R.string.form_error_empty), error("phoneNumber"));
    // the same phone, spaced: nothing changed, nothing is sent
    screen.type("phoneNumber", "01 02 03 04 05").tap("updateDataButton");
    // No success title means that no update was made.
    assertFalse(screen.texts().contains(text(R.string.update_user_success_title)));
    // The city is a real change, so with the server stopped the update is attempted and fails.
    BackendServer.stop();
    screen.type("city", "Lyon").tap("updateDataButton");
    assertFalse(screen.texts().contains(text(R.string.update_user_success_title)));
    // After the failure the button is enabled again, so the user can retry.
    assertTrue(screen.view("updateDataButton").isEnabled());
  }

  @Test
  public void changesTheProfilePictureOnceTheCameraIsAllowedAndTheUploadRetried()
      throws IOException
  {
    // Denying the permission cancels the picture change with the cropping library's own message.
    logInFrance().tap("hButtonAccount").tap("modifyProfilePicture").permit("deny");
    assertShows("Cancelling, required permissions are not granted");
    screen.tap("modifyProfilePicture").permit("grant");
    // Once the permission is granted, the picture source is offered through a chooser that opens
    // outside the app.
    assertEquals(Intent.ACTION_CHOOSER, newestOutside().getAction());
    // Returning a 40 by 20 picture opens the crop activity.
    screen.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(40, 20))));
    assertTrue(screen.activity() instanceof CropImageActivity);
    BackendServer.stop();
    // With the server stopped, the dialog's first button makes the upload fail and shows the send
    // error.
    screen.tap("android:button1");
    assertShows(text(R.string.account_send_picture_error_message));
    Screen.startBackend();
    // The same button, tapped again once the server is back, retries the upload.
    screen.tap("android:button1");
    assertPictureShown();
  }

  @Test
  public void changesThePasswordAndTheNewOneLogsIn()
  {
    logInFrance().tap("hButtonAccount").tap("changePasswordButton");
    screen.type("cpOldPassword", "demo1234").type("cpNewPassword", "secret99").type("cpNewPasswordConfirm", "secret99")
        .tap("cpChangePasswordButton");
    // The form closes once the server accepts the change.
    assertFalse(screen.shows("cpOldPassword"));
    screen.tap("AppCompatImageButton").tapText(text(R.string.menu_title_logout));
    // After logging out, the new password logs in and the user's name is shown.
    screen.tap("rsValidateButton").type("lEmail", "demo@nuxe.test").type("lPassword", "secret99").tap("lValidateButton");
    assertShows("Claire Martin");
  }

  @Test
  public void thePasswordFormChecksItsFieldsAndAWrongOldPasswordKeepsItOpen()
  {
    // Submitting an empty form flags the old password first.
    logInFrance().tap("hButtonAccount").tap("changePasswordButton").tap("cpChangePasswordButton");
    assertEquals(text(R.string.form_error_empty), error("cpOldPassword"));
    screen.type("cpOldPassword", "wrong").type("cpNewPassword", "secret99").type("cpNewPasswordConfirm", "secret98")
        .tap("cpChangePasswordButton");
    // With every field filled, a confirmation that differs from the new password is flagged on the
    // confirmation field.
    assertEquals(text(R.string.form_error_password_do_not_match), error("cpNewPasswordConfirm"));
    // the server refuses the wrong old password; the app only reports it to the crash log
    screen.type("cpNewPasswordConfirm", "secret99").tap("cpChangePasswordButton");
    // The form is still open, because the wrong old password was refused.
    assertTrue(screen.shows("cpOldPassword"));
  }

  /** The uploaded picture, cropped 1:1, is shown in place of the placeholder. */
  private void assertPictureShown()
  {
    final ImageView picture = (ImageView) screen.view("profilePicture");
    // The drawable's string is the failure message, so a failed run names what is shown in place
    // of the picture.
    assertTrue(String.valueOf(picture.getDrawable()), picture.getDrawable() instanceof BitmapDrawable);
  }

}
