/*
 * Runs a timed drag-and-drop quiz: each round a client slides in, a question appears, and two
 * product images slide in from the sides; the player drags one product onto the client. Question
 * and product data are loaded once in onRetrieveBusinessObjects, the views are sized in setupView
 * after the first layout pass, and then startGame, showResponse and updateScore cycle round by
 * round through shared fields: the list of remaining question indices, the current pick, the
 * summed time and the count of good answers. Animation end callbacks chain the steps, and
 * checkEndOfGame converts the totals into a saved score once no questions remain.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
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

@SuppressWarnings({"ResourceType", "FieldCanBeLocal"})
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_anti_age_game_4)
public final class AntiAge4Fragment
    extends NuxeAcademyFragment
    implements View.OnTouchListener, Chronometer.OnChronometerTickListener
{

  // VIEWS
  private RelativeLayout layoutResult;
  private TextView textViewResult;

  private RelativeLayout layoutContent;
  private Chronometer chrono;
  private TextView textViewQuestion;

  private ImageView imageViewDesk;
  private ImageView imageViewBag;
  private ImageView imageViewClient;
  private ImageView imageViewBuffer;
  private ImageView imageViewProductLeft;
  private ImageView imageViewProductRight;

  // VARIABLES
  private final PointF downPT = new PointF(); // Record Mouse Position When Pressed Down
  // Reassigned on every ACTION_MOVE, not only on ACTION_DOWN, so it always holds the view's
  // position as of the previous touch event.
  private PointF startPT = new PointF(); // Record Start Position of 'img'

  private int themeId, indexGame, gameId;
  private JSONArray jsonQuestions, jsonProducts;

  // Positions into jsonQuestions of the questions not yet answered; one entry is removed per
  // answer, so its size is the number of rounds left.
  private ArrayList<Integer> questionArray = null;
  // randomQ is a position in questionArray, not a question index; randomP picks which side gets
  // the correct product (0 puts it on the left).
  private int randomQ = -1, randomP = -1;

  // Sum of whole seconds spent on all answered questions; checkEndOfGame turns it into the base
  // points.
  private int time = 0;
  private int goodAnswers = 0;

  // INITIALISATION

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    // Fixed theme and game index select which game data DataManager returns and under which keys
    // the score is saved.
    themeId = 2;
    indexGame = 3;
    JSONObject jsonObject = DataManager.getInstance().loadDataForGame(themeId, indexGame);
    gameId = jsonObject.optInt("id");
    jsonProducts = jsonObject.optJSONArray("products");
    jsonQuestions = jsonObject.optJSONArray("questions");

    /* Crash report */
    Crashlytics.setInt("ThemeId", themeId);
    Crashlytics.setInt("GameIndex", indexGame);
    Crashlytics.setInt("GameId", gameId);
    Crashlytics.setString("jsonObject", jsonObject.toString());
    Crashlytics.setString("jsonProducts", jsonProducts.toString());
    Crashlytics.setString("jsonQuestions", jsonQuestions.toString());

    // Filled with 0..n-1 so each question can be drawn once, in random order, by removing its
    // entry after it is answered.
    questionArray = new ArrayList<>();
    for (int i = 0; i < jsonQuestions.length(); i++)
    {
      questionArray.add(i);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    chrono.setText("00");
    chrono.setOnChronometerTickListener(this);

    // Sizes in setupView depend on layoutContent's measured width and height, which are only known
    // after a layout pass, so the work waits for the first global layout.
    layoutContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {

      @Override
      public void onGlobalLayout()
      {
        // Removing the listener first keeps setupView to a single run, since later layout passes
        // would otherwise reset the views' sizes and positions again.
        layoutContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        setupView();
      }

    });
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    layoutResult = (RelativeLayout) rootView.findViewById(R.id.layoutResult);
    textViewResult = (TextView) rootView.findViewById(R.id.textViewResult);

    layoutContent = (RelativeLayout) rootView.findViewById(R.id.rl_checkout_container);
    chrono = (Chronometer) rootView.findViewById(R.id.chronometer);
    setCustomFont(chrono, R.font.lcd2b);
    setCustomFont((TextView) rootView.findViewById(R.id.tv_checkout_sec), R.font.lcd2b);
    textViewQuestion = (TextView) rootView.findViewById(R.id.tv_checkout_question);

    imageViewDesk = (ImageView) rootView.findViewById(R.id.iv_checkout_desk);
    imageViewBag = (ImageView) rootView.findViewById(R.id.iv_checkout_bag);
    imageViewClient = (ImageView) rootView.findViewById(R.id.iv_checkout_client);
    imageViewBuffer = (ImageView) rootView.findViewById(R.id.iv_buffer_client);

    imageViewProductLeft = (ImageView) rootView.findViewById(R.id.iv_product_left);
    imageViewProductRight  = (ImageView) rootView.findViewById(R.id.iv_product_right);
  }

  // INTERFACE
  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // Returning true at the end consumes ACTION_DOWN, which is what lets the same view receive the
    // following MOVE and UP events.
    final int action = event.getAction();

    Rect clientRect = new Rect();
    Rect productRect = new Rect();
    Rect containerRect = new Rect();

    ((RelativeLayout) v.getParent()).getGlobalVisibleRect(containerRect);
    v.getGlobalVisibleRect(productRect);
    imageViewClient.getGlobalVisibleRect(clientRect);

    switch (action)
    {
      case MotionEvent.ACTION_DOWN:
        // Record Mouse Position When Pressed Down
        downPT.x = event.getX();
        downPT.y = event.getY();
        // Start Position of 'img'
        startPT = new PointF(v.getX(), v.getY());
        break;

      case MotionEvent.ACTION_MOVE:
        // event.getX is relative to the dragged view, which has already moved by the previous
        // delta; adding mv to the current position keeps the view under the finger. For example, a
        // finger pressed at local x 40 that slides 10 px right reads 50, the view moves 10 px, and
        // the next local reading is back near 40.
        PointF mv = new PointF(event.getX() - downPT.x, event.getY() - downPT.y);

        // Limit container
        if (containerRect.contains((int) event.getRawX(), (int) event.getRawY()))
        {
          v.setX((int) (startPT.x + mv.x));
          v.setY((int) (startPT.y + mv.y));
        }

        // Desk hover
        if (clientRect.contains((int) event.getRawX(), (int) event.getRawY()))
        {
          bounceInButton(imageViewBag);
          bounceInButton(imageViewClient);
        } else {
          bounceOutButton(imageViewBag);
          bounceOutButton(imageViewClient);
        }

        // Update startPT to the current position
        startPT = new PointF(v.getX(), v.getY());
        break;

      case MotionEvent.ACTION_UP:
        if (clientRect.contains((int) event.getRawX(), (int) event.getRawY()))
        {
          // A tag of 0 marks the correct product (set in startGame), so dropping it counts as a
          // good answer.
          updateScore(((int) v.getTag()) == 0);
          showResponse(v);
        } else {
          // Reset drag & drop
          PointF pt = getOriginProduct(v);
          v.animate().x(pt.x).y(pt.y).setDuration(250L).start();
        }
        break;

      default:
        break ;
    }

    return true;
  }

  @Override
  public void onChronometerTick(Chronometer chronometer)
  {
    // Whole seconds since the base set when the question appeared; 7 s shows as "07", 12 s as
    // "12".
    int d = (int) (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
    chronometer.setText(d < 10 ? "0"+d : d+"");
  }

  // BEHAVIOR
  public void startGame()
  {
    if (log.isDebugEnabled()) log.debug("starGame : " + questionArray);
    // Check, if there are any questions left
    if (questionArray.isEmpty()) return;

    Random rand = new Random();

    ///////////////////////////////////////
    // Create random question
    ///////////////////////////////////////
    randomQ = rand.nextInt(questionArray.size());
    randomP = rand.nextInt(2);

    int id = questionArray.get(randomQ);
    JSONObject jsonObject = jsonQuestions.optJSONObject(id);
    String description = jsonObject.optString("description");
    int rep = jsonObject.optInt("response");
    int other = jsonObject.optInt("other");
    // "response" and "other" are indices into jsonProducts, whose entries are asset file names
    // under games/.
    String imgRep = jsonProducts.optString(rep);
    String imgOther = jsonProducts.optString(other);
    textViewQuestion.setText(description);
    // The tag carries the correctness that onTouch and showResponse read: 0 for the correct
    // product, 1 for the other, whichever side it lands on.
    if (randomP == 0)
    {
      imageViewProductLeft.setImageBitmap(getBitmapFromAsset("games/"+imgRep));
      imageViewProductLeft.setTag(0);
      imageViewProductRight.setImageBitmap(getBitmapFromAsset("games/"+imgOther));
      imageViewProductRight.setTag(1);
    } else {
      imageViewProductLeft.setImageBitmap(getBitmapFromAsset("games/"+imgOther));
      imageViewProductLeft.setTag(1);
      imageViewProductRight.setImageBitmap(getBitmapFromAsset("games/"+imgRep));
      imageViewProductRight.setTag(0);
    }

    // Products and the question appear only after the client has slid in, and the timer starts at
    // that point, so the entrance animation is not counted in the player's time.
    showClient(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        showProducts();
        showQuestion();

        // Start timer of the current question
        chrono.setBase(SystemClock.elapsedRealtime());
        chrono.start();
      }

    });
  }

  private void showResponse(View v)
  {
    // Disabling both products blocks a second drop while the response animations play;
    // showProducts enables them again at the end of their entrance.
    imageViewProductLeft.setEnabled(false);
    imageViewProductRight.setEnabled(false);

    // The bag is tinted green or red by a MULTIPLY color filter depending on the dropped product's
    // tag; hideClient resets the filter.
    int color = ((int) v.getTag()) == 0 ? R.color.game_green_dim : R.color.game_red_dim;
    imageViewBag.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), color), PorterDuff.Mode.MULTIPLY);

    bounceOutButton(imageViewClient);
    bounceOutButton(imageViewBag);
    // The product that was not chosen fades out, while the dropped one shrinks to nothing.
    hideProducts((v == imageViewProductLeft) ? imageViewProductRight : imageViewProductLeft, v);
    hideQuestion(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        imageViewBag.setVisibility(View.VISIBLE);
        imageViewBag.setVisibility(View.INVISIBLE);
        imageViewClient.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        // The next round starts as soon as the question has gone; when no questions remain,
        // startGame returns at once and checkEndOfGame shows the result.
        hideClient();
        startGame();

        // Finish game
        checkEndOfGame();
      }

    });
  }

  private void updateScore(boolean good)
  {
    // Remove current question from array
    questionArray.remove(randomQ);

    // Check time
    chrono.stop();
    chrono.setText("00");
    // The base still holds the moment the question was shown, so d is the truncated answer time;
    // 4.9 s adds 4.
    int d = (int) (SystemClock.elapsedRealtime() - chrono.getBase()) / 1000;
    time += d;

    if (good) goodAnswers++;
    if (!good)
    {
      // must permission VIBRATE in manifest
      Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
      v.vibrate(500);
    }
  }

  private void checkEndOfGame()
  {
    if (!questionArray.isEmpty()) return;

    // End of game
    int points = 75;
    // Base points from total time: up to 40 s gives 100, 41–60 keeps 75, 61–75 gives 50, and above
    // 75 gives 25.
    if (time <= 40)
    {
      points = 100;
    } else {
      if (time > 60) points = time <= 75 ? 50 : 25;
    }

    /* Crash report */
    Crashlytics.setInt("ThemeId", themeId);
    Crashlytics.setInt("GameIndex", indexGame);
    Crashlytics.setInt("GameId", gameId);
    Crashlytics.setString("jsonProducts", jsonProducts.toString());
    Crashlytics.setString("jsonQuestions", jsonQuestions.toString());

    // Subtract the share of wrong answers, clamped at zero
    int result = points - ((jsonQuestions.length() - goodAnswers) * 100 / jsonQuestions.length());
    if (result < 0) result = 0;

    DataManager.getInstance().setScoreForGame(themeId, gameId, result, getPreferences());
    textViewResult.setText (String.format(getString(R.string.game_result),result));

    // Finish animation
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
    animation.setDuration(500L);
    animation.cancel();
    layoutResult.clearAnimation();
    layoutResult.startAnimation(animation);

    // Slides the game content down by its own height so the result layout is left in view.
    layoutContent.animate().y(layoutContent.getHeight()).setDuration(500L).start();

    // The next game is requested only when DataManager does not show the finished-theme alert for
    // this theme.
    if (!DataManager.getInstance().showFinishedThemeAlert(themeId)) GamesFragment.nextGame();
  }


  // ANIMATIONS
  private void hideProducts(final View vFade, final View vScale)
  {
    // The 800 ms start delay matches the start offset in hideQuestion, so the products and the
    // question leave together; visibility and alpha are reset at the end so the view can be reused
    // next round.
    vFade.animate().alpha(0.0f).setDuration(500L).setStartDelay(800L).setListener(new SimpleAnimatorListener()
    {

      @Override
      public void onAnimationEnd(Animator animation)
      {
        vFade.setVisibility(View.INVISIBLE);
        vFade.setAlpha(1);
      }

    }).start();

    vScale.animate().scaleX(0).scaleY(0).setDuration(500L).setStartDelay(800L).setListener(new SimpleAnimatorListener()
    {

      @Override
      public void onAnimationEnd(Animator animation)
      {
        vScale.setVisibility(View.INVISIBLE);
        vScale.setScaleX(1);
        vScale.setScaleY(1);
      }

    });
  }

  private void bounceInButton(View v)
  {
    // The selected state works as a flag for the hover state, so the hover and hover_back
    // animations alternate and never play twice in a row on the same view.
    if (v.isSelected()) return;
    v.setSelected(true);
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.hover);
    animation.setDuration(250L);
    animation.cancel();
    v.clearAnimation();
    v.startAnimation(animation);
  }

  private void bounceOutButton(View v)
  {
    if (!v.isSelected()) return;
    v.setSelected(false);
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
    animation.setDuration(250L);
    animation.cancel();
    v.clearAnimation();
    v.startAnimation(animation);
  }

  // TOOLS
  private void setupView()
  {
    float gap = getResources().getDimensionPixelSize(R.dimen.gapMedium);
    float largeGap = getResources().getDimensionPixelSize(R.dimen.gapXLarge);

    RelativeLayout.LayoutParams leftProductParams = (RelativeLayout.LayoutParams) imageViewProductLeft.getLayoutParams();
    // Each product takes half the container width minus two gaps; with a 1000 px container and a
    // 16 px gap the width is 468 and the right product's left margin is 1000 − 468 − 16 = 516.
    leftProductParams.width = (int) (layoutContent.getWidth() / 2.0f - gap*2);
    leftProductParams.height = (int) (layoutContent.getHeight() * 0.25f);
    leftProductParams.leftMargin = (int) gap;
    leftProductParams.topMargin = (int) gap;
    imageViewProductLeft.setLayoutParams(leftProductParams);
    imageViewProductLeft.setOnTouchListener(this);
    imageViewProductLeft.setVisibility(View.INVISIBLE);

    RelativeLayout.LayoutParams rightProductParams = (RelativeLayout.LayoutParams) imageViewProductRight.getLayoutParams();
    rightProductParams.width = leftProductParams.width;
    rightProductParams.height = leftProductParams.height;
    rightProductParams.leftMargin = (int) (layoutContent.getWidth() - rightProductParams.width - gap);
    rightProductParams.topMargin = (int) gap;
    imageViewProductRight.setLayoutParams(rightProductParams);
    imageViewProductRight.setOnTouchListener(this);
    imageViewProductRight.setVisibility(View.INVISIBLE);

    RelativeLayout.LayoutParams clientParams = (RelativeLayout.LayoutParams) imageViewClient.getLayoutParams();
    clientParams.height = (int) (layoutContent.getHeight() * 0.65f);
    // The width keeps the drawable's aspect ratio; a 1000 px tall container and a 300×600 drawable
    // give 650 by 325.
    clientParams.width = clientParams.height * imageViewClient.getDrawable().getIntrinsicWidth() / imageViewClient.getDrawable().getIntrinsicHeight();
    clientParams.leftMargin = (int) -largeGap;
    // Pushed largeGap below and left of the container so the client bleeds past the bottom-left
    // corner.
    clientParams.topMargin = (int) (layoutContent.getHeight() - clientParams.height + largeGap);
    imageViewClient.setLayoutParams(clientParams);
    imageViewClient.setVisibility(View.INVISIBLE);

    // The buffer view copies the client's size and place, so hideClient can animate it out while
    // the client and bag are hidden.
    RelativeLayout.LayoutParams bufferParams = (RelativeLayout.LayoutParams) imageViewBuffer.getLayoutParams();
    bufferParams.height = clientParams.height;
    bufferParams.width = clientParams.width;
    bufferParams.leftMargin = clientParams.leftMargin;
    bufferParams.topMargin = clientParams.topMargin;
    imageViewBuffer.setLayoutParams(bufferParams);
    imageViewBuffer.setVisibility(View.INVISIBLE);

    RelativeLayout.LayoutParams bagParams = (RelativeLayout.LayoutParams) imageViewBag.getLayoutParams();
    bagParams.height = clientParams.height;
    bagParams.width = clientParams.width;
    bagParams.leftMargin = clientParams.leftMargin;
    bagParams.topMargin = clientParams.topMargin;
    imageViewBag.setLayoutParams(bagParams);
    imageViewBag.setVisibility(View.INVISIBLE);

    RelativeLayout.LayoutParams deskParams = (RelativeLayout.LayoutParams) imageViewDesk.getLayoutParams();
    deskParams.height = (int) (layoutContent.getHeight() * 0.5f);
    deskParams.width = layoutContent.getWidth();
    deskParams.leftMargin = 0;
    deskParams.topMargin = layoutContent.getHeight() - deskParams.height;
    imageViewDesk.setLayoutParams(deskParams);

    RelativeLayout.LayoutParams questionParams = (RelativeLayout.LayoutParams) textViewQuestion.getLayoutParams();
    // The question fills the vertical space between the bottom of the products and the top of the
    // desk, with one gap on each side.
    questionParams.height = (int) (deskParams.topMargin - leftProductParams.topMargin - leftProductParams.height - gap - gap);
    questionParams.width = (int) (layoutContent.getWidth() - gap - clientParams.leftMargin - clientParams.width / 2.0f);
    // The question starts at the client's horizontal center and runs to one gap short of the
    // container's right edge.
    questionParams.leftMargin = (int) (clientParams.leftMargin + clientParams.width / 2.0f);
    questionParams.topMargin = (int) (deskParams.topMargin - questionParams.height - gap);
    textViewQuestion.setLayoutParams(questionParams);
    textViewQuestion.setVisibility(View.INVISIBLE);

    // Check product position
    refreshPositionOfView(imageViewProductLeft, leftProductParams.leftMargin, leftProductParams.topMargin);
    refreshPositionOfView(imageViewProductRight, rightProductParams.leftMargin, rightProductParams.topMargin);
  }

  // Must match the positions set in setupView: (gap, gap) on the left and container width − width
  // − gap on the right. An unknown view id gets (0, 0).
  private PointF getOriginProduct(View v)
  {
    float gap = getResources().getDimensionPixelSize(R.dimen.gapMedium);

    if (v.getId() == R.id.iv_product_left)
    {
      return new PointF(gap, gap);
    } else if (v.getId() == R.id.iv_product_right) {
      RelativeLayout.LayoutParams rightProductParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
      float x = layoutContent.getWidth() - rightProductParams.width - gap;
      return new PointF(x, gap);
    }

    return new PointF(0,0);
  }

  private void refreshPositionOfView(View v, float x, float y)
  {
    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
    // Margins are zeroed so the position is held only in the x/y properties, not added on top of a
    // margin offset.
    lParams.leftMargin = 0;
    lParams.topMargin = 0;
    v.setLayoutParams(lParams);

    v.setX(x);
    v.setY(y);

    if (log.isDebugEnabled()) log.debug("refreshOn x="+x+" y="+y);
  }

  private void showProducts()
  {
    // INIT LEFT
    PointF pointFLeft = getOriginProduct(imageViewProductLeft);
    // The left product starts fully off the left side of the container, and the right one starts
    // one width plus its own x to the right, so both slide in from the sides to their origins.
    refreshPositionOfView(imageViewProductLeft, -imageViewProductLeft.getWidth() - pointFLeft.x, pointFLeft.y);
    // INIT RIGHT
    PointF pointFRight = getOriginProduct(imageViewProductRight);
    refreshPositionOfView(imageViewProductRight, imageViewProductRight.getWidth() + pointFRight.x, pointFRight.y);

    // Start animation to show products
    imageViewProductLeft.animate().x(pointFLeft.x).y(pointFLeft.y).setDuration(500L).setStartDelay(0L).setListener(new SimpleAnimatorListener()
    {
      @Override
      public void onAnimationStart(Animator animation)
      {
        // Made visible only when the slide starts, so the product is never seen at its off-screen
        // starting point.
        imageViewProductLeft.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animation)
      {
        imageViewProductLeft.setEnabled(true);
      }

    }).start();

    imageViewProductRight.animate().x(pointFRight.x).y(pointFRight.y).setDuration(500L).setStartDelay(0L).setListener(new SimpleAnimatorListener()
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
  }

  private void showQuestion()
  {
    // Scales from zero to full size with the pivot at the view's left-bottom corner, so the text
    // grows out of the corner next to the client.
    Animation animation = new ScaleAnimation(0, 1.0f, 0, 1.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
    animation.setFillAfter(true);
    // Fill before and after keep the view at scale 0 until the animation starts and at full size
    // after it ends.
    animation.setFillBefore(true);
    animation.setFillEnabled(true);
    animation.setDuration(500L);
    animation.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        textViewQuestion.setVisibility(View.VISIBLE);
      }
    });
    animation.cancel();
    textViewQuestion.clearAnimation();
    textViewQuestion.startAnimation(animation);
  }

  private void hideQuestion(final Animation.AnimationListener listener)
  {
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
    animation.setDuration(500L);
    // The 800 ms delay lets the green or red feedback on the bag show before the question leaves.
    animation.setStartOffset(800L);
    animation.cancel();
    animation.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        if (Tools.isValidValue(listener)) listener.onAnimationStart(animation);
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        // Hiding and clearing the animation at the end drops the kept splash_out state, so the
        // next showQuestion starts from a plain view.
        textViewQuestion.setVisibility(View.INVISIBLE);
        textViewQuestion.clearAnimation();
        if (Tools.isValidValue(listener)) listener.onAnimationEnd(animation);
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
        if (Tools.isValidValue(listener)) listener.onAnimationRepeat(animation);
      }
    });
    textViewQuestion.clearAnimation();
    textViewQuestion.startAnimation(animation);
  }

  private void showClient(final Animation.AnimationListener listener)
  {
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.checkout_client_in);
    // Over 1500 ms the client slides in; the bag is shown only when it ends, and the caller's
    // listener runs after that.
    animation.cancel();
    animation.setDuration(1500L);
    animation.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        imageViewClient.setVisibility(View.VISIBLE);
        if (Tools.isValidValue(listener)) listener.onAnimationStart(animation);
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        imageViewBag.setVisibility(View.VISIBLE);
        if (Tools.isValidValue(listener)) listener.onAnimationEnd(animation);
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
        if (Tools.isValidValue(listener)) listener.onAnimationRepeat(animation);
      }
    });
    imageViewClient.clearAnimation();
    imageViewClient.startAnimation(animation);
  }

  private void hideClient()
  {
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.checkout_client_out);
    animation.setDuration(1500L);
    animation.cancel();
    animation.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        // The buffer copy plays the exit while the client stays hidden, and the bag's tint is
        // reset for the next round.
        imageViewBuffer.setVisibility(View.VISIBLE);
        imageViewBag.setVisibility(View.INVISIBLE);
        imageViewBag.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.transparent), PorterDuff.Mode.MULTIPLY);
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        // Hidden again at the end so only the client and bag views are used in the next round.
        imageViewBuffer.setVisibility(View.INVISIBLE);
        imageViewBuffer.clearAnimation();
      }
    });
    imageViewBuffer.clearAnimation();
    imageViewBuffer.startAnimation(animation);
  }

}
