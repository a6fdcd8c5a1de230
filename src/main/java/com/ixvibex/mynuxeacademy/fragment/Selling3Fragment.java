/*
 * Runs a matching game in which each customer, shown by a title and subtitle, has a list of
 * correct argument indices, and each tap on one of seven argument images is checked against that
 * list. The first customer appears after the intro screen is tapped, or 1.5 seconds after a
 * "startTimerSelling3" broadcast that simulates the tap. Once the player has tapped as many
 * arguments as the customer has correct ones, emptyResponse runs progress steps that reach
 * checkEndOfGame, which loads the next customer. After the last customer, it stores and shows a
 * score based on the error count. Customers and responses are read in parallel by position.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A game where, for each customer, the matching arguments have to be picked.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_selling_game_3)
public final class Selling3Fragment
    extends HiddenGameWhileTutoFragment
    implements View.OnClickListener, AppPublics.BroadcastListenerProvider {

  /**
   * How long after the broadcast the intro is left automatically.
   */
  private static final int DELAY_SHOWING_QUESTION_IN_MILLIS = 1500;
  private int themeId;
  private int indexGame;
  private int gameId;

  private TextView title;
  private TextView subtitle;

  private LinearLayout answersContainer;
  private LinearLayout imagesContainer;
  private RelativeLayout container;
  private RelativeLayout gameContainer;
  private List<ImageView> argsList;

  private ImageView arg1, arg2, arg3, arg4, arg5, arg6, arg7;

  private List<Customers> customers;
  private List<Responses> responses;

  /**
   * Number of customers finished so far, compared with responses.size() to detect the end of the
   * game.
   */
  private int answeredQuestion;
  /**
   * Wrong taps across the whole game; each one costs 10 points of the final score.
   */
  private int nbError;
  /**
   * Progress steps counted by updateGameProgress within one emptyResponse run.
   */
  private int cpt;
  /**
   * Index of the current customer in both customers and responses.
   */
  private int position;
  private TextView selling3TextViewResult;
  private View selling3LayoutResult;

  /**
   * Set by the first intro tap, real or simulated, so that the delayed broadcast handler does not
   * trigger the intro a second time.
   */
  private boolean allreadyClicked = false;
  /**
   * Argument indices tapped for the current customer, right or wrong. A repeated tap on the same
   * image adds another entry, and the list is cleared for each customer.
   */
  private List<Integer> clickedArgs = new ArrayList<>();
  /**
   * Number of correct arguments for the current customer; the round closes when clickedArgs
   * reaches this size.
   */
  private int maxPossibleAnswers;
  private JSONArray jsonResponses;
  private JSONArray jsonCustomers;

  @Override
  public AppPublics.BroadcastListener getBroadcastListener() {
    return new AppPublics.BroadcastListener() {
      @Override
      public IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("startTimerSelling3");
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent) {
        if ("startTimerSelling3".equals(intent.getAction())) {
          // Leaves the intro screen automatically if the user did not tap it
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (!allreadyClicked)
                imagesContainer.callOnClick();
            }
          }, DELAY_SHOWING_QUESTION_IN_MILLIS);

        }
      }
    };
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException {
    super.onRetrieveBusinessObjects();
    themeId = 12;
    indexGame = 2;

    JSONObject jsonGame = DataManager.getInstance().loadDataForGame(themeId, indexGame);
    gameId = jsonGame.optInt("id");

    customers = new ArrayList<>();
    responses= new ArrayList<>();

    // Each customer entry holds a title and subtitle. Each response entry holds an "index" and an
    // "answers" array, whose values are compared with the 0-based positions of arg1 to arg7.
    this.jsonCustomers = (JSONArray) jsonGame.opt("customers");
    this.jsonResponses = (JSONArray) jsonGame.opt("responses");
    JSONObject jsonCus;
    JSONObject jsonAnswers;

    for(int i = 0; i< this.jsonCustomers.length(); i++) {
      jsonCus = this.jsonCustomers.optJSONObject(i);
      customers.add(new Customers(jsonCus.optString("title"),jsonCus.optString("subtitle")));
    }

    JSONArray answers;
    for(int i = 0; i< this.jsonResponses.length(); i++) {
      jsonAnswers = this.jsonResponses.optJSONObject(i);
      answers = jsonAnswers.optJSONArray("answers");
      List<Integer> answerIndices = new ArrayList<>();
      for(int j = 0; j< answers.length(); j++) {
        answerIndices.add(answers.optInt(j));
      }
      responses.add(new Responses(jsonAnswers.optInt("index"), answerIndices));
    }
    // Resets the counters so that a reload starts at the first customer with no errors.
    nbError = 0;
    answeredQuestion = 0;
    position = 0;
  }

  @Override
  public void onFulfillDisplayObjects() {
    container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

      }
    });
  }

  @Override
  public void onClick(View view) {
    // The intro fades out over 1 s, the answers then fade in over 1 s, and only after that is the
    // first customer set up.
    if (view == imagesContainer) {
      allreadyClicked = true;
      imagesContainer.setClickable(false);
      imagesContainer.setEnabled(false);
      final AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
      fadeAnimation.setInterpolator(new AccelerateInterpolator());
      fadeAnimation.setDuration(1000L);
      fadeAnimation.setAnimationListener(new SimpleAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          super.onAnimationEnd(animation);
          imagesContainer.setVisibility(View.INVISIBLE);
          final AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
          fadeAnimation.setDuration(1000L);
          fadeAnimation.setInterpolator(new AccelerateInterpolator());
          fadeAnimation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
              super.onAnimationEnd(animation);
              answersContainer.setVisibility(View.VISIBLE);
              setupView();
            }
          });
          answersContainer.startAnimation(fadeAnimation);
        }
      });
      imagesContainer.startAnimation(fadeAnimation);
    } else if (view == arg1) {
      // Each image maps to its position in argsList, so arg1 is index 0 and arg7 is index 6.
      clickedArgs.add(0);
      checkResponse(0);
    } else if (view == arg2) {
      clickedArgs.add(1);
      checkResponse(1);
    } else if (view == arg3) {
      clickedArgs.add(2);
      checkResponse(2);
    } else if (view == arg4) {
      clickedArgs.add(3);
      checkResponse(3);
    } else if (view == arg5) {
      clickedArgs.add(4);
      checkResponse(4);
    } else if (view == arg6) {
      clickedArgs.add(5);
      checkResponse(5);
    } else if (view == arg7) {
      clickedArgs.add(6);
      checkResponse(6);
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView) {
    super.onRetrieveDisplayObjectsCustom(rootView);
    gameContainer = (RelativeLayout) rootView.findViewById(R.id.game_container);
    title = (TextView) rootView.findViewById(com.talvovel.droid4me.R.id.title);
    subtitle = (TextView) rootView.findViewById(R.id.subtitle);
    // The subtitle and the answers stay hidden until the first customer is loaded.
    subtitle.setVisibility(View.GONE);
    container = (RelativeLayout) rootView.findViewById(R.id.container);
    answersContainer = (LinearLayout) rootView.findViewById(R.id.answersContainer);
    answersContainer.setVisibility(View.INVISIBLE);

    imagesContainer = (LinearLayout) rootView.findViewById(R.id.imagesContainer);
    imagesContainer.setOnClickListener(this);

    selling3TextViewResult = (TextView) rootView.findViewById(R.id.selling3TextViewResult);
    selling3LayoutResult = rootView.findViewById(R.id.selling3LayoutResult);

    // The order of insertion into argsList defines the argument indices that checkResponse
    // compares.
    argsList = new ArrayList<>();

    arg1 = (ImageView) rootView.findViewById(R.id.arg1);
    arg1.setOnClickListener(this);
    argsList.add(arg1);
    arg2 = (ImageView) rootView.findViewById(R.id.arg2);
    arg2.setOnClickListener(this);
    argsList.add(arg2);
    arg3 = (ImageView) rootView.findViewById(R.id.arg3);
    arg3.setOnClickListener(this);
    argsList.add(arg3);
    arg4 = (ImageView) rootView.findViewById(R.id.arg4);
    arg4.setOnClickListener(this);
    argsList.add(arg4);
    arg5 = (ImageView) rootView.findViewById(R.id.arg5);
    arg5.setOnClickListener(this);
    argsList.add(arg5);
    arg6 = (ImageView) rootView.findViewById(R.id.arg6);
    arg6.setOnClickListener(this);
    argsList.add(arg6);
    arg7 = (ImageView) rootView.findViewById(R.id.arg7);
    arg7.setOnClickListener(this);
    argsList.add(arg7);
  }

  @Override
  protected View getGameContainer() {
    return gameContainer;
  }


  private void checkResponse(int index) {

    boolean isGood = false;

    // A tap is correct when its index appears anywhere in the current customer's answers; for
    // example, answers [1, 4] make arg2 and arg5 correct.
    for( int i = 0; i< responses.get(position).responses.size(); i++)
      if( index == responses.get(position).responses.get(i)){
        isGood = true;
      }

    if(!isGood) {
      wrongResponse(index);
    } else {
      argsList.get(index).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ok_background_transparent));
    }

    // Wrong taps count too, so with answers [1, 4] the round closes after any two taps. The 2 s
    // delay leaves the green and red marks visible before the next customer.
    if(clickedArgs.size() == maxPossibleAnswers)
      getHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          emptyResponse();
        }
      }, 2000);
  }

  private void wrongResponse(int index) {
    // Vibrates for 500 ms, counts the error and marks the tapped image red.
    final Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    v.vibrate(500);
    nbError++;
    argsList.get(index).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ko_background_transparent));
  }

  // Runs one progress step per argument plus one, which completes the current question
  private void emptyResponse(){
    // Resetting cpt means that with seven arguments the eight calls below raise cpt from 1 to 8,
    // and only the last call reaches argsList.size() + 1 and ends the question, exactly once.
    cpt = 0;
    updateGameProgress();
    for(int i = 0; i < argsList.size() ; i++) {
      updateGameProgress();
    }
  }

  private void checkEndOfGame() {
    // answeredQuestion already includes the customer just finished; while it is below the number
    // of responses, the next customer is loaded.
    if(answeredQuestion < responses.size()) {
      position ++;
      loadQuestions(position);
    } else {
      position++;

      // Each error takes 10 points off 100, floored at 0: 3 errors give 70, and 12 errors give
      // -20, which becomes 0. The number of customers does not change the score.
      int result = (10 - nbError) * 10;
      if( result < 0)
        result = 0;
      DataManager.getInstance().setScoreForGame(themeId, gameId, result, getPreferences());
      selling3TextViewResult.setText(String.format(getString(R.string.game_result), result));
      final Animation bgAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
      bgAnimation.setDuration(500);
      bgAnimation.cancel();
      selling3LayoutResult.clearAnimation();
      selling3LayoutResult.startAnimation(bgAnimation);

      // Slides the game container down by its own height while the result layout animates in.
      container.animate().y(container.getHeight()).setDuration(500).start();
      // Moves to the next game only when DataManager does not show the finished-theme alert.
      if(!DataManager.getInstance().showFinishedThemeAlert(themeId)) {
        GamesFragment.nextGame();
      }
    }
  }

  private void updateGameProgress(){
    // Every step scales the title and subtitle down after an 800 ms offset. When another customer
    // follows, loadQuestions, reached from the last step, replaces these with a scale-up.
    scaleDownAnimation(title);
    scaleDownAnimation(subtitle);

    cpt++;
    if(cpt >= argsList.size() + 1) {
      answeredQuestion++;
      checkEndOfGame();
    }
  }

  /**
   * Scales the view up over 250 ms; when it ends, the animation is cleared and the view becomes
   * focusable.
   */
  private void scaleUpAnimation(final View view) {
    final Animation scaleUp = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
    scaleUp.setDuration(250);
    scaleUp.setAnimationListener(new SimpleAnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        view.clearAnimation();
        view.setFocusable(true);
      }
    });
    view.clearAnimation();
    view.startAnimation(scaleUp);
  }

  private void scaleDownAnimation(final View view) {
    final Animation scaleDown = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down);
    scaleDown.setDuration(250);
    scaleDown.setStartOffset(800);
    view.clearAnimation();
    view.startAnimation(scaleDown);
  }

  private void setupView(){
    // Removes the intro for good once the answers are shown.
    imagesContainer.setVisibility(View.GONE);
    answersContainer.setVisibility(View.VISIBLE);
    loadQuestions(position);
  }

  private void loadQuestions(int position) {

    // position must stay below customers.size(); it moves in step with the responses, which decide
    // when the game ends.
    String ti = customers.get(position).title;
    String su = customers.get(position).subtitle;

    scaleUpAnimation(title);
    scaleUpAnimation(subtitle);

    title.setText(ti);
    subtitle.setVisibility(View.VISIBLE);
    subtitle.setText(su);
    // Clears the previous customer's green and red marks before the expected-answer count and the
    // tap list are reset for the new customer.
    for(int i=0; i< argsList.size(); i++)
      argsList.get(i).setBackground(null);

    maxPossibleAnswers = responses.get(position).responses.size();
    clickedArgs.clear();
  }

  /**
   * Title and subtitle shown for one customer.
   */
  private static final class Customers {
    public final String title;
    public final String subtitle;

    public Customers(String title, String subtitle) {
      this.title = title;
      this.subtitle = subtitle;
    }
  }

  /**
   * Holds one customer's correct argument indices, together with the "index" value read alongside
   * them.
   */
  private static final class Responses {
    public final int index;
    public final List<Integer> responses;

    public Responses(int index, List<Integer> responses) {
      this.index = index;
      this.responses = responses;
    }
  }
}
