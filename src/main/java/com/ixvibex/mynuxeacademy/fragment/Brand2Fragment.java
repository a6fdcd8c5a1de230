/*
 * Runs a true-or-false quiz whose question texts and expected boolean answers come from
 * DataManager. Each tap on the True or False button records whether it matched the expected
 * answer. nextQuiz then either animates in the next question through showQuestion or, after the
 * last one, calls showResults. showResults computes the percentage of right answers, saves it and
 * fades in a list built by ResultAdapter, with one row per question plus a total row. The arrays
 * questions, responses and score and the index currentItem are shared by all these steps and kept
 * across re-creation through the instance state.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment used to hold the logic of the 2nd type of game of brand themes
 * : the 'quiz' : it is possible to answer true or false
 * 
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_brand_game_2)
public final class Brand2Fragment
    extends NuxeAcademyFragment
    implements View.OnClickListener
{

  /**
   * The key to the question header
   */
  private static final String KEY_GAME_QUESTION = "question";

  /**
   * The key to the response header
   */
  private static final String KEY_GAME_RESPONSE = "response";

  /**
   * The key to the score header
   */
  private static final String KEY_GAME_SCORE = "score";

  /**
   * The current theme Id
   */
  private int themeId;

  /**
   * The index of the game within this theme
   */
  private int indexGame;

  /**
   * The id of the game : it is saved into the instance state
   */
  private int gameId;

  /**
   * Question texts shown one at a time, indexed by currentItem.
   */
  private ArrayList<String> questions;

  /**
   * Expected answer per question, always the same length as questions.
   */
  private boolean[] responses;

  /**
   * Per-question flag, set to true when the player's answer matched responses.
   */
  private boolean[] score;

  /**
   * Index of the question on screen; it equals questions.size() once every question has been
   * answered.
   */
  private int currentItem = 0;

  private boolean alreadyInit = false;

  private RelativeLayout gameContainer;

  private LinearLayout resultContainer;

  private ListView resultListView;

  private TextView subject;

  private ImageButton btnTrue;

  private ImageButton btnFalse;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    themeId = -1;
    // indexGame is 1 here, and themeId stays -1 throughout this class; both are passed as they are
    // to DataManager.
    indexGame = 1;

    if (savedInstanceState != null)
    {
      // A restored game keeps its bundle data, so onRetrieveBusinessObjects skips loading.
      alreadyInit = true;

      gameId = savedInstanceState.getInt("gameId");
      questions = savedInstanceState.getStringArrayList(KEY_GAME_QUESTION);
      responses = savedInstanceState.getBooleanArray(KEY_GAME_RESPONSE);
      score = savedInstanceState.getBooleanArray(KEY_GAME_SCORE);
      currentItem = savedInstanceState.getInt("currentItem");
    }
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    if (!alreadyInit)
    {
      JSONObject data = DataManager.getInstance()
          .loadDataForGame(themeId, indexGame);

      gameId = data.optInt("id");

      questions = new ArrayList<String>();
      // Without a "questions" array the quiz is empty, and onClick then returns at once.
      if (data.has("questions"))
      {
        JSONArray questions = data.optJSONArray("questions");
        for (int i = 0; i < questions.length(); i++)
        {
          this.questions.add(questions.optString(i));
        }
      }

      // Answers are sized to the questions: extra JSON entries are ignored and missing ones read
      // as false, so 3 questions with responses [true] give [true, false, false].
      responses = new boolean[questions.size()];
      if (data.has("responses"))
      {
        JSONArray answers = data.optJSONArray("responses");
        for (int i = 0; i < responses.length; i++)
        {
          responses[i] = answers.optBoolean(i, false);
        }
      }

      // Every entry starts false and is overwritten when its question is answered.
      score = new boolean[questions.size()];
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    btnTrue.setOnClickListener(this);
    btnFalse.setOnClickListener(this);

    // A game restored after its last answer has no question left to show.
    if (currentItem < questions.size())
    {
      // The first question appears without the animation that showQuestion uses for the later
      // ones.
      subject.setText(questions.get(currentItem));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("gameId", gameId);
    outState.putStringArrayList(KEY_GAME_QUESTION, questions);
    outState.putBooleanArray(KEY_GAME_RESPONSE, responses);
    outState.putBooleanArray(KEY_GAME_SCORE, score);
    outState.putInt("currentItem", currentItem);
  }

  public void onClick(View myView)
  {
    if (log.isDebugEnabled()) log.debug("question=" + questions.size() + " item=" + currentItem);
    
    // Ignores taps once every question is answered, so score and responses are never indexed past
    // their end.
    if (currentItem >= questions.size())
    {return;}

    // Both buttons stay off until the next question's animation ends, so a quick second tap cannot
    // score a question twice; after the last question they stay off.
    btnTrue.setEnabled(false);
    btnFalse.setEnabled(false);

    switch (myView.getId())
    {
      case R.id.g2Btntrue:
        // The answer is right when the expected answer is true.
        score[currentItem] = responses[currentItem];
        nextQuiz();
        break;

      case R.id.g2BtnFalse:
        // The answer is right when the expected answer is false: expected false plus a tap on
        // False gives true.
        score[currentItem] = !responses[currentItem];
        nextQuiz();
        break;

      default:
        break;
    }

    // The bounce runs for whichever view was tapped, after the answer has been recorded.
    bounceButton(myView);
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    gameContainer = (RelativeLayout) view.findViewById(R.id.g2GameContainer);

    resultContainer = (LinearLayout) view.findViewById(R.id.g2ResultContainer);
    resultListView = (ListView) view.findViewById(R.id.g2ResultListView);

    subject = (TextView) view.findViewById(R.id.g2Subject);
    btnTrue = (ImageButton) view.findViewById(R.id.g2Btntrue);
    btnFalse = (ImageButton) view.findViewById(R.id.g2BtnFalse);
  }

  /**
   * Play a little animation when user clicks a button
   * 
   * @param buttonView
   *          the clicked view
   */
  private void bounceButton(final View buttonView)
  {
    Animation hover = AnimationUtils.loadAnimation(getContext(), R.anim.hover);
    hover.setDuration(150);
    hover.cancel();
    // The 150 ms hover starts hover_back for another 150 ms when it ends, so one bounce lasts
    // about 300 ms.
    hover.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        Animation hoverBack = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
        hoverBack.setDuration(150);
        hoverBack.cancel();
        buttonView.clearAnimation();
        buttonView.startAnimation(hoverBack);
      }
    });

    buttonView.clearAnimation();
    buttonView.startAnimation(hover);
  }

  /**
   * Show the current question
   */
  private void showQuestion()
  {
    Animation quizzIn = AnimationUtils.loadAnimation(getContext(), R.anim.quizz_in);
    quizzIn.cancel();
    // The text is swapped when the animation starts, so the new question enters animated; the
    // buttons come back only when it ends.
    quizzIn.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        subject.setText(questions.get(currentItem));
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        btnTrue.setEnabled(true);
        btnFalse.setEnabled(true);
      }
    });
    subject.clearAnimation();
    subject.startAnimation(quizzIn);
  }

  /**
   * Show the results table
   */
  private void showResults()
  {
    // This local total shadows the score field, which is reached through this.score.
    float score = 0.0f;
    for (int i = 0; i < this.score.length; i++)
    {
      if (this.score[i])
      {
        score++;
      }
    }

    // Percentage truncated by the cast: 2 right out of 3 gives 66.67, saved as 66.
    score = ((score / this.score.length) * 100);

    int resultAsInt = (int) score;

    // The score is saved before any animation starts.
    DataManager.getInstance()
        .setScoreForGame(themeId, gameId, resultAsInt, getPreferences());

    ResultAdapter adapter = new ResultAdapter(resultAsInt);
    resultListView.setAdapter(adapter);

    Animation splashOut = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
    splashOut.setStartOffset(500);
    splashOut.cancel();
    // The game fades out after 500 ms and is then removed from the layout. The result container
    // becomes visible as it fades in, and the next step is chosen only when that fade ends.
    splashOut.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        gameContainer.setVisibility(View.GONE);
        Animation splashIn = AnimationUtils.loadAnimation(getContext(), R.anim.splash_in);
        splashIn.cancel();
        splashIn.setAnimationListener(new SimpleAnimationListener()
        {
          @Override
          public void onAnimationStart(Animation animation)
          {
            resultContainer.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationEnd(Animation animation)
          {
            // When showFinishedThemeAlert returns true nothing more happens; otherwise the next
            // game starts.
            if(DataManager.getInstance().showFinishedThemeAlert(themeId)) {
              return;
            }
            GamesFragment.nextGame();
          }
        });

        resultContainer.clearAnimation();
        resultContainer.startAnimation(splashIn);
      }
    });
    gameContainer.clearAnimation();
    gameContainer.startAnimation(splashOut);
  }

  private void nextQuiz()
  {
    // After the last answer currentItem reaches questions.size(), which switches to the results
    // and makes onClick ignore further taps.
    currentItem++;

    if (currentItem < questions.size())
    {
      showQuestion();
    }
    else
    {
      showResults();
    }
  }

  /**
   * Lists the outcome of each question followed by one total row, reading the fragment's
   * questions, responses and score arrays directly.
   */
  private final class ResultAdapter
      extends BaseAdapter
  {

    /**
     * The total result of game
     */
    private int result;

    /**
     * Constructor
     * 
     * @param score
     *          the total result of game
     */
    public ResultAdapter(int score)
    {
      result = score;
    }

    @Override
    public int getCount()
    {
      // One row per question plus the total row: 4 questions give 5 rows.
      return score.length + 1;
    }

    @Override
    public Object getItem(int position)
    {
      // null marks the total row for getView; other positions return the boxed score flag.
      if (position >= score.length)
      {
        return null;
      }
      return score[position];
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      if (getItem(position) == null)
      {
        // The last line, showing the total result
        if ((convertView == null) || !(convertView.getTag() instanceof ResultViewHolder))
        {

          convertView = getLayoutInflater().inflate(R.layout.itemview_brand_game_2_result, null);
          ResultViewHolder viewHolder = new ResultViewHolder();

          viewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
          setCustomFont(viewHolder.textView, R.font.pala);
          convertView.setTag(viewHolder);
        }

        ResultViewHolder viewHolder = (ResultViewHolder) convertView.getTag();

        viewHolder.textView
            .setText(String.format(getString(R.string.game_result), result));

        return convertView;
      }
      else
      {
        // Each line is a question
        if ((convertView == null) || !(convertView.getTag() instanceof ResponseViewHolder))
        {

          convertView = getLayoutInflater().inflate(R.layout.itemview_brand_game_2_response, null);
          ResponseViewHolder viewHolder = new ResponseViewHolder();

          viewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewQuestion);
          viewHolder.imageViewMyResponse = (ImageView) convertView.findViewById(R.id.imageViewMyResponse);
          viewHolder.imageViewResponse = (ImageView) convertView.findViewById(R.id.imageViewResponse);

          setCustomFont(viewHolder.textViewTitle, R.font.pala);
          convertView.setTag(viewHolder);
        }

        ResponseViewHolder viewHolder = (ResponseViewHolder) convertView.getTag();

        viewHolder.textViewTitle.setText(questions.get(position));

        // The expected answer is drawn in white over a true or false background.
        viewHolder.imageViewResponse.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white));

        if (responses[position])
        {
          viewHolder.imageViewResponse.setImageResource(R.drawable.ic_button_true_small);
          viewHolder.imageViewResponse.setBackgroundResource(R.drawable.button_game_true);
        }
        else
        {
          viewHolder.imageViewResponse.setImageResource(R.drawable.ic_button_false_small);
          viewHolder.imageViewResponse.setBackgroundResource(R.drawable.button_game_false);

        }

        // The smiley shows whether the player was right, not which button was pressed.
        if (score[position])
        {
          viewHolder.imageViewMyResponse.setImageResource(R.drawable.game_smiley_good);
        }
        else
        {
          viewHolder.imageViewMyResponse.setImageResource(R.drawable.game_smiley_bad);
        }

        // Even rows (0, 2, 4) get a dim background and odd rows stay transparent, giving
        // alternating stripes.
        if ((position % 2) == 0)
        {
          convertView.setBackgroundResource(R.color.game_white_dim);
        }
        else
        {
          convertView.setBackgroundResource(android.R.color.transparent);
        }
        return convertView;
      }
    }
  }

  /**
   * The view holder for the list view results
   * 
   */
  private final static class ResponseViewHolder
  {
    public TextView textViewTitle;

    /**
     * Shows the smiley telling whether the player was right.
     */
    public ImageView imageViewMyResponse;

    /**
     * Shows the expected answer's icon and background.
     */
    public ImageView imageViewResponse;
  }

  /**
   * The view holder for the last result line of the list view
   * 
   */
  private final static class ResultViewHolder
  {
    public TextView textView;
  }

}
