package com.ixvibex.mynuxeacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.fragment.GamesFragment;
import com.ixvibex.mynuxeacademy.tools.Tools;

import org.junit.Test;

import device.Screen;

/**
 * Job 16: each theme's games played to the end with their own input, the theme score stored and the next theme
 * unlocked on the Play map; a wrong answer lowers the score and keeps it locked.
 * The themes before the one played are given as already won.
 */
public class GamesTest
    extends Jobs
{

  @Test
  public void brandUnlocksAntiAgeing()
  {
    openTheme(false, null, -1);
    spell("oil");
    // the device turned after the first word: the game goes on at the second
    screen.rotate();
    tutorial();
    spell("serum", "mask");
    nextGame();
    trueFalse(true, false, true);
    nextGame();
    sortBrandItems();
    assertEquals("[101, 102, 103]", setting("gameTutorialDone"));
    assertThemeScoreUnlocks("{-1=100}", "pButtonAntiAgeContainer");
  }

  @Test
  public void antiAgeingUnlocksHydration()
  {
    openTheme(false, "{-1=100}", 2);
    drag("antiAgeImage1", "antiAgeText1");
    drag("antiAgeImage4", "antiAgeText2");
    drag("antiAgeImage3", "antiAgeText3");
    drag("antiAgeImage2", "antiAgeText4");
    nextGame();
    final ListView list = (ListView) on("antiAge2List");
    final int[] skins = { 2, 1, 3, 1 };
    for (int row = 0; row < skins.length; row++)
    {
      list.setSelection(row);
      screen.idle().pick(list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(id("antiAgeSpinnerAnswer")), skins[row]);
    }
    list.setSelection(skins.length);
    screen.idle().tap(on("antiAge2Button"));
    nextGame();
    // memory: the cards are dealt at random, so pairs are turned until each card is matched (its faces hidden)
    final ViewGroup cards = (ViewGroup) on("layoutContent");
    for (int first = 0; first < cards.getChildCount(); first++)
    {
      for (int second = first + 1; second < cards.getChildCount() && matched(cards.getChildAt(first)) == false; second++)
      {
        if (matched(cards.getChildAt(second)) == false)
        {
          screen.tap(cards.getChildAt(first)).waitFor(1000).tap(cards.getChildAt(second)).waitFor(5000);
        }
      }
    }
    nextGame();
    for (int question = 0; question < 2; question++)
    {
      screen.waitFor(2500);
      drag(rightProduct("iv_product_left", "iv_product_right"), "iv_checkout_client");
    }
    assertThemeScoreUnlocks("{-1=100, 2=100}", "pButtonHydratationContainer");
  }

  @Test
  public void hydrationUnlocksSunCare()
  {
    openTheme(false, "{-1=100, 2=100}", 3);
    trueFalse(false, true, true);
    nextGame();
    for (final int layer : new int[] { 3, 1, 4, 2 })
    {
      drag("hydratationQues", "hydratationText" + layer);
    }
    nextGame();
    for (int sentence = 0; sentence < 10; sentence++)
    {
      View shown = null;
      for (int slot = 5; slot >= 1; slot--)
      {
        shown = on("hydratation3Quest" + slot).getVisibility() == View.VISIBLE ? on("hydratation3Quest" + slot) : shown;
      }
      screen.drag(shown, on("fresh".equals(shown.getTag()) ? "hydratation3FreshLayout" : "hydratation3WonderLayout")).waitFor(1500);
    }
    nextGame();
    tapEach("sellingChoiceImage", 1, 2, 3, 1, 2);
    assertThemeScoreUnlocks("{-1=100, 2=100, 3=100}", "pButtonSolaireContainer");
  }

  @Test
  public void sunCareUnlocksDryOils()
  {
    openTheme(false, "{-1=100, 2=100, 3=100}", 8);
    // a filled slot dropped on itself, then outside the slots, shows again (its word back among the others)
    screen.drag(((ViewGroup) on("questionContainer")).getChildAt(0), on("response1")).waitFor(1000);
    screen.drag(on("response1"), on("response1")).waitFor(1000);
    assertTrue(on("response1").isShown());
    screen.drag(on("response1"), on("questionContainer")).waitFor(1000);
    assertTrue(on("response1").isShown());
    for (int round = 0; round < 2; round++)
    {
      final ViewGroup words = (ViewGroup) on("questionContainer");
      final String advice = withText(words, "Reapply") != null ? "Reapply every two hours" : "Avoid sun at noon";
      for (int slot = 0; slot < 4; slot++)
      {
        screen.drag(withText(words, advice.split(" ")[slot]), on("response" + (slot + 1))).waitFor(1000);
      }
      screen.waitFor(1000);
    }
    nextGame();
    trueFalse(false, true, true);
    nextGame();
    dragByQuestion("questionTextView", "Very fair", "response0", "hot after", "response2", "ski slopes", "response3", "without the sun", "response5");
    nextGame();
    for (int question = 0; question < 2; question++)
    {
      screen.waitFor(2500);
      drag(rightProduct("sun4_iv_product_left", "sun4_iv_product_middle", "sun4_iv_product_right"), "sun4_iv_checkout_client");
    }
    assertThemeScoreUnlocks("{-1=100, 2=100, 3=100, 8=100}", "pButtonSoinsProdigieuxContainer");
  }

  @Test
  public void dryOilsUnlocksSelling()
  {
    openTheme(false, "{-1=100, 2=100, 3=100, 8=100}", 9);
    trueFalse(true, false, true);
    nextGame();
    for (final String word : new String[] { "damp", "quickly", "ends" })
    {
      screen.drag(withText((ViewGroup) on("prop1").getParent(), word), on("prod2_textViewQuestion")).waitFor(2000);
    }
    nextGame();
    // the products pop up on a timer: only the oils are tapped, once each can be
    for (int step = 0; step < 100 && on("prod3_textViewResult").isShown() == false; step++)
    {
      for (final String place : new String[] { "ivPlace1", "ivPlace2", "ivPlace3" })
      {
        if (on(place).isShown() && Boolean.TRUE.equals(on(place).getTag()) && on(place).hasOnClickListeners())
        {
          screen.tap(on(place));
        }
      }
      screen.waitFor(250);
    }
    nextGame();
    dragByQuestion("ivQuestion", "cheeks", "response0", "legs", "response1", "frizz", "response2", "cuticles", "response3");
    assertThemeScoreUnlocks("{-1=100, 2=100, 3=100, 8=100, 9=100}", "pButtonTechniqueVenteContainer");
  }

  @Test
  public void sellingEndsTheThemesInEnglish()
  {
    openTheme(false, "{-1=100, 2=100, 3=100, 8=100, 9=100}", 12);
    for (final String shape : new String[] { "secondAnswerContainer", "secondAnswerContainer", "thirdAnswerContainer" })
    {
      screen.tap(on(shape)).waitFor(2000);
    }
    nextGame();
    trueFalse(true, false, true);
    nextGame();
    // the customer shows by itself after the tutorial
    screen.waitFor(5000);
    tapEach("arg", 1, 3);
    screen.waitFor(3000);
    tapEach("arg", 2, 5);
    screen.waitFor(3000);
    nextGame();
    for (final int product : new int[] { 1, 2, 3, 1, 2 })
    {
      screen.drag(on("sellingChoiceImage" + product), on("g4solutionContainer")).waitFor(3000);
    }
    nextGame();
    dragQuestionTo(2, 4, 1, 3, 5);
    assertEquals("{-1=100, 2=100, 3=100, 8=100, 9=100, 12=100}", setting("themeScore"));
    playMap();
    assertShows(text(R.string.play_message_score_unlocked));
  }

  @Test
  public void reveDeMielUnlocksAquabellaInFrench()
  {
    openTheme(true, "{-1=100, 2=100, 3=100, 8=100, 9=100, 12=100}", 11);
    trueFalse(true);
    // the device turned after the first answer: the game goes on at the second question
    screen.rotate();
    tutorial();
    trueFalse(false, true);
    nextGame();
    dragQuestionTo(1, 3, 2);
    nextGame();
    for (final int sign : new int[] { 1, 3, 4, 6, 8 })
    {
      drag("response" + sign, "imageRelative");
    }
    nextGame();
    tapEach("sellingChoiceImage", 1, 2, 3, 1, 2);
    // the dry-skin game gives 99 at most
    assertThemeScoreUnlocks("{-1=100, 2=100, 3=100, 8=100, 9=100, 11=99, 12=100}", "pButtonAquabellaContainer");
  }

  @Test
  public void aquabellaEndsTheThemesInFrench()
  {
    openTheme(true, "{-1=100, 2=100, 3=100, 8=100, 9=100, 12=100, 11=100}", 13);
    for (final String zone : new String[] { "forehead", "nose", "chin" })
    {
      screen.tap(on(zone)).waitFor(500);
    }
    nextGame();
    final RecyclerView sentences = (RecyclerView) on("recyclerView");
    for (int sentence = 0; sentence < 6; sentence++)
    {
      final View item = sentences.findViewHolderForAdapterPosition(2 * sentence).itemView;
      screen.tap(item.findViewById(id(sentence % 2 == 0 ? "answerOneTitle" : "answerTwoTitle"))).waitFor(2500);
    }
    screen.tap(on("next"));
    nextGame();
    for (final int moment : new int[] { 0, 1, 0, 1, 0, 1, 1 })
    {
      drag("questionContainer", moment == 0 ? "firstContainer" : "secondContainer");
    }
    nextGame();
    // three rounds of three texts, each onto its step; the ninth drop ends the game
    for (final String steps : new String[] { "123", "231", "311" })
    {
      for (int text = 0; text < 3; text++)
      {
        screen.drag(on(new String[] { "first", "second", "third" }[text]), on("image" + steps.charAt(text))).waitFor(1000);
      }
      screen.waitFor(500);
    }
    assertEquals("{-1=100, 2=100, 3=100, 8=100, 9=100, 11=100, 12=100, 13=100}", setting("themeScore"));
    playMap();
    assertShows(text(R.string.play_message_score_unlocked));
  }

  /** The brand's, sun care's and selling's true or false games, the device turned after the first answer, go on at the second. */
  @Test
  public void theTrueOrFalseGamesGoOnWhereTheyWereWhenTheDeviceTurns()
  {
    openTheme(false, null, -1);
    secondGame();
    trueFalse(true);
    screen.rotate();
    tutorial();
    trueFalse(false, true);
    openGames(8);
    secondGame();
    trueFalse(false);
    screen.rotate();
    tutorial();
    trueFalse(true, true);
    openGames(12);
    secondGame();
    trueFalse(true);
    screen.rotate();
    tutorial();
    trueFalse(false, true);
    assertEquals("{102=100, 802=100, 1202=100}", setting("gameScore"));
  }

  @Test
  public void aquabellaZoneFoundCountsOnce()
  {
    openTheme(true, "{-1=100, 2=100, 3=100, 8=100, 9=100, 12=100, 11=100}", 13);
    for (final String zone : new String[] { "forehead", "forehead", "nose" })
    {
      screen.tap(on(zone)).waitFor(500);
    }
    // two zones of three found: the game goes on
    assertFalse(String.valueOf(setting("gameScore")).contains("1301="));
  }

  @Test
  public void wrongAnswersLowerTheScoreAndKeepTheNextThemeLocked()
  {
    openTheme(false, null, -1);
    spell("zqoil", "serum", "mask");
    nextGame();
    trueFalse(false, true, false);
    nextGame();
    sortBrandItems();
    // two wrong letters before "oil" give 60 for that word (3 letters of 5 tried), so 86 for the game; three wrong
    // answers give 0
    assertEquals("{101=86, 102=0, 103=100}", setting("gameScore"));
    assertEquals("{-1=62}", setting("themeScore"));
    playMap();
    assertShows(text(R.string.play_message_score_locked, 62, 80));
    assertFalse(ContextCompat.getColor(screen.activity(), R.color.game_white) == petalTitleColour("pButtonAntiAgeContainer"));
  }

  /**
   * Logs the demo account in (in French or English), gives it those theme scores, and opens that theme's games as a
   * link into the app does (PlayTest taps the petals: their pixels are only drawn with native graphics, which give
   * drag and drop no surface).
   */
  private void openTheme(boolean french, String themeScores, int themeId)
  {
    screen.pick("rsLanguageSpinner", french ? 0 : 1).tap("rsValidateButton");
    screen.type("lEmail", "demo@nuxe.test").type("lPassword", "demo1234").tap("lValidateButton");
    if (themeScores != null)
    {
      Tools.setStringSetting(screen.activity(), "themeScore", themeScores);
    }
    openGames(themeId);
  }

  /** Opens that theme's games as a link into the app does, and taps the first game's tutorial away. */
  private void openGames(int themeId)
  {
    final Bundle theme = new Bundle();
    theme.putInt("extras_theme", themeId);
    screen.quit();
    screen = new Screen().launch(new Intent().putExtra("extras_fragment", GamesFragment.class).putExtra("extras_bundle", theme));
    tutorial();
  }

  /** From the games, back home, then the Play map (in French, through the hub's games row). */
  private void playMap()
  {
    screen.back().waitFor(1000).tap("hButtonPlay");
    if ("fr".equals(setting("language")))
    {
      screen.tapText(text(R.string.game_challenge_game_button));
    }
    screen.waitFor(1000);
  }

  /** Waits for the game page's tutorial, then taps it away. */
  private void tutorial()
  {
    screen.waitFor(1500).tap("layoutTutorial").waitFor(1000);
  }

  /** Swipes to the theme's second game, and taps its tutorial away. */
  private void secondGame()
  {
    ((ViewPager) screen.view("gPager")).setCurrentItem(1);
    tutorial();
  }

  /** The pager shows the next game 7 s after a game ends. */
  private void nextGame()
  {
    screen.waitFor(7000);
    tutorial();
  }

  /** The brand's word game: each word's letters typed, then the time the game takes to show the next word. */
  private void spell(String... words)
  {
    for (final String word : words)
    {
      for (final char letter : word.toCharArray())
      {
        screen.type(on("g1FocusableView"), String.valueOf(letter));
      }
      screen.waitFor(3000);
    }
  }

  /** The brand's sorting game, each item to its side. */
  private void sortBrandItems()
  {
    for (int item = 1; item <= 6; item++)
    {
      drag("g3Item" + item, item % 2 == 1 ? "g3true" : "g3False");
    }
  }

  /** The games that take the question onto the answer's container, for each question in turn. */
  private void dragQuestionTo(int... answers)
  {
    for (final int answer : answers)
    {
      screen.drag(on("questionContainer"), on("responseContainer" + answer)).waitFor(2000);
    }
  }

  private void trueFalse(boolean... answers)
  {
    for (final boolean answer : answers)
    {
      screen.tap(on(answer ? "g2Btntrue" : "g2BtnFalse")).waitFor(1500);
    }
  }

  private void tapEach(String idPrefix, int... numbers)
  {
    for (final int number : numbers)
    {
      screen.tap(on(idPrefix + number)).waitFor(2000);
    }
  }

  private void drag(String from, String to)
  {
    screen.drag(on(from), on(to)).waitFor(1500);
  }

  /** Drags the question, as many times as there are answers, onto the answer that the question's text calls for. */
  private void dragByQuestion(String question, String... textsAndAnswers)
  {
    for (int round = 0; round < textsAndAnswers.length / 2; round++)
    {
      final String text = ((TextView) on(question)).getText().toString();
      for (int index = 0; index < textsAndAnswers.length; index += 2)
      {
        if (text.contains(textsAndAnswers[index]))
        {
          screen.drag(on(question), on(textsAndAnswers[index + 1]));
        }
      }
      screen.waitFor(1500);
    }
  }

  /** The product the customer asks for, the one the game tags 0. */
  private String rightProduct(String... products)
  {
    for (final String product : products)
    {
      if (Integer.valueOf(0).equals(on(product).getTag()) && on(product).getVisibility() == View.VISIBLE)
      {
        return product;
      }
    }
    throw new IllegalStateException("No right product shown");
  }

  /** The theme score is stored; on the Play map, the next theme's petal has the white title of an unlocked theme. */
  private void assertThemeScoreUnlocks(String themeScores, String nextPetal)
  {
    assertEquals(themeScores, setting("themeScore"));
    playMap();
    assertEquals(ContextCompat.getColor(screen.activity(), R.color.game_white), petalTitleColour(nextPetal));
  }

  private int petalTitleColour(String petal)
  {
    return ((TextView) ((ViewGroup) screen.view(petal)).getChildAt(0)).getCurrentTextColor();
  }

  private String setting(String name)
  {
    return Tools.getSettings(screen.activity()).get(name);
  }

  /** A memory card is matched once both its faces are hidden. */
  private static boolean matched(View card)
  {
    return ((ViewGroup) card).getChildAt(0).getVisibility() == View.GONE && ((ViewGroup) card).getChildAt(1).getVisibility() == View.GONE;
  }

  private static View withText(ViewGroup group, String text)
  {
    for (int index = 0; index < group.getChildCount(); index++)
    {
      if (group.getChildAt(index) instanceof TextView && text.contentEquals(((TextView) group.getChildAt(index)).getText()))
      {
        return group.getChildAt(index);
      }
    }
    return null;
  }

  private int id(String name)
  {
    return screen.activity().getResources().getIdentifier(name, "id", screen.activity().getPackageName());
  }

  /** The view with that id name on the game page the pager shows (the pages next to it hold the same ids). */
  private View on(String idName)
  {
    final ViewPager pager = (ViewPager) screen.view("gPager");
    for (int index = 0; index < pager.getChildCount(); index++)
    {
      final View page = pager.getChildAt(index);
      if (page.getLeft() == pager.getScrollX() && page.findViewById(id(idName)) != null)
      {
        return page.findViewById(id(idName));
      }
    }
    throw new IllegalStateException("No view \"" + idName + "\" on the game page");
  }

}
