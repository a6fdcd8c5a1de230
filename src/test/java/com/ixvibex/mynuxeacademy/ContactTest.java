/*
 * Covers the French demo user's vouchers and their hotline call, contacting the trainer by phone
 * or email, and the trainer's meetings. Each intent the app sends outside is checked through
 * newestOutside or the screen's outside list. Call permissions are answered through permit, or
 * granted directly on the application. One test overwrites the user stored on the device and stops
 * BackendServer, so that neither the cache nor the server can give the user.
 */
package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.tools.Tools;
import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Persistence;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import backend.BackendServer;
import device.Screen;

/** Jobs 22 to 24 (region FR): the vouchers and their hotline, contacting the trainer, the meetings. */
public class ContactTest
    extends Jobs
{

  @Test
  public void listsTheVouchersAndCallsTheHotlineOnceAllowed()
  {
    logInFrance().tap("hButtonVoucher");
    assertShows("Bon d'achat formation");
    assertShows(text(R.string.voucher_value, "20"));
    // The hotline call goes only after the call permission is granted.
    screen.tap("voucherHotline").permit("grant");
    assertEquals(Intent.ACTION_CALL, newestOutside().getAction());
    // The called number is the one in the voucher phone number resource.
    assertEquals(text(R.string.voucher_phone_number), newestOutside().getData().getSchemeSpecificPart());
  }

  @Test
  public void aDeniedCallDoesNothingAndNeverAskAgainLeadsToTheSettings()
  {
    logInFrance().tap("hButtonVoucher").tap("voucherHotline").permit("deny");
    // After the refusal, the newest intent is still the permission request, so no call went out.
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", newestOutside().getAction());
    // A plain refusal shows no message.
    assertFalse(screen.shows("snackbar_text"));
    screen.tap("voucherHotline").permit("never");
    assertShows(text(R.string.contact_permission_settings));
    // The message's action opens the app's details settings.
    screen.tap("snackbar_action");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, newestOutside().getAction());
    // allowed in the settings, then back to the app: the call goes
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    // A cancelled result stands for the return from the settings.
    screen.answer(Activity.RESULT_CANCELED, null);
    assertEquals(Intent.ACTION_CALL, newestOutside().getAction());
  }

  @Test
  public void contactsTheTrainerByPhoneAndByEmail()
  {
    logInFrance().tap("hButtonContact");
    assertShows(text(R.string.contact_delegate_name, "Sophie", "Durand"));
    screen.tapText(text(R.string.contact_by_phone)).permit("grant");
    // The trainer's number is put in the dialler.
    assertEquals(Intent.ACTION_DIAL, newestOutside().getAction());
    assertEquals("0611223344", newestOutside().getData().getSchemeSpecificPart());
    screen.tapText(text(R.string.contact_by_email));
    assertEquals(Intent.ACTION_CHOOSER, newestOutside().getAction());
    // The email is wrapped in the chooser's extra intent and addressed to the trainer.
    final Intent email = newestOutside().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SENDTO, email.getAction());
    assertEquals("sophie.durand@nuxe.test", email.getData().getSchemeSpecificPart());
  }

  @Test
  public void theMeetingRowListsTheMeetingsWithTheTrainer()
  {
    logInFrance().tap("hButtonContact").tapText(text(R.string.meeting));
    assertShows(text(R.string.meetings_title));
    assertTrue(screen.shows("subtitle#1"));
    assertEquals(text(R.string.meeting_delegate, "Sophie", "Durand"), String.valueOf(((TextView) screen.view("subtitle")).getText()));
    assertFalse(screen.shows("errorView"));
  }

  @Test
  public void withoutTheUserThePhoneAndEmailRowsDoNothingAndTheMeetingsShowTheErrorView()
  {
    logInFrance();
    // the user kept on the device cannot be read, and the server is out of reach
    final String id = Tools.getSettings(screen.activity()).get("id");
    // The stored entry's key is built from the region and the stored user id, and the entry is
    // replaced by the single byte '{'.
    Persistence.getInstance(2).flushInputStream("user/fr/" + id, new Business.InputAtom(new Date(), new ByteArrayInputStream(new byte[] { '{' })));
    BackendServer.stop();
    screen.tap("hButtonContact").tapText(text(R.string.contact_by_email)).tapText(text(R.string.contact_by_phone));
    // Neither row sent any intent out.
    assertTrue(screen.outside.isEmpty());
    Screen.startBackend();
    screen.tapText(text(R.string.meeting));
    // Even with the server back, the meetings show the empty-meetings text.
    assertShows(text(R.string.layout_meetings_empty));
  }

  @Test
  public void meetingsTheServerCannotGiveShowTheErrorView()
  {
    logInFrance().tap("hButtonContact");
    // The server stops after the contact screen has loaded, so only the meetings call fails.
    BackendServer.stop();
    screen.tapText(text(R.string.meeting));
    assertShows(text(R.string.layout_meetings_empty));
  }

}
