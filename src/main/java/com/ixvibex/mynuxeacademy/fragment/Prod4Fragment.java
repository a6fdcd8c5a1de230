/*
 * Runs a drag-and-drop quiz in which the player drags a question text onto one of four answer
 * areas. Game data for a fixed theme and index is loaded first, and the view is set up only after
 * the container's first layout. That setup fills in the answers, shuffles the questions and
 * records the on-screen bounds of each area. A touch or long click on the question starts a drag.
 * Drag events on the container highlight the answer under the finger, and a drop scores the answer
 * and moves on to the next question or to the final score. The counters, the current correct
 * index, the dragged view and the hover flags are shared state across these callbacks.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.toast.CustomToast;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game Product Four: each question has to be dragged onto one of the four answers.
 */

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_prod_game_4)
public final class Prod4Fragment
    extends NuxeAcademyFragment
    implements View.OnDragListener, View.OnLongClickListener, View.OnTouchListener {

  /**
   * Theme and position used to ask DataManager for this game; gameId is then read from the loaded
   * JSON and is the key under which the score is saved.
   */
  private int themeId;
  private int gameId;
  private int indexGame;

  /**
   * Holds the "responses" and "questions" arrays; questions is the shuffled array, read in order
   * using total as the index.
   */
  private JSONObject dataObject;
  private JSONArray questions;

  /**
   * The four drop areas; the area's number is the index compared with a question's "response"
   * value in responseMatch.
   */
  private RelativeLayout answer0;
  private RelativeLayout answer1;
  private RelativeLayout answer2;
  private RelativeLayout answer3;
  private RelativeLayout layoutResult;

  private TextView ivQuestion;
  private TextView answer0Text;
  private TextView answer1Text;
  private TextView answer2Text;
  private TextView answer3Text;
  private TextView textViewResult;

  private LinearLayout gameContainer;

  /**
   * currentGoodAnswer is the correct area index for the shown question, total counts answered
   * questions and is also the index of the next one, and resultat counts correct answers.
   */
  private int currentGoodAnswer;
  private int total;
  private int resultat;

  /**
   * Screen bounds filled in setupView; drag events report positions relative to the container, so
   * reponseRect's top-left is added to test them against the answer rectangles.
   */
  private Rect reponseRect;
  private Rect answer0Rect;
  private Rect answer1Rect;
  private Rect answer2Rect;
  private Rect answer3Rect;

  /**
   * Set when a drag starts and cleared on ACTION_DRAG_ENDED; onDrag ignores events while it is
   * null.
   */
  private View currentDragItem;

  /**
   * True while an answer shows its hover animation, so the animation starts once per entry rather
   * than on every location event.
   */
  private boolean hover0 = false;
  private boolean hover1 = false;
  private boolean hover2 = false;
  private boolean hover3 = false;

  /**
   * Whether the drag is currently over the container; on ACTION_DRAG_ENDED a false value makes the
   * question visible again.
   */
  private boolean isInside;

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException {

    // Parent data is retrieved first, before this fragment's game is loaded.
    super.onRetrieveBusinessObjects();

    themeId = 9;
    indexGame = 3;

    final JSONObject game = DataManager.getInstance().loadDataForGame(themeId, indexGame);
    // optInt yields 0 if the game JSON has no "id".
    gameId = game.optInt("id");
    dataObject = game;
  }

  @Override
  public void onFulfillDisplayObjects() {
    // getGlobalVisibleRect gives meaningful bounds only after layout, so setupView waits for it;
    // the listener removes itself so questions are not reshuffled and state reset on every later
    // layout pass.
    gameContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {

        setupView();
        gameContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
  }

  // Start dragging the question with its tag as clip data
  @Override
  public boolean onLongClick(View v) {

    // Only the question view starts a drag; its tag becomes the clip text and returning true
    // consumes the long click.
    boolean res = false;
    if (v == this.ivQuestion) {
      ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());

      String[] clipDescription = {
          ClipDescription.MIMETYPE_TEXT_PLAIN
      };

      ClipData dragData = new ClipData(v.getTag().toString(), clipDescription, item);
      View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
      // Stored before startDrag so the ACTION_DRAG_STARTED event already sees a non-null drag
      // item.
      currentDragItem = v;
      v.startDrag(dragData, shadowBuilder, null, 0);
      res = true;
    }
    return res;
  }

  @Override
  public boolean onDrag(View v, DragEvent event) {

    boolean res = false;
    // Returning true for the container keeps it receiving the rest of the drag events, including
    // ACTION_DROP.
    if (v == gameContainer) {
      // Only react while an item is being dragged
      if (currentDragItem != null) {
        switch (event.getAction()) {
          case DragEvent.ACTION_DRAG_STARTED:
            // The question is hidden so only its drag shadow is seen moving.
            currentDragItem.setVisibility(View.INVISIBLE);
            isInside = false;
            break;
          case DragEvent.ACTION_DRAG_ENTERED:
            isInside = true;
            break;
          case DragEvent.ACTION_DRAG_LOCATION:
            // Example: container top-left at (0, 200) and event at (50, 30) gives screen point
            // (50, 230), which is then tested against the answers' screen rectangles.
            int x = (int) event.getX() + reponseRect.left;
            int y = (int) event.getY() + reponseRect.top;
            // Areas are checked in the order 2, 3, 1, 0 and the first match wins; an empty
            // rectangle means the area was not visible and is skipped.
            if (!answer2Rect.isEmpty() && answer2Rect.contains(x, y)) {
              if (!hover2) {
                hover2 = true;
                hover(answer2);
                // Clears the hover state of the other three areas so only the one under the finger
                // stays highlighted.
                hoverBackManager(2);
              }
            } else if (!answer3Rect.isEmpty() && answer3Rect.contains(x, y)) {
              if (!hover3) {
                hover3 = true;
                hover(answer3);
                hoverBackManager(3);
              }
            } else if (!answer1Rect.isEmpty() && answer1Rect.contains(x, y)) {
              if (!hover1) {
                hover1 = true;
                hover(answer1);
                hoverBackManager(1);
              }
            } else if (!answer0Rect.isEmpty() && answer0Rect.contains(x, y)) {
              if (!hover0) {
                hover0 = true;
                hover(answer0);
                hoverBackManager(0);
              }
            } else {
              // Outside every answer area, all highlights are cleared.
              hoverBackManager(-1);
            }
            break;
          case DragEvent.ACTION_DRAG_EXITED:
            isInside = false;
            hoverBackManager(-1);
            break;
          // The user released the dragged item: check on which answer it was dropped
          case DragEvent.ACTION_DROP:

            x = (int) event.getX() + reponseRect.left;
            y = (int) event.getY() + reponseRect.top;

            if (!answer2Rect.isEmpty() && answer2Rect.contains(x, y)) {
              // The animation is built before scoring because it copies the dragged view's text,
              // which checkEndOfGame replaces with the next question.
              animAnswer(answer2);
              responseMatch(answer2);
            } else if (!answer3Rect.isEmpty() && answer3Rect.contains(x, y)) {
              animAnswer(answer3);
              responseMatch(answer3);
            } else if (!answer1Rect.isEmpty() && answer1Rect.contains(x, y)) {
              animAnswer(answer1);
              responseMatch(answer1);
            } else if (!answer0Rect.isEmpty() && answer0Rect.contains(x, y)) {
              animAnswer(answer0);
              responseMatch(answer0);
            } else {
              // A drop between areas is not scored; the question simply reappears.
              currentDragItem.setVisibility(View.VISIBLE);
            }

            break;
          case DragEvent.ACTION_DRAG_ENDED:
            if (!isInside) {
              currentDragItem.setVisibility(View.VISIBLE);
            }
            // Cleared so stray events after this drag do nothing until a new drag begins.
            currentDragItem = null;
            hoverBackManager(-1);
            break;
        }
      }

      res = true;
    }
    return res;
  }

  // Start dragging the question as soon as it is touched
  @Override
  public boolean onTouch(View v, MotionEvent event) {

    // Starts the drag directly on ACTION_DOWN with an empty plain-text clip and the view as local
    // state; other touch actions return false and fall to default handling.
    boolean res = false;
    if (v == this.ivQuestion) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {

        ClipData data = ClipData.newPlainText("", "");
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(this.ivQuestion);
        currentDragItem = v;
        v.startDrag(data, shadowBuilder, v, 0);
        // Each new drag starts as outside the container until ACTION_DRAG_ENTERED arrives.
        isInside = false;
        res = true;
      }
    }
    return res;
  }

  /**
   * After the fragment creation, we retrieve the view, the information and prepare information before game setup.
   */
  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView) {

    // Set the background image
    rootView.setBackgroundResource(R.drawable.prodgame_background);

    // Views Initialisation
    this.answer0 = (RelativeLayout) rootView.findViewById(R.id.response0);
    this.answer1 = (RelativeLayout) rootView.findViewById(R.id.response1);
    this.answer2 = (RelativeLayout) rootView.findViewById(R.id.response2);
    this.answer3 = (RelativeLayout) rootView.findViewById(R.id.response3);

    this.ivQuestion = (TextView) rootView.findViewById(R.id.ivQuestion);

    this.answer0Text = (TextView) rootView.findViewById(R.id.response0TextView);
    this.answer1Text = (TextView) rootView.findViewById(R.id.response1TextView);
    this.answer2Text = (TextView) rootView.findViewById(R.id.response2TextView);
    this.answer3Text = (TextView) rootView.findViewById(R.id.response3TextView);

    this.layoutResult = (RelativeLayout) rootView.findViewById(R.id.prod4_layoutResult);
    this.textViewResult = (TextView) rootView.findViewById(R.id.prod4_textViewResult);

    // The container is the single drag listener and covers the question and all four answer areas.
    this.gameContainer = (LinearLayout) rootView.findViewById(R.id.GameContainer);

    isInside = false;

    // Init Counters
    total = 0;
    // Counters are reset whenever the views are retrieved again, so a recreated view restarts the
    // game from zero.
    resultat = 0;
  }

  /**
   * This game setup is just to set the responses and questions and once done, allow the user to start game.
   */
  public void setupView() {

    // Load the data for the texts for this game
    final JSONArray responses = dataObject.optJSONArray("responses");
    // Needs at least four objects in "responses"; the object at index i labels area i, matching
    // the question "response" values.
    this.answer0Text.setText(((JSONObject) responses.opt(0)).optString("text"));
    this.answer1Text.setText(((JSONObject) responses.opt(1)).optString("text"));
    this.answer2Text.setText(((JSONObject) responses.opt(2)).optString("text"));
    this.answer3Text.setText(((JSONObject) responses.opt(3)).optString("text"));

    // Load a first question and draggable item
    // And retrieve all questions to shuffle
    questions = dataObject.optJSONArray("questions");
    // If shuffling throws, the warning is logged and the questions stay in whatever order the
    // array was left in.
    try {
      questions = shuffleJsonArray(questions);
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Cannot retrieve the questions", e);
      }
    }
    // The first shuffled question is shown now; later ones are taken by checkEndOfGame using
    // total.
    JSONObject jsonQuestion = questions.optJSONObject(0);
    this.ivQuestion.setText("" + jsonQuestion.opt("description"));
    // The cast unboxes the value, so "response" must be stored as an integer.
    currentGoodAnswer = (int) jsonQuestion.opt("response");

    // Bounds for the answer areas
    answer0Rect = new Rect();
    answer1Rect = new Rect();
    answer2Rect = new Rect();
    answer3Rect = new Rect();
    reponseRect = new Rect();

    // Create the area after the layout is built
    answer0.getGlobalVisibleRect(answer0Rect);
    answer1.getGlobalVisibleRect(answer1Rect);
    answer2.getGlobalVisibleRect(answer2Rect);
    answer3.getGlobalVisibleRect(answer3Rect);

    gameContainer.getGlobalVisibleRect(reponseRect);

    // Listeners are registered last so no drag can begin before the rectangles and the first
    // question exist.
    this.ivQuestion.setOnLongClickListener(this);
    this.gameContainer.setOnDragListener(this);
    this.ivQuestion.setOnTouchListener(this);
  }

  /**
   * This method allows to check if the game is ended and the result depending of the good or bad answers.
   */
  public void checkEndOfGame() {

    // Example: with 5 questions, after the third answer total is 3, so questions[3] is shown next;
    // after the fifth answer the score branch runs.
    if (total < questions.length()) {
      JSONObject jsonQuestion = questions.optJSONObject(total);
      this.ivQuestion.setText(jsonQuestion.opt("description") + "");
      currentGoodAnswer = (int) jsonQuestion.opt("response");
      this.ivQuestion.setVisibility(View.VISIBLE);
      animQuestion(ivQuestion, 130);
    } else {
      // Display the result
      final float scoreFloat = 100 / (float) questions.length() * resultat;
      final int score = (int) scoreFloat;
      DataManager.getInstance().setScoreForGame(themeId, gameId, score, getPreferences());
      this.textViewResult.setText(String.format(getString(R.string.game_result), score));

      // After a 500 ms delay the game container animates out and, when the animation ends, is
      // removed from its parent.
      Animation splash_out = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
      splash_out.setFillAfter(true);
      splash_out.setStartOffset(500);
      splash_out.cancel();
      splash_out.setAnimationListener(new SimpleAnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
          gameContainer.setVisibility(View.GONE);
          ((ViewGroup) gameContainer.getParent()).removeView(gameContainer);
        }
      });
      gameContainer.clearAnimation();
      gameContainer.startAnimation(splash_out);

      // The result panel is shown at once while its own animation also waits 500 ms.
      this.layoutResult.setVisibility(View.VISIBLE);
      Animation memory_result = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
      memory_result.setStartOffset(500);
      memory_result.cancel();
      this.layoutResult.clearAnimation();
      this.layoutResult.startAnimation(memory_result);

      // Moves to the next game only when showFinishedThemeAlert returns false.
      if (!DataManager.getInstance().showFinishedThemeAlert(this.themeId)) {
        GamesFragment.nextGame();
      }
    }
  }

  /**
   * This method just shuffles a jsonArray.
   *
   * @param jsonArray JSONArray to shuffle
   */
  private JSONArray shuffleJsonArray(final JSONArray jsonArray)
      throws JSONException {

    // Fisher–Yates shuffle in place, walking from the last index down and swapping each slot with
    // a random slot at or below it; for length 3, slot 2 swaps with 0–2, slot 1 with 0–1 and slot
    // 0 with itself. The caller's array is the one modified and returned.
    Random rnd = new Random();
    rnd.setSeed(System.currentTimeMillis());
    for (int i = jsonArray.length() - 1; i >= 0; --i) {
      int j = rnd.nextInt(i + 1);
      // Simple swap
      Object object = jsonArray.get(j);
      jsonArray.put(j, jsonArray.get(i));
      jsonArray.put(i, object);
    }

    return jsonArray;
  }

  /**
   * Method which handles animations when an answer is validated.
   */
  private void animAnswer(final RelativeLayout answer) {

    // Builds a styled copy of the dropped question, centred inside the chosen area, which scales
    // down and is then hidden.
    final TextView answerCopy = new TextView(getContext().getApplicationContext());

    answerCopy.setText(((TextView) currentDragItem).getText());
    answerCopy.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_crossword));
    final int padding = (int) getResources().getDimension(R.dimen.gapMedium);
    final int textSize = (int) getResources().getDimension(R.dimen.textSizeSmall);

    answerCopy.setPadding(padding, padding, padding, padding);
    answerCopy.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    answerCopy.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

    answerCopy.setTextColor(((TextView) currentDragItem).getCurrentTextColor());
    answerCopy.setTypeface(ResourcesCompat.getFont(getContext(), R.font.my_lucky_penny));

    answer.addView(answerCopy);

    // After addView the parent has given the copy RelativeLayout parameters, which is why this
    // cast holds before the centring rules are added.
    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) answerCopy.getLayoutParams();
    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    answerCopy.setLayoutParams(params);

    final Animation scale_down = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down);
    scale_down.setAnimationListener(new SimpleAnimationListener() {

      @Override
      public void onAnimationEnd(Animation animation) {

        answerCopy.clearAnimation();
        answerCopy.setVisibility(View.INVISIBLE);
      }
    });
    scale_down.cancel();
    answerCopy.startAnimation(scale_down);
  }

  /**
   * This method tests if the response is good and checks the end of game.
   */
  private void responseMatch(View answer) {

    // If the answer is true
    if ((currentGoodAnswer == 0 && answer == answer0) || (currentGoodAnswer == 1 && answer == answer1) ||
        (currentGoodAnswer == 2 && answer == answer2) || (currentGoodAnswer == 3 && answer == answer3)) {
      // Correct when the dropped area's index equals currentGoodAnswer. mutate gives this drawable
      // its own state, so the white filter does not alter other drawables loaded from the same
      // resource.
      Drawable img = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_true_small);
      img.mutate();
      img.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);
      View layout = getLayoutInflater().inflate(R.layout.toast_custom, null, false);
      ((TextView) layout.findViewById(R.id.textView)).setText(getString(R.string.game_true));
      ((TextView) layout.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
      layout.findViewById(R.id.linearLayout)
          .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_green));
      new CustomToast.Builder(getContext()).setCustomView(layout).build().show();
      // A correct answer raises both counters; a wrong one raises only total.
      this.resultat = this.resultat + 1;
      this.total = this.total + 1;

    } else {
      Drawable img = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_false_small);
      img.mutate();
      img.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);
      View layout = getLayoutInflater().inflate(R.layout.toast_custom, null, false);
      ((TextView) layout.findViewById(R.id.textView)).setText(getString(R.string.game_false));
      ((TextView) layout.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
      layout.findViewById(R.id.linearLayout)
          .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_red));
      new CustomToast.Builder(getContext()).setCustomView(layout).build().show();
      final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
      // A wrong answer also vibrates the device for 500 ms.
      vibrator.vibrate(500);

      this.total = this.total + 1;
    }
    // Runs after both branches, so the next question or the final score always follows a scored
    // drop.
    this.checkEndOfGame();
  }

  /**
   * Method which animates the View during the game.
   */
  private void animQuestion(final View view, final int offset) {

    // Plays the entry animation after offset milliseconds; bringToFront draws the question above
    // its siblings while it animates.
    final Animation splashAnim = AnimationUtils.loadAnimation(getContext(), R.anim.splash_in);
    splashAnim.setAnimationListener(new SimpleAnimationListener() {

      @Override
      public void onAnimationEnd(final Animation animation) {

        view.clearAnimation();
      }
    });
    splashAnim.setStartOffset(offset);
    splashAnim.cancel();

    view.bringToFront();
    view.startAnimation(splashAnim);
  }

  /**
   * Method which animates the View during the game.
   */
  private void hover(final View view) {

    // Plays the hover animation on the area and sets it fully opaque.
    view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.hover));
    view.setAlpha(1.0f);
  }

  /**
   * Method which animates the View during the game.
   */
  private void hoverBack(final View answer, final boolean hover) {

    // Animates back only an area whose hover flag is set, so calling it for areas that are not
    // highlighted has no visible effect.
    if (hover) {
      final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
      anim.setAnimationListener(new SimpleAnimationListener() {

        @Override
        public void onAnimationEnd(final Animation animation) {

          answer.setAlpha(1.0f);
        }
      });
      answer.startAnimation(anim);
    }
  }

  /**
   * Resets the hover state of every answer except the given one.
   */
  private void hoverBackManager(int no) {

    // Resets every area except the given index and clears its flag; -1 resets all four, and 2
    // resets areas 0, 1 and 3 while keeping area 2 highlighted.
    if (no != 0) {
      hoverBack(answer0, hover0);
      hover0 = false;
    }
    if (no != 1) {
      hoverBack(answer1, hover1);
      hover1 = false;
    }
    if (no != 2) {
      hoverBack(answer2, hover2);
      hover2 = false;
    }
    if (no != 3) {
      hoverBack(answer3, hover3);
      hover3 = false;
    }
  }
}
