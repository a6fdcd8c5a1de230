package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import backend.BackendServer;

/** Jobs 22 to 24 (region FR): the vouchers and their hotline, contacting the trainer, the meetings. */
public class ContactTest
    extends Jobs
{

  @Test
  public void listsTheVouchersAndCallsTheHotlineOnceAllowed()
  {
    logInFrance().tap("hButtonVoucher");
    assertShows("Bon d'achat formation");
    assertShows("20 €");
    screen.tap("voucherHotline").permit("grant");
    assertEquals(Intent.ACTION_CALL, newestOutside().getAction());
    assertEquals("+33100000000", newestOutside().getData().getSchemeSpecificPart());
  }

  @Test
  public void aDeniedCallDoesNothingAndNeverAskAgainLeadsToTheSettings()
  {
    logInFrance().tap("hButtonVoucher").tap("voucherHotline").permit("deny");
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", newestOutside().getAction());
    assertFalse(screen.shows("snackbar_text"));
    screen.tap("voucherHotline").permit("never");
    assertShows("Allow phone calls in the settings to call.");
    screen.tap("snackbar_action");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, newestOutside().getAction());
    // allowed in the settings, then back to the app: the call goes
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    screen.answer(Activity.RESULT_CANCELED, null);
    assertEquals(Intent.ACTION_CALL, newestOutside().getAction());
  }

  @Test
  public void contactsTheTrainerByPhoneAndByEmail()
  {
    logInFrance().tap("hButtonContact");
    assertShows("Your trainer: Sophie Durand");
    screen.tapText("By phone").permit("grant");
    assertEquals(Intent.ACTION_DIAL, newestOutside().getAction());
    assertEquals("0611223344", newestOutside().getData().getSchemeSpecificPart());
    screen.tapText("By e-mail");
    assertEquals(Intent.ACTION_CHOOSER, newestOutside().getAction());
    final Intent email = newestOutside().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SENDTO, email.getAction());
    assertEquals("sophie.durand@nuxe.test", email.getData().getSchemeSpecificPart());
  }

  @Test
  public void theMeetingRowListsTheMeetingsWithTheTrainer()
  {
    logInFrance().tap("hButtonContact").tapText("Meetings");
    assertShows("My meetings");
    assertTrue(screen.shows("subtitle#1"));
    assertEquals("with Sophie Durand", String.valueOf(((TextView) screen.view("subtitle")).getText()));
    assertFalse(screen.shows("errorView"));
  }

  @Test
  public void meetingsTheServerCannotGiveShowTheErrorView()
  {
    logInFrance().tap("hButtonContact");
    BackendServer.stop();
    screen.tapText("Meetings");
    assertShows("No meeting planned");
  }

  private Intent newestOutside()
  {
    return screen.outside.get(screen.outside.size() - 1);
  }

}
