/*
 * Runs a timed drag-and-drop quiz in which each question is answered by dragging one of up to
 * three product images onto a client figure. Game data is loaded once in
 * onRetrieveBusinessObjects, and views are sized in setupView after the first layout pass. Each
 * round flows from startGame through the client, product and question entrance animations to
 * onTouch, which on a drop calls updateScore and then showResponse. showResponse's exit animations
 * end by calling startGame for the next round and then checkEndOfGame, so rounds chain through
 * animation callbacks rather than a loop. Shared state is the list of unanswered question indices,
 * the current question's position in it, the summed seconds and the count of correct drops; view
 * tags mark the correct product with 0 and wrong ones with 1.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.animation.SimpleAnimatorListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_sun_game_4)
public final class Sun4Fragment
    extends NuxeAcademyFragment
    implements View.OnTouchListener, Chronometer.OnChronometerTickListener
{
  private ImageView imageViewClient, imageViewBag, imageViewDesk, imageViewBuffer;

  private ImageView imageViewProductLeft, imageViewProductMiddle, imageViewProductRight;

  private TextView textViewQuestion, textViewProductLeft, textViewProductMiddle, textViewProductRight;

  private Chronometer chrono;

  /**
   * Touch-down point in the dragged view's own coordinates, kept so each move event can be turned
   * into an offset.
   */
  private PointF downPT = new PointF();

  /**
   * Position of the dragged view in its parent, reset after every move so that the small offsets
   * computed from downPT add up step by step.
   */
  private PointF startPT = new PointF();

  private int gameId, themeId, indexGame;

  private RelativeLayout layoutContent, layoutResult;

  private TextView textViewResult;

  private JSONArray jsonProducts, jsonQuestions;

  /**
   * Indices into jsonQuestions not yet answered; one entry is removed per drop and the game ends
   * when the list is empty.
   */
  private ArrayList<Integer> questionArray = null;

  /**
   * Position in questionArray, not in jsonQuestions, of the current question, so updateScore can
   * remove it by index.
   */
  private int randomQ = -1;

  /**
   * Slot picked for the correct product: 0 puts it on the right, 1 on the left and any higher
   * value in the middle.
   */
  private int randomP = -1;

  /**
   * Whole seconds summed over all answered rounds; this total sets the base score in
   * checkEndOfGame, and goodAnswers below sets the penalty.
   */
  private int time = 0;

  private int goodAnswers = 0;

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    // The theme and game index are fixed here; they select the data DataManager loads and the
    // theme is reused when the score is saved.
    themeId = 8;
    indexGame = 3;

    final JSONObject jsonObject = DataManager.getInstance().loadDataForGame(themeId, indexGame);

    gameId = jsonObject.optInt("id");
    jsonProducts = jsonObject.optJSONArray("products");
    jsonQuestions = jsonObject.optJSONArray("questions");

    // These keys and the raw JSON are attached to crash reports so a failure can be tied to the
    // game data in use.
    Crashlytics.setInt("ThemeId", themeId);
    Crashlytics.setInt("GameIndex", indexGame);
    Crashlytics.setInt("GameId", gameId);
    Crashlytics.setString("jsonObject", jsonObject.toString());
    Crashlytics.setString("jsonProducts", jsonProducts.toString());
    Crashlytics.setString("jsonQuestions", jsonQuestions.toString());

    // fill question array
    this.questionArray = new ArrayList<>();
    // Every question starts as unanswered; the list holds positions in jsonQuestions, so an empty
    // questions array leaves it empty and startGame returns at once.
    for (int i = 0; i < jsonQuestions.length(); ++i)
    {
      this.questionArray.add(i);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    chrono.setText("00");
    chrono.setOnChronometerTickListener(this);

    // View sizes are derived from layoutContent's width and height, which are only known after
    // layout, so setupView waits for the first global layout pass.
    layoutContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        // Removing the listener first makes setupView run once; later layout passes would
        // otherwise keep reapplying sizes and positions.
        layoutContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        setupView();
      }
    });
  }

  /**
   * Drags a product view within its parent and treats a release over the client as an answer. It
   * always returns true so the view keeps receiving the move and up events of the gesture. Hit
   * tests compare raw screen coordinates with the global visible rectangles of the parent and the
   * client.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    final int action = event.getAction();

    final Rect rectTarget = new Rect();
    final Rect rectOrigin = new Rect();
    final Rect rectParent = new Rect();
    ((RelativeLayout) v.getParent()).getGlobalVisibleRect(rectParent);
    v.getGlobalVisibleRect(rectOrigin);
    imageViewClient.getGlobalVisibleRect(rectTarget);

    switch (action)
    {
      case MotionEvent.ACTION_DOWN:
        downPT.x = event.getX();
        downPT.y = event.getY();
        startPT = new PointF(v.getX(), v.getY());
        break;

      case MotionEvent.ACTION_MOVE:
        // event.getX() is relative to the view, which earlier events have already moved, so this
        // offset is only the movement since the last event.
        PointF mv = new PointF(event.getX() - downPT.x, event.getY() - downPT.y);

        // The view follows the finger only while the finger is inside the parent's visible
        // rectangle.
        if (rectParent.contains((int) event.getRawX(), (int) event.getRawY()))
        {
          v.setX((int) (startPT.x + mv.x));
          v.setY((int) (startPT.y + mv.y));

        }

        // Hovering over the client scales the client and bag; bounceInButton and bounceOutButton
        // ignore repeat calls, so each entry and exit plays its animation once rather than on
        // every move event.
        if (rectTarget.contains((int) event.getRawX(), (int) event.getRawY()))
        {
          bounceInButton(imageViewBag);
          bounceInButton(imageViewClient);
        }
        else
        {
          bounceOutButton(imageViewBag);
          bounceOutButton(imageViewClient);
        }

        startPT = new PointF(v.getX(), v.getY());
        break;

      case MotionEvent.ACTION_UP:
        // Dropping over the client counts as an answer, with tag 0 from startGame marking the
        // correct product. The score is updated before showResponse because showResponse's
        // callbacks start the next question or end the game, and both read the updated list.
        if (rectTarget.contains((int) event.getRawX(), (int) event.getRawY()))
        {
          // check if it's the correct answer
          updateScore(((Integer) v.getTag()) == 0);
          showResponse(v);
        }
        else
        {
          // move view to its origin
          PointF p = getOriginProduct(v);
          v.animate().x(p.x).y(p.y).setDuration(250).start();
        }
        break;
    }

    return true;
  }

  @Override
  public void onChronometerTick(Chronometer chronos)
  {
    // The display shows whole seconds since the base set when the round's products appeared,
    // padded to two digits: 7 s shows as "07" and 12 s as "12".
    long elapsedMillis = SystemClock.elapsedRealtime() - chronos.getBase();
    int elapsedTimer = (int) elapsedMillis / 1000;
    if (elapsedTimer < 10)
    {
      chronos.setText("0" + elapsedTimer);
    }
    else
    {
      chronos.setText(elapsedTimer + "");
    }
  }

  /**
   * Only looks up views, sets the background and applies the fonts; sizes and positions are
   * applied later in setupView.
   */
  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    view.setBackgroundResource(R.drawable.sungame_background);

    layoutResult = (RelativeLayout) view.findViewById(R.id.sun4_layoutResult);
    textViewResult = (TextView) view.findViewById(R.id.sun4_textViewResult);

    layoutContent = (RelativeLayout) view.findViewById(R.id.sun4_rl_checkout_container);

    chrono = (Chronometer) view.findViewById(R.id.sun4_chronometer);
    setCustomFont(chrono, R.font.lcd2b);

    TextView tvTimeSec = (TextView) view.findViewById(R.id.sun4_tv_checkout_sec);
    setCustomFont(tvTimeSec, R.font.lcd2b);

    textViewQuestion = (TextView) view.findViewById(R.id.sun4_tv_checkout_question);

    imageViewDesk = (ImageView) view.findViewById(R.id.sun4_iv_checkout_desk);
    imageViewBag = (ImageView) view.findViewById(R.id.sun4_iv_checkout_bag);
    imageViewClient = (ImageView) view.findViewById(R.id.sun4_iv_checkout_client);
    imageViewBuffer = (ImageView) view.findViewById(R.id.sun4_iv_buffer_client);

    imageViewProductLeft = (ImageView) view.findViewById(R.id.sun4_iv_product_left);
    imageViewProductMiddle = (ImageView) view.findViewById(R.id.sun4_iv_product_middle);
    imageViewProductRight = (ImageView) view.findViewById(R.id.sun4_iv_product_right);

    textViewProductLeft = (TextView) view.findViewById(R.id.sun4_tv_product_left);
    textViewProductMiddle = (TextView) view.findViewById(R.id.sun4_tv_product_middle);
    textViewProductRight = (TextView) view.findViewById(R.id.sun4_tv_product_right);
  }

  /**
   * Starts one round: picks a random unanswered question, loads the correct product and one or two
   * distractors from jsonProducts into the slots, then animates the client in. The chronometer
   * starts only when the client animation ends, so the entrance time is not counted. Returns at
   * once when no question is left, which is how the final drop leads only to checkEndOfGame.
   */
  public void startGame()
  {
    // stop when no question is left
    if (this.questionArray.isEmpty())
    {
      return;
    }

    Random rand = new Random();
    randomQ = rand.nextInt(this.questionArray.size());

    // The question's "response" and each entry of "other" are used as indices into jsonProducts.
    int iQuestion = this.questionArray.get(randomQ);

    final JSONObject question = jsonQuestions.optJSONObject(iQuestion);
    final String stringQuestion = question.optString("description");
    final int response = question.optInt("response");
    final JSONArray other = question.optJSONArray("other");

    final String urlImageResponse = jsonProducts.optJSONObject(response).optString("image");
    final String titleResponse = jsonProducts.optJSONObject(response).optString("title");
    final String[] colorsResponse = jsonProducts.optJSONObject(response).optString("color").split(",");

    // place the response inside at random place
    randomP = rand.nextInt(other.length() + 1);
    textViewQuestion.setText(stringQuestion);

    // With one distractor randomP is 0 or 1 and only left and right are filled; with two it can be
    // 2 and the answer takes the middle. Example: two distractors and randomP 1 put the answer
    // left, other[0] right and other[1] in the middle.
    if (randomP == 0)
    {
      imageViewProductRight.setImageBitmap(getBitmapFromAsset("games/" + urlImageResponse));
      // Tag 0 marks the correct product; onTouch and showResponse read it back, and distractors
      // get tag 1.
      imageViewProductRight.setTag(0);
      textViewProductRight.setText(colorText(titleResponse, colorsResponse));

      // other.getInt throws JSONException when an entry is missing or not a number; the exception
      // is logged and the correct product stays in place.
      try
      {
        String urlImageOther = jsonProducts.optJSONObject(other.getInt(0)).optString("image");
        String titleOther = jsonProducts.optJSONObject(other.getInt(0)).optString("title");
        String[] colorsOther = jsonProducts.optJSONObject(other.getInt(0)).optString("color").split(",");
        imageViewProductLeft.setImageBitmap(getBitmapFromAsset("games/" + urlImageOther));
        imageViewProductLeft.setTag(1);
        textViewProductLeft.setText(colorText(titleOther, colorsOther));

        if (other.length() > 1)
        {
          urlImageOther = jsonProducts.optJSONObject(other.getInt(1)).optString("image");
          titleOther = jsonProducts.optJSONObject(other.getInt(1)).optString("title");
          colorsOther = jsonProducts.optJSONObject(other.getInt(1)).optString("color").split(",");
          imageViewProductMiddle.setImageBitmap(getBitmapFromAsset("games/" + urlImageOther));
          imageViewProductMiddle.setTag(1);
          textViewProductMiddle.setText(colorText(titleOther, colorsOther));
        }
      }
      catch (Exception ex)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Cannot retrieve products", ex);
        }
      }
    }
    else
    {
      if (randomP == 1)
      {
        imageViewProductLeft.setImageBitmap(getBitmapFromAsset("games/" + urlImageResponse));
        imageViewProductLeft.setTag(0);
        textViewProductLeft.setText(colorText(titleResponse, colorsResponse));

        try
        {
          String urlImageOther = jsonProducts.optJSONObject(other.getInt(0)).optString("image");
          String titleOther = jsonProducts.optJSONObject(other.getInt(0)).optString("title");
          String[] colorsOther = jsonProducts.optJSONObject(other.getInt(0)).optString("color").split(",");
          imageViewProductRight.setImageBitmap(getBitmapFromAsset("games/" + urlImageOther));
          imageViewProductRight.setTag(1);
          textViewProductRight.setText(colorText(titleOther, colorsOther));

          if (other.length() > 1)
          {
            urlImageOther = jsonProducts.optJSONObject(other.getInt(1)).optString("image");
            titleOther = jsonProducts.optJSONObject(other.getInt(1)).optString("title");
            colorsOther = jsonProducts.optJSONObject(other.getInt(1)).optString("color").split(",");
            imageViewProductMiddle.setImageBitmap(getBitmapFromAsset("games/" + urlImageOther));
            imageViewProductMiddle.setTag(1);
            textViewProductMiddle.setText(colorText(titleOther, colorsOther));
          }
        }
        catch (Exception ex)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Cannot retrieve products", ex);
          }
        }
      }
      else
      {
        imageViewProductMiddle.setImageBitmap(getBitmapFromAsset("games/" + urlImageResponse));
        imageViewProductMiddle.setTag(0);
        textViewProductMiddle.setText(colorText(titleResponse, colorsResponse));

        try
        {
          String urlImageOther = jsonProducts.optJSONObject(other.getInt(0)).optString("image");
          String titleOther = jsonProducts.optJSONObject(other.getInt(0)).optString("title");
          String[] colorsOther = jsonProducts.optJSONObject(other.getInt(0)).optString("color").split(",");
          imageViewProductRight.setImageBitmap(getBitmapFromAsset("games/" + urlImageOther));
          imageViewProductRight.setTag(1);
          textViewProductRight.setText(colorText(titleOther, colorsOther));

          if (other.length() > 1)
          {
            urlImageOther = jsonProducts.optJSONObject(other.getInt(1)).optString("image");
            titleOther = jsonProducts.optJSONObject(other.getInt(1)).optString("title");
            colorsOther = jsonProducts.optJSONObject(other.getInt(1)).optString("color").split(",");
            imageViewProductLeft.setImageBitmap(getBitmapFromAsset("games/" + urlImageOther));
            imageViewProductLeft.setTag(1);
            textViewProductLeft.setText(colorText(titleOther, colorsOther));
          }
        }
        catch (Exception ex)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Cannot retrieve products", ex);
          }
        }
      }
    }

    // Products and question appear only after the client has walked in.
    showClient(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        showProducts(other.length());
        showQuestion();

        // timer start
        chrono.setBase(SystemClock.elapsedRealtime());
        chrono.start();
      }
    });
  }

  /**
   * Ends a round after a drop on the client: disables the products, tints the bag green for tag 0
   * or red otherwise, and runs the exit animations. When the question's exit ends, the leaving
   * client is shown in the buffer view while startGame reuses imageViewClient for the next client,
   * so both can animate at once.
   */
  public void showResponse(View v)
  {
    // prevent further clicking
    imageViewProductLeft.setEnabled(false);
    // Products are re-enabled one by one in showProducts when their entrance animations end.
    imageViewProductMiddle.setEnabled(false);
    imageViewProductRight.setEnabled(false);

    // show feedback on the bag
    int color = R.color.game_green_dim;
    if ((Integer) v.getTag() != 0)
    {
      color = R.color.game_red_dim;
    }

    // MULTIPLY tints the bag green or red. hideClient clears this filter when the client leaves.
    imageViewBag.getDrawable().setColorFilter(ContextCompat.getColor(this.getContext(), color), PorterDuff.Mode.MULTIPLY);
    // Undoes any hover scaling left from the drag before the exit animations start.
    bounceOutButton(imageViewClient);
    bounceOutButton(imageViewBag);

    hideProducts(v);
    hideQuestion(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        // Client and bag disappear as the question starts its exit; hideClient then shows the
        // departing client in the buffer view instead.
        imageViewBag.setVisibility(View.VISIBLE);
        imageViewBag.setVisibility(View.INVISIBLE);
        imageViewClient.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        // hideClient starts before startGame so the buffer covers the leaving client while
        // imageViewClient begins the next entrance.
        hideClient();
        startGame();

        // Runs after startGame, which does nothing once the list is empty, so only the last drop
        // reaches the scoring.
        checkEndOfGame();
      }
    });
  }

  /**
   * Records the result of the current drop. It must run while randomQ still points at the question
   * just answered, because ArrayList.remove(int) removes that entry by position, not by value.
   */
  public void updateScore(boolean isCorrect)
  {
    // remove current question from the question array
    this.questionArray.remove(randomQ);

    // update score
    chrono.stop();
    // Elapsed time is read after stopping, from the base set when the round started; the integer
    // division keeps whole seconds, so 4.9 s counts as 4.
    chrono.setText("00");
    int timer = (int) (SystemClock.elapsedRealtime() - chrono.getBase()) / 1000;
    this.time += timer;

    if (isCorrect)
    {
      goodAnswers++;
    }

    if (!isCorrect)
    {
      Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
      // A wrong answer vibrates the device for 500 ms.
      v.vibrate(500);
    }
  }

  /**
   * Computes, saves and shows the final score once every question has been answered. A base score
   * from total time has a penalty for wrong answers subtracted. Example: 5 questions, 4 correct
   * and 70 s give base 75, penalty 1*100/5 = 20 and score 55.
   */
  public void checkEndOfGame()
  {
    if (!this.questionArray.isEmpty())
    {
      return;
    }

    int score = 100;
    // Bands on total seconds: up to 60 gives 100, up to 75 gives 75, up to 90 gives 50 and above
    // 90 gives 25.
    if (this.time <= 60)
    {
      score = 100;
    }
    else if (this.time <= 75)
    {
      score = 75;
    }
    else if (this.time <= 90)
    {
      score = 50;
    }
    else
    {
      score = 25;
    }

    Crashlytics.setInt("ThemeId", themeId);
    Crashlytics.setInt("GameIndex", indexGame);
    Crashlytics.setInt("GameId", gameId);
    Crashlytics.setString("jsonProducts", jsonProducts.toString());
    Crashlytics.setString("jsonQuestions", jsonQuestions.toString());

    int total = 100;
    // Each wrong answer costs an equal share of 100, rounded down by integer division: with 3
    // questions one miss costs 33. With a slow time the result can drop below zero, hence the
    // clamp.
    int penalty = (jsonQuestions.length() - goodAnswers) * total / jsonQuestions.length();
    score = score - penalty;
    if (score < 0)
    {
      score = 0;
    }

    // The score is stored under gameId read from the data, not under indexGame.
    DataManager.getInstance().setScoreForGame(themeId, gameId, score, getPreferences());
    textViewResult.setText(String.format(getString(R.string.game_result), score));
    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
    anim.setDuration(500);
    anim.cancel();
    layoutResult.clearAnimation();
    layoutResult.startAnimation(anim);
    // The play area slides down by its own height while the result panel animates in.
    layoutContent.animate().y(layoutContent.getHeight()).setDuration(500).start();

    // The next game opens only when DataManager does not show a finished-theme alert for this
    // theme.
    if (!DataManager.getInstance().showFinishedThemeAlert(themeId))
    {
      GamesFragment.nextGame();
    }
  }

  /**
   * The dropped view shrinks and all the others fade, after 800 ms. At the end each is hidden, its
   * scale or alpha reset to 1 and its start delay to 0, so next round it slides in at once and at
   * full size.
   */
  public void hideProducts(View view)
  {
    // The dropped view is matched by identity, and onTouch is set only on the product images, so a
    // label always fades and only an image can be scaled out.
    final View array[] = new View[] { imageViewProductLeft, imageViewProductRight, imageViewProductMiddle, textViewProductLeft, textViewProductRight, textViewProductMiddle };

    for (int i = 0; i < array.length; i++)
    {
      final View currentIteration = array[i];
      if (currentIteration == view)
      {
        // scale out
        currentIteration.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500).setStartDelay(800).setListener(new SimpleAnimatorListener()
        {
          @Override
          public void onAnimationEnd(Animator animation)
          {
            currentIteration.setVisibility(View.INVISIBLE);
            currentIteration.setScaleX(1.0f);
            currentIteration.setScaleY(1.0f);
            currentIteration.animate().setStartDelay(0);
          }
        });
      }
      else
      {
        // fade out
        currentIteration.animate().alpha(0.0f).setDuration(500).setStartDelay(800).setListener(new SimpleAnimatorListener()
        {
          @Override
          public void onAnimationEnd(Animator animation)
          {
            currentIteration.setVisibility(View.INVISIBLE);
            currentIteration.setAlpha(1.0f);
            currentIteration.animate().setStartDelay(0);
          }
        }).start();
      }
    }
  }

  /**
   * Plays the hover-in animation once; the view's selected state records that it is already
   * enlarged, so repeated move events over the client do not restart it. bounceOutButton mirrors
   * this and only runs while the state is set.
   */
  public void bounceInButton(View v)
  {
    if (v.isSelected())
    {
      return;
    }

    v.setSelected(true);

    Animation anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.hover);
    anim.setDuration(250);
    anim.cancel();
    v.clearAnimation();
    v.startAnimation(anim);
  }

  public void bounceOutButton(View v)
  {
    if (!v.isSelected())
    {
      return;
    }

    v.setSelected(false);

    Animation anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.hover_back);
    anim.setDuration(250);
    anim.cancel();
    v.clearAnimation();
    v.startAnimation(anim);
  }

  /**
   * Sizes and places every view from the container's measured size, then turns the product images'
   * margins into x and y. Needs layoutContent to have been laid out, which onFulfillDisplayObjects
   * ensures. Product views, client, bag, buffer and question start invisible; each round's
   * animations reveal them.
   */
  private void setupView()
  {
    // get gap dimensions
    final float gapMedium = getResources().getDimensionPixelSize(R.dimen.gapMedium);
    final float gapXLarge = getResources().getDimensionPixelSize(R.dimen.gapXLarge);
    final float gapXXLarge = getResources().getDimensionPixelSize(R.dimen.gapXXLarge);

    // set dimension in relation to screen size
    RelativeLayout.LayoutParams params;

    // product views
    params = (RelativeLayout.LayoutParams) imageViewProductLeft.getLayoutParams();
    // Each product is a third of the width minus three gaps and a quarter of the height; a width
    // of 900 with a gap of 10 gives 270 px wide.
    params.width = (int) (((float) layoutContent.getWidth() / 3.0f) - 3.0f * gapMedium);
    params.height = (int) ((float) layoutContent.getHeight() * 0.25f);
    params.leftMargin = (int) gapMedium;
    params.topMargin = (int) gapMedium;
    imageViewProductLeft.setLayoutParams(params);
    imageViewProductLeft.setOnTouchListener(this);
    imageViewProductLeft.setVisibility(View.INVISIBLE);

    RelativeLayout.LayoutParams paramsTextView = (RelativeLayout.LayoutParams) textViewProductLeft.getLayoutParams();
    paramsTextView.width = (int) (((float) layoutContent.getWidth() / 3.0f) - 3.0f * gapMedium);
    paramsTextView.leftMargin = (int) gapMedium;
    paramsTextView.topMargin = (int) (gapMedium + params.height);
    textViewProductLeft.setGravity(Gravity.CENTER);
    textViewProductLeft.setLayoutParams(paramsTextView);
    textViewProductLeft.setVisibility(View.INVISIBLE);

    params = (RelativeLayout.LayoutParams) imageViewProductMiddle.getLayoutParams();
    params.width = ((RelativeLayout.LayoutParams) imageViewProductLeft.getLayoutParams()).width;
    params.height = ((RelativeLayout.LayoutParams) imageViewProductLeft.getLayoutParams()).height;
    // The middle image is first placed like the right one; its real spot comes from
    // getOriginProduct in showProducts.
    params.leftMargin = (int) (layoutContent.getWidth() - params.width - gapMedium);
    params.topMargin = (int) gapMedium;
    imageViewProductMiddle.setLayoutParams(params);
    imageViewProductMiddle.setOnTouchListener(this);
    imageViewProductMiddle.setVisibility(View.INVISIBLE);

    paramsTextView = (RelativeLayout.LayoutParams) textViewProductMiddle.getLayoutParams();
    paramsTextView.width = ((RelativeLayout.LayoutParams) textViewProductLeft.getLayoutParams()).width;
    paramsTextView.leftMargin = (int) (layoutContent.getWidth() - paramsTextView.width - gapMedium);
    paramsTextView.topMargin = (int) (gapMedium + params.height);
    textViewProductMiddle.setGravity(Gravity.CENTER);
    textViewProductMiddle.setLayoutParams(paramsTextView);
    textViewProductMiddle.setVisibility(View.INVISIBLE);

    params = (RelativeLayout.LayoutParams) imageViewProductRight.getLayoutParams();
    params.width = ((RelativeLayout.LayoutParams) imageViewProductLeft.getLayoutParams()).width;
    params.height = ((RelativeLayout.LayoutParams) imageViewProductLeft.getLayoutParams()).height;
    params.leftMargin = (int) (layoutContent.getWidth() - params.width - gapMedium);
    params.topMargin = (int) gapMedium;
    imageViewProductRight.setLayoutParams(params);
    imageViewProductRight.setOnTouchListener(this);
    imageViewProductRight.setVisibility(View.INVISIBLE);

    paramsTextView = (RelativeLayout.LayoutParams) textViewProductRight.getLayoutParams();
    paramsTextView.width = ((RelativeLayout.LayoutParams) textViewProductLeft.getLayoutParams()).width;
    paramsTextView.leftMargin = (int) (layoutContent.getWidth() - paramsTextView.width - gapMedium);
    paramsTextView.topMargin = (int) (gapMedium + params.height);
    textViewProductRight.setGravity(Gravity.CENTER);
    textViewProductRight.setLayoutParams(paramsTextView);
    textViewProductRight.setVisibility(View.INVISIBLE);

    RelativeLayout.LayoutParams layoutParamsClient = (RelativeLayout.LayoutParams) imageViewClient.getLayoutParams();
    layoutParamsClient.height = (int) (layoutContent.getHeight() * 0.65f);
    // The client keeps its drawable's aspect ratio: height is 65% of the container and width
    // scales with it, so height 650 on a 200 by 400 drawable gives width 325.
    layoutParamsClient.width = layoutParamsClient.height * imageViewClient.getDrawable().getIntrinsicWidth() / imageViewClient.getDrawable().getIntrinsicHeight();
    // A negative left margin and a top margin that adds gapXLarge and gapXXLarge let the client
    // run past the left and bottom edges.
    layoutParamsClient.leftMargin = (int) -gapXLarge;
    layoutParamsClient.topMargin = (int) (layoutContent.getHeight() - layoutParamsClient.height + gapXLarge + gapXXLarge);
    imageViewClient.setLayoutParams(layoutParamsClient);
    imageViewClient.setVisibility(View.INVISIBLE);

    // Buffer and bag take the client's exact rectangle so they overlay it: the bag sits over the
    // client, and the buffer stands in for it while it leaves.
    RelativeLayout.LayoutParams layoutParamsBuffer = (RelativeLayout.LayoutParams) imageViewBuffer.getLayoutParams();
    layoutParamsBuffer.height = layoutParamsClient.height;
    layoutParamsBuffer.width = layoutParamsClient.width;
    layoutParamsBuffer.leftMargin = layoutParamsClient.leftMargin;
    layoutParamsBuffer.topMargin = layoutParamsClient.topMargin;
    imageViewBuffer.setLayoutParams(layoutParamsBuffer);
    imageViewBuffer.setVisibility(View.INVISIBLE);

    RelativeLayout.LayoutParams layoutParamsBag = (RelativeLayout.LayoutParams) imageViewBag.getLayoutParams();
    layoutParamsBag.height = layoutParamsClient.height;
    layoutParamsBag.width = layoutParamsClient.width;
    layoutParamsBag.leftMargin = layoutParamsClient.leftMargin;
    layoutParamsBag.topMargin = layoutParamsClient.topMargin;
    imageViewBag.setLayoutParams(layoutParamsBag);
    imageViewBag.setVisibility(View.INVISIBLE);

    // The desk covers the bottom half of the container.
    RelativeLayout.LayoutParams layoutParamsDesk = (RelativeLayout.LayoutParams) imageViewDesk.getLayoutParams();
    layoutParamsDesk.height = (int) (layoutContent.getHeight() * 0.5f);
    layoutParamsDesk.width = (layoutContent.getWidth());
    layoutParamsDesk.leftMargin = 0;
    layoutParamsDesk.topMargin = layoutContent.getHeight() - layoutParamsDesk.height;
    imageViewDesk.setLayoutParams(layoutParamsDesk);

    // question view
    RelativeLayout.LayoutParams layoutParamsQuestion = (RelativeLayout.LayoutParams) textViewQuestion.getLayoutParams();
    // params still holds the right product's layout, whose top margin and height match the left
    // one, so this is the space between the product row and the desk minus two gaps.
    int questionHeight = (int) (layoutParamsDesk.topMargin - params.topMargin - params.height - gapMedium - gapMedium);
    // The question starts at the client's horizontal centre and runs to one gap from the right
    // edge.
    layoutParamsQuestion.width = (int) (layoutContent.getWidth() - gapMedium - layoutParamsClient.leftMargin - ((float) layoutParamsClient.width / 2.0f));
    layoutParamsQuestion.leftMargin = (int) (layoutParamsClient.leftMargin + ((float) layoutParamsClient.width / 2.0f));
    layoutParamsQuestion.topMargin = (int) (layoutParamsDesk.topMargin - questionHeight + gapXXLarge - gapMedium);
    textViewQuestion.setLayoutParams(layoutParamsQuestion);
    textViewQuestion.setVisibility(View.INVISIBLE);

    // set view to origin
    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imageViewProductLeft.getLayoutParams();
    // Margins are zeroed and turned into x and y so the product views can be moved with setX, setY
    // and animate() from the parent's origin.
    refreshPositionOfView(imageViewProductLeft, p.leftMargin, p.topMargin);
    p = (RelativeLayout.LayoutParams) imageViewProductMiddle.getLayoutParams();
    refreshPositionOfView(imageViewProductMiddle, p.leftMargin, p.topMargin);
    p = (RelativeLayout.LayoutParams) imageViewProductRight.getLayoutParams();
    refreshPositionOfView(imageViewProductRight, p.leftMargin, p.topMargin);
  }

  /**
   * Returns the resting position for a product image or label from the container width and the
   * view's layout width. With width 900, gap 10 and product width 270, left is at x 20, middle at
   * 320 and right at 610. Labels share their image's x and sit a quarter of the container's height
   * lower; any other view gets (0, 0).
   */
  private PointF getOriginProduct(View v)
  {
    final float gapMedium = getResources().getDimensionPixelSize(R.dimen.gapMedium);
    final float tvHeightOffset = layoutContent.getHeight() * 0.25f;

    PointF p = new PointF();
    if (v.getId() == R.id.sun4_iv_product_left)
    {
      p.set(gapMedium * 2.0f, gapMedium);
    }
    else if (v.getId() == R.id.sun4_iv_product_right)
    {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
      p.set(layoutContent.getWidth() - params.width - gapMedium * 2.0f, gapMedium);
    }
    else if (v.getId() == R.id.sun4_iv_product_middle)
    {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
      p.set(layoutContent.getWidth() - 2 * params.width - gapMedium * 4.0f, gapMedium);
    }
    else if (v.getId() == R.id.sun4_tv_product_left)
    {
      p.set(gapMedium * 2.0f, tvHeightOffset + gapMedium);
    }
    else if (v.getId() == R.id.sun4_tv_product_right)
    {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
      p.set(layoutContent.getWidth() - params.width - gapMedium * 2.0f, tvHeightOffset + gapMedium);
    }
    else if (v.getId() == R.id.sun4_tv_product_middle)
    {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
      p.set(layoutContent.getWidth() - 2 * params.width - gapMedium * 4.0f, tvHeightOffset + gapMedium);
    }
    else
    {
      p.set(0.0f, 0.0f);
    }

    return p;
  }

  /**
   * Zeroes the view's margins and sets its x and y, so later positioning uses x and y alone and
   * margins are not added on top.
   */
  private void refreshPositionOfView(View v, float x, float y)
  {
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
    params.leftMargin = 0;
    params.topMargin = 0;
    v.setLayoutParams(params);
    v.setX(x);
    v.setY(y);
  }

  /**
   * Colours a product title from its comma-separated colour list. A title containing "+" gets
   * colors[0] before the sign and colors[1] after it, or colors[0] for both when only one colour
   * is given; otherwise the whole title gets colors[0]. Color.parseColor throws on a colour string
   * it cannot read.
   */
  private Spannable colorText(String title, String[] colors)
  {
    // local colors
    int first = 0;
    int last = 0;

    // check for two colors
    final int i = title.indexOf("+");
    if (i != -1)
    {
      first = Color.parseColor(colors[0]);
      last = Color.parseColor(colors[0]);
      if (colors.length > 1)
      {
        last = Color.parseColor(colors[1]);
      }

      Spannable spannable = new SpannableString(title);
      // The first span stops one character before the "+" and the second starts just after it, so
      // the sign and the character before it keep the default colour. Example: "Red + Blue" has
      // "+" at 4, giving spans [0,3) "Red" and [5,10) " Blue".
      spannable.setSpan(new ForegroundColorSpan(first), 0, i - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannable.setSpan(new ForegroundColorSpan(last), i + 1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      return spannable;
    }
    else
    {
      first = Color.parseColor(colors[0]);
      Spannable spannable = new SpannableString(title);
      spannable.setSpan(new ForegroundColorSpan(first), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      return spannable;
    }
  }

  /**
   * Moves each product image and label off-screen, then slides it to its origin over 500 ms. A
   * view becomes visible when its slide starts, and images are re-enabled when it ends, undoing
   * the disabling in showResponse. The middle pair appears only when the question has more than
   * one distractor, matching the slots filled in startGame.
   */
  private void showProducts(int otherCount)
  {
    PointF left = getOriginProduct(imageViewProductLeft);
    PointF leftText = getOriginProduct(textViewProductLeft);
    // Left items start their own width plus their origin x to the left, so they begin fully
    // outside the left edge.
    refreshPositionOfView(imageViewProductLeft, -imageViewProductLeft.getWidth() - left.x, left.y);
    refreshPositionOfView(textViewProductLeft, -textViewProductLeft.getWidth() - leftText.x, leftText.y);

    PointF right = getOriginProduct(imageViewProductRight);
    PointF rightText = getOriginProduct(textViewProductRight);
    // Right items start 1.5 widths beyond their origin and middle items 2.5 widths beyond, so both
    // begin past the right edge and the middle one slides further.
    refreshPositionOfView(imageViewProductRight, imageViewProductRight.getWidth() * 1.5f + right.x, right.y);
    refreshPositionOfView(textViewProductRight, textViewProductRight.getWidth() * 1.5f + rightText.x, rightText.y);

    imageViewProductLeft.animate().x(left.x).y(left.y).setDuration(500).setListener(new SimpleAnimatorListener()
    {
      @Override
      public void onAnimationStart(Animator animation)
      {
        imageViewProductLeft.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animation)
      {
        imageViewProductLeft.setEnabled(true);
      }
    }).start();

    textViewProductLeft.animate().x(leftText.x).y(leftText.y).setDuration(500).setListener(new SimpleAnimatorListener()
    {
      @Override
      public void onAnimationStart(Animator animation)
      {
        textViewProductLeft.setVisibility(View.VISIBLE);
      }
    }).start();

    imageViewProductRight.animate().x(right.x).y(right.y).setDuration(500).setListener(new SimpleAnimatorListener()
    {
      @Override
      public void onAnimationStart(Animator animation)
      {
        imageViewProductRight.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animation)
      {
        imageViewProductRight.setEnabled(true);
      }
    }).start();

    textViewProductRight.animate().x(rightText.x).y(rightText.y).setDuration(500).setListener(new SimpleAnimatorListener()
    {
      @Override
      public void onAnimationStart(Animator animation)
      {
        textViewProductRight.setVisibility(View.VISIBLE);
      }
    }).start();

    if (otherCount > 1)
    {
      PointF middle = getOriginProduct(imageViewProductMiddle);
      PointF middleText = getOriginProduct(textViewProductMiddle);
      refreshPositionOfView(imageViewProductMiddle, imageViewProductMiddle.getWidth() * 2.5f + middle.x, middle.y);
      refreshPositionOfView(textViewProductMiddle, textViewProductMiddle.getWidth() * 2.5f + middleText.x, middleText.y);
      imageViewProductMiddle.animate().x(middle.x).y(middle.y).setDuration(500).setListener(new SimpleAnimatorListener()
      {
        @Override
        public void onAnimationStart(Animator animation)
        {
          imageViewProductMiddle.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
          imageViewProductMiddle.setEnabled(true);
        }
      }).start();

      textViewProductMiddle.animate().x(middleText.x).y(middleText.y).setDuration(500).setListener(new SimpleAnimatorListener()
      {
        @Override
        public void onAnimationStart(Animator animation)
        {
          textViewProductMiddle.setVisibility(View.VISIBLE);
        }
      }).start();
    }
  }

  private void showQuestion()
  {
    // Grows the question from nothing, pivoting on its left bottom corner; fill before and after
    // hold it at scale 0 until it starts and at full size once it ends.
    ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 1.0f);
    scale.setFillAfter(true);
    scale.setFillBefore(true);
    scale.setFillEnabled(true);
    scale.setDuration(500);
    scale.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        textViewQuestion.setVisibility(View.VISIBLE);
      }
    });

    scale.cancel();
    textViewQuestion.clearAnimation();
    textViewQuestion.startAnimation(scale);
  }

  /**
   * Plays the question's exit after an 800 ms offset and forwards each callback to listener if
   * Tools.isValidValue accepts it. The question is hidden and its animation cleared before
   * listener.onAnimationEnd runs, so the next showQuestion starts from a plain view.
   */
  private void hideQuestion(final Animation.AnimationListener listener)
  {
    Animation scale = AnimationUtils.loadAnimation(this.getContext(), R.anim.splash_out);
    scale.setDuration(500);
    scale.setStartOffset(800);
    scale.cancel();
    scale.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        if (Tools.isValidValue(listener))
        {
          listener.onAnimationStart(animation);
        }
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        textViewQuestion.setVisibility(View.INVISIBLE);
        textViewQuestion.clearAnimation();

        if (Tools.isValidValue(listener))
        {
          listener.onAnimationEnd(animation);
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
        if (Tools.isValidValue(listener))
        {
          listener.onAnimationRepeat(animation);
        }
      }
    });

    textViewQuestion.clearAnimation();
    textViewQuestion.startAnimation(scale);
  }

  /**
   * Plays the client's 1500 ms entrance and forwards each callback to listener. The client becomes
   * visible when the animation starts and the bag only when it ends, so the bag appears once the
   * client is in place.
   */
  private void showClient(final Animation.AnimationListener listener)
  {
    Animation clientSpawnAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.checkout_client_in);
    clientSpawnAnim.cancel();
    clientSpawnAnim.setDuration(1500);
    clientSpawnAnim.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        imageViewClient.setVisibility(View.VISIBLE);
        if (Tools.isValidValue(listener))
        {
          listener.onAnimationStart(animation);
        }
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        imageViewBag.setVisibility(View.VISIBLE);
        if (Tools.isValidValue(listener))
        {
          listener.onAnimationEnd(animation);
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
        if (Tools.isValidValue(listener))
        {
          listener.onAnimationRepeat(animation);
        }
      }
    });

    imageViewClient.clearAnimation();
    imageViewClient.startAnimation(clientSpawnAnim);
  }

  /**
   * Plays the 1500 ms exit on the buffer view, which has the client's size and place, rather than
   * on imageViewClient, leaving imageViewClient free for the next client's entrance.
   */
  private void hideClient()
  {
    Animation clientOutAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.checkout_client_out);
    clientOutAnim.setDuration(1500);
    clientOutAnim.cancel();
    clientOutAnim.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        // show the leaving client in buffer
        imageViewBuffer.setVisibility(View.VISIBLE);
        // The bag is hidden and its red or green filter cleared while the buffer shows the
        // leaving client.
        imageViewBag.setVisibility(View.INVISIBLE);
        imageViewBag.getDrawable().clearColorFilter();
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        // hide left client in buffer
        imageViewBuffer.setVisibility(View.INVISIBLE);
        imageViewBuffer.clearAnimation();
      }
    });

    imageViewBuffer.clearAnimation();
    imageViewBuffer.startAnimation(clientOutAnim);
  }
}
