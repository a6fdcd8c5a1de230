package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.net.URI;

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
    openQuiz().tap("quizAnswer1").tap("quizAnswer2").tap("quizAnswer2");
    assertShows("Bravo, vous êtes la première gagnante : 10 étoiles et un cadeau !");
    assertShows("Good answers: 3/3");
    screen.tap("quizFillAccount");
    assertShows("[12 rue des Lilas]  <address>");
  }

  @Test
  public void aWrongAnswerLosesAndBackLeavesTheResultForTheHubWhereTheQuizIsPlayed()
  {
    openQuiz().tap("quizAnswer1").tap("quizAnswer1").tap("quizAnswer2");
    assertShows("Dommage, retentez votre chance au prochain quiz.");
    assertShows("Good answers: 2/3");
    assertFalse(screen.shows("quizFillAccount"));
    screen.back();
    assertFalse(screen.shows("quizResult"));
    screen.back().waitFor(1000).tap("hButtonPlay");
    assertShows("Already played  <subTitle>");
    screen.tapText("Quiz");
    assertShows("Games  <title>");
  }

  @Test
  public void anAnswerNotSentIsSentAgainByTheScheduledTask()
      throws IOException
  {
    openQuiz().tap("quizAnswer1").tap("quizAnswer2");
    BackendServer.stop();
    screen.tap("quizAnswer2");
    assertShows("Your quiz answers could not be sent. They will be sent later.");
    screen.tap("android:button1");
    assertFalse(screen.shows("quizQuestion"));
    // the server comes back, without the answer; the task sends it at the end of its back-off
    BackendServer.start(URI.create(System.getProperty("nuxeacademy.baseUrl")).getPort());
    screen.back().waitFor(1000).tap("hButtonPlay");
    assertFalse(screen.texts().contains("Already played"));
    screen.waitFor(30_000).back().waitFor(1000).tap("hButtonPlay");
    assertShows("Already played  <subTitle>");
  }

  private Screen openQuiz()
  {
    logInFrance().tap("hButtonPlay").tapText("Quiz").tap("quizParticipate").tap("quizStart");
    return screen;
  }

}
