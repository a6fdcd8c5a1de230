/*
 * Runs a drag-and-drop quiz: each question from the game's JSON is shown in one text view, which
 * the player drags onto one of six image-and-title answer tiles. onRetrieveBusinessObjects loads
 * the game data, onRetrieveDisplayObjectsCustom binds the views, and setupView fills the tiles and
 * measures their screen rectangles once the container has been laid out. onDrag hit-tests the drag
 * position against those rectangles to drive the hover animations and, on drop, hands the chosen
 * tile to responseMatch. responseMatch scores the answer and calls checkEndOfGame, which either
 * shows the next question or saves the percentage score and shows the result panel.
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
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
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
 * Sun3Fragment: This fragment is used to show a game.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_sun_game_3)
public final class Sun3Fragment
    extends NuxeAcademyFragment
    implements View.OnDragListener, View.OnLongClickListener, View.OnTouchListener
{

  /**
   * One flag per answer tile, set while that tile is playing its hover animation, so hover() fires
   * only once per entry and hoverBackManager knows which tiles to animate back.
   */
  private boolean hover0 = false;
  private boolean hover1 = false;
  private boolean hover2 = false;
  private boolean hover3 = false;
  private boolean hover4 = false;
  private boolean hover5 = false;

  private int themeId;
  private int gameId;
  private int indexGame;
  private JSONObject dataObject;
  /**
   * Number of questions answered so far, right or wrong; it doubles as the index of the next
   * question in the shuffled array.
   */
  private int total;
  /**
   * Number of correct answers, used with the question count to compute the final percentage.
   */
  private int resultat;

  /**
   * Index of the correct tile for the current question, compared with the tile the player drops on
   * in responseMatch.
   */
  private int currentGoodAnswer;
  private TextView questionTextView;
  private TextView textViewResult;
  private LinearLayout answer0;
  private LinearLayout answer1;
  private LinearLayout answer2;
  private LinearLayout answer3;
  private LinearLayout answer4;
  private LinearLayout answer5;
  private TextView tvAnswer0;
  private TextView tvAnswer1;
  private TextView tvAnswer2;
  private TextView tvAnswer3;
  private TextView tvAnswer4;
  private TextView tvAnswer5;
  private ImageView ivAnswer0;
  private ImageView ivAnswer1;
  private ImageView ivAnswer2;
  private ImageView ivAnswer3;
  private ImageView ivAnswer4;
  private ImageView ivAnswer5;
  private RelativeLayout layoutResult;

  private JSONArray questions;

  /**
   * Screen-coordinate bounds of each answer tile, captured once in setupView; onDrag converts drag
   * positions into the same space before testing them.
   */
  private Rect answer0Rect;
  private Rect answer1Rect;
  private Rect answer2Rect;
  private Rect answer3Rect;
  private Rect answer4Rect;
  private Rect answer5Rect;
  /**
   * Screen-coordinate bounds of gameContainer; its left and top are added to drag event positions,
   * which are relative to the container.
   */
  private Rect reponseRect;
  private View currentDragItem;
  /**
   * True while the drag is over gameContainer; on drag end it decides whether the hidden question
   * view must be made visible again.
   */
  private boolean isInside;
  private LinearLayout gameContainer;

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();
    // Fixed theme and game index passed to DataManager; themeId is reused later when saving the
    // score and checking for the end of the theme.
    themeId = 8;
    indexGame = 2;
    dataObject = DataManager.getInstance().loadDataForGame(themeId, indexGame);
    gameId = dataObject.optInt("id");
  }

  @Override
  public void onFulfillDisplayObjects()
  {

    // The tile rectangles can only be measured after layout, so setupView is deferred to the first
    // global layout pass.
    gameContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
        .OnGlobalLayoutListener()
    {
      public void onGlobalLayout()
      {
        setupView();
        // Removing the listener keeps setupView from running again on later layout passes, which
        // would reshuffle the questions and restart the game.
        gameContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
  }

  @Override
  public boolean onLongClick(View view)
  {
    //Create Shadow and start Drag event.
    if (view == questionTextView)
    {
      // The clip is built from the view's tag, so this path expects questionTextView to carry a
      // CharSequence tag.
      ClipData.Item item = new ClipData.Item((CharSequence) view.getTag());
      String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
      ClipData dragData = new ClipData(view.getTag().toString(), clipDescription, item);
      View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);

      // Remembered so onDrag can hide and later restore the dragged view.
      currentDragItem = view;

      // Start de l'action de Drag
      view.startDrag(dragData, myShadow, null, 0);
      return true;
    }
    return false;
  }

  @Override
  public boolean onDrag(View view, DragEvent event)
  {
    // Only drag events delivered to gameContainer are handled; returning true keeps the container
    // receiving the rest of the drag sequence.
    if (view == gameContainer)
    {
      if (currentDragItem != null)
      {
        // Event coordinates are relative to gameContainer; adding its screen offset makes them
        // comparable with the tiles' global rectangles. For example, a touch at (40, 60) in a
        // container whose top-left is at (0, 200) is tested as (40, 260).
        int x = (int) event.getX() + reponseRect.left;
        int y = (int) event.getY() + reponseRect.top;
        switch (event.getAction())
        {
          case DragEvent.ACTION_DRAG_STARTED:
            // The original view is hidden while its drag shadow moves, so it looks as if the
            // question itself is being carried.
            currentDragItem.setVisibility(View.INVISIBLE);
            isInside = false;
            break;
          case DragEvent.ACTION_DRAG_ENTERED:
            isInside = true;
            break;
          case DragEvent.ACTION_DRAG_LOCATION:
            // Tiles are tested in the order 2, 3, 4, 1, 0, 5 and the first rectangle containing
            // the point wins; an empty rectangle, meaning a tile with no visible area, is skipped.
            if (!answer2Rect.isEmpty() && answer2Rect.contains(x, y))
            {
              // Starts the hover only on entering the tile, then hoverBackManager resets every
              // other tile so at most one stays highlighted.
              if (hover2 == false)
              {
                hover2 = true;
                hover(answer2);
                hoverBackManager(2);
              }
            }
            else if (!answer3Rect.isEmpty() && answer3Rect.contains(x, y))
            {
              if (hover3 == false)
              {
                hover3 = true;
                hover(answer3);
                hoverBackManager(3);
              }
            }
            else if (!answer4Rect.isEmpty() && answer4Rect.contains(x, y))
            {
              if (hover4 == false)
              {
                hover4 = true;
                hover(answer4);
                hoverBackManager(4);
              }
            }
            else if (!answer1Rect.isEmpty() && answer1Rect.contains(x, y))
            {
              if (hover1 == false)
              {
                hover1 = true;
                hover(answer1);
                hoverBackManager(1);
              }
            }
            else if (!answer0Rect.isEmpty() && answer0Rect.contains(x, y))
            {
              if (hover0 == false)
              {
                hover0 = true;
                hover(answer0);
                hoverBackManager(0);
              }
            }
            else if (!answer5Rect.isEmpty() && answer5Rect.contains(x, y))
            {
              if (hover5 == false)
              {
                hover5 = true;
                hover(answer5);
                hoverBackManager(5);
              }
            }
            else
            {
              // The point is over no tile, so every highlighted tile is animated back.
              hoverBackManager(-1);
            }
            // UI: Ici on check le hover:
            break;
          case DragEvent.ACTION_DRAG_EXITED:
            // UI: Ici on check le hover:
            hoverBackManager(-1);
            isInside = false;
            break;
          case DragEvent.ACTION_DRAG_ENDED:
            // If the drag ended outside the container, no drop was handled, so the question view
            // is shown again for another try.
            if (!isInside)
            {
              currentDragItem.setVisibility(View.VISIBLE);
            }
            // Clearing the dragged view makes onDrag ignore any further events until a new drag
            // starts.
            currentDragItem = null;
            hoverBackManager(-1);
            break;
          case DragEvent.ACTION_DROP:
            // ACTION + Response Match.
            if (!answer2Rect.isEmpty() && answer2Rect.contains(x, y))
            {
              responseMatch(answer2);
            }
            else if (!answer3Rect.isEmpty() && answer3Rect.contains(x, y))
            {
              responseMatch(answer3);
            }
            else if (!answer4Rect.isEmpty() && answer4Rect.contains(x, y))
            {
              responseMatch(answer4);
            }
            else if (!answer1Rect.isEmpty() && answer1Rect.contains(x, y))
            {
              responseMatch(answer1);
            }
            else if (!answer0Rect.isEmpty() && answer0Rect.contains(x, y))
            {
              responseMatch(answer0);
            }
            else if (!answer5Rect.isEmpty() && answer5Rect.contains(x, y))
            {
              responseMatch(answer5);
            }
            else
            {
              // Dropped inside the container but on no tile: the question is shown again and
              // nothing is scored.
              currentDragItem.setVisibility(View.VISIBLE);
            }
            break;
          default:
            break;
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent)
  {
    if (view == questionTextView)
    {
      // The drag starts on touch down rather than after a long press; the view is also passed as
      // the drag's local state.
      if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
      {
        ClipData dragData = ClipData.newPlainText("", "");
        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(questionTextView);

        currentDragItem = view;

        // Start de l'action de Drag
        view.startDrag(dragData, myShadow, view, 0);

        // Reset here because a new drag begins before any entered event arrives.
        isInside = false;
        return true;
      }
      return false;
    }
    return false;
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    // Binds every view the game uses; the counters are reset here so a rebuilt view starts a fresh
    // game.
    rootView.setBackgroundResource(R.drawable.sungame_background);

    // Recherche de l'origine de tous les éléments UI.
    answer0 = (LinearLayout) rootView.findViewById(R.id.response0);
    answer1 = (LinearLayout) rootView.findViewById(R.id.response1);
    answer2 = (LinearLayout) rootView.findViewById(R.id.response2);
    answer3 = (LinearLayout) rootView.findViewById(R.id.response3);
    answer4 = (LinearLayout) rootView.findViewById(R.id.response4);
    answer5 = (LinearLayout) rootView.findViewById(R.id.response5);
    tvAnswer0 = (TextView) rootView.findViewById(R.id.response0TextView);
    tvAnswer1 = (TextView) rootView.findViewById(R.id.response1TextView);
    tvAnswer2 = (TextView) rootView.findViewById(R.id.response2TextView);
    tvAnswer3 = (TextView) rootView.findViewById(R.id.response3TextView);
    tvAnswer4 = (TextView) rootView.findViewById(R.id.response4TextView);
    tvAnswer5 = (TextView) rootView.findViewById(R.id.response5TextView);
    ivAnswer0 = (ImageView) rootView.findViewById(R.id.response0ImageView);
    ivAnswer1 = (ImageView) rootView.findViewById(R.id.response1ImageView);
    ivAnswer2 = (ImageView) rootView.findViewById(R.id.response2ImageView);
    ivAnswer3 = (ImageView) rootView.findViewById(R.id.response3ImageView);
    ivAnswer4 = (ImageView) rootView.findViewById(R.id.response4ImageView);
    ivAnswer5 = (ImageView) rootView.findViewById(R.id.response5ImageView);
    questionTextView = (TextView) rootView.findViewById(R.id.questionTextView);
    layoutResult = (RelativeLayout) rootView.findViewById(R.id.sun3_layoutResult);
    textViewResult = (TextView) rootView.findViewById(R.id.sun3_textViewResult);
    gameContainer = (LinearLayout) rootView.findViewById(R.id.GameContainer);

    isInside = false;
    total = 0;
    resultat = 0;
  }

  //-----------------------------------------------------------------------------------------------
  // SETUP VIEW
  //-----------------------------------------------------------------------------------------------
  public void setupView()
  {
    // Setup Views.
    JSONArray responses = (JSONArray) dataObject.opt("responses");
    // Expects exactly six answers in responses, indexed 0 to 5 in the same order as the tiles;
    // that index is what a question's response field refers to.
    tvAnswer0.setText(((JSONObject) responses.opt(0)).optString("title"));
    tvAnswer1.setText(((JSONObject) responses.opt(1)).optString("title"));
    tvAnswer2.setText(((JSONObject) responses.opt(2)).optString("title"));
    tvAnswer3.setText(((JSONObject) responses.opt(3)).optString("title"));
    tvAnswer4.setText(((JSONObject) responses.opt(4)).optString("title"));
    tvAnswer5.setText(((JSONObject) responses.opt(5)).optString("title"));

    // Each answer image is loaded from the games folder of the assets using the file name in its
    // image field.
    ivAnswer0.setImageBitmap(getBitmapFromAsset("games/" + ((JSONObject) responses.opt(0)).optString("image")));
    ivAnswer1.setImageBitmap(getBitmapFromAsset("games/" + ((JSONObject) responses.opt(1)).optString("image")));
    ivAnswer2.setImageBitmap(getBitmapFromAsset("games/" + ((JSONObject) responses.opt(2)).optString("image")));
    ivAnswer3.setImageBitmap(getBitmapFromAsset("games/" + ((JSONObject) responses.opt(3)).optString("image")));
    ivAnswer4.setImageBitmap(getBitmapFromAsset("games/" + ((JSONObject) responses.opt(4)).optString("image")));
    ivAnswer5.setImageBitmap(getBitmapFromAsset("games/" + ((JSONObject) responses.opt(5)).optString("image")));

    questions = dataObject.optJSONArray("questions"); // -> Notre dataset.
    // If shuffling fails the questions keep their original order and the game still runs.
    try
    {
      questions = shuffleJsonArray(questions);
    }
    catch (Exception e)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Cannot shuffle the questions", e);
      }
    }
    // The first question is shown straight away; checkEndOfGame later moves through the rest using
    // total as the index.
    JSONObject question = questions.optJSONObject(0);
    questionTextView.setText("" + question.opt("description"));
    // The response value is cast directly to Integer, so the JSON must store it as a whole number.
    currentGoodAnswer = (Integer) question.opt("response");

    // On initialise et on calcul les rects pour les zones de response.
    answer0Rect = new Rect();
    answer1Rect = new Rect();
    answer2Rect = new Rect();
    answer3Rect = new Rect();
    answer4Rect = new Rect();
    answer5Rect = new Rect();
    reponseRect = new Rect();

    // Measured here rather than in onRetrieveDisplayObjectsCustom because the tiles only have a
    // size and position after layout.
    answer0.getGlobalVisibleRect(answer0Rect);
    answer1.getGlobalVisibleRect(answer1Rect);
    answer2.getGlobalVisibleRect(answer2Rect);
    answer3.getGlobalVisibleRect(answer3Rect);
    answer4.getGlobalVisibleRect(answer4Rect);
    answer5.getGlobalVisibleRect(answer5Rect);
    gameContainer.getGlobalVisibleRect(reponseRect);

    // Setup Listenner.
    questionTextView.setOnLongClickListener(this);
    gameContainer.setOnDragListener(this);
    questionTextView.setOnTouchListener(this);
  }

  public void checkEndOfGame()
  {
    // While answered questions remain below the total, the question at index total is shown and
    // animated back in; the view was hidden when the drag started.
    if (total < questions.length())
    {
      JSONObject question = questions.optJSONObject(total);
      questionTextView.setText("" + question.opt("description"));
      currentGoodAnswer = (Integer) question.opt("response");
      questionTextView.setVisibility(View.VISIBLE);
      animQuestion(questionTextView, 130);
    }
    else
    {
      // Score as a percentage, truncated to an int: with 3 correct out of 7, 3 × (100 / 7) ≈
      // 42.86, so 42 is saved and shown.
      float res = resultat * (100f / questions.length());
      DataManager.getInstance().setScoreForGame(themeId, gameId, (int) res, getPreferences());
      textViewResult.setText(String.format(getString(R.string.game_result), (int) res));

      Animation animOut = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
      animOut.setFillAfter(true);
      animOut.setStartOffset(500);
      animOut.cancel();
      // After the fade-out, the game container is hidden and removed from its parent so it no
      // longer takes drag events or covers the result panel.
      animOut.setAnimationListener(new SimpleAnimationListener()
      {
        @Override
        public void onAnimationEnd(Animation animation)
        {
          gameContainer.setVisibility(View.GONE);
          ((ViewGroup) gameContainer.getParent()).removeView(gameContainer);
        }
      });
      gameContainer.clearAnimation();
      gameContainer.startAnimation(animOut);
      layoutResult.setVisibility(View.VISIBLE);
      Animation animIn = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
      animIn.setStartOffset(500);
      animIn.cancel();
      layoutResult.clearAnimation();
      layoutResult.startAnimation(animIn);

      // Afficher éventuellement un popup / alert disant que le théme est fini.
      if (!DataManager.getInstance().showFinishedThemeAlert(themeId))
      {
        // Si pas de popup -> commencer directement le prochain jeux.
        GamesFragment.nextGame();
      }
    }
  }

  /**
   * Shuffles the array in place, walking from the last index down and swapping each slot with a
   * random slot at or below it; the same array object is returned.
   */
  private JSONArray shuffleJsonArray(JSONArray array) throws JSONException
  {
    Random rnd = new Random();
    rnd.setSeed(System.currentTimeMillis());
    for (int i = array.length() - 1; i >= 0; --i)
    {
      // j is drawn from 0 to i, so with 4 questions the first swap is between index 3 and any of
      // 0–3, and the last one swaps index 0 with itself.
      int j = rnd.nextInt(i + 1);
      Object object_ij = array.get(j);
      array.put(j, array.get(i));
      array.put(i, object_ij);
    }
    return array;
  }

  //-----------------------------------------------------------------------------------------------
  // UI
  //-----------------------------------------------------------------------------------------------

  private void responseMatch(View view)
  {
    //Test de la bonne réponse.
    if ((currentGoodAnswer == 0 && view == answer0) || (currentGoodAnswer == 1 && view == answer1)
        || (currentGoodAnswer == 2 && view == answer2) || (currentGoodAnswer == 3 && view == answer3)
        || (currentGoodAnswer == 4 && view == answer4) || (currentGoodAnswer == 5 && view == answer5))
    { // TOP
      // ICON TOP
      Drawable image = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_true_small);
      // mutate() gives this drawable its own state, so the white tint does not change other users
      // of the same icon.
      image.mutate();
      image.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);

      // TOAST CUSTOM TOP
      View v = getLayoutInflater().inflate(R.layout.toast_custom, null, false);
      ((TextView) v.findViewById(R.id.textView)).setText(getString(R.string.game_true));
      ((TextView) v.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
      v.findViewById(R.id.mainLayout).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_green));

      // SHOW TOAST TOP
      new CustomToast.Builder(getContext()).setCustomView(v).build().show();

      // A correct answer adds to both counters; a wrong one only to total, so resultat never
      // exceeds total.
      resultat++;
      total++;
    }
    else //Mauvaise réponse
    {
      // ICON FLOP
      Drawable image = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_false_small);
      image.mutate();
      image.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);

      // TOAST CUSTOM FLOP
      View v = getLayoutInflater().inflate(R.layout.toast_custom, null, false);
      ((TextView) v.findViewById(R.id.textView)).setText(getString(R.string.game_false));
      ((TextView) v.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
      v.findViewById(R.id.mainLayout).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_red));

      // SHOW TOST FLOP
      new CustomToast.Builder(getContext()).setCustomView(v).build().show();

      // A wrong answer also makes the device vibrate for 500 ms.
      Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
      vibrator.vibrate(500);

      total++;
    }
    // Runs after each answer, whether it was right or wrong.
    checkEndOfGame();
  }

  private void animQuestion(final View view, int offset)
  {
    // Plays the entry animation after the given delay in milliseconds; bringToFront draws the
    // question above the tiles, and the animation is cleared when it ends.
    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.splash_in);
    anim.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        view.clearAnimation();
      }
    });
    anim.setStartOffset(offset);
    anim.cancel();
    view.bringToFront();
    view.startAnimation(anim);
  }

  //-----------------------------------------------------------------------------------------------
  // Animations
  //-----------------------------------------------------------------------------------------------

  private void hover(View view)
  {
    // Plays the hover animation on a tile and forces it fully opaque.
    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.hover);
    view.startAnimation(anim);
    view.setAlpha(1);
  }

  private void hoverBack(final View answer, boolean hovered)
  {
    // Only a tile that is currently highlighted plays the animation back; its opacity is set back
    // to 1 when that animation ends.
    if (hovered)
    {
      Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
      anim.setAnimationListener(new SimpleAnimationListener()
      {
        @Override
        public void onAnimationEnd(Animation animation)
        {
          answer.setAlpha(1);
        }
      });
      answer.startAnimation(anim);
    }
  }

  /**
   * Resets every tile except tile i, animating back only those whose flag was set; passing -1
   * resets all six.
   */
  private void hoverBackManager(int i)
  {
    if (i != 0)
    {
      hoverBack(answer0, hover0);
      hover0 = false;
    }
    if (i != 1)
    {
      hoverBack(answer1, hover1);
      hover1 = false;
    }
    if (i != 2)
    {
      hoverBack(answer2, hover2);
      hover2 = false;
    }
    if (i != 3)
    {
      hoverBack(answer3, hover3);
      hover3 = false;
    }
    if (i != 4)
    {
      hoverBack(answer4, hover4);
      hover4 = false;
    }
    if (i != 5)
    {
      hoverBack(answer5, hover5);
      hover5 = false;
    }
  }
}
