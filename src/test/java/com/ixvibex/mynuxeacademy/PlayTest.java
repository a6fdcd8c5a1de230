/*
 * Drives the app under Robolectric with native graphics. Each test logs in, taps the Play button
 * and then checks what shows, either by id name or by the exact text of a string resource. Every
 * tap, back and waitFor ends by idling the main thread until it stays quiet, so each assertion
 * sees the screen the last step left. The offline test changes the shadowed network and then stops
 * the backend. The map tests write settings through Tools before opening Play.
 */
package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvibex.mynuxeacademy.tools.Tools;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/** Jobs 14 and 15: the Play hub (language fr) and the Play map (other languages); a petal checks its pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest
    extends Jobs
{

  @Test
  public void theFrenchHubOpensTheGamesTheChallengesTheNewsAndTheQuiz()
  {
    // tapText needs the exact text a TextView shows, so each row is found through the app's own
    // string, and back() returns to the hub before the next row is tapped.
    logInFrance().tap("hButtonPlay").tapText(text(R.string.game_challenge_game_button));
    assertTrue(screen.shows("pButtonBrandContainer"));
    screen.back().tapText(text(R.string.game_challenge_challenge_button));
    assertShows("Ma vitrine");
    screen.back().tapText(text(R.string.new_of_the_moment));
    assertShows(text(R.string.pdp_title));
    screen.back().tapText(text(R.string.quiz));
    assertShows("Je participe");
  }

  @Test
  public void offlineOrWhenTheServerFailsTheQuizRowIsHidden()
  {
    logInFrance();
    final Context context = RuntimeEnvironment.getApplication();
    // The active network is kept here so it can be put back later; a null one makes the device
    // look offline, and the broadcast tells the app's connectivity receivers.
    final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo network = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    screen.idle().tap("hButtonPlay");
    // texts() writes a view's text, two spaces and its id name in angle brackets, so this checks
    // the news row is shown as a title while the quiz row is absent.
    assertShows(text(R.string.new_of_the_moment) + "  <title>");
    assertFalse(screen.texts().contains(text(R.string.quiz)));

    shadowOf(connectivity).setActiveNetworkInfo(network);
    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // With the network back, the quiz request now fails at the stopped backend, which hides the
    // row the same way.
    BackendServer.stop();
    screen.back().waitFor(1000).tap("hButtonPlay");
    assertShows(text(R.string.new_of_the_moment) + "  <title>");
    assertFalse(screen.texts().contains(text(R.string.quiz)));
  }

  @Test
  public void inEnglishTheMapShowsItsTutorialOnceAndTheBrandPetalOpensItsGames()
  {
    logInEnglish(1).tap("hButtonPlay");
    // tTextTop only shows with the tutorial; it stays gone after a brand game and back, so the
    // tutorial shows once.
    assertTrue(screen.shows("tTextTop"));
    screen.tap("pTutorial");
    assertFalse(screen.shows("tTextTop"));
    screen.tap("pButtonBrandContainer");
    assertShows("Brand  <fragmentTitle>");
    screen.back();
    assertTrue(screen.shows("pButtonBrandContainer"));
    assertFalse(screen.shows("tTextTop"));
  }

  @Test
  public void aPetalOpensOnlyOnceThePreviousThemeScoredAtLeast80AndInDutchOnlyTheBrandOne()
  {
    logInEnglish(1);
    // The scores give 80 and 79, so the locked message is expected with 79 of the 80 needed;
    // tapping hydration keeps the map's footer on screen, while anti-ageing opens.
    Tools.setStringSetting(screen.activity(), "themeScore", "{-1=80, 2=79}");
    screen.tap("hButtonPlay").tap("pTutorial");
    assertShows(text(R.string.play_message_score_locked, 79, 80));
    screen.tap("pButtonHydratationContainer");
    assertTrue(screen.shows("pFooter"));
    screen.tap("pButtonAntiAgeContainer");
    assertShows("Anti-ageing  <fragmentTitle>");

    screen.back().back().waitFor(1000);
    // Two backs and a second leave Play; with nl every theme reads as unlocked, yet anti-ageing
    // still leaves the map in place.
    Tools.setStringSetting(screen.activity(), "language", "nl");
    screen.tap("hButtonPlay");
    assertShows("Well done, every theme is unlocked!");
    screen.tap("pButtonAntiAgeContainer");
    assertTrue(screen.shows("pFooter"));
  }

}
