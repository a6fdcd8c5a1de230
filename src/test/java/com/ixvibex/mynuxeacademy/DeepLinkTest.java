/*
 * Launches MainActivity again with an intent after the French demo user has logged in and quit,
 * and checks which screen opens. Each test replaces the shared screen with a new one started from
 * that intent.
 */
package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixvibex.mynuxeacademy.fragment.ChallengeDetailFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import device.Screen;

/** Job 30: an intent to MainActivity names a fragment of the app to open, or asks for the quiz. */
public class DeepLinkTest
    extends Jobs
{

  @Test
  public void aFragmentOfTheAppNamedByTheIntentOpensOnTopOfTheFirstScreen()
  {
    logInFrance().quit();
    final Bundle bundle = new Bundle();
    // The bundle gives the opened fragment the id of the business object to show.
    bundle.putInt("extras_business_object_id", 2);
    screen = new Screen().launch(new Intent().putExtra("extras_fragment", ChallengeDetailFragment.class).putExtra("extras_bundle", bundle));
    assertShows("Montrez-nous votre coin conseil.");
    screen.back();
    // Back from the opened fragment, Home is under it.
    assertShows(text(R.string.home_welcome_message, "Claire Martin"));
  }

  @Test
  public void aFragmentFromOutsideTheAppIsIgnored()
  {
    logInFrance().quit();
    // The support library's Fragment is not one of the app's fragments, so Home is shown instead.
    screen = new Screen().launch(new Intent().putExtra("extras_fragment", Fragment.class));
    assertShows(text(R.string.home_welcome_message, "Claire Martin"));
  }

  @Test
  public void theLoadQuizThenLaunchActionOpensTheQuiz()
  {
    final Intent intent = new Intent("loadQuizThenLaunch");
    // The package manager resolves the loadQuizThenLaunch action to MainActivity.
    assertEquals(MainActivity.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    logInFrance().quit();
    screen = new Screen().launch(intent);
    assertShows("Le quiz du mois");
    assertTrue(screen.shows("quizParticipate"));
  }

}
