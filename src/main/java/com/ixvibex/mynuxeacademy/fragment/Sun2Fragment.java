/*
 * A true/false quiz that loads one game's questions and expected answers as JSON, shows one
 * question at a time, and records for each question whether the player's button matched the
 * expected answer. The fields questions, responses and score are parallel by index, and
 * currentItem is the position reached in them. onFulfillDisplayObjects relies on the views found
 * in onRetrieveDisplayObjectsCustom and on the data set either by onRetrieveBusinessObjects or by
 * the restore in onCreate. Each click goes through onClick to nextQuiz, which either animates in
 * the next question or ends the game. showResults computes a percentage, stores it through
 * DataManager and fills a list with one row per question plus a final score row.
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
 * Theme 8, game index 1.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_sun_game_2)
public final class Sun2Fragment extends NuxeAcademyFragment implements View.OnClickListener {

    /**
     * Bundle keys for the question list, the expected answers and the per-question correctness
     * flags.
     */
    private final static String KEY_GAME_QUESTION = "question";
    private final static String KEY_GAME_RESPONSE = "response";
    private final static String KEY_GAME_SCORE = "score";

    private RelativeLayout gameContainer;
    private LinearLayout resultContainer;
    private ListView resultListView;
    private TextView subject;
    private ImageButton btnTrue;
    private ImageButton btnFalse;

    /**
     * themeId and indexGame select the data to load, while gameId comes from that data and is the
     * key used when the score is stored.
     */
    private int themeId;
    private int gameId;
    private int indexGame;
    /**
     * Index of the question on screen, which equals questions.size() once the last question is
     * answered.
     */
    private int currentItem = 0;

    private ArrayList<String> questions;
    /**
     * responses[i] is the expected answer to questions.get(i), and score[i] is true when the
     * player answered question i correctly.
     */
    private boolean[] responses;
    private boolean[] score;

    /**
     * Set when state is restored, so that onRetrieveBusinessObjects keeps the restored data
     * instead of loading a fresh game.
     */
    private boolean alreadyInit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set theme id and game index.
        themeId = 8;
        indexGame = 1;
        // If we restore it, we load back previous value.
        if (savedInstanceState != null) {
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
            throws LifeCycle.BusinessObjectUnavailableException {
        super.onRetrieveBusinessObjects();

        // Game is not restored so we load new data.
        if (!alreadyInit) {
            // Loading happens only for a new game, so a restored game keeps its questions, answers
            // and progress.
            JSONObject jsonData = DataManager.getInstance().loadDataForGame(themeId, indexGame);

            // Set game id.
            gameId = jsonData.optInt("id");
            questions = new ArrayList<>();

            // Without a "questions" array the list stays empty, so score gets length 0 and onClick
            // returns at once.
            if (jsonData.has("questions")) {
                JSONArray jsonQuestions = jsonData.optJSONArray("questions");
                for (int i = 0; i < jsonQuestions.length(); i++) {
                    questions.add(jsonQuestions.optString(i));
                }
            }

            if (jsonData.has("responses")) {
                JSONArray jsonResponses = jsonData.optJSONArray("responses");
                responses = new boolean[jsonResponses.length()];
                for (int i = 0; i < jsonResponses.length(); i++) {
                    // An entry that is not a boolean is read as false.
                    responses[i] = jsonResponses.optBoolean(i, false);
                }
            }

            // Init score boolean table.
            score = new boolean[questions.size()];
        }
    }

    @Override
    public void onFulfillDisplayObjects() {
        // Add listener on the 2 buttons.
        btnTrue.setOnClickListener(this);
        btnFalse.setOnClickListener(this);

        // A game restored after its last answer has no question left to show.
        if (currentItem < questions.size()) {
            subject.setText(questions.get(currentItem));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These values are written so that a recreated fragment restores the same questions,
        // answers, scores and question reached in onCreate.
        outState.putInt("gameId", gameId);
        outState.putStringArrayList(KEY_GAME_QUESTION, questions);
        outState.putBooleanArray(KEY_GAME_RESPONSE, responses);
        outState.putBooleanArray(KEY_GAME_SCORE, score);
        outState.putInt("currentItem", currentItem);
    }

    @Override
    public void onClick(View v) {
        // Avoid adding response of not existing questions.
        if (currentItem >= questions.size()) {
            return;
        }

        // Disable button when we do the response
        btnTrue.setEnabled(false);
        btnFalse.setEnabled(false);

        switch (v.getId()) {
            // Tapping True is correct exactly when the expected answer is true: with responses[i]
            // true, score[i] becomes true, and with it false, score[i] becomes false.
            case R.id.g2Btntrue:
                // Compare response with boolean value. Result of the expression is true or false.
                score[currentItem] = responses[currentItem];
                nextQuiz();
                break;
            // Tapping False is correct exactly when the expected answer is false: with
            // responses[i] false, score[i] becomes true.
            case R.id.g2BtnFalse:
                // Compare response with boolean value. Result of the expression is true or false.
                score[currentItem] = !responses[currentItem];
                nextQuiz();
                break;
        }
        // The bounce starts after nextQuiz, so after the last answer it plays at the same time as
        // the results transition.
        bounceButton(v);
    }

    @Override
    protected void onRetrieveDisplayObjectsCustom(View rootView) {
        rootView.setBackgroundResource(R.drawable.sungame_background);
        gameContainer = (RelativeLayout) rootView.findViewById(R.id.g2GameContainer);
        resultContainer = (LinearLayout) rootView.findViewById(R.id.g2ResultContainer);
        resultListView = (ListView) rootView.findViewById(R.id.g2ResultListView);

        subject = (TextView) rootView.findViewById(R.id.g2Subject);
        btnTrue = (ImageButton) rootView.findViewById(R.id.g2Btntrue);
        btnFalse = (ImageButton) rootView.findViewById(R.id.g2BtnFalse);
    }

    //
    // Custom methods
    //

    public void bounceButton(final View v) {
        // The button scales with the hover animation for 150 ms, and its end listener plays
        // hover_back for another 150 ms.
        Animation bounce = AnimationUtils.loadAnimation(getContext(), R.anim.hover);
        bounce.setDuration(150);
        bounce.cancel();
        bounce.setAnimationListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation bounceBack = AnimationUtils.loadAnimation(getContext(),
                        R.anim.hover_back);
                bounceBack.setDuration(150);
                bounceBack.cancel();
                v.clearAnimation();
                v.startAnimation(bounceBack);
            }
        });
        // Clearing first drops any bounce still running on the view, so a new tap restarts the
        // effect.
        v.clearAnimation();
        v.startAnimation(bounce);
    }

    public void showQuestion() {
        // The new question's text is set when the pop-in starts, and the buttons are enabled only
        // when it ends.
        Animation popIn = AnimationUtils.loadAnimation(getContext(), R.anim.quizz_in);
        popIn.cancel();
        popIn.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                subject.setText(questions.get(currentItem));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Enable buttons when all the animations are over.
                btnTrue.setEnabled(true);
                btnFalse.setEnabled(true);
            }
        });

        subject.clearAnimation();
        subject.startAnimation(popIn);
    }

    public void showResults() {
        // This local float hides the score field (hence this.score below), and being a float it
        // keeps the division below from being integer division.
        float score = 0;
        // Check score
        for (int i = 0; i < this.score.length; i++) {
            if (this.score[i]) {
                score++;
            }
        }

        // For example, 3 correct out of 4 gives 3 / 4 * 100 = 75.
        score = (score / this.score.length) * 100;

        // The int cast truncates, so 2 correct out of 3 stores 66 rather than 66.67.
        DataManager.getInstance().setScoreForGame(themeId, gameId, (int) score, getPreferences());

        ResultAdapter adapter = new ResultAdapter((int) score);
        resultListView.setAdapter(adapter);

        // After a 500 ms delay the game container fades out and is hidden; the result container is
        // made visible as its own animation starts.
        Animation popOut = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
        popOut.setStartOffset(500);
        popOut.cancel();
        popOut.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                gameContainer.setVisibility(View.GONE);

                Animation popIn = AnimationUtils.loadAnimation(getContext(), R.anim.splash_in);
                popIn.cancel();
                popIn.setAnimationListener(new SimpleAnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        resultContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The next game starts only when showFinishedThemeAlert returns false.
                        if (!DataManager.getInstance().showFinishedThemeAlert(themeId)) {
                            // If theme is not finished we start the next game automatically.
                            GamesFragment.nextGame();
                        }
                    }
                });
                resultContainer.clearAnimation();
                resultContainer.startAnimation(popIn);
            }
        });
        gameContainer.clearAnimation();
        gameContainer.startAnimation(popOut);
    }

    /**
     * nextQuiz is reached only from onClick, after the answer for the old index has been written
     * into score.
     */
    private void nextQuiz() {
        currentItem += 1;
        if (currentItem < questions.size()) {
            showQuestion();
        } else {
            showResults();
        }
    }

    //
    // Business classes
    //

    public class ResultAdapter extends BaseAdapter {

        private int result;

        public ResultAdapter(final int result) {
            this.result = result;
        }

        @Override
        public int getCount() {
            // For example, with 5 questions, positions 0 to 4 are question rows and position 5 is
            // the score row.
            return score.length + 1;
        }

        @Override
        public Object getItem(int position) {
            // A null item marks the final score row, and getView uses that to choose the layout.
            if (position >= score.length) {
                return null;
            }
            return score[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItem(position) == null) {
                // End of stack, we display final score.
                if (convertView == null || !(convertView.getTag() instanceof ResultViewHolder)) {
                    convertView = getLayoutInflater().inflate(
                            R.layout.itemview_brand_game_2_result, parent, false);

                    ResultViewHolder viewHolder = new ResultViewHolder();

                    // Holder pattern
                    viewHolder.textView = ((TextView) convertView.findViewById(R.id.textView));
                    setCustomFont(viewHolder.textView, R.font.pala);

                    convertView.setTag(viewHolder);
                }
                ResultViewHolder holder = (ResultViewHolder) convertView.getTag();
                // The game_result format string receives the integer percentage computed in
                // showResults.
                holder.textView.setText(String.format(getString(R.string.game_result), result));
            } else {
                if (convertView == null || !(convertView.getTag() instanceof ResponseViewHolder)) {
                    convertView = getLayoutInflater().inflate(
                            R.layout.itemview_brand_game_2_response, parent, false);

                    ResponseViewHolder viewHolder = new ResponseViewHolder();

                    // Holder pattern
                    viewHolder.textViewTitle = ((TextView) convertView.findViewById(R.id.textViewQuestion));
                    viewHolder.imageViewMyResponse = ((ImageView) convertView.findViewById(R.id.imageViewMyResponse));
                    viewHolder.imageViewResponse = ((ImageView) convertView.findViewById(R.id.imageViewResponse));

                    setCustomFont(viewHolder.textViewTitle, R.font.pala);

                    convertView.setTag(viewHolder);
                }

                ResponseViewHolder holder = (ResponseViewHolder) convertView.getTag();
                // Any position below score.length is a valid index into questions, since score was
                // sized from questions.
                holder.textViewTitle.setText(questions.get(position));

                // Both answer icons get the same white tint before their images are chosen.
                holder.imageViewResponse.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white));
                holder.imageViewMyResponse.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white));

                // Define good or wrong answer.
                if (responses[position]) {
                    holder.imageViewResponse.setImageResource(R.drawable.ic_button_true_small);
                    holder.imageViewResponse.setBackgroundResource(R.drawable.button_game_true);
                } else {
                    holder.imageViewResponse.setImageResource(R.drawable.ic_button_false_small);
                    holder.imageViewResponse.setBackgroundResource(R.drawable.button_game_false);
                }

                // Define the player's response.
                if (score[position]) {
                    if (responses[position]) {
                        holder.imageViewMyResponse.setImageResource(R.drawable.ic_button_true_small);
                        holder.imageViewMyResponse.setBackgroundResource(R.drawable.button_game_true);
                    } else {
                        holder.imageViewMyResponse.setImageResource(R.drawable.ic_button_false_small);
                        holder.imageViewMyResponse.setBackgroundResource(R.drawable.button_game_false);
                    }
                } else {
                    if (responses[position]) {
                        holder.imageViewMyResponse.setImageResource(R.drawable.ic_button_false_small);
                        holder.imageViewMyResponse.setBackgroundResource(R.drawable.button_game_false);
                    } else {
                        holder.imageViewMyResponse.setImageResource(R.drawable.ic_button_true_small);
                        holder.imageViewMyResponse.setBackgroundResource(R.drawable.button_game_true);
                    }
                }

                // Even positions get a dimmed background and odd positions a transparent one,
                // giving alternating stripes.
                if (position % 2 == 0) {
                    convertView.setBackgroundResource(R.color.game_white_dim);
                } else {
                    convertView.setBackgroundResource(android.R.color.transparent);
                }
            }
            return convertView;
        }
    }

    /**
     * Caches the text view of the final score row, found through its tag.
     */
    private final static class ResultViewHolder {

        public TextView textView;
    }

    /**
     * Caches the question text and both answer images of a question row, so a recycled row skips
     * findViewById.
     */
    private final static class ResponseViewHolder {

        public TextView textViewTitle;
        public ImageView imageViewResponse;
        public ImageView imageViewMyResponse;
    }
}
