/*
 * Logs in as the French demo account and opens the news of the moment from the Play screen, then
 * the PDP intro and its form. The form is answered by tapping tiles by position, and each answer
 * waits for the fade to the next question. The resulting profile is read as the solid colour of
 * the "image" view's GradientDrawable and compared with the morning and evening colours. The tests
 * also check that back and reset move between the form and the intro as expected, and that back is
 * blocked while the profile is loading.
 */
package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import org.junit.Test;

/** Jobs 28 and 29: the news of the moment opens the PDP intro, whose button opens the "parfum des possibles" form. */
public class PdpTest
    extends Jobs
{

  /**
   * ARGB colours that the profile image is filled with, and the only way these tests tell the two
   * profiles apart.
   */
  private static final int MORNING = 0xFFF5C518, EVENING = 0xFF1F2A5C;

  @Test
  public void theNewsOfTheMomentOpensThePdpIntroThenTheForm()
  {
    logInFrance().tap("hButtonPlay").tapText(text(R.string.new_of_the_moment));
    // Each text is checked together with the id name of the view that shows it.
    assertShows(text(R.string.pdp_title) + "  <title>");
    assertShows(text(R.string.pdp_description) + "  <description>");
    screen.tap("button");
    assertTrue(screen.activity() instanceof PdpIntroActivity);
    assertShows(text(R.string.pdp_title) + "  <fragmentTitle>");
    screen.tap("pdpIntroStart");
    assertTrue(screen.activity() instanceof FormActivity);
    assertShows("Quand vous sentez-vous le plus en forme ?");
  }

  @Test
  public void moreMorningAnswersGiveTheMorningProfileWhoseVisualsSwitchThenResetLeadsBackToTheIntro()
  {
    openForm();
    answer(0);
    assertShows("Quelle note vous attire ?");
    // After one answer, the form shows the second of three questions.
    assertShows("2/3");
    screen.back();
    // Back on question two returns to question one without leaving the form, so the next three
    // answers are made again from the start.
    assertShows("Quand vous sentez-vous le plus en forme ?");
    answer(0);
    answer(0);
    assertShows("Votre moment pour vous ?");
    // The answers are at positions 0, 0 and 1, so two of three are at position 0, and the test
    // expects the morning profile.
    answer(1);
    assertTrue(screen.shows("loadingProfile"));
    // A loading view shows first, and the profile appears within the 5000 ms wait.
    screen.waitFor(5000);
    assertEquals(MORNING, colourOf("image"));
    // Each tap on the animation switches the image between the two colours, morning to evening and
    // back.
    screen.tap("lottieView").waitFor(500);
    assertEquals(EVENING, colourOf("image"));
    screen.tap("lottieView").waitFor(500);
    assertEquals(MORNING, colourOf("image"));

    // Cancel keeps the form and closes the confirmation, while resetForm returns to the intro.
    screen.tap("reset").tap("cancel");
    assertTrue(screen.activity() instanceof FormActivity);
    assertTrue(screen.shows("resetForm") == false);
    screen.tap("reset").tap("resetForm");
    assertTrue(screen.activity() instanceof PdpIntroActivity);
    assertTrue(screen.shows("pdpIntroStart") && screen.shows("resetForm") == false);
  }

  @Test
  public void backIsBlockedWhileProfilingAndWorksAfterOnTheEveningProfile()
  {
    openForm();
    answer(1);
    // The answers at positions 1, 0 and 1 give two at position 1, and the test expects the evening
    // profile.
    answer(0);
    answer(1);
    // Back is pressed twice, 2 s apart, while the profile loads, and neither press leaves the
    // form.
    screen.back().waitFor(2000).back();
    assertTrue(screen.activity() instanceof FormActivity);
    assertTrue(screen.shows("loadingProfile"));
    // The profile appears after 3 s more, 5 s in all, as in the morning test.
    screen.waitFor(3000);
    assertEquals(EVENING, colourOf("image"));
    // Once the profile is shown, back is no longer blocked and returns to the intro.
    screen.back();
    assertTrue(screen.activity() instanceof PdpIntroActivity);

    // back on the first question leaves the form
    screen.tap("pdpIntroStart").back();
    assertTrue(screen.activity() instanceof PdpIntroActivity);
  }

  private void openForm()
  {
    logInFrance().tap("hButtonPlay").tapText(text(R.string.new_of_the_moment)).tap("button").tap("pdpIntroStart");
  }

  /** Taps the answer tile at that position, and lets the question fade out and the next one in. */
  private void answer(int position)
  {
    screen.tap("anwerContainer#" + position).waitFor(500);
  }

  private int colourOf(String idName)
  {
    // The cast throws ClassCastException if the image's drawable is not a GradientDrawable, and
    // the default colour of its colour list is what the tests compare.
    return ((GradientDrawable) ((ImageView) screen.view(idName)).getDrawable()).getColor().getDefaultColor();
  }

}
