package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import device.Screen;

/**
 * The jobs are run as a user runs them: the backend stand-in started afresh, the app launched, views tapped by their
 * id name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Jobs
{

  protected Screen screen;

  @Before
  public void startBackendAndApp()
  {
    Screen.startBackend();
    screen = new Screen().launch(null);
  }

  /** Ends the backend, and the singletons of the app's process, which Robolectric keeps from one test to the next. */
  @After
  public void stopBackendAndProcess()
      throws ReflectiveOperationException
  {
    BackendServer.stop();
    screen.quit();
    for (final Class<?> singleton : new Class<?>[] { DataManager.class, NuxeAcademyServices.class, LocalBroadcastManager.class, GcmNetworkManager.class })
    {
      final Field instance = singleton.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
    final Field bitmapDownloaders = BitmapDownloader.class.getDeclaredField("instances");
    bitmapDownloaders.setAccessible(true);
    bitmapDownloaders.set(null, null);
  }

  /** From the first screen, region France in French, logs the demo account in. */
  protected Screen logInFrance()
  {
    screen.pick("rsLanguageSpinner", 0).tap("rsValidateButton");
    screen.type("lEmail", "demo@nuxe.test").type("lPassword", "demo1234").tap("lValidateButton");
    assertShows("hWelcomeMessage");
    return screen;
  }

  /** From the first screen, that region (not France) in English, logs the other regions' demo account in. */
  protected Screen logInEnglish(int region)
  {
    screen.pick("rsLanguageSpinner", 1).pick("rsRegionSpinner", region).tap("rsValidateButton");
    screen.type("loName", "Anna").type("loSurname", "Muller").type("loCode", "4321").type("loEmail", "anna@nuxe.test").tap("loValidateButton");
    assertShows("Anna Muller");
    return screen;
  }

  /** From the first screen, region France, registers a new account (no points, no voucher) and logs it in. */
  protected Screen createAccountAndLogIn()
  {
    screen.tap("rsValidateButton").tap("lCreateAccount");
    screen.type("rName", "Léa").type("rSurname", "Durand").type("rEmail", "lea@nuxe.test").type("rPassword", "secret12")
        .type("rSellingPoint", "PH75001").tap("rValidateButton");
    return screen.back().type("lEmail", "lea@nuxe.test").type("lPassword", "secret12").tap("lValidateButton");
  }

  /** The app's own text of that string resource, in the language the app now shows. */
  protected String text(int stringId, Object... formatArgs)
  {
    return formatArgs.length == 0 ? screen.activity().getString(stringId) : screen.activity().getString(stringId, formatArgs);
  }

  /** Taps the shown view with that id name that shows that text (a row of a list: other views may show it too). */
  protected Screen tapRow(String idName, String text)
  {
    for (int index = 0; ; index++)
    {
      final View row = screen.view(idName + "#" + index);
      if (text.contentEquals(((TextView) row).getText()))
      {
        return screen.tap(row);
      }
    }
  }

  /** What the app asked to open outside itself last. */
  protected Intent newestOutside()
  {
    return screen.outside.get(screen.outside.size() - 1);
  }

  /** The error that field shows. */
  protected String error(String field)
  {
    return String.valueOf(((EditText) screen.view(field)).getError());
  }

  /** A red picture of that size, as the gallery gives it (a PNG in the app's cache folder). */
  protected static File picture(int width, int height)
      throws IOException
  {
    final File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    try (FileOutputStream output = new FileOutputStream(file))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    return file;
  }

  protected void assertShows(String text)
  {
    final String texts = screen.texts();
    assertTrue("\"" + text + "\" not on screen:\n" + texts, texts.contains(text));
  }

}
