/*
 * Runs a true/false quiz: it loads one game's JSON (theme 3, game index 0) from DataManager, shows
 * the questions one at a time, and records for each one whether the tapped answer matched the
 * expected one. The question list, the expected answers and the per-question score are kept in the
 * saved instance state, and alreadyInit stops onRetrieveBusinessObjects from reloading them after
 * recreation. Each tap disables both buttons and advances through nextQuiz, and the buttons come
 * back only when the next question's entry animation ends. After the last question the percentage
 * is stored through DataManager, a result list is built, and an animation swaps the game panel for
 * it.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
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

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_hydratation_game_1)
public final class Hydratation1Fragment extends NuxeAcademyFragment
        implements View.OnClickListener
{

    private final static String KEY_GAME_QUESTION = "question";
    private final static String KEY_GAME_RESPONSE = "response";
    private final static String KEY_GAME_SCORE = "score";

    /**
     * These are static, so every instance shares them. onCreate resets them to game 0 of theme 3
     * each time an instance is created, and showResults and its animation callback read themeId.
     */
    private static int indexGame;
    private static int themeId;

    private LinearLayout resultContainer;
    private RelativeLayout gameContainer;
    private ListView resultListView;
    private TextView subject;
    private ImageButton btnTrue;
    private ImageButton btnFalse;

    /**
     * Index of the question on screen; reaching questions.size() means every question has been
     * answered.
     */
    private int currentItem = 0;
    /**
     * True when state was restored from a bundle, so onRetrieveBusinessObjects keeps the restored
     * arrays instead of reloading the JSON.
     */
    private boolean alreadyInit = false;

    private int gameId;
    private ArrayList<String> questions;
    /**
     * Parallel to questions: responses[i] is the expected answer, and score[i] is true when the
     * player's tap matched it.
     */
    private boolean[] responses;
    private boolean[] score;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        themeId = 3;
        indexGame = 0;

        if (savedInstanceState != null)
        {
            alreadyInit = true;
            gameId = savedInstanceState.getInt("gameId");
            questions = savedInstanceState.getStringArrayList(KEY_GAME_QUESTION);
            responses = savedInstanceState.getBooleanArray(KEY_GAME_RESPONSE);
            score = savedInstanceState.getBooleanArray(KEY_GAME_SCORE);
        }
    }

    @Override
    public void onRetrieveBusinessObjects()
            throws LifeCycle.BusinessObjectUnavailableException
    {
        super.onRetrieveBusinessObjects();

        if (!alreadyInit)
        {
            JSONObject gameData = DataManager.getInstance().loadDataForGame(themeId, indexGame);
            // optInt gives 0 when the "id" key is missing.
            gameId = gameData.optInt("id");

            questions = new ArrayList<>();
            if (gameData.has("questions"))
            {
                JSONArray questionsArray = gameData.optJSONArray("questions");
                for (int i = 0; i < questionsArray.length(); i++)
                {
                    questions.add(questionsArray.optString(i));
                }
            }

            // The array is sized from the question count, not from the JSON array, so missing
            // entries default to false and extra ones are ignored: three questions with responses
            // [true] give [true, false, false].
            responses = new boolean[questions.size()];
            if (gameData.has("responses"))
            {
                JSONArray responsesArray = gameData.optJSONArray("responses");
                for (int i = 0; i < responses.length; i++)
                {
                    responses[i] = responsesArray.optBoolean(i, false);
                }
            }
            // Starts all false, so a question counts as wrong until it is answered correctly.
            score = new boolean[questions.size()];
        }
    }

    @Override
    public void onFulfillDisplayObjects()
    {
        btnTrue.setOnClickListener(this);
        btnFalse.setOnClickListener(this);

        // Shows empty text when currentItem is past the end, for example when the game has no
        // questions.
        subject.setText(currentItem < questions.size() ? questions.get(currentItem) : "");

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("gameId", gameId);
        outState.putStringArrayList(KEY_GAME_QUESTION, questions);
        outState.putBooleanArray(KEY_GAME_RESPONSE, responses);
        outState.putBooleanArray(KEY_GAME_SCORE, score);
    }

    @Override
    public void onClick(View v)
    {

        // Taps after the last question are ignored, which also keeps the array reads below in
        // range.
        if (currentItem >= questions.size()) return;

        // Both buttons stay disabled until showQuestion's animation ends; after the final question
        // they are not re-enabled.
        btnTrue.setEnabled(false);
        btnFalse.setEnabled(false);

        switch (v.getId())
        {
            case R.id.g2Btntrue:
                // Tapping true is correct exactly when the expected answer is true.
                score[currentItem] = responses[currentItem];
                nextQuiz();
                break;

            case R.id.g2BtnFalse:
                // Tapping false is correct exactly when the expected answer is false: an expected
                // false and a false tap give a score of true.
                score[currentItem] = !responses[currentItem];
                nextQuiz();
                break;
        }

        // The bounce starts after nextQuiz, so it runs alongside the next question's entry
        // animation or the result transition.
        bounceButton(v);

    }

    @Override protected void onRetrieveDisplayObjectsCustom(View rootView)
    {

        gameContainer = (RelativeLayout) rootView.findViewById(R.id.g2GameContainer);
        resultContainer = (LinearLayout) rootView.findViewById(R.id.g2ResultContainer);
        resultListView = (ListView) rootView.findViewById(R.id.g2ResultListView);

        subject = (TextView) rootView.findViewById(R.id.g2Subject);
        btnTrue = (ImageButton) rootView.findViewById(R.id.g2Btntrue);
        btnFalse = (ImageButton) rootView.findViewById(R.id.g2BtnFalse);

    }

    /**
     * Plays the hover animation for 150 ms and, when it ends, the hover_back animation for 150 ms
     * on the same view. clearAnimation before each start drops any animation still attached to the
     * view.
     */
    public void bounceButton(final View view)
    {
        Animation bounce = AnimationUtils.loadAnimation(getContext(), R.anim.hover);
        bounce.setDuration(150);
        bounce.cancel();
        bounce.setAnimationListener(new SimpleAnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                Animation hoverBack = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
                hoverBack.setDuration(150);
                hoverBack.cancel();
                view.clearAnimation();
                view.startAnimation(hoverBack);
            }
        });
        view.clearAnimation();
        view.startAnimation(bounce);
    }

    public void showQuestion()
    {
        Animation showQuestion = AnimationUtils.loadAnimation(getContext(), R.anim.quizz_in);
        showQuestion.cancel();

        showQuestion.setAnimationListener(new SimpleAnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // The next question's text is set as the entry animation begins, so the new
                // question is the one that animates in.
                subject.setText(questions.get(currentItem));
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Re-enabling the buttons only at the end keeps answers from being recorded while
                // the question is still animating.
                btnTrue.setEnabled(true);
                btnFalse.setEnabled(true);
            }

        });

        subject.clearAnimation();
        subject.startAnimation(showQuestion);
    }

    public void showResults()
    {

        // A float counter avoids integer division in the percentage: 3 of 4 correct gives 75.0.
        // The int cast truncates, so 2 of 3 (66.67) is stored and shown as 66.
        float nbTrue = 0;
        for (int i = 0; i < score.length; i++)
        {
            if (score[i]) nbTrue++;
        }

        float percentage = ((nbTrue / score.length) * 100);
        // The score is saved right away, before the transition animations begin.
        DataManager.getInstance().setScoreForGame(Hydratation1Fragment.themeId, gameId, (int) percentage, getPreferences());

        ResultAdapter adapter = new ResultAdapter(getContext(), (int) percentage);
        resultListView.setAdapter(adapter);

        Animation splashOut = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
        // The fade-out begins 500 ms after startAnimation. When it ends, the game panel is removed
        // and the result panel animates in.
        splashOut.setStartOffset(500);
        splashOut.cancel();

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
                        // The result panel becomes visible as its entry animation starts.
                        resultContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // GamesFragment.nextGame runs only when showFinishedThemeAlert returns
                        // false for this theme.
                        if (!DataManager.getInstance().showFinishedThemeAlert(themeId))
                        {
                            GamesFragment.nextGame();
                        }
                    }

                });
                resultContainer.clearAnimation();
                resultContainer.startAnimation(splashIn);
            }

        });

        gameContainer.clearAnimation();
        gameContainer.startAnimation(splashOut);

    }

    /**
     * Lists one row per question, followed by a single summary row with the percentage. getItem
     * returns null for that last position, and getView uses the null to pick the summary layout.
     */
    private class ResultAdapter extends BaseAdapter
    {

        private final LayoutInflater inflater;
        private final int result;

        public ResultAdapter(Context context, int result)
        {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.result = result;
        }

        @Override
        public int getCount()
        {
            // One more than the number of questions: 5 questions give 6 rows, with positions 0 to
            // 4 for the questions and 5 for the summary.
            return score.length + 1;
        }

        @Override
        public Object getItem(int position)
        {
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
                // Two row layouts share the recycled views, so a recycled view is reused only when
                // its tag holds the matching holder type; otherwise a fresh view is inflated and
                // given the custom font.
                if (convertView == null || !(convertView.getTag() instanceof ResultViewHolder))
                {
                    convertView = inflater.inflate(R.layout.itemview_brand_game_2_result, null);

                    ResultViewHolder holder = new ResultViewHolder();
                    holder.textView = (TextView) convertView.findViewById(R.id.textView);
                    setCustomFont(holder.textView, R.font.pala);

                    convertView.setTag(holder);
                }

                ResultViewHolder holder = (ResultViewHolder) convertView.getTag();
                // The game_result string is formatted with the truncated percentage passed to the
                // constructor.
                holder.textView.setText(String.format(getString(R.string.game_result), result));
                return convertView;
            }
            else
            {
                if (convertView == null || !(convertView.getTag() instanceof ResponseViewHolder))
                {
                    convertView = inflater.inflate(R.layout.itemview_brand_game_2_response, null);

                    ResponseViewHolder holder = new ResponseViewHolder();
                    holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewQuestion);
                    holder.imageViewMyResponse = (ImageView) convertView.findViewById(R.id.imageViewMyResponse);
                    holder.imageViewResponse = (ImageView) convertView.findViewById(R.id.imageViewResponse);

                    setCustomFont(holder.textViewTitle, R.font.pala);

                    convertView.setTag(holder);
                }

                ResponseViewHolder holder = (ResponseViewHolder) convertView.getTag();
                // Row positions line up with question indexes, because the summary row is the last
                // one.
                holder.textViewTitle.setText(questions.get(position));

                holder.imageViewResponse.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white));
                holder.imageViewMyResponse.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white));

                // imageViewResponse shows the expected answer.
                if (responses[position])
                {
                    holder.imageViewResponse.setImageResource(R.drawable.ic_button_true_small);
                    holder.imageViewResponse.setBackgroundResource(R.drawable.button_game_true);
                }
                else
                {
                    holder.imageViewResponse.setImageResource(R.drawable.ic_button_false_small);
                    holder.imageViewResponse.setBackgroundResource(R.drawable.button_game_false);
                }
                // imageViewMyResponse rebuilds the player's tap from the score and the expected
                // answer. A correct score means the tap equalled the expected answer, and
                // otherwise it was the opposite: an expected true with a score of false shows
                // false.
                if (score[position])
                {
                    if (responses[position])
                    {
                        holder.imageViewMyResponse.setImageResource(R.drawable.ic_button_true_small);
                        holder.imageViewMyResponse.setBackgroundResource(R.drawable.button_game_true);
                    }
                    else
                    {
                        holder.imageViewMyResponse.setImageResource(R.drawable.ic_button_false_small);
                        holder.imageViewMyResponse.setBackgroundResource(R.drawable.button_game_false);
                    }
                }
                else
                {
                    if (responses[position])
                    {
                        holder.imageViewMyResponse.setImageResource(R.drawable.ic_button_false_small);
                        holder.imageViewMyResponse.setBackgroundResource(R.drawable.button_game_false);
                    }
                    else
                    {
                        holder.imageViewMyResponse.setImageResource(R.drawable.ic_button_true_small);
                        holder.imageViewMyResponse.setBackgroundResource(R.drawable.button_game_true);
                    }
                }
            }

            // The alternating backgrounds apply to both row types: even positions, starting at 0,
            // get the dim colour and odd ones are transparent. Both cases are set because a
            // recycled view keeps its old background.
            if (position % 2 == 0)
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

    private static final class ResultViewHolder
    {
        public TextView textView;
    }

    private static final class ResponseViewHolder
    {
        public TextView textViewTitle;
        public ImageView imageViewResponse;
        public ImageView imageViewMyResponse;
    }

    /**
     * Advances to the next question or, after the last one, to the results. onClick calls it after
     * recording the score for the current index.
     */
    private void nextQuiz()
    {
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

}
