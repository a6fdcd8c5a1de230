/*
 * Runs a timed tap game. Products from the game data appear one at a time in three slots, and the
 * player taps the ones listed as correct responses before each slides away on its own.
 * onRetrieveBusinessObjects loads the data, onFulfillDisplayObjects parses it into lists and a
 * shuffled productOrder, and startGame posts myRunnable, which puts the next product in a free
 * slot and reposts itself after a random delay. Each shown product is either tapped (onClick) or
 * timed out by its slot's CustomRunnable, and both routes end in dismissProduct. checkEndOfGame
 * saves and shows the score once dismissCount reaches allQuestionCount and productOrder is empty.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_prod_game_3)
public final class Prod3Fragment
    extends NuxeAcademyFragment
    implements
      View.OnClickListener,
      NuxeAcademyFragment.OnDismissProductListener
{

  /**
   * Next-product delays run from MIN_RANDOM_TIME inclusive to MAX_RANDOM_TIME exclusive. The max
   * must stay above the min, or Random.nextInt throws.
   */
  private static int MAX_RANDOM_TIME = 2200;
  private static int MIN_RANDOM_TIME = 1200;
  /**
   * Used for every slide, pop, shake and pulse, and also as the vibration length on a wrong tap.
   */
  private static int ANIM_TIME = 700;
  /**
   * A shown product stays DELAY_TIME plus ANIM_TIME, 4700 ms, before its slot's CustomRunnable
   * slides it away.
   */
  private static int DELAY_TIME = 4000;

  private int gameId;

  private int themeId;

  private int indexGame;

  private ImageView ivPlace1, ivPlace2, ivPlace3;

  private TextView tvPlace1, tvPlace2, tvPlace3;

  private ImageView imageScore, imageScoreFull;

  private TextView currentScore;

  private LinearLayout gameContainer;

  /**
   * These are floats so that the score division in the pulse and in checkEndOfGame is not integer
   * division.
   */
  private float totalGoodAnswers;

  /**
   * Counts the correct products, not all products, so the score is the share of correct products
   * tapped. Wrong taps never lower it.
   */
  private float totalResponses;

  private List<String> responses;

  private List<String> questions;

  /**
   * Each tap or timeout adds one to dismissCount, so reaching this count means every product has
   * left the screen.
   */
  private int allQuestionCount;

  private int dismissCount;

  private List<String> texts;

  private JSONObject dataObject;

  private RelativeLayout layoutResult;

  private TextView textViewResult;

  private ClipDrawable maskDrawable;

  /**
   * Holds indices into questions and texts in shuffled order. updateGame reads its head and
   * displayProduct removes it once shown, so this list empties as products appear, before
   * dismissCount fills.
   */
  private List<Integer> productOrder;

  /**
   * Timeout for one slot: when it fires, the product in that slot goes through dismissProduct with
   * anim false, with no score change. The fragment keeps one instance per slot, in runnable1 to
   * runnable3, so a tap can cancel it.
   */
  private static class CustomRunnable
      implements Runnable
  {

    private final View view;

    private final TextView tv;

    private final NuxeAcademyFragment.OnDismissProductListener listener;

    public CustomRunnable(final View view, final TextView tv, NuxeAcademyFragment.OnDismissProductListener listener)
    {
      this.view = view;
      this.tv = tv;
      this.listener = listener;
    }

    @Override
    public void run()
    {
      // isAnswerRight is null here, but dismissProduct only unboxes it when anim is true, so this
      // path never reads it.
      listener.dismissProduct(view, tv, false, null);
    }
  }

  /**
   * Replaced each time a product is put in slot 1, so onClick always cancels the instance
   * currently pending.
   */
  private CustomRunnable runnable1;

  private CustomRunnable runnable2;

  private CustomRunnable runnable3;

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    // The theme and game position are fixed here. indexGame is also compared with
    // GamesFragment.getCurrentPage in checkEndOfGame.
    themeId = 9;
    indexGame = 2;
    JSONObject rawData = DataManager.getInstance().loadDataForGame(themeId, indexGame);
    // gameId and themeId together are the key the score is saved under.
    gameId = rawData.optInt("id");
    dataObject = rawData;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // set texts
    currentScore.setText(getString(R.string.current_score) + " : 0%");

    // Level 10000 shows the whole clip drawable, matching the 0% text. The level drops as the
    // score rises.
    maskDrawable.setLevel(10000);
    // responses holds the asset names of correct products. questions and texts are read with the
    // same product index, so their entries must line up.
    final JSONArray jsonArrayResponses = (JSONArray) dataObject.opt("responses");
    final JSONArray jsonArrayQuestions = (JSONArray) dataObject.opt("questions");
    final JSONArray jsonArrayTexts = (JSONArray) dataObject.opt("texts");

    responses = new ArrayList<String>();
    questions = new ArrayList<String>();
    texts = new ArrayList<String>();
    productOrder = new ArrayList<Integer>();
    for (int i = 0; i < jsonArrayResponses.length(); i++)
    {
      responses.add(jsonArrayResponses.optString(i));
    }

    totalResponses = responses.size();
    totalGoodAnswers = 0;

    for (int i = 0; i < jsonArrayQuestions.length(); i++)
    {
      questions.add(jsonArrayQuestions.optString(i));
    }
    // Example: 3 questions give productOrder [0, 1, 2], which the shuffle may turn into [2, 0, 1].
    allQuestionCount = questions.size();
    for (int i = 0; i < allQuestionCount; i++)
    {
      productOrder.add(i);
    }
    Collections.shuffle(productOrder);
    for (int i = 0; i < jsonArrayTexts.length(); i++)
    {
      texts.add(jsonArrayTexts.optString(i));
    }
  }

  /**
   * Only the three slot images get this listener, and only after their slide-in ends. The tapped
   * slot's pending timeout is cancelled first so it cannot dismiss the same product a second time.
   */
  @Override
  public void onClick(View v)
  {
    // dismiss pressed item
    TextView tv = null;
    if (v == ivPlace1)
    {
      tv = tvPlace1;
      getHandler().removeCallbacks(runnable1);
    }
    else if (v == ivPlace2)
    {
      tv = tvPlace2;
      getHandler().removeCallbacks(runnable2);
    }
    else if (v == ivPlace3)
    {
      tv = tvPlace3;
      getHandler().removeCallbacks(runnable3);
    }
    // The tag is the Boolean set by displayProduct before the listener was installed, so it is
    // never null here.
    dismissProduct(v, tv, true, (Boolean) v.getTag());
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View v)
  {
    v.setBackgroundResource(R.drawable.prodgame_background);
    ivPlace1 = (ImageView) v.findViewById(R.id.ivPlace1);
    ivPlace2 = (ImageView) v.findViewById(R.id.ivPlace2);
    ivPlace3 = (ImageView) v.findViewById(R.id.ivPlace3);
    tvPlace1 = (TextView) v.findViewById(R.id.tvPlace1);
    tvPlace2 = (TextView) v.findViewById(R.id.tvPlace2);
    tvPlace3 = (TextView) v.findViewById(R.id.tvPlace3);
    currentScore = (TextView) v.findViewById(R.id.currentScore);
    gameContainer = (LinearLayout) v.findViewById(R.id.GameContainer);
    layoutResult = (RelativeLayout) v.findViewById(R.id.prod3_layoutResult);
    textViewResult = (TextView) v.findViewById(R.id.prod3_textViewResult);
    // Slots start hidden because tryToPutProduct treats INVISIBLE as a free slot.
    ivPlace1.setVisibility(View.INVISIBLE);
    ivPlace2.setVisibility(View.INVISIBLE);
    ivPlace3.setVisibility(View.INVISIBLE);
    tvPlace1.setVisibility(View.INVISIBLE);
    tvPlace2.setVisibility(View.INVISIBLE);
    tvPlace3.setVisibility(View.INVISIBLE);
    imageScoreFull = (ImageView) v.findViewById(R.id.imageScoreFull);
    imageScore = (ImageView) v.findViewById(R.id.imageScore);
    // The score image's drawable is used as a ClipDrawable, and its level tracks the score.
    maskDrawable = (ClipDrawable) imageScore.getDrawable();
  }

  public void startGame()
  {
    // Each updateGame call reposts myRunnable, so a single post keeps the game running until
    // productOrder is empty.
    getHandler().post(myRunnable);
  }

  /**
   * Removes a product from its slot in one of three ways. A right tap scores and pops it; a wrong
   * tap tints it red, shakes it and vibrates; anim false slides it down as a timeout. Each path
   * ends in an onStop that hides the views so the slot reads as free again, then counts the
   * dismissal and checks for the end.
   */
  @Override
  public void dismissProduct(final View view, final TextView tv, Boolean anim, Boolean isAnswerRight)
  {
    // remove onClick binding
    view.setOnClickListener(new View.OnClickListener() {
      // A do-nothing listener replaces the fragment so that taps during the exit animation are
      // ignored. displayProduct reinstalls the fragment after the next slide-in.
      public void onClick(View view) {
        return;
      }
    });

    if (anim)
    {
      if (isAnswerRight)
      {
        // dismiss pressed item
        totalGoodAnswers++;
        ((ImageView) view).getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.game_green), PorterDuff.Mode.MULTIPLY);
        ViewAnimator.animate(view, tv)
            .duration(ANIM_TIME)
            .scale(1.0f, 0.5f, 1.5f)
            .fadeOut()
            .onStop(new AnimationListener.Stop() {
              public void onStop() {
                // Alpha and scale are reset because the same views show the next product, and the
                // slide-in only animates translation.
                tv.setVisibility(View.INVISIBLE);
                tv.setAlpha(1f);
                tv.setScaleX(1.0f);
                tv.setScaleY(1.0f);
                view.setVisibility(View.INVISIBLE);
                view.setAlpha(1f);
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
                dismissCount++;
                // Counting happens after the animation, so the end screen waits for the last
                // product to leave.
                if (dismissCount >= allQuestionCount)
                {
                  checkEndOfGame();
                }
              }
            }).start();
        // The score text and mask update in onStart, so they change as the pulse begins, after
        // totalGoodAnswers was incremented above.
        ViewAnimator.animate(imageScore, imageScoreFull, currentScore)
            .duration(ANIM_TIME)
            .pulse()
            .onStart(new AnimationListener.Start() {
              public void onStart() {
                // Example: with 4 correct products and 2 tapped, value is 0.5, the text reads 50%
                // and the level is 10000 - 3200 = 6800. At 100% the level bottoms out at 3600.
                float value = totalGoodAnswers / totalResponses;
                currentScore.setText(getString(R.string.current_score) + " : " + Math.round(100 * value) + "%");
                maskDrawable.setLevel((int)(10000 - value * 6400));
              }
            }).start();
      }
      else
      {
        // dismiss with animation
        ((ImageView) view).getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.game_red), PorterDuff.Mode.MULTIPLY);
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(ANIM_TIME);
        ViewAnimator.animate(view, tv)
            .duration(ANIM_TIME)
            .shake()
            .fadeOut()
            .onStop(new AnimationListener.Stop()
            {
              public void onStop()
              {
                tv.setVisibility(View.INVISIBLE);
                tv.setAlpha(1f);
                view.setVisibility(View.INVISIBLE);
                view.setAlpha(1f);

                dismissCount++;
                if (dismissCount >= allQuestionCount)
                {
                  checkEndOfGame();
                }
              }
            })
            .start();
      }
    }
    else
    {
      // A timeout slides the product 200 dp down. displayProduct starts each slide-in from 200 dp,
      // so the leftover translation does not matter.
      ViewAnimator.animate(view, tv)
          .duration(ANIM_TIME)
          .dp()
          .translationY(0f, 200f)
          .onStop(new AnimationListener.Stop()
          {
            public void onStop()
            {
              view.setVisibility(View.INVISIBLE);
              tv.setVisibility(View.INVISIBLE);
              dismissCount++;
              if (dismissCount >= allQuestionCount)
              {
                checkEndOfGame();
              }
            }
          }).start();
    }
  }

  /**
   * Check the end of the game and inform user of game's result
   */
  public void checkEndOfGame()
  {
    // Every product must have been shown, not just dismissed, before the result is computed.
    if (productOrder.size() <= 0)
    {
      // Uses the same ratio as the live score; for example, 3 of 4 correct products tapped saves
      // and shows 75.
      float result = totalGoodAnswers / totalResponses;

      DataManager.getInstance().setScoreForGame(themeId, gameId, Math.round(result * 100),
          getPreferences());

      textViewResult.setText(String.format(getString(R.string.game_result), Math.round(result * 100)));
      Animation splashOut = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
      splashOut.setFillAfter(true);
      // The game fade-out and the result animation both start 500 ms after being started, so they
      // play together.
      splashOut.setStartOffset(500);
      splashOut.cancel();
      splashOut.setAnimationListener(new SimpleAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          // Once the splash-out ends, the container is hidden and detached, so its slots no longer
          // take part in layout.
          gameContainer.setVisibility(View.GONE);
          ((ViewGroup) gameContainer.getParent()).removeView(gameContainer);
        }
      });

      // display winner splash screen
      gameContainer.clearAnimation();
      gameContainer.startAnimation(splashOut);
      // The result layout is made visible at once and animated in with memory_result.
      layoutResult.setVisibility(View.VISIBLE);

      Animation winnerAnim = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
      winnerAnim.setStartOffset(500);
      winnerAnim.cancel();

      layoutResult.clearAnimation();
      layoutResult.startAnimation(winnerAnim);

      // Move on to the next game when no finished-theme alert is shown and
      // this game is the page currently displayed.
      if (!DataManager.getInstance().showFinishedThemeAlert(themeId)
          && GamesFragment.getCurrentPage() == indexGame)
      {
        GamesFragment.nextGame();
      }
    }
  }

  private final Runnable myRunnable = new Runnable()
  {
    public void run()
    {
      updateGame();
    }
  };

  /**
   * updateGame shuffles this list in place on each call, so the order in which slots are tried
   * changes each tick. Arrays.asList allows the shuffle because it only sets elements.
   */
  private List<Integer> allPlaces = Arrays.asList(1, 2, 3);

  /**
   * Update the game by a random lapse of time
   */
  private void updateGame()
  {
    if (productOrder.size() > 0)
    {
      int productIndex = productOrder.get(0);
      Collections.shuffle(allPlaces);
      // Places are tried in random order. If all three are taken, nothing is shown this tick and
      // the same product stays first in productOrder for the next tick.
      for (Integer place : allPlaces) {
        if (tryToPutProduct(place, productIndex)) {
          break;
        }
      }

      // Choice a random time for the next step of the game in milliseconds
      Random r = new Random();
      // nextInt(1000) gives 0 to 999, so the delay is 1200 to 2199 ms.
      int delay = r.nextInt(MAX_RANDOM_TIME - MIN_RANDOM_TIME) + MIN_RANDOM_TIME;
      getHandler().postDelayed(myRunnable, delay);
    }
  }

  /**
   * Fills the slot only if it is INVISIBLE, meaning free, and then schedules that slot's timeout
   * at 4700 ms: 700 ms of slide-in plus 4000 ms on screen. Returns false for a taken slot or for
   * any place outside 1 to 3.
   */
  private boolean tryToPutProduct(Integer place, Integer productIndex) {
    switch (place) {
      case 1:
        if (ivPlace1.getVisibility() == View.INVISIBLE) {
          displayProduct(ivPlace1, tvPlace1, productIndex);
          runnable1 = new CustomRunnable(ivPlace1, tvPlace1, this);
          getHandler().postDelayed(runnable1, DELAY_TIME + ANIM_TIME);
          return true;
        }
        break;
      case 2:
        if (ivPlace2.getVisibility() == View.INVISIBLE) {
          displayProduct(ivPlace2, tvPlace2, productIndex);
          runnable2 = new CustomRunnable(ivPlace2, tvPlace2, this);
          getHandler().postDelayed(runnable2, DELAY_TIME + ANIM_TIME);
          return true;
        }
        break;
      case 3:
        if (ivPlace3.getVisibility() == View.INVISIBLE) {
          displayProduct(ivPlace3, tvPlace3, productIndex);
          runnable3 = new CustomRunnable(ivPlace3, tvPlace3, this);
          getHandler().postDelayed(runnable3, DELAY_TIME + ANIM_TIME);
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Shows one product in a slot and takes it off productOrder. The tag is set before the slot
   * turns visible and before the click listener is installed, so onClick always finds a Boolean.
   */
  private void displayProduct(final View view, final TextView tv, Integer productIndex)
  {
    final String question = questions.get(productIndex);
    // The tag is true when the product's asset name is among the correct responses.
    view.setTag(responses.contains(question));
    ((ImageView) view).setImageBitmap(getBitmapFromAsset("games/" + question));
    tv.setText(texts.get(productIndex));
    // productIndex is an Integer, so this is remove(Object) and drops the value just shown, which
    // is the list's first element. Passing an int here would remove by position instead.
    productOrder.remove(productIndex);

    // translate to visibility
    view.setVisibility(View.VISIBLE);
    tv.setVisibility(View.VISIBLE);

    // display animations
    ViewAnimator.animate(view, tv)
        .duration(ANIM_TIME)
        .dp()
        .translationY(200f, 0f)
        .onStop(new AnimationListener.Stop() {
          public void onStop() {
            // A product can only be tapped once it has fully slid in.
            view.setOnClickListener(Prod3Fragment.this);
          }
        }).start();
  }

}
