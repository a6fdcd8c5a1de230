/*
 * Drives the login jobs through the Jobs base, which starts the backend and launches the app
 * before each test and clears the app's singletons after it. Each test taps and types views by id
 * name through the region screen, then the French email and password login, the other regions'
 * name, surname, code and email login, account creation or the lost-password dialog. It checks the
 * outcome by the texts on screen, a field's error or whether a button is enabled. Some tests stop
 * BackendServer partway to make requests go unanswered, or quit and relaunch the Screen to see
 * what lasts from one launch to the next.
 */
package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import backend.BackendServer;
import device.Screen;

/** Jobs 1 to 7: start, region and language, both logins, account creation, lost password, session resume. */
public class LoginTest
    extends Jobs
{

  @Test
  public void aFirstStartAsksForRegionAndLanguage()
  {
    // Before any tap, the first screen must offer both choices.
    assertTrue(screen.shows("rsRegionSpinner"));
    assertTrue(screen.shows("rsLanguageSpinner"));
    // the language changed twice: the login screen shows the one chosen last
    screen.pick("rsLanguageSpinner", 1).pick("rsLanguageSpinner", 0).tap("rsValidateButton");
    // The expected text carries the id name in angle brackets, so it matches only the login
    // button's own label and not the same words in another view.
    assertShows("Se connecter  <lValidateButton>");
  }

  @Test
  public void otherRegionsLogInWithNameSurnameCodeAndEmail()
  {
    // Region position 0 with the default language leads to the other regions' login, which the
    // code field proves.
    screen.pick("rsRegionSpinner", 0).tap("rsValidateButton");
    assertTrue(screen.shows("loCode"));
    screen.type("loName", "Anna").type("loSurname", "Muller").type("loCode", "4321").type("loEmail", "anna@nuxe.test").tap("loValidateButton");
    assertShows("Anna Muller");
  }

  @Test
  public void logsInFranceAndLandsOnHome()
  {
    logInFrance();
    // logInFrance already checked the welcome message, and this checks that the home screen also
    // names the demo account's holder.
    assertShows("Claire Martin");
  }

  @Test
  public void aWrongPasswordShowsTheLoginError()
  {
    screen.tap("rsValidateButton").type("lEmail", "demo@nuxe.test").type("lPassword", "wrong").tap("lValidateButton");
    assertShows(text(R.string.log_user_error_title));
    // After the error the button must be enabled again, or the user could not retry.
    assertTrue(screen.view("lValidateButton").isEnabled());
  }

  @Test
  public void bothLoginsCanBeTriedAgainWhenTheServerDoesNotAnswer()
  {
    // With the backend stopped before any request, both logins fail, and each one must leave its
    // button enabled for another try.
    BackendServer.stop();
    screen.tap("rsValidateButton").type("lEmail", "demo@nuxe.test").type("lPassword", "demo1234").tap("lValidateButton");
    assertTrue(screen.view("lValidateButton").isEnabled());
    // Back returns to the region screen, where region 0 switches to the other login.
    screen.back().pick("rsRegionSpinner", 0).tap("rsValidateButton");
    screen.type("loName", "Anna").type("loSurname", "Muller").type("loCode", "4321").type("loEmail", "anna@nuxe.test").tap("loValidateButton");
    assertTrue(screen.view("loValidateButton").isEnabled());
  }

  @Test
  public void theFieldsAreCheckedBeforeLoggingIn()
  {
    screen.tap("rsValidateButton").type("lEmail", "demo@").type("lPassword", "demo1234").tap("lValidateButton");
    // An address with nothing after "@" fails the email check before any request is sent.
    assertEquals(text(R.string.form_error_email_invalid), error("lEmail"));
    screen.type("lEmail", "demo@nuxe.test").type("lPassword", "").tap("lValidateButton");
    assertEquals(text(R.string.form_error_empty), error("lPassword"));
    // The login button is still shown, so neither bad form left the login screen.
    assertTrue(screen.shows("lValidateButton"));
  }

  @Test
  public void createsAnAccountThenLogsInWithIt()
  {
    // The selling-point tutorial opens from the registration form, and back returns to that form.
    screen.tap("rsValidateButton").tap("lCreateAccount").tap("rSellingTutorial");
    assertShows(text(R.string.layout_tutorial_text));
    screen.back();
    screen.type("rName", "Léa").type("rSurname", "Durand").type("rEmail", "lea@nuxe.test").type("rPassword", "secret12")
        .type("rSellingPoint", "PH69002").tap("rValidateButton");
    assertShows(text(R.string.create_user_success_message));
    screen.back();
    screen.type("lEmail", "lea@nuxe.test").type("lPassword", "secret12").tap("lValidateButton");
    assertShows("Léa Durand");
    // the trainer of its selling point
    screen.tap("hButtonContact");
    // The delegate's name is built from the string resource with first name and surname, for
    // selling point PH69002.
    assertShows(text(R.string.contact_delegate_name, "Julie", "Bernard"));
  }

  @Test
  public void aTakenEmailOrAnUnknownSellingPointIsRefused()
  {
    screen.tap("rsValidateButton").tap("lCreateAccount");
    screen.type("rName", "Claire").type("rSurname", "Martin").type("rEmail", "demo@nuxe.test").type("rPassword", "secret12")
        .type("rSellingPoint", "PH75001").tap("rValidateButton");
    // This is the email that logInFrance uses, so registration is refused with the backend's own
    // message, which is not a string resource.
    assertShows("An account already exists for demo@nuxe.test.");
    // Back closes the message and keeps the typed fields, so only the email and the selling point
    // change, and this second refusal comes from the unknown selling point alone.
    screen.back().type("rEmail", "new@nuxe.test").type("rSellingPoint", "XX000").tap("rValidateButton");
    assertShows(text(R.string.create_user_selling_point_error_message));
  }

  @Test
  public void aLostPasswordIsSentByEmail()
  {
    // The dialog's field is addressed by its class name and its confirm button by the platform id.
    screen.tap("rsValidateButton").tap("lLostPassword").type("EditText", "demo@nuxe.test").tap("android:button1");
    assertShows(text(R.string.lost_password_success_message));
    // Opened again, the dialog's field is empty, so confirming gives the empty-email message.
    screen.back().tap("lLostPassword").tap("android:button1");
    assertShows(text(R.string.lost_password_error_empty_email_message));
  }

  @Test
  public void aSavedSessionResumesAtLaunchAndOfflineTheLoginShows()
  {
    logInFrance();
    screen.quit();
    screen = new Screen().launch(null);
    // With the backend up, a fresh launch resumes the saved session straight onto the home screen.
    assertShows("Claire Martin");

    screen.quit();
    BackendServer.stop();
    screen = new Screen().launch(null);
    // With the backend stopped, the relaunch falls back to the login screen.
    assertTrue(screen.shows("lValidateButton"));
  }

}
