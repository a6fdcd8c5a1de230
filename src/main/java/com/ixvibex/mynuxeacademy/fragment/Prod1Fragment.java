/*
 * Runs a true-or-false quiz. Questions and their expected boolean answers are loaded from
 * DataManager for a fixed theme and game index, and one question is shown at a time. Each tap goes
 * through onClick, which records in score whether the tap matched the expected answer and calls
 * nextQuiz. nextQuiz either animates in the next question through showQuestion or, after the last
 * one, calls showResults, which computes a percentage, stores it through DataManager and lists
 * every question with its expected and given answer via ResultAdapter. The questions, responses
 * and score arrays share one index, currentItem, and are saved to and restored from the instance
 * state bundle so a re-created fragment does not load them again. Both buttons are disabled on
 * each tap and re-enabled only when the next question's animation ends, so taps cannot overlap.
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
 * Class displaying True or false game for products
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_prod_game_1)
public final class Prod1Fragment extends NuxeAcademyFragment implements View.OnClickListener {

    /**
     * Bundle keys; onSaveInstanceState writes and onCreate reads these same keys, so changing only
     * one side breaks restoring.
     */
    private static final String KEY_GAME_QUESTION = "question";
    private static final String KEY_GAME_RESPONSE = "response";
    private static final String KEY_GAME_SCORE = "score";

    // View
    private RelativeLayout gameContainer;
    private LinearLayout resultContainer;
    private ListView resultListView;
    private TextView subject;
    private int gameId;
    /**
     * Index of the question on screen; it also indexes responses and score, and reaching
     * questions.size() means the quiz is over.
     */
    private int currentItem = 0;
    private int themeId;
    private int indexGame;
    private ImageButton btnTrue, btnFalse;
    private ArrayList<String> questions;
    /**
     * Expected answer for each question, in the same order as questions.
     */
    private boolean[] responses;
    /**
     * score[i] is true when the player's tap on question i matched responses[i]; it is sized from
     * questions, so it has one slot per question.
     */
    private boolean[] score;
    /**
     * Set when state is restored in onCreate, so that onRetrieveBusinessObjects keeps the restored
     * data instead of loading it again.
     */
    private boolean alreadyInit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed theme and game index passed to DataManager both for loading the quiz and, through
        // themeId, for storing its score.
        themeId = 9;
        indexGame = 0;

        // A non-null bundle means re-creation, so the four saved values are read back with the
        // keys written by onSaveInstanceState.
        if (savedInstanceState != null) {
            alreadyInit = true;
            gameId = savedInstanceState.getInt("gameId");
            questions = savedInstanceState.getStringArrayList(KEY_GAME_QUESTION);
            responses = savedInstanceState.getBooleanArray(KEY_GAME_RESPONSE);
            score = savedInstanceState.getBooleanArray(KEY_GAME_SCORE);
        }
    }

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
        super.onRetrieveBusinessObjects();
        if(!alreadyInit){
            // Loaded only on first creation; the JSON is read for an id, a questions array of
            // strings and a responses array of booleans in matching order.
            JSONObject json = DataManager.getInstance().loadDataForGame(themeId, indexGame);

            gameId = json.optInt("id");
            questions = new ArrayList<>();
            //Array of questions
            if (json.has("questions")) {
                JSONArray questionsArray = json.optJSONArray("questions");
                for (int i = 0; i < questionsArray.length(); i++) {
                    questions.add(questionsArray.optString(i));
                }
            }

            //Array of responses
            if (json.has("responses")) {
                JSONArray responsesArray = json.optJSONArray("responses");
                responses = new boolean[responsesArray.length()];
                for (int i = 0; i < responsesArray.length(); i++) {
                    // Entries that are not booleans read as false.
                    responses[i] = responsesArray.optBoolean(i, false);
                }
            }
            // Allocated all false, so any question not answered counts as wrong in showResults.
            score = new boolean[questions.size()];
        }

    }

    @Override
    public void onFulfillDisplayObjects() {
        // Uses the views found in onRetrieveDisplayObjectsCustom and the questions already loaded,
        // and shows the question at currentItem without animation.
        btnTrue.setOnClickListener(this);
        btnFalse.setOnClickListener(this);
        subject.setText(questions.get(currentItem));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("gameId", gameId);
        outState.putStringArrayList(KEY_GAME_QUESTION, questions);
        outState.putBooleanArray(KEY_GAME_RESPONSE, responses);
        outState.putBooleanArray(KEY_GAME_SCORE, score);

    }

    @Override
    public void onClick(View view) {

        if (log.isDebugEnabled()) {
            log.debug("question=" + questions.size() + " item=" + currentItem);
        }
        // Ignores taps that arrive after every question has been answered, so score is never
        // indexed past its end.
        if (currentItem >= questions.size()) {
            return;
        }

        // Both buttons stay disabled until showQuestion's animation ends, so a second tap cannot
        // score the same question again; after the last question they are not re-enabled.
        btnTrue.setEnabled(false);
        btnFalse.setEnabled(false);

        switch (view.getId()) {
            case R.id.g2BtnFalse:
                // A false tap scores when the expected answer is false: expected false gives
                // !false = true, while expected true gives false.
                score[currentItem] = !responses[currentItem];
                nextQuiz();
                break;
            case R.id.g2Btntrue:
                // A "true" tap scores only when the expected answer is true.
                score[currentItem] = responses[currentItem];
                nextQuiz();
                break;
        }

        // The bounce plays on the tapped view after the question has been scored and nextQuiz has
        // started its own animation.
        bounceButton(view);
    }

    @Override
    protected void onRetrieveDisplayObjectsCustom(View rootView) {
        rootView.setBackgroundResource(R.drawable.prodgame_background);
        gameContainer = rootView.findViewById(R.id.g2GameContainer);
        resultContainer = rootView.findViewById(R.id.g2ResultContainer);
        resultListView = rootView.findViewById(R.id.g2ResultListView);
        subject = rootView.findViewById(R.id.g2Subject);
        btnTrue = rootView.findViewById(R.id.g2Btntrue);
        btnFalse = rootView.findViewById(R.id.g2BtnFalse);
    }

    /**
     * Plays hover for 150 ms and, from its end listener, hover_back for another 150 ms, so the
     * view grows and then returns; clearAnimation before each start drops any bounce still running
     * from an earlier tap.
     */
    public void bounceButton(final View view) {

        //Animation

        Animation hover = AnimationUtils.loadAnimation(this.getContext(), R.anim.hover);
        hover.setDuration(150);
        hover.cancel();

        hover.setAnimationListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

                Animation hoverBack = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
                hoverBack.setDuration(150);
                hoverBack.cancel();

                view.clearAnimation();
                view.startAnimation(hoverBack);

            }
        });
        view.clearAnimation();
        view.startAnimation(hover);

    }

    public void showQuestion() {

        // The question text is set when the animation starts rather than before, so the change
        // appears with quizz_in; the buttons are enabled only at its end, once the question is
        // fully shown.
        Animation showQuestion = AnimationUtils.loadAnimation(this.getContext(), R.anim.quizz_in);
        showQuestion.cancel();

        showQuestion.setAnimationListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                subject.setText(questions.get(currentItem));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btnTrue.setEnabled(true);
                btnFalse.setEnabled(true);
            }
        });
        subject.clearAnimation();
        subject.startAnimation(showQuestion);
    }

    /**
     * Counts the true entries in score and turns them into a percentage, e.g. 3 right out of 4
     * gives 3 / 4 * 100 = 75; the value is truncated to an int both for storage and for the result
     * row.
     */
    public void showResults() {

        float correctCount = 0f;
        for (int i = 0; i < score.length; i++) {
            if (score[i])
                correctCount++;
        }

        float rate = correctCount / score.length * 100f;

        // Stores the rate under the theme and the game id read from the JSON, not under indexGame.
        DataManager.getInstance().setScoreForGame(themeId, gameId, (int) rate, this.getPreferences());

        ResultAdapter adapter = new ResultAdapter((int) rate);
        resultListView.setAdapter(adapter);

        // The game container fades out after a 500 ms delay and is hidden at the end; the result
        // container is then shown as splash_in starts, and when splash_in ends the next game
        // starts unless DataManager shows the finished-theme alert instead.
        Animation splashOut = AnimationUtils.loadAnimation(this.getContext(), R.anim.splash_out);
        splashOut.setStartOffset(500);
        splashOut.cancel();

        splashOut.setAnimationListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                gameContainer.setVisibility(RelativeLayout.GONE);

                Animation splashIn = AnimationUtils.loadAnimation(getContext(), R.anim.splash_in);
                splashIn.cancel();

                splashIn.setAnimationListener(new SimpleAnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        resultContainer.setVisibility(RelativeLayout.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!DataManager.getInstance().showFinishedThemeAlert(themeId)) {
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
     * Advances currentItem first, so comparing it with questions.size() decides whether another
     * question remains; e.g. with 4 questions, answering index 3 makes it 4 and shows the results.
     */
    private void nextQuiz() {

        currentItem++;
        if (currentItem < questions.size()) {
            showQuestion();
        } else {
            showResults();
        }
    }

    /**
     * Lists one row per question followed by one summary row with the percentage; e.g. 4 questions
     * give 5 rows, with positions 0 to 3 for answers and 4 for the total.
     */
    public class ResultAdapter extends BaseAdapter {

        private final int result;

        public ResultAdapter(int result) {
            this.result = result;
        }

        @Override
        public int getCount() {
            return score.length + 1;
        }

        @Override
        public Object getItem(int position) {
            // null marks the summary row; question rows return the boxed score value, which is
            // never null, so getView can use the null test to pick the layout.
            if (position >= score.length) {
                return null;
            } else {
                return score[position];
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ResultViewHolder resultViewHolder = null;
            ResponseViewHolder responseViewHolder = null;

            /* RECYCLING VIEW */
            if (getItem(position) != null) {

                // The two row types use different layouts, so a recycled view is reused only when
                // its tag holds the matching holder type; otherwise a new row is inflated.
                if (convertView == null || !(convertView.getTag() instanceof ResponseViewHolder)) {

                    convertView = getLayoutInflater().inflate(R.layout.itemview_brand_game_2_response, parent, false);
                    responseViewHolder = new ResponseViewHolder();
                    responseViewHolder.textViewTitle = convertView.findViewById(R.id.textViewQuestion);
                    responseViewHolder.imageViewMyResponse = convertView.findViewById(R.id.imageViewMyResponse);
                    responseViewHolder.imageViewResponse = convertView.findViewById(R.id.imageViewResponse);

                    setCustomFont(responseViewHolder.textViewTitle, R.font.pala);

                    convertView.setTag(responseViewHolder);
                }

                responseViewHolder = (ResponseViewHolder) convertView.getTag();

                responseViewHolder.textViewTitle.setText(questions.get(position));
                responseViewHolder.imageViewResponse.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white));
                responseViewHolder.imageViewMyResponse.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white));

                //First the answer
                if (responses[position]) {
                    // The first icon shows the expected answer. The player's own tap is not
                    // stored, so the second icon is rebuilt from score: a correct question shows
                    // the same value and a wrong one the opposite. For example, expected true with
                    // score false means the player tapped false.
                    responseViewHolder.imageViewResponse.setImageResource(R.drawable.ic_button_true_small);
                    responseViewHolder.imageViewResponse.setBackgroundResource(R.drawable.button_game_true);
                } else {
                    responseViewHolder.imageViewResponse.setImageResource(R.drawable.ic_button_false_small);
                    responseViewHolder.imageViewResponse.setBackgroundResource(R.drawable.button_game_false);
                }

                //Then the user response
                if (score[position]) {
                    //If it is valid the user response is the same as the one above
                    if (responses[position]) {
                        responseViewHolder.imageViewMyResponse.setImageResource(R.drawable.ic_button_true_small);
                        responseViewHolder.imageViewMyResponse.setBackgroundResource(R.drawable.button_game_true);
                    } else {
                        responseViewHolder.imageViewMyResponse.setImageResource(R.drawable.ic_button_false_small);
                        responseViewHolder.imageViewMyResponse.setBackgroundResource(R.drawable.button_game_false);
                    }

                } else {
                    //If it is not valid the user response is the opposite of the one above
                    if (responses[position]) {
                        responseViewHolder.imageViewMyResponse.setImageResource(R.drawable.ic_button_false_small);
                        responseViewHolder.imageViewMyResponse.setBackgroundResource(R.drawable.button_game_false);
                    } else {
                        responseViewHolder.imageViewMyResponse.setImageResource(R.drawable.ic_button_true_small);
                        responseViewHolder.imageViewMyResponse.setBackgroundResource(R.drawable.button_game_true);
                    }
                }

                // Adjusting colors
                if ((position % 2) == 0) {
                    // Even positions get a dim background and odd ones stay transparent, which
                    // gives alternating row shading.
                    convertView.setBackgroundResource(R.color.game_white_dim);
                } else {
                    convertView.setBackgroundResource(android.R.color.transparent);
                }

            } else {
                // Last line
                if (convertView == null || !(convertView.getTag() instanceof ResultViewHolder)) {

                    convertView = getLayoutInflater().inflate(R.layout.itemview_brand_game_2_result, parent, false);
                    resultViewHolder = new ResultViewHolder();
                    resultViewHolder.textView = convertView.findViewById(R.id.textView);

                    setCustomFont(resultViewHolder.textView, R.font.pala);

                    convertView.setTag(resultViewHolder);
                }

                resultViewHolder = (ResultViewHolder) convertView.getTag();
                // Fills the game_result format string with the truncated percentage passed to the
                // constructor.
                resultViewHolder.textView.setText(String.format(getString(R.string.game_result), result));
            }

            return convertView;
        }
    }

    /**
     * Row holders cache a row's child views in its tag; the tag's type also tells getView which
     * layout a recycled row has.
     */
    private static final class ResultViewHolder {
        public TextView textView;
    }

    private static final class ResponseViewHolder {
        public TextView textViewTitle;
        public ImageView imageViewResponse;
        public ImageView imageViewMyResponse;
    }

}
