/*
 * Each test reaches the quiz through openQuiz and then answers its three questions by tapping
 * answer buttons. It checks the result message the server chose, the score the quiz_score string
 * formats from right and total answers, and what the hub shows once the quiz is played. One test
 * stops the backend before the last answer and restarts it to see the answer sent later.
 */
package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import backend.BackendServer;
import device.Screen;

/** Job 17: the quiz, from the Play hub: participate, start, the answers, the result the server chose. */
public class QuizTest
    extends Jobs
{

  @Test
  public void aPerfectQuizWinsAndTheWinnerCompletesTheAccount()
  {
    // Answers 1, 2 and 2 are all right, so the score is expected as 3 of 3.
    openQuiz().tap("quizAnswer1").tap("quizAnswer2").tap("quizAnswer2");
    assertShows("Bravo, vous êtes la première gagnante : 10 étoiles et un cadeau !");
    assertShows(text(R.string.quiz_score, 3, 3));
    screen.tap("quizFillAccount");
    // Square brackets mark an EditText's text in texts(), so the account form opens with the
    // address field holding this value.
    assertShows("[12 rue des Lilas]  <address>");
  }

  @Test
  public void aWrongAnswerLosesAndBackLeavesTheResultForTheHubWhereTheQuizIsPlayed()
  {
    // Answering 1 to the second question gives 2 of 3 and no fill-account button.
    openQuiz().tap("quizAnswer1").tap("quizAnswer1").tap("quizAnswer2");
    assertShows("Dommage, retentez votre chance au prochain quiz.");
    assertShows(text(R.string.quiz_score, 2, 3));
    assertFalse(screen.shows("quizFillAccount"));
    screen.back();
    assertFalse(screen.shows("quizResult"));
    screen.back().waitFor(1000).tap("hButtonPlay");
    assertShows(text(R.string.quiz_already_done_subtitle) + "  <subTitle>");
    screen.tapText(text(R.string.quiz));
    // Once played, the hub shows the done subtitle, and tapping the quiz row leaves the game
    // button's title on screen.
    assertShows(text(R.string.game_challenge_game_button) + "  <title>");
  }

  @Test
  public void anAnswerNotSentIsSentAgainByTheScheduledTask()
  {
    openQuiz().tap("quizAnswer1").tap("quizAnswer2");
    BackendServer.stop();
    // The backend is down for the third answer, so it is not sent; android:button1 is the dialog's
    // positive button, which closes the message and the question.
    screen.tap("quizAnswer2");
    assertShows(text(R.string.quiz_not_sent_for_the_moment));
    screen.tap("android:button1");
    assertFalse(screen.shows("quizQuestion"));
    // the server comes back, without the answer; the task sends it at the end of its back-off
    Screen.startBackend();
    screen.back().waitFor(1000).tap("hButtonPlay");
    assertFalse(screen.texts().contains(text(R.string.quiz_already_done_subtitle)));
    // Right after the restart the subtitle is still absent; only after 30 s on the app's clock has
    // the answer gone through.
    screen.waitFor(30_000).back().waitFor(1000).tap("hButtonPlay");
    assertShows(text(R.string.quiz_already_done_subtitle) + "  <subTitle>");
  }

  private Screen openQuiz()
  {
    // Returns the screen on the first question; each step has already idled.
    logInFrance().tap("hButtonPlay").tapText(text(R.string.quiz)).tap("quizParticipate").tap("quizStart");
    return screen;
  }

}
