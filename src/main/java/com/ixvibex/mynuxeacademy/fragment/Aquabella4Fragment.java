/*
 * Runs a drag-and-drop matching game: three labels must each be dropped onto the one of three
 * images whose tag matches the label's index, for up to three rounds. Game data is parsed from the
 * JSON that DataManager returns, or restored from the saved bundle, before the views are bound and
 * filled. Dropping a label on an image calls checkResponse, which scores the drop and loads the
 * next round's labels every three drops. end() then computes the percentage score, stores it and
 * shows the result. Drag state lives in shared fields: currentDragItem, isInside and the hover
 * flags.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.toast.CustomToast;

import com.crashlytics.android.Crashlytics;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_aquabella_game_4)
public final class Aquabella4Fragment
    extends NuxeAcademyFragment
    implements View.OnDragListener, View.OnTouchListener
{

  /**
   * Bundle and JSON key for the image item list; the keys below name fields of each item object.
   */
  private static final String ITEMS = "items";

  private static final String ACTION = "action";

  private static final String ARGUMENT = "argument";

  private static final String STEP = "etape";

  /**
   * Set when state was restored in onCreate, so onRetrieveBusinessObjects does not parse the JSON
   * a second time.
   */
  private boolean alreadyInit;

  private int gameId;

  private int themeId;

  private int indexGame;

  /**
   * Only the first three entries are displayed, one per image; onSaveInstanceState casts this to
   * ArrayList, so it must stay one.
   */
  private List<Aquabella4Item> itemList = new ArrayList<>();

  /**
   * One entry per round, each holding the three label texts; rounds 0 to 2 are reached as
   * currentStep grows.
   */
  private List<Aquabella4Answer> answers = new ArrayList<>();

  /**
   * Number of drops scored so far; every third one advances to the next round, and once it reaches
   * 8 the next drop ends the game.
   */
  private int currentStep = 0;

  /**
   * Index in answers of the round whose labels are displayed.
   */
  private int currentItem = 0;

  private View container;

  private View layoutResult;

  /**
   * Label being dragged, set when a drag starts and cleared on the first ACTION_DRAG_ENDED; onDrag
   * ignores events while it is null.
   */
  private View currentDragItem;

  private TextView textViewResult;

  private ConstraintLayout answersContainer;

  private TextView first;

  private TextView second;

  private TextView third;

  private TextView legend1;

  private TextView legend2;

  private TextView legend3;

  private ImageView one;

  private ImageView two;

  private ImageView three;

  /**
   * Starts at 1 and grows by one per correct drop; end() turns it into the score.
   */
  private int goodAnswersCounter = 1;

  /**
   * True between ACTION_DRAG_ENTERED and ACTION_DRAG_EXITED on an image, so ACTION_DRAG_ENDED
   * knows whether the label was released over a target.
   */
  private boolean isInside;

  /**
   * Per-image flags for the hover animation, cleared by hoverBackManager.
   */
  private boolean hover0;

  private boolean hover1;

  private boolean hover2;

  /**
   * Image item from the JSON: image is a drawable resource name and title the legend shown under
   * it.
   */
  private static final class Aquabella4Item
      implements Serializable
  {
    public final String image;

    public final String title;

    public final String argument;

    public final int index;

    public final int step;

    public final String action;

    private Aquabella4Item(String image, int step, String title, String argument, int index,
        String action)
    {
      this.image = image;
      this.step = step;
      this.title = title;
      this.argument = argument;
      this.index = index;
      this.action = action;
    }
  }

  /**
   * Round of the game: answerDetailList holds exactly three details, in the order first, second,
   * third.
   */
  private static final class Aquabella4Answer
      implements Serializable
  {
    public final List<Aquabella4AnswerDetail> answerDetailList;

    public final String orientation;

    public final boolean background;

    private Aquabella4Answer(List<Aquabella4AnswerDetail> answerDetailList, String orientation,
        boolean background)
    {
      this.answerDetailList = answerDetailList;
      this.orientation = orientation;
      this.background = background;
    }
  }

  /**
   * Text of a draggable label, and index, which is the tag (0, 1 or 2) of the image it must be
   * dropped on.
   */
  private static final class Aquabella4AnswerDetail
      implements Serializable
  {
    public final String text;

    public final int index;

    private Aquabella4AnswerDetail(String text, int index)
    {
      this.text = text;
      this.index = index;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Fixed theme and game position that DataManager uses to load this game's data and store its
    // score.
    themeId = 13;
    indexGame = 3;
    // On restore the game data is read back from the bundle, and alreadyInit skips reparsing it.
    if (savedInstanceState != null)
    {
      alreadyInit = true;
      gameId = savedInstanceState.getInt("gameId");
      itemList = (List<Aquabella4Item>) savedInstanceState.getSerializable(ITEMS);
      answers = (List<Aquabella4Answer>) savedInstanceState.getSerializable("answers");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("gameId", gameId);
    outState.putSerializable(ITEMS, (ArrayList<Aquabella4Item>) itemList);
    outState.putSerializable("answers", (ArrayList<Aquabella4Answer>) answers);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();
    if (!alreadyInit)
    {
      // Missing keys do not throw: optInt and optString give 0 and "". A JSONException ends the
      // loop it occurs in, keeping the entries already added.
      final JSONObject data = DataManager.getInstance().loadDataForGame(themeId, indexGame);
      gameId = data.optInt("id");
      if (data.has("answers"))
      {
        try
        {
          final JSONArray answersJsonArray = data.getJSONArray("answers");
          for (int i = 0; i < answersJsonArray.length(); i++)
          {
            final JSONObject answerObject = answersJsonArray.getJSONObject(i);

            // getJSONObject throws when any of the three keys is missing, which drops that round
            // and all rounds after it.
            final JSONObject first = answerObject.getJSONObject("first");
            final JSONObject second = answerObject.getJSONObject("second");
            final JSONObject third = answerObject.getJSONObject("third");

            final Aquabella4AnswerDetail firstAnswer =
                new Aquabella4AnswerDetail(first.optString("text"), first.optInt("index"));
            final Aquabella4AnswerDetail secondAnswer =
                new Aquabella4AnswerDetail(second.optString("text"), second.optInt("index"));
            final Aquabella4AnswerDetail thirdAnswer =
                new Aquabella4AnswerDetail(third.optString("text"), third.optInt("index"));

            final List<Aquabella4AnswerDetail> detailList = new ArrayList<>();
            detailList.add(firstAnswer);
            detailList.add(secondAnswer);
            detailList.add(thirdAnswer);

            final Aquabella4Answer answer =
                new Aquabella4Answer(detailList, answerObject.optString("orientation"),
                    answerObject.optBoolean("backgournd"));

            answers.add(answer);
          }
        }
        catch (final JSONException e)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Can not retrieve the array of questions from json", e);
          }
        }
      }
      // Items are read independently of answers, so a failure in the answers array does not
      // prevent loading the items.
      if (data.has(ITEMS))
      {
        try
        {
          final JSONArray itemsJsonArray = data.getJSONArray(ITEMS);
          for (int i = 0; i < itemsJsonArray.length(); i++)
          {
            final JSONObject itemObject = itemsJsonArray.getJSONObject(i);
            itemList.add(new Aquabella4Item(itemObject.optString("image"), itemObject
                .optInt(STEP), itemObject.optString("title"), itemObject
                .optString(ARGUMENT), itemObject.optInt("index"), itemObject.optString(ACTION)));
          }
        }
        catch (final JSONException e)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Can not retrieve the array of items from json", e);
          }
        }
      }
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(final View rootView)
  {
    super.onRetrieveDisplayObjectsCustom(rootView);

    answersContainer = rootView.findViewById(R.id.answers_container);
    container = rootView.findViewById(R.id.container);

    first = rootView.findViewById(R.id.first);
    second = rootView.findViewById(R.id.second);
    third = rootView.findViewById(R.id.third);

    // The three images are drop targets; onDrag only acts on these views.
    one = rootView.findViewById(R.id.image1);
    one.setOnDragListener(this);

    two = rootView.findViewById(R.id.image2);
    two.setOnDragListener(this);

    three = rootView.findViewById(R.id.image3);
    three.setOnDragListener(this);

    // The three labels start drags as soon as they are touched.
    setDraggable(first, true);
    setDraggable(second, true);
    setDraggable(third, true);

    legend1 = rootView.findViewById(R.id.legend1);
    legend2 = rootView.findViewById(R.id.legend2);
    legend3 = rootView.findViewById(R.id.legend3);

    textViewResult = rootView.findViewById(R.id.textViewResult);
    layoutResult = rootView.findViewById(R.id.layoutResult);

  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();

    // Image tags 0, 1 and 2 are what checkResponse compares with Aquabella4AnswerDetail.index. At
    // least three items must be loaded.
    one.setImageResource(loadDrawableIdFromAsset(itemList.get(0).image));
    one.setTag(0);
    two.setImageResource(loadDrawableIdFromAsset(itemList.get(1).image));
    two.setTag(1);
    three.setImageResource(loadDrawableIdFromAsset(itemList.get(2).image));
    three.setTag(2);

    legend1.setText(itemList.get(0).title);
    legend2.setText(itemList.get(1).title);
    legend3.setText(itemList.get(2).title);

    // Shows round 0's labels; answers must be non-empty here.
    loadView(0);
  }

  @Override
  public boolean onTouch(final View v, final MotionEvent event)
  {
    return false;
  }

  @Override
  public boolean onDrag(final View view, final DragEvent dragEvent)
  {
    if (view != one && view != two && view != three)
    {
      return false;
    }

    // A drag broadcasts events to all three images, so ACTION_DRAG_ENDED arrives up to three
    // times. The first clears currentDragItem and the null check skips the others.
    if (currentDragItem != null)
    {
      final int dragAction = dragEvent.getAction();
      switch (dragAction)
      {
        case DragEvent.ACTION_DRAG_LOCATION:
          // hoverN flags make hover() start only when the flag is clear. hoverBackManager then
          // plays hover_back on the same image and clears the flag again.
          if (view == one)
          {
            if (!hover0)
            {
              hover0 = true;
              hover(one);
              hoverBackManager(0);
            }
          }
          else if (view == two)
          {
            if (!hover1)
            {
              hover1 = true;
              hover(two);
              hoverBackManager(1);
            }
          }
          else if (view == three)
          {
            hover2 = true;
            hover(three);
            hoverBackManager(2);
          }
          else
          {
            hoverBackManager(-1);
          }
          break;
        case DragEvent.ACTION_DRAG_EXITED:
          hoverBackManager(-1);
          isInside = false;
          break;
        // A label released outside any image is shown again. After a drop on an image it stays
        // hidden until loadView resets its alpha.
        case DragEvent.ACTION_DRAG_ENDED:
          if (!isInside)
          {
            currentDragItem.setAlpha(1);
          }
          currentDragItem = null;
          break;
        // The dragged label is hidden while its shadow follows the finger.
        case DragEvent.ACTION_DRAG_STARTED:
          currentDragItem.setAlpha(0);
          isInside = false;
          break;
        case DragEvent.ACTION_DRAG_ENTERED:
          isInside = true;
          break;
        // view is the image receiving the drop; its tag holds the target index.
        case DragEvent.ACTION_DROP:
          checkResponse(currentDragItem, view);
          break;
        default:
          break;
      }
    }

    // Returning true, including for ACTION_DRAG_STARTED, keeps the images registered for the rest
    // of the drag's events.
    return true;
  }

  /**
   * Tags each label with its Aquabella4AnswerDetail so checkResponse can read the expected index
   * from the dragged view.
   */
  private void loadView(int currentItem)
  {
    first.setTag(answers.get(currentItem).answerDetailList.get(0));
    second.setTag(answers.get(currentItem).answerDetailList.get(1));
    third.setTag(answers.get(currentItem).answerDetailList.get(2));

    if (currentItem == 0)
    {
      first.setText(answers.get(0).answerDetailList.get(0).text);
      first.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

      second.setText(answers.get(0).answerDetailList.get(1).text);
      second.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

      third.setText(answers.get(0).answerDetailList.get(2).text);
      third.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

      // Only the round-0 branch updates the field; later calls come from checkResponse, which has
      // already incremented it.
      this.currentItem = currentItem;
    }
    else
    {
      // From the second round on, labels are restyled, made visible again through alpha, and
      // stacked vertically by reConstraintTheViews.
      first.setText(answers.get(currentItem).answerDetailList.get(0).text);
      first.setTextSize(15);
      first.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
      first.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
      first.setAlpha(1f);

      second.setText(answers.get(currentItem).answerDetailList.get(1).text);
      second.setTextSize(15);
      second.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
      second.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
      second.setAlpha(1f);

      third.setText(answers.get(currentItem).answerDetailList.get(2).text);
      third.setTextSize(15);
      third.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
      third.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
      third.setAlpha(1f);

      reConstraintTheViews();
    }
  }

  private void setDraggable(final View view, final boolean draggable)
  {
    if (draggable)
    {
      // The long-click path uses the tag as clip text and, like the touch path, records the label
      // in currentDragItem before starting the drag.
      view.setOnLongClickListener(new View.OnLongClickListener()
      {
        @Override
        public boolean onLongClick(final View view)
        {
          final ClipData.Item item = new ClipData.Item(((CharSequence) view.getTag()));
          final ClipData dragData =
              new ClipData(view.getTag().toString(), new String[] {
                  ClipDescription.MIMETYPE_TEXT_PLAIN
              }, item);

          final View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);

          currentDragItem = view;
          view.startDrag(dragData, myShadow, null, 0);
          return true;
        }
      });
      view.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent)
        {
          // ACTION_DOWN starts the drag at once, with an empty plain-text clip and the label
          // itself as local state. Returning true consumes the gesture's later events.
          if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
          {
            final ClipData clipData = ClipData.newPlainText("", "");
            final View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

            currentDragItem = view;
            view.startDrag(clipData, shadowBuilder, view, 0);
            isInside = false;
            return true;
          }
          else
          {
            return false;
          }
        }
      });
    }
    else
    {
      // When dragging is off, both listeners return false so touch and long-click events are not
      // consumed.
      view.setOnLongClickListener(new View.OnLongClickListener()
      {
        @Override
        public boolean onLongClick(final View v)
        {
          return false;
        }
      });
      view.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(final View v, final MotionEvent event)
        {
          return false;
        }
      });
    }
  }

  private void end()
  {
    // Integer percentage over nine: with goodAnswersCounter at 7, 700 / 9 gives 77. A negative
    // result is clamped to 0.
    int score = goodAnswersCounter * 100 / 9;

    if (score < 0)
    {
      score = 0;
    }

    // Keys attached to later crash reports, so they identify the game being played.
    Crashlytics.setInt("ThemeId", themeId);
    Crashlytics.setInt("GameIndex", indexGame);
    Crashlytics.setInt("GameId", gameId);

    DataManager.getInstance().setScoreForGame(themeId, gameId, score, getPreferences());

    textViewResult.setText(String.format(getString(R.string.game_result), score));

    final Animation animationResult =
        AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);

    animationResult.cancel();
    // Slides the game area down by its own height over 500 ms while the result layout animates in.
    container.animate().y(container.getHeight()).setDuration(500).start();

    layoutResult.clearAnimation();
    layoutResult.startAnimation(animationResult);

    // Moves to the next game unless DataManager shows its finished-theme alert for this theme.
    if (!DataManager.getInstance().showFinishedThemeAlert(themeId))
    {
      GamesFragment.nextGame();
    }
  }

  /**
   * For index 0 to 2, plays hover_back on that image if its flag is set, then clears the flag. Any
   * other index, such as -1, matches no branch.
   */
  private void hoverBackManager(int index)
  {
    if (index == 0)
    {
      hoverBack(one, hover0);
      hover0 = false;
    }

    if (index == 1)
    {
      hoverBack(two, hover1);
      hover1 = false;
    }

    if (index == 2)
    {
      hoverBack(three, hover2);
      hover2 = false;
    }
  }

  private void hoverBack(final View answer, boolean hover)
  {
    if (hover)
    {
      final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
      animation.setAnimationListener(new SimpleAnimationListener()
      {
        @Override
        public void onAnimationEnd(Animation animation)
        {
          answer.setAlpha(1f);
        }
      });
      answer.startAnimation(animation);
    }
  }

  private void hover(final View view)
  {
    final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.hover);
    view.startAnimation(animation);
    view.setAlpha(1f);
  }

  private void checkResponse(final View view, final View rootView)
  {
    // A drop is scored only while currentStep is below 8 and the dragged view carries an answer
    // detail; any other drop calls end().
    if (currentStep < 8 && view.getTag() instanceof Aquabella4AnswerDetail)
    {
      final Aquabella4AnswerDetail answerDetail = (Aquabella4AnswerDetail) view.getTag();

      // The image tag is a boxed Integer, so equals compares it with the autoboxed index. For
      // example, tag 1 matches a detail with index 1.
      if (rootView.getTag().equals(answerDetail.index))
      {
        showToast(true);

        goodAnswersCounter++;
      }
      else
      {
        showToast(false);
      }

      currentStep++;

      // After drops 3 and 6 the next round's labels load; this reads answers entries 1 and 2.
      if (currentStep % 3 == 0)
      {
        currentItem++;
        loadView(currentItem);
      }
    }
    else
    {
      end();
    }
  }

  private int loadDrawableIdFromAsset(String imageName)
  {
    // Looks the name up as a drawable of this package; getIdentifier returns 0 when no drawable
    // has that name.
    return getContext().getResources().getIdentifier(imageName, "drawable",
        getContext().getPackageName());
  }

  private void showToast(boolean goodAnswer)
  {
    if (goodAnswer)
    {
      final Drawable img = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_true_small);
      // mutate() gives this drawable its own state, so the white tint does not change other uses
      // of the same icon.
      img.mutate();
      img.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);

      View customView = getLayoutInflater().inflate(R.layout.toast_custom, null, false);

      ((TextView) customView.findViewById(R.id.textView)).setText(getString(R.string.game_true));
      ((TextView) customView.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
      customView.findViewById(R.id.container).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_green));

      new CustomToast.Builder(getContext()).setCustomView(customView).build().show();
    }
    else
    {
      final Drawable img = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_false_small);
      img.mutate();
      img.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);

      View customView = getLayoutInflater().inflate(R.layout.toast_custom, null, false);

      ((TextView) customView.findViewById(R.id.textView)).setText(getString(R.string.game_false));
      ((TextView) customView.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
      customView.findViewById(R.id.container).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_red));

      new CustomToast.Builder(getContext()).setCustomView(customView).build().show();
      // A wrong answer also vibrates the device for 500 ms.
      Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
      v.vibrate(500);
    }
  }

  private float pxToDp(float px)
  {
    // Divides by screen density: at density 2.0, pxToDp(150) gives 75.
    return px / getContext().getResources().getDisplayMetrics().density;
  }

  /**
   * Chains first, second and third from the top to the bottom of answersContainer, each centred
   * horizontally, with a 150 / density gap before second and third.
   */
  private void reConstraintTheViews()
  {
    final ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.clone(answersContainer);

    constraintSet.connect(R.id.first, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
    constraintSet.connect(R.id.first, ConstraintSet.BOTTOM, R.id.second, ConstraintSet.TOP);
    constraintSet.connect(R.id.first, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
    constraintSet.connect(R.id.first, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);

    constraintSet.connect(R.id.second, ConstraintSet.TOP, R.id.first, ConstraintSet.BOTTOM, (int) pxToDp(150));
    constraintSet.connect(R.id.second, ConstraintSet.BOTTOM, R.id.third, ConstraintSet.TOP);
    constraintSet.connect(R.id.second, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
    constraintSet.connect(R.id.second, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);

    constraintSet.connect(R.id.third, ConstraintSet.TOP, R.id.second, ConstraintSet.BOTTOM, (int) pxToDp(150));
    constraintSet.connect(R.id.third, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
    constraintSet.connect(R.id.third, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
    constraintSet.connect(R.id.third, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);

    constraintSet.applyTo(answersContainer);
  }
}
