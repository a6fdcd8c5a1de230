/*
 * Runs a three-choice quiz round whose data comes from DataManager for theme 3, game 3. The data
 * is read once into question texts, per-question label lists and raw JSON. After the first layout
 * pass the current question is shown: its text, three images and labels, each grown with a
 * scale-up animation. Tapping an image checks it against the question's "good" index, shows a
 * toast and counts wrong answers. Then it shrinks every image, and only when all shrinks end does
 * it load the next question. After the last one it saves and shows (questions - errors) * 20 and
 * moves on to the next game.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.toast.CustomToast;

import com.crashlytics.android.Crashlytics;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout comes from the annotation, and the class takes click, long-click and touch events
 * from the three choice images itself.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_hydratation_game_4)
public final class Hydratation4Fragment extends NuxeAcademyFragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

  private RelativeLayout container;
  private RelativeLayout layoutResult;
  private TextView textViewResult;
  /**
   * Counts the scale-down animations that have ended for the current answer and is reset to 0 by
   * emptyResponse before each batch.
   */
  private int finishedScaleDowns;
  private TextView charade;
  /**
   * Index of the question on screen, used for questions, responses and jsonResponses alike.
   */
  private int position;

  private ImageView choiceImage1;
  private ImageView choiceImage2;
  private ImageView choiceImage3;

  private TextView choiceName1;
  private TextView choiceName2;
  private TextView choiceName3;

  /**
   * Slot i of both lists is choice i, matching the index passed to checkResponse.
   */
  private ArrayList<ImageView> solutionsImageViews;
  private ArrayList<TextView> solutionsTextViews;
  private ArrayList<String> questions;
  /**
   * One label list per question, in the order of the "names" array, with labels 0 to 2 read for
   * the three slots.
   */
  private List<List<String>> responses;
  private List<String> goodResponses;
  /**
   * Holds 0..n-1 for n questions, but only its size is used, as the number of answers that ends
   * the game.
   */
  private ArrayList<Integer> questionArray;
  private JSONArray jsonResponses;
  private JSONArray jsonQuestions;
  /**
   * Wrong answers, feeding the final score.
   */
  private int nbError;
  /**
   * Questions answered so far, raised only when a batch of scale-downs finishes.
   */
  private int answeredQuestion;
  /**
   * Slot index of the right choice for the current question, taken from its "good" value.
   */
  private int goodIndex;

  private int themeId;
  private int indexGame;
  private int gameId;

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
    super.onRetrieveBusinessObjects();

    themeId = 3;
    indexGame = 3;

    // Each response entry is expected to hold "names", "good" and "solutions", and questions are
    // plain strings.
    final JSONObject jsonObject = DataManager.getInstance().loadDataForGame(themeId, indexGame);

    gameId = jsonObject.optInt("id");
    jsonResponses = (JSONArray) jsonObject.opt("responses");
    jsonQuestions = (JSONArray) jsonObject.opt("questions");

    // These keys go with any later crash report, so a failing game can be tied to its data.
    Crashlytics.setInt("ThemeId", themeId);
    Crashlytics.setInt("GameIndex", indexGame);
    Crashlytics.setInt("GameId", gameId);
    Crashlytics.setString("jsonObject", jsonObject.toString());
    Crashlytics.setString("jsonResponses", jsonResponses.toString());
    Crashlytics.setString("jsonQuestions", jsonQuestions.toString());

    questionArray = new ArrayList<>();
    for (int i = 0; i < jsonQuestions.length(); i++) {
      questionArray.add(i);
    }

    questions = new ArrayList<>();
    for (int i = 0; i < jsonQuestions.length(); i++) {
      questions.add(jsonQuestions.optString(i));
    }

    responses = new ArrayList<>();
    goodResponses = new ArrayList<>();
    // Entry i of jsonResponses belongs to question i, giving both the label list and the good
    // index.
    for (int i = 0; i < jsonResponses.length(); i++) {
      final List<String> innerList = new ArrayList<>();
      final JSONObject innerJsonObject = jsonResponses.optJSONObject(i);
      final JSONArray jsonArray = innerJsonObject.optJSONArray("names");

      goodResponses.add(String.valueOf(innerJsonObject.optInt("good")));

      for (int j = 0; j < jsonArray.length(); j++) {
        innerList.add(jsonArray.optString(j));
      }

      responses.add(innerList);
    }
    if (log.isDebugEnabled()) {
      log.debug("JSON RESPONSE: " + jsonResponses.toString());
    }

    // Starts the round at the first question with no errors and no answers.
    nbError = 0;
    answeredQuestion = 0;
    position = 0;
  }

  @Override
  public void onFulfillDisplayObjects() {
    // setupView waits for the first layout pass so the views have their measured size before the
    // first question is shown.
    container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Removing the listener first keeps later layout passes from reloading the current
        // question.
        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        setupView();
      }
    });
  }

  @Override
  public void onClick(final View view) {

    try {
      // Blocks the calling thread 200 ms before the answer is judged, and an interrupt only logs
      // before judging goes on.
      Thread.sleep(200);
    } catch (final InterruptedException e) {
      if (log.isWarnEnabled()) {
        log.warn("Can not sleep the tread", e);
      }
    }

    // Image 1, 2 and 3 map to indexes 0, 1 and 2, matching the good index from the JSON.
    if (choiceImage1 == view) {
      checkResponse(0);
    }
    else if (choiceImage2 == view) {
      checkResponse(1);
    }
    else if (choiceImage3 == view) {
      checkResponse(2);
    }
  }

  @Override
  public boolean onLongClick(final View v) {
    v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.hover_back));

    // Returning false leaves the long press unconsumed, so releasing the finger still delivers
    // onClick.
    return false;
  }

  @Override
  public boolean onTouch(final View v, final MotionEvent motionEvent) {
    // Only starts the press animation and returns false, so the click and long-click listeners
    // still get the touch.
    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.hover_back));

      return false;
    }
    return false;
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(final View rootView) {
    container = rootView.findViewById(R.id.container);

    layoutResult = rootView.findViewById(R.id.layoutResult);

    textViewResult = rootView.findViewById(R.id.textViewResult);

    charade = rootView.findViewById(R.id.charade);
    // Lets a long question text scroll inside its TextView.
    charade.setMovementMethod(new ScrollingMovementMethod());

    solutionsImageViews = new ArrayList<>();
    solutionsTextViews = new ArrayList<>();

    choiceImage1 = rootView.findViewById(R.id.sellingChoiceImage1);
    choiceImage1.setOnClickListener(this);
    choiceImage1.setOnLongClickListener(this);
    choiceImage1.setOnTouchListener(this);

    choiceImage2 = rootView.findViewById(R.id.sellingChoiceImage2);
    choiceImage2.setOnClickListener(this);
    choiceImage2.setOnLongClickListener(this);
    choiceImage2.setOnTouchListener(this);

    choiceImage3 = rootView.findViewById(R.id.sellingChoiceImage3);
    choiceImage3.setOnClickListener(this);
    choiceImage3.setOnLongClickListener(this);
    choiceImage3.setOnTouchListener(this);

    solutionsImageViews.add(choiceImage1);
    solutionsImageViews.add(choiceImage2);
    solutionsImageViews.add(choiceImage3);

    choiceName1 = rootView.findViewById(R.id.sellingChoiceName1);
    choiceName2 = rootView.findViewById(R.id.sellingChoiceName2);
    choiceName3 = rootView.findViewById(R.id.sellingChoiceName3);

    solutionsTextViews.add(choiceName1);
    solutionsTextViews.add(choiceName2);
    solutionsTextViews.add(choiceName3);
  }

  //---------------------------------------------------------------
  // Private methods
  //---------------------------------------------------------------

  private void setupView() {
    try {
      loadQuestions(position);
    } catch (final JSONException e) {
      if (log.isWarnEnabled()) {
        log.warn("Problem during JSON processing", e);
      }
    }
  }

  private void loadQuestions(final int position) throws JSONException {
    // A position past the last question would throw here, so callers only load while answers
    // remain.
    charade.setText(questions.get(position));

    // getJSONArray throws when "solutions" is missing, and the exception reaches the caller, which
    // only logs it, leaving the old question on screen.
    final JSONArray solutions = jsonResponses.optJSONObject(position).getJSONArray("solutions");
    final ArrayList<Pair<String, String>> proposedResponse = new ArrayList<>();

    if (solutions != null) {
      if (responses.get(position) != null) {

        // Read here so checkResponse compares against this question's good slot.
        goodIndex = jsonResponses.optJSONObject(position).optInt("good");

        for (int i = 0; i < solutions.length(); i++) {
          // Pairs each solution drawable name with the label at the same index, and a missing
          // string only skips that pair.
          try {
            proposedResponse.add(new Pair<>(solutions.getString(i), responses.get(position).get(i)));
          } catch (final JSONException e) {
            if (log.isWarnEnabled()) {
              log.error("Not enable to find solutions string on XML");
            }
          }
        }
      }
    }

    // All three slots grow, even when fewer than three solutions were paired.
    scaleUpAnimation(choiceImage1);
    scaleUpAnimation(choiceImage2);
    scaleUpAnimation(choiceImage3);

    for (int i = 0; i < proposedResponse.size(); i++) {
      final String label = proposedResponse.get(i).second;
      final String drawable = proposedResponse.get(i).first;

      // Slot i is used for solution i, so this relies on at most three solutions per question.
      final ImageView imageView = solutionsImageViews.get(i);
      final TextView textView = solutionsTextViews.get(i);

      imageView.setImageBitmap(getBitmapFromDrawable(drawable));
      textView.setText(label);

      imageView.setAlpha(1.0f);
      scaleUpAnimation(imageView);
    }

    // Needs at least three names for the question, or get throws.
    choiceName1.setText(responses.get(position).get(0));
    choiceName2.setText(responses.get(position).get(1));
    choiceName3.setText(responses.get(position).get(2));
  }

  private void scaleUpAnimation(final View animatedView) {
    // Runs for 250 ms, and its end listener re-enables the view that emptyResponse disabled, so a
    // new answer is only taken once the image has grown back.
    final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
    anim.setDuration(250);
    anim.setAnimationListener(new SimpleAnimationListener() {
      @Override
      public void onAnimationEnd(final Animation animation) {
        animatedView.clearAnimation();
        animatedView.setFocusable(true);
        animatedView.setEnabled(true);
      }
    });
    // Clearing first drops any animation still running on the view, such as an unfinished
    // scale-down.
    animatedView.clearAnimation();
    animatedView.startAnimation(anim);
  }

  private void scaleDownAnimation(final View animatedView) {
    final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down);
    anim.setAnimationListener(new SimpleAnimationListener() {
      @Override
      public void onAnimationEnd(final Animation animation) {
        // Each answer starts one scale-down per choice image, and finishedScaleDowns counts the ones that have
        // finished. The next question or the result appears only after the last one ends.
        finishedScaleDowns++;

        if (finishedScaleDowns >= solutionsImageViews.size()) {
          answeredQuestion++;
          checkEndOfGame();
        }
      }
    });
    // The 800 ms offset keeps the images in place while the toast is read, and they then shrink
    // over 250 ms.
    anim.setDuration(250);
    anim.setStartOffset(800);
    animatedView.clearAnimation();
    animatedView.startAnimation(anim);
  }

  /**
   * A right answer only shows the green toast, while a wrong one shows the red toast, vibrates and
   * counts an error.
   */
  private void checkResponse(final int index) {

    boolean isRightResponse = false;

    if (goodIndex == index) {
      isRightResponse = true;
    }

    if (isRightResponse) {
      final Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_true_small);
      icon.mutate();
      icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);

      final View view = getLayoutInflater().inflate(R.layout.toast_custom, null, false);
      ((TextView) view.findViewById(R.id.textView)).setText(R.string.game_true);
      ((TextView) view.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
      view.findViewById(R.id.container).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_green));
      new CustomToast.Builder(getContext()).setCustomView(view).setDuration(Toast.LENGTH_SHORT).build().show();
    }

    if (!isRightResponse) {
      wrongResponse();
    }

    // Runs for both outcomes, and its finished animations move the game forward.
    emptyResponse();
  }

  private void checkEndOfGame() {
    // With 5 questions, answers 1 to 4 load the next question, and the fifth makes
    // answeredQuestion 5 and falls through to the result.
    if (answeredQuestion < questionArray.size()) {
      position++;

      try {
        loadQuestions(position);
      } catch (final JSONException e) {
        if (log.isWarnEnabled()) {
          log.warn("Problem during JSON processing", e);
        }
      }

      return;
    }

    Crashlytics.setInt("ThemeId", themeId);
    Crashlytics.setInt("GameIndex", indexGame);
    Crashlytics.setInt("GameId", gameId);

    Crashlytics.setString("jsonResponsess", jsonResponses.toString());
    Crashlytics.setString("jsonQuestions", jsonQuestions.toString());

    position++;

    // Each question is worth 20, so 5 questions with 2 errors give (5 - 2) * 20 = 60, and the
    // clamp keeps the score from going below 0.
    int score = (questions.size() - nbError) * 20;

    if (score < 0) {
      score = 0;
    }

    // Stored under the game id read from the JSON, not the index 3.
    DataManager.getInstance().setScoreForGame(themeId, gameId, score, getPreferences());

    textViewResult.setText(String.format(getString(R.string.game_result), score));

    final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
    anim.setDuration(500);

    anim.cancel();

    layoutResult.clearAnimation();
    layoutResult.startAnimation(anim);

    // Moves the container down by its own height while the result layout animates in.
    container.animate().y(container.getHeight()).setDuration(500).start();

    // GamesFragment.nextGame runs only when showFinishedThemeAlert returns false for this theme.
    if (!DataManager.getInstance().showFinishedThemeAlert(themeId)) {
      GamesFragment.nextGame();
    }
  }

  private void emptyResponse() {
    // Reset before the batch starts so the end listeners count up to the number of images.
    finishedScaleDowns = 0;

    for (final ImageView image : solutionsImageViews) {
      scaleDownAnimation(image);
      // Disabled until scaleUpAnimation ends, so no second answer is taken while the images
      // change.
      image.setEnabled(false);
    }
  }

  private void wrongResponse() {
    final Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_false_small);
    icon.mutate();
    icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);

    final View view = getLayoutInflater().inflate(R.layout.toast_custom, null, false);
    ((TextView) view.findViewById(R.id.textView)).setText(R.string.game_false);
    ((TextView) view.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    view.findViewById(R.id.container).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_red));
    new CustomToast.Builder(getContext()).setCustomView(view).setDuration(Toast.LENGTH_SHORT).build().show();

    final Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    // Vibrates for 500 ms.
    v.vibrate(500);

    // Each error costs 20 points in checkEndOfGame.
    nbError++;
  }
}
