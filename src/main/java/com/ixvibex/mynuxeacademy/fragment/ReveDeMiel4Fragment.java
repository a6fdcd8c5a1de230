/*
 * Runs a three-choice quiz for theme 11, game index 3: each question shows a text clue and three
 * labelled images, and the player taps the image that matches the clue. Game data is read from
 * DataManager into question and answer lists before the views exist, and the first question is
 * drawn only after the container's first layout. A tap shows a right or wrong toast, then disables
 * and scales down all three images. Once all three scale-down animations end, the next question
 * loads; after the last one, the score is saved and the result overlay is shown. The position,
 * error count and answered count are shared by these steps and only move forward.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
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

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_reve_de_miel_4)
public final class ReveDeMiel4Fragment extends HiddenGameWhileTutoFragment
    implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
{
  // Widgets
  private RelativeLayout container;
  /**
   * Result overlay, animated in once the last question is answered; textViewResult receives the
   * formatted score.
   */
  private RelativeLayout layoutResult;
  private TextView textViewResult;

  private TextView charade;
  /**
   * Image and name views for the three choices, kept in the order 1, 2, 3, so list index i matches
   * solution index i and the good index from the JSON.
   */
  private ArrayList<ImageView> solutionsImageViews;
  private ArrayList<TextView> solutionsTextViews;
  private ImageView choiceImage1;
  private ImageView choiceImage2;
  private ImageView choiceImage3;
  private TextView choiceName1;
  private TextView choiceName2;
  private TextView choiceName3;

  // Variables
  private int nbError;
  /**
   * Questions completed so far; compared against questionArray's size to decide whether the game
   * is over.
   */
  private int answeredQuestion;
  /**
   * Holds 0..n-1 for n questions; only its size is read here.
   */
  private ArrayList<Integer> questionArray;
  private ArrayList<String> questions;
  /**
   * Index of the question on screen, also used to index jsonResponses and responses, so the
   * questions and responses arrays must line up entry by entry.
   */
  private int position;
  /**
   * Number of scale-down animations finished for the current answer; reset to zero in
   * emptyResponse before they start.
   */
  private int cpt;
  private int themeId;
  private int indexGame;
  private int gameId;

  // JSON
  private JSONArray jsonQuestions;
  private JSONArray jsonResponses;
  private List<List<String>> responses;
  /**
   * Correct choice for the current question, compared with the tapped image's index 0, 1 or 2.
   */
  private int goodIndex;
  /**
   * Good index of each response object, stored as text, one entry per response in the same order.
   */
  private List<String> goodResponses;

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();
    
    // Fixed theme and game index select this game's data from DataManager.
    themeId = 11;
    indexGame = 3;

    final JSONObject jsonObject = DataManager.getInstance().loadDataForGame(themeId, indexGame);
    // Both responses and questions must be present as JSON arrays: opt returns null for a missing
    // key, and the toString calls below would then throw.
    gameId = jsonObject.optInt("id");
    jsonResponses = (JSONArray) jsonObject.opt("responses");
    jsonQuestions = (JSONArray) jsonObject.opt("questions");
    // Game identifiers and raw JSON are attached to crash reports so a crash can be traced back to
    // the data behind it.
    Crashlytics.setInt("ThemeId", themeId);
    Crashlytics.setInt("GameIndex", indexGame);
    Crashlytics.setInt("GameId", gameId);
    Crashlytics.setString("jsonObject", jsonObject.toString());
    Crashlytics.setString("jsonResponses", jsonResponses.toString());
    Crashlytics.setString("jsonQuestions", jsonQuestions.toString());

    questionArray = new ArrayList<Integer>();
    for (int index = 0; index < jsonQuestions.length(); index++)
    {
      questionArray.add(index);
    }

    questions = new ArrayList<String>();
    for (int index = 0; index < jsonQuestions.length(); index++)
    {
      questions.add(jsonQuestions.optString(index));
    }

    responses = new ArrayList<List<String>>();
    goodResponses = new ArrayList<String>();
    
    // Each response object supplies the names shown under the images and the good index; response
    // i belongs to question i.
    for (int index = 0; index < jsonResponses.length(); index++)
    {
      final List<String> responsesList = new ArrayList<String>();

      final JSONObject resp = jsonResponses.optJSONObject(index);
      final JSONArray names = resp.optJSONArray("names");

      goodResponses.add(String.valueOf(resp.optInt("good")));

      for (int index1 = 0; index1 < names.length(); index1++)
      {
        responsesList.add(names.optString(index1));
      }
      responses.add(responsesList);
    }

    if (log.isDebugEnabled())
    {
      log.debug("JSON RESPONSE: " + jsonResponses.toString());
    }

    // Counters start from zero each time business objects are retrieved, so a reloaded fragment
    // restarts at the first question.
    nbError = 0;
    answeredQuestion = 0;
    position = 0;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // The listener removes itself on its first call, so later layout passes do not reload the
    // question.
    container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        setupView();
      }
    });

  }

  @Override
  public void onClick(View v)
  {
    try
    {
      // Blocks the UI thread for 200 ms before handling the tap; an interruption is only logged
      // and the tap is still processed.
      Thread.sleep(200);
    }
    catch (InterruptedException e)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Can not sleep the tread", e);
      }
    }

    // The tapped view is mapped to its choice index; taps on any other view are ignored.
    if (choiceImage1 == v)
    {
      checkResponse(0);
    }
    else if (choiceImage2 == v)
    {
      checkResponse(1);
    }
    else if (choiceImage3 == v)
    {
      checkResponse(2);
    }
  }

  @Override
  public boolean onLongClick(View v)
  {
    // Returning false leaves the long press unconsumed, so the normal click can still follow the
    // hover animation.
    v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.hover_back));
    return false;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // Only the press starts the hover animation; false is returned in every case so the click and
    // long-click listeners still receive the gesture.
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.hover_back));
      return false;
    }
    return false;
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    container = (RelativeLayout) view.findViewById(R.id.container);

    layoutResult = (RelativeLayout) view.findViewById(R.id.layoutResult);
    textViewResult = (TextView) view.findViewById(R.id.textViewResult);

    charade = (TextView) view.findViewById(R.id.charade);
    charade.setMovementMethod(new ScrollingMovementMethod());

    solutionsImageViews = new ArrayList<ImageView>();
    solutionsTextViews = new ArrayList<TextView>();

    choiceImage1 = (ImageView) view.findViewById(R.id.sellingChoiceImage1);
    choiceImage1.setOnClickListener(this);
    choiceImage1.setOnLongClickListener(this);
    choiceImage1.setOnTouchListener(this);

    choiceImage2 = (ImageView) view.findViewById(R.id.sellingChoiceImage2);
    choiceImage2.setOnClickListener(this);
    choiceImage2.setOnLongClickListener(this);
    choiceImage2.setOnTouchListener(this);

    choiceImage3 = (ImageView) view.findViewById(R.id.sellingChoiceImage3);
    choiceImage3.setOnClickListener(this);
    choiceImage3.setOnLongClickListener(this);
    choiceImage3.setOnTouchListener(this);

    // List order must match the choice indices 0 to 2 used by onClick and loadQuestions.
    solutionsImageViews.add(choiceImage1);
    solutionsImageViews.add(choiceImage2);
    solutionsImageViews.add(choiceImage3);

    choiceName1 = (TextView) view.findViewById(R.id.sellingChoiceName1);
    choiceName2 = (TextView) view.findViewById(R.id.sellingChoiceName2);
    choiceName3 = (TextView) view.findViewById(R.id.sellingChoiceName3);

    solutionsTextViews.add(choiceName1);
    solutionsTextViews.add(choiceName2);
    solutionsTextViews.add(choiceName3);
  }

  @Override
  protected View getGameContainer()
  {
    return container;
  }

  private void setupView()
  {
    try
    {
      loadQuestions(position);
    }
    catch (JSONException e)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Problem during JSON processing", e);
      }
    }
  }

  private void loadQuestions(int position) throws JSONException
  {
    charade.setText(questions.get(position));

    // getJSONArray throws when solutions is missing; setupView and checkEndOfGame catch and log
    // it, with the clue text already replaced but the images unchanged.
    final JSONArray solutions = jsonResponses.optJSONObject(position).getJSONArray("solutions");
    final ArrayList<Pair<String, String>> fusion = new ArrayList<Pair<String, String>>();

    if (solutions != null && responses.get(position) != null)
    {
      // goodIndex is only replaced when solutions and names both exist.
      goodIndex = jsonResponses.optJSONObject(position).optInt("good");

      for (int index = 0; index < solutions.length(); index++)
      {
        try
        {
          // Each pair joins an image name (first) with its label (second); the names list needs at
          // least as many entries as solutions, since a missing one raises
          // IndexOutOfBoundsException, which this catch does not handle.
          fusion.add(new Pair<String, String>(solutions.getString(index), responses.get(position).get(index)));
        }
        catch (JSONException e)
        {
          if (log.isWarnEnabled())
          {
            log.error("Not enable to find solutions string on XML");
          }
        }
      }
    }

    // All three images scale up even when fewer than three solutions exist, which also re-enables
    // each one when its animation ends.
    scaleUpAnimation(choiceImage1);
    scaleUpAnimation(choiceImage2);
    scaleUpAnimation(choiceImage3);

    // Each filled image gets full opacity and a fresh scale-up that replaces the one started
    // above; there are only three image views to fill.
    for (int index = 0; index < fusion.size(); index++)
    {
      String solutionName = fusion.get(index).second;
      String solutionImage = fusion.get(index).first;

      ImageView im = solutionsImageViews.get(index);
      TextView tv = solutionsTextViews.get(index);

      im.setImageBitmap(getBitmapFromDrawable(solutionImage));
      tv.setText(solutionName);
      im.setAlpha(1f);
      
      scaleUpAnimation(im);      
    }

    // Labels are set again straight from the names list, so each question needs at least three
    // names.
    choiceName1.setText(responses.get(position).get(0));
    choiceName2.setText(responses.get(position).get(1));
    choiceName3.setText(responses.get(position).get(2));
  }

  private void scaleUpAnimation(final View view)
  {
    // At its end the view is enabled again, undoing emptyResponse, so a choice only accepts taps
    // once it has fully appeared.
    final Animation scaleup = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
    scaleup.setDuration(250);
    scaleup.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        view.clearAnimation();
        view.setFocusable(true);
        view.setEnabled(true);
      }

    });

    // Clearing first stops any running animation on the view, such as a pending scale-down, before
    // the new one starts.
    view.clearAnimation();
    view.startAnimation(scaleup);
  }

  private void scaleDownAnimation(final View view)
  {
    final Animation scaledown = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down);
    scaledown.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        // One callback fires per image; with three image views the third finished animation counts
        // the question as answered, so checkEndOfGame runs once per tap.
        cpt++;
        if (cpt >= solutionsImageViews.size())
        {
          answeredQuestion++;
          checkEndOfGame();
        }
      }
    });
    scaledown.setDuration(250);
    // The choices stay visible for 800 ms, then shrink over 250 ms.
    scaledown.setStartOffset(800);
    view.clearAnimation();
    view.startAnimation(scaledown);
  }

  private void checkResponse(int index)
  {
    boolean true_response = false;

    // A right answer shows a green toast with a white-tinted true icon; mutate keeps the tint from
    // being shared with other users of the same drawable.
    if (goodIndex == index)
    {
      true_response = true;

      Drawable img = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_true_small);
      img.mutate();
      img.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);

      LayoutInflater inflater = getLayoutInflater();
      View v = inflater.inflate(R.layout.toast_custom, null, false);
      ((TextView) v.findViewById(R.id.textView)).setText(R.string.game_true);
      ((TextView) v.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
      v.findViewById(R.id.container).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_green));

      new CustomToast.Builder(getContext()).setCustomView(v).setDuration(Toast.LENGTH_SHORT).build().show();

    }

    if (!true_response)
    {
      wrongResponse();
    }

    // Right or wrong, the three images are disabled and scaled down, and the end of those
    // animations drives the move to the next question.
    emptyResponse();
  }

  private void checkEndOfGame()
  {
    // Example: with 5 questions, answeredQuestion reaches 5 after the fifth answer and the game
    // ends; before that, the next position is loaded.
    if (answeredQuestion < questionArray.size())
    {
      position++;

      try
      {
        loadQuestions(position);
      }
      catch (JSONException e)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Problem during JSON processing", e);
        }
      }

    }
    else
    {
      Crashlytics.setInt("ThemeId", themeId);
      Crashlytics.setInt("GameIndex", indexGame);
      Crashlytics.setInt("GameId", gameId);
      Crashlytics.setString("jsonResponsess", jsonResponses.toString());
      Crashlytics.setString("jsonQuestions", jsonQuestions.toString());

      position++;
      // Each question answered without an error earns 20 points: 5 questions with 2 errors give (5
      // - 2) * 20 = 60. The clamp keeps the saved score at 0 or above.
      int score = (questions.size() - nbError) * 20;

      if (score < 0)
      {
        score = 0;
      }
      DataManager.getInstance().setScoreForGame(themeId, gameId, score, getPreferences());
          
      // Affichage fullscreen des résultat.
      textViewResult.setText(String.format(getString(R.string.game_result), score));
      Animation resultAnim = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
      resultAnim.setDuration(500);
      resultAnim.cancel();
      layoutResult.clearAnimation();
      layoutResult.startAnimation(resultAnim);

      // Moves the game container down by its own height over 500 ms while the result animation
      // plays.
      container.animate().y(container.getHeight()).setDuration(500).start();
            
      // Moves on to the next game only when showFinishedThemeAlert returns false for this theme.
      if (!DataManager.getInstance().showFinishedThemeAlert(themeId))
      {
        GamesFragment.nextGame();
      }
    }
  }

  private void emptyResponse()
  {
    // cpt restarts before the animations begin, so scaleDownAnimation counts exactly three ends.
    cpt = 0;
    for (ImageView i : solutionsImageViews)
    {
      // Disabling each image blocks further taps until scaleUpAnimation re-enables it, so a
      // question takes one answer.
      i.setEnabled(false);
      scaleDownAnimation(i);
    }
  }

  private void wrongResponse()
  {
    // Same toast layout as a right answer, but red with the false icon, followed by a 500 ms
    // vibration.
    Drawable img = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_false_small);
    img.mutate();
    img.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);

    LayoutInflater inflater = getLayoutInflater();
    View v = inflater.inflate(R.layout.toast_custom, null, false);
    ((TextView) v.findViewById(R.id.textView)).setText(R.string.game_false);
    ((TextView) v.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
    v.findViewById(R.id.container).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_red));

    new CustomToast.Builder(getContext()).setCustomView(v).setDuration(Toast.LENGTH_SHORT).build().show();

    Vibrator v1 = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    v1.vibrate(500L);

    // Each wrong answer costs 20 points in the final score.
    nbError++;
  }

}
