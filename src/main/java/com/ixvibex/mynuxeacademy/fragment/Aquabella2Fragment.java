/*
 * Runs a two-choice quiz in a list the player cannot drag. Game data loaded through DataManager
 * becomes question items, each followed by a Lottie row, with an empty row in place of the last
 * one. A correct tap in a question row sends a local broadcast. The listener here counts it,
 * starts the lock animation in the row below, and after 1200 ms either scrolls the next question
 * to the top or, once every question is answered, fades the list out and shows the ending text and
 * next button. That button reads the score from ScoreManager, stores it and moves on; on
 * recreation the parsed data and answer items come back from the saved bundle instead of the JSON.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.ixvibex.mynuxeacademy.tools.ScoreManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter;
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation ties the fragment to its layout resource.
 */
@ActivityAnnotations.FragmentAnnotation(
    layoutIdentifier = R.layout.fragment_aquabella_game_2
)
public final class Aquabella2Fragment
    extends NuxeAcademyFragment
    implements AppPublics.BroadcastListenerProvider {

  /**
   * Key under which ScoreManager counts this game's first-try correct answers; it is reset on
   * destroy and right after the score is read.
   */
  private final static String CLASS_NAME =
      "com.ixvibex.mynuxeacademy.fragment.Aquabella2Fragment";

  private final static String ENDING_KEY = "conclusion_details";

  private final static String ENDING_TITLE_KEY = "conclusion_title";

  private final static String JSON_KEY_COMPLETIONS = "completions";

  private final static String JSON_KEY_SENTENCES = "sentences";

  private final static String INCREMENT_SCORE_ACTION =
      "increment_score_action";

  /**
   * Extra carrying the answered question's index; the listener scrolls to one less than it, which
   * is the next question's row.
   */
  private final static String WRAPPER_INDEX_EXTRA = "wrapperIndexExtra";

  /**
   * Extra carrying the position of the animation row under the answered question, which the
   * listener swaps for a playing one.
   */
  private final static String WRAPPER_NEXT_ANIMATION_EXTRA =
      "wrapperNextAnimationExtra";

  /**
   * Local broadcast action a question row sends on a correct tap.
   */
  private final static String PLAY_LOTTIE_ANIMATION_ACTION =
      "playLottieAnimationAction";

  private RecyclerView recyclerView;

  private TextView textViewResult;

  private TextView endingTextView;

  private TextView endingTitleTextView;

  /**
   * Questions answered correctly so far; once it reaches the item count the ending is shown
   * instead of a scroll.
   */
  private int answersCounter;

  private int themeId;

  private int gameId;

  private int indexGame;

  private boolean alreadyInit;

  private View layoutResult;

  private View mask;

  private ImageButton next;

  /**
   * Sentence texts from the JSON, matched by position with the answer items.
   */
  private ArrayList<String> questions;

  private String ending;

  private String endingTitle;

  private SmartRecyclerAdapter smartRecyclerAdapter;

  /**
   * One item per readable response, in JSON order; its size is the number of correct answers
   * needed to reach the ending.
   */
  private List<AquabellaQuestionItem> aquabellaQuestionItemList =
      new ArrayList<>();

  /**
   * Scratch buffer for one response's completions, emptied after each item is built.
   */
  private List<String> completionsList = new ArrayList<>();

  /**
   * Adapter rows: questions at even positions, animations at odd ones, with the last animation
   * replaced by an empty row.
   */
  private List<SmartRecyclerViewWrapper<?>> wrappers = new ArrayList<>();

  @Override
  public AppPublics.BroadcastListener getBroadcastListener() {
    // With three questions the rows are Q0, anim 1, Q1, anim 3, Q2, empty 5; Q0 broadcasts index 3
    // and next animation 1, Q1 index 5 and next animation 3.
    return new AppPublics.BroadcastListener() {

      @Override
      public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PLAY_LOTTIE_ANIMATION_ACTION);
        filter.addAction(INCREMENT_SCORE_ACTION);
        return filter;
      }

      @Override
      public void onReceive(Intent intent) {
        String action = intent.getAction();
        if (PLAY_LOTTIE_ANIMATION_ACTION.equals(action)) {
          answersCounter++;
          final int scrollIndex =
              intent.getIntExtra(WRAPPER_INDEX_EXTRA, 0);

          int nextAnimationIndex =
              intent.getIntExtra(WRAPPER_NEXT_ANIMATION_EXTRA, 0);

          // Worked example with three questions: answering Q1 raises the counter to 2, below 3, so
          // row 3 becomes a playing lock; answering Q2 raises it to 3, so the last slot, which
          // holds the empty row, is left alone.
          if (nextAnimationIndex <= smartRecyclerAdapter.getItemCount() && answersCounter < aquabellaQuestionItemList.size()) {
            AnimationWrapper animationWrapper = new AnimationWrapper(new AquabellaAnimationItem(R.raw.locker));
            animationWrapper.getBusinessObject().setAnimate(true);
            smartRecyclerAdapter.set(nextAnimationIndex, animationWrapper);
            smartRecyclerAdapter.notifyItemChanged(nextAnimationIndex);
          }
          // The scroll or ending starts 1200 ms after the correct tap, while the lock animation in
          // the row below is playing.
          getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (answersCounter < aquabellaQuestionItemList.size()) {
                RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(getContext()) {
                  @Override
                  protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                  }
                };
                // Index minus one is the next question's position; for Q0, index 3 gives position
                // 2, and SNAP_TO_START aligns that row with the top of the list.
                scroller.setTargetPosition(scrollIndex - 1);
                recyclerView.getLayoutManager().startSmoothScroll(scroller);
              } else {
                // All questions answered: hide the mask, fade the list out and take it out of
                // layout only when the fade ends, then fade in the ending texts and the next
                // button.
                mask.setVisibility(View.GONE);
                recyclerView.animate().alpha(0).withEndAction(new Runnable() {
                  @Override
                  public void run() {
                    recyclerView.setVisibility(View.GONE);
                  }
                });
                endingTextView.animate().alpha(1).start();
                // ending and endingTitle are set only when the JSON had both keys, or from the
                // bundle.
                endingTextView.setText(Html.fromHtml(ending));
                endingTitleTextView.animate().alpha(1).start();
                endingTitleTextView.setText(Html.fromHtml(endingTitle));
                next.animate().alpha(1).start();
                // The next button's click listener is set in this class only at this point.
                next.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    endingGameAction();
                  }
                });
              }
            }
          }, 1200);
        }
      }
    };
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Game data for this fragment is looked up with these fixed theme and game numbers.
    this.themeId = 13;
    this.indexGame = 1;
    // On recreation alreadyInit stops onRetrieveBusinessObjects from reading the JSON again: what
    // it read comes from the bundle.
    if (savedInstanceState != null) {
      alreadyInit = true;
      this.gameId = savedInstanceState.getInt("gameId");
      questions = savedInstanceState.getStringArrayList(JSON_KEY_SENTENCES);
      ending = savedInstanceState.getString(ENDING_KEY);
      endingTitle = savedInstanceState.getString(ENDING_TITLE_KEY);
      // The answer items come back as the serialized list written in onSaveInstanceState; rows are
      // rebuilt from them in onFulfillDisplayObjects.
      aquabellaQuestionItemList = (List<AquabellaQuestionItem>) savedInstanceState.getSerializable("responses");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves everything parsed from the JSON so a recreated fragment can skip loading it.
    outState.putInt("gameId", gameId);
    outState.putStringArrayList(JSON_KEY_SENTENCES, questions);
    outState.putString(ENDING_KEY, ending);
    outState.putString(ENDING_TITLE_KEY, endingTitle);
    // The cast holds because the list is either the ArrayList made at field initialisation or the
    // one written here and restored from the bundle.
    outState.putSerializable("responses", (ArrayList<AquabellaQuestionItem>) aquabellaQuestionItemList);
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView) {
    super.onRetrieveDisplayObjectsCustom(rootView);
    recyclerView =
        (RecyclerView) rootView.findViewById(R.id.recyclerView);
    endingTextView = (TextView) rootView.findViewById(R.id.ending);
    endingTitleTextView =
        (TextView) rootView.findViewById(R.id.endingTitle);
    textViewResult =
        (TextView) rootView.findViewById(R.id.textViewResult);
    layoutResult =
        rootView.findViewById(R.id.layoutResult);
    next = (ImageButton) rootView.findViewById(R.id.next);
    mask = rootView.findViewById(R.id.mask);
    // The adapter is created here but only receives rows in onFulfillDisplayObjects, which also
    // swaps in SpeedyLinearLayoutManager.
    smartRecyclerAdapter = new SmartRecyclerAdapter(getContext());
    LinearLayoutManager layoutManager =
        new LinearLayoutManager(getContext(),
            LinearLayoutManager.VERTICAL,
            false);

    recyclerView.setLayoutManager(layoutManager);
    // Consuming down and move events keeps the list from being dragged, so its position changes
    // come from the smooth scrolls started in code.
    recyclerView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            return true; // Disable touch on press
          case MotionEvent.ACTION_UP:
            return false;
          case MotionEvent.ACTION_MOVE:
            return true;
        }
        return false;
      }
    });
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException {
    super.onRetrieveBusinessObjects();
    // Parsing is skipped on recreation; the same fields were restored in onCreate.
    if (!alreadyInit) {
      JSONObject data =
          DataManager.getInstance().loadDataForGame(this.themeId,
              this.indexGame);

      // optInt yields 0 when the id is missing.
      this.gameId = data.optInt("id");

      questions = new ArrayList<>();
      if (data.has(JSON_KEY_SENTENCES)) {
        JSONArray sentences = data.optJSONArray(JSON_KEY_SENTENCES);

        for (int indexSentence = 0;
             indexSentence < sentences.length();
             indexSentence++) {
          questions.add(sentences.optString(indexSentence));
        }
      }

      // Both keys must exist; otherwise ending and endingTitle keep their previous values, null on
      // a fresh instance.
      if (data.has(ENDING_KEY)
          && data.has(ENDING_TITLE_KEY)) {
        ending =
            data.optString(ENDING_KEY);
        endingTitle =
            data.optString(ENDING_TITLE_KEY);
      }

      if (data.has("responses")) {
        JSONArray responses =
            data.optJSONArray("responses");
        // These counters follow the row layout built in onFulfillDisplayObjects: item k gets 2k+3
        // and 2k+1, so the first gets 3 and 1, the second 5 and 3.
        int indexArray = 3;
        int indexAnimationArray = 1;
        for (int index = 0;
             index < responses.length();
             index++) {
          try {
            JSONObject response = responses.getJSONObject(index);
            if (response != null) {
              // getJSONArray throws when completions is missing, which lands in the catch below;
              // that response is skipped and the counters do not advance, so later items keep
              // values that match their list position.
              JSONArray completions = response.getJSONArray(JSON_KEY_COMPLETIONS);
              if (completions != null) {
                for (int i = 0; i < completions.length(); i++) {
                  completionsList.add(completions.optString(i));
                }
              }

              // Only the first two completions are used, so each response needs at least two;
              // rightAnswer 0 marks the first as correct and 1 the second.
              aquabellaQuestionItemList.add(new AquabellaQuestionItem(completionsList.get(0), completionsList.get(1),
                                                                      response.optInt("answer"), indexArray, indexAnimationArray));
              // Emptying the buffer makes the next response's completions start at position 0.
              completionsList.clear();
              indexArray = indexArray + 2;
              indexAnimationArray = indexAnimationArray + 2;
            }
          }
          catch (JSONException e) {
            if (log.isWarnEnabled()) {
              log.warn("Can not read Json object", e);
            }
          }
        }
      }
    }
  }

  @Override
  public void onFulfillDisplayObjects() {
    super.onFulfillDisplayObjects();
    // Each sentence is paired with the item at the same position, so there must be at least as
    // many items as sentences; three sentences give six rows.
    if (aquabellaQuestionItemList != null && !aquabellaQuestionItemList.isEmpty()) {
      for (int index = 0; index < questions.size(); index++) {
        aquabellaQuestionItemList.get(index).setQuestion(questions.get(index));
        wrappers.add(new QuestionItemWrapper(aquabellaQuestionItemList.get(index)));

        AquabellaAnimationItem item = new AquabellaAnimationItem(R.raw.locker);
        item.setAnimate(false);
        wrappers.add(new AnimationWrapper(item));
      }
      // The animation after the last question becomes an empty row; the listener never swaps this
      // slot because the final answer makes the counter equal the item count.
      wrappers.set(wrappers.size() - 1, new EmptyWrapper());

      // Replaces the plain manager set in onRetrieveDisplayObjectsCustom with one whose
      // smoothScrollToPosition runs at a set speed.
      recyclerView.setLayoutManager(new SpeedyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
      smartRecyclerAdapter.setWrappers(wrappers);
      recyclerView.setAdapter(smartRecyclerAdapter);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clears the counter so the next instance starts from zero.
    ScoreManager.INSTANCE.reset(CLASS_NAME);
  }

  private void endGame() {
    // Integer division with a fixed divisor of 6: four first-try answers give 400 / 6 = 66, and
    // the cap holds the result at 100 when the count exceeds 6.
    int score = (100 * ScoreManager.INSTANCE.getScore(CLASS_NAME)) / 6;
    ScoreManager.INSTANCE.reset(CLASS_NAME);
    if (score > 100)
      score = 100;

    // Stored through DataManager under the gameId read from the JSON or the bundle.
    DataManager.getInstance().setScoreForGame(themeId, gameId, score, getPreferences());

    textViewResult.setText(String.format(getString(R.string.game_result), score));

    Animation animation =
        AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
    // Any animation still on layoutResult is cleared so the result animation starts from its
    // beginning.
    animation.cancel();
    layoutResult.clearAnimation();
    layoutResult.startAnimation(animation);

    // The move to the next game happens only when DataManager does not show its finished-theme
    // alert.
    if (!DataManager.getInstance().showFinishedThemeAlert(themeId))
      GamesFragment.nextGame();
  }

  /**
   * Runs from the next button shown at the end: fades the ending views out, then scores and
   * finishes the game.
   */
  private void endingGameAction() {
    endingTextView.animate().alpha(0).start();
    endingTitleTextView.animate().alpha(0).start();
    next.animate().alpha(0).start();
    endGame();
  }

  /**
   * Binds a question row; each wrapper kind passes its own number (0 here, 1 for animations, 2 for
   * the empty row) and layout to the base class.
   */
  private static final class QuestionItemWrapper
      extends SmartRecyclerViewWrapper<AquabellaQuestionItem> {

    public QuestionItemWrapper(AquabellaQuestionItem businessObject) {
      super(businessObject, 0, R.layout.aquabella_question_item);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view,
                                              AquabellaQuestionItem businessObject) {
      return new QuestionItemAttributes(view);
    }

    private static final class QuestionItemAttributes
        extends SmartRecyclerAttributes<AquabellaQuestionItem> {

      private TextView question;

      private LinearLayout firstContainer;

      private TextView answerOne;

      private LinearLayout secondContainer;

      private TextView answerTwo;

      /**
       * Hash of the last bound item; update rebinds only when it changes, so binding the same item
       * again keeps its coloured state and listeners.
       */
      private int hashCode;

      /**
       * True after a wrong tap in this row; the following correct tap then adds no point and
       * clears it.
       */
      private boolean gotFalse = false;

      public QuestionItemAttributes(View view) {
        super(view);
        question = (TextView) view.findViewById(R.id.question);
        firstContainer = (LinearLayout) view.findViewById(R.id.first);
        answerOne = (TextView) view.findViewById(R.id.answerOneTitle);
        secondContainer = (LinearLayout) view.findViewById(R.id.second);
        answerTwo = (TextView) view.findViewById(R.id.answerTwoTitle);
      }

      @Override
      public void update(final AquabellaQuestionItem businessObject, boolean recycled) {
        int hashCode = businessObject.hashCode();
        if (this.hashCode != hashCode) {
          this.hashCode = hashCode;

          // A new item starts with green text on grey backgrounds before its taps are wired.
          question.setText(businessObject.getQuestion());
          answerOne.setText(businessObject.firstAnswer);
          answerOne.setTextColor(ContextCompat.getColor(this.context, R.color.game_green));
          answerTwo.setText(businessObject.secondAnswer);
          answerTwo.setTextColor(ContextCompat.getColor(this.context, R.color.game_green));

          firstContainer.setBackground(ContextCompat.getDrawable(this.context, R.drawable.rnd_grey_button));
          secondContainer.setBackground(ContextCompat.getDrawable(this.context, R.drawable.rnd_grey_button));
          // The first answer is right when rightAnswer is 0: the tap scores only if no wrong tap
          // came first, turns the box green, drops its own listener so the broadcast goes out
          // once, and reports index and next animation row to the fragment.
          answerOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              answerOne.setTextColor(ContextCompat.getColor(context, R.color.white));
              if (businessObject.rightAnswer == 0) {
                if (!gotFalse) {
                  ScoreManager.INSTANCE.increment(CLASS_NAME);
                }
                gotFalse = false;
                answerOne.setOnClickListener(null);
                firstContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.rnd_btn_green_small_corners));
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PLAY_LOTTIE_ANIMATION_ACTION)
                    .putExtra(WRAPPER_INDEX_EXTRA, businessObject.index)
                    .putExtra(WRAPPER_NEXT_ANIMATION_EXTRA, businessObject.wrapperNextIndex));
              } else {
                // Wrong tap: vibrates for 500 ms, marks the row so its correct tap scores nothing,
                // shows red, and restores grey and green after 2000 ms while keeping the listener
                // for another try. The context must be a SmartAppCompatActivity for the delayed
                // reset.
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500);
                gotFalse = true;
                firstContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.rnd_red_btn));
                ((SmartAppCompatActivity) context).getHandler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    firstContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.rnd_grey_button));
                    answerOne.setTextColor(ContextCompat.getColor(context, R.color.game_green));
                  }
                }, 2000);
              }
            }
          });
          // Mirrors the first answer and is right when rightAnswer is 1; any other value makes
          // both answers wrong.
          answerTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              answerTwo.setTextColor(ContextCompat.getColor(context, R.color.white));
              if (businessObject.rightAnswer == 1) {
                if (!gotFalse) {
                  ScoreManager.INSTANCE.increment(CLASS_NAME);
                }
                gotFalse = false;
                answerTwo.setOnClickListener(null);
                secondContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.rnd_btn_green_small_corners));
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PLAY_LOTTIE_ANIMATION_ACTION)
                    .putExtra(WRAPPER_INDEX_EXTRA, businessObject.index)
                    .putExtra(WRAPPER_NEXT_ANIMATION_EXTRA, businessObject.wrapperNextIndex));
              } else {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500);
                gotFalse = true;
                secondContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.rnd_red_btn));
                ((SmartAppCompatActivity) context).getHandler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    secondContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.rnd_grey_button));
                    answerTwo.setTextColor(ContextCompat.getColor(context, R.color.game_green));
                  }
                }, 2000);
              }
            }
          });
        }
      }
    }
  }

  /**
   * Row with no business object that ends the list in place of the last animation row.
   */
  private static final class EmptyWrapper
      extends SmartRecyclerViewWrapper {

    public EmptyWrapper() {
      super(null, 2, R.layout.aquabella_empty_item);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, Object businessObject) {
      return new EmptyAttributes(view);
    }

    private static final class EmptyAttributes
        extends SmartRecyclerAttributes {

      public EmptyAttributes(View view) {
        super(view);
      }
    }
  }

  /**
   * Row showing a Lottie animation; rows are built idle and the listener replaces one with an
   * animating copy to play it.
   */
  private static final class AnimationWrapper
      extends SmartRecyclerViewWrapper<AquabellaAnimationItem> {

    public AnimationWrapper(AquabellaAnimationItem businessObject) {
      super(businessObject, 1, R.layout.aquabella_lottie_animation_item);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, AquabellaAnimationItem businessObject) {
      return new AnimationAttributes(view);
    }

    private static final class AnimationAttributes
        extends SmartRecyclerAttributes<AquabellaAnimationItem> {

      private LottieAnimationView lottieAnimationView;

      public AnimationAttributes(View view) {
        super(view);
        lottieAnimationView = (LottieAnimationView) view.findViewById(R.id.lottie);
      }

      @Override
      public void update(AquabellaAnimationItem businessObject, boolean recycled) {
        // The resource is set on every bind but played only when the item's flag is set, so idle
        // rows show the lock without playing it.
        lottieAnimationView.setAnimation(businessObject.animRes);
        if (businessObject.animate) {
          lottieAnimationView.playAnimation();
        }
      }
    }
  }

  /**
   * Serializable so the list can go into the saved-instance bundle; question is filled in after
   * construction from the sentence list.
   */
  private static final class AquabellaQuestionItem
      implements Serializable {

    private String question;

    public final String firstAnswer;

    public final String secondAnswer;

    public final int rightAnswer;

    /**
     * Index minus one is the row of the next question.
     */
    public final int index;

    /**
     * Position of the animation row directly below this question.
     */
    public final int wrapperNextIndex;

    private AquabellaQuestionItem(String firstAnswer, String secondAnswer, int rightAnswer, int index, int wrapperNextIndex) {
      this.firstAnswer = firstAnswer;
      this.secondAnswer = secondAnswer;
      this.rightAnswer = rightAnswer;
      this.index = index;
      this.wrapperNextIndex = wrapperNextIndex;
    }

    public String getQuestion() {
      return question;
    }

    public void setQuestion(String question) {
      this.question = question;
    }
  }

  /**
   * Raw Lottie resource plus a flag telling the bound row whether to play it.
   */
  private static final class AquabellaAnimationItem {

    public final int animRes;

    private boolean animate;

    private AquabellaAnimationItem(int animRes) {
      this.animRes = animRes;
    }

    public boolean isAnimate() {
      return animate;
    }

    public void setAnimate(boolean animate) {
      this.animate = animate;
    }
  }

  /**
   * Layout manager whose smoothScrollToPosition scrolls at a fixed 50 ms per inch of screen.
   */
  private static final class SpeedyLinearLayoutManager
      extends LinearLayoutManager {

    private static final float MILLISECONDS_PER_INCH = 50f;

    public SpeedyLinearLayoutManager(Context context) {
      super(context);
    }

    public SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
      super(context, orientation, reverseLayout);
    }

    public SpeedyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
      LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
          return super.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
          // Milliseconds per pixel: at 480 dpi, 50 / 480 is about 0.104, so a 1000-pixel scroll
          // takes about 104 ms.
          return (MILLISECONDS_PER_INCH / displayMetrics.densityDpi);
        }
      };

      linearSmoothScroller.setTargetPosition(position);
      startSmoothScroll(linearSmoothScroller);
    }
  }
}
