/*
 * A face-zone tapping game: five face images are tagged with file names, and each tap checks that
 * tag against the solution names loaded from DataManager for the theme and game index. Every tap
 * is counted, and a correct one is recorded in the score and its zone is disabled. When the tap
 * count reaches the number of solutions, endGame turns the correct answers into a percentage,
 * stores it, animates the result panel and may advance to the next game. The game id, solutions,
 * score and tap count survive recreation through the instance bundle, and in that case the
 * alreadyInit flag stops the data from being loaded again.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_aquabella_game_1)
public final class Aquabella1Fragment extends NuxeAcademyFragment
        implements View.OnClickListener {
    private int themeId;
    private int indexGame;
    private int gameId;
    private ArrayList<String> questions;
    private List<String> responses;
    private List<Boolean> score;

    private TextView textViewResult;
    private View layoutResult;
    private View containerLinear;
    private int numberOfClick;

    private TextView title;
    private ImageView chin;
    private ImageView forehead;
    private ImageView leftCheek;
    private ImageView rightCheek;
    private ImageView nose;

    /**
     * Set only when onCreate receives a saved bundle, so a fresh fragment always loads its game
     * data.
     */
    private boolean alreadyInit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        themeId = 13;

        this.indexGame = 0;
        if (savedInstanceState != null) {
            alreadyInit = true;
            // We restore the context
            gameId = savedInstanceState.getInt("gameId");
            responses = savedInstanceState.getStringArrayList("responses");
            // This unchecked cast matches onSaveInstanceState, which stores the score as a
            // serializable ArrayList.
            score = (List<Boolean>) savedInstanceState.getSerializable("score");
            numberOfClick = savedInstanceState.getInt("numberOfClick");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("gameId", gameId);
        // These casts rely on the lists being ArrayList instances, which is how
        // onRetrieveBusinessObjects builds them.
        outState.putStringArrayList("responses", (ArrayList<String>) responses);
        outState.putSerializable("score", (ArrayList<Boolean>) score);
        outState.putInt("numberOfClick", numberOfClick);
    }

    @Override
    protected void onRetrieveDisplayObjectsCustom(View layout) {
        super.onRetrieveDisplayObjectsCustom(layout);

        textViewResult = (TextView) layout.findViewById(R.id.textViewResult);
        layoutResult = layout.findViewById(R.id.layoutResult);
        containerLinear = layout.findViewById(R.id.containerLinear);

        title = (TextView) layout.findViewById(com.talvovel.droid4me.R.id.title);

        forehead = (ImageView) layout.findViewById(R.id.forehead);
        forehead.setOnClickListener(this);
        // The tag is compared with String equality against the solution names, so it must match
        // the game data's file names exactly.
        forehead.setTag("forehead.png");

        rightCheek = (ImageView) layout.findViewById(R.id.rigthCheek);
        rightCheek.setOnClickListener(this);
        rightCheek.setTag("right-cheek.png");

        leftCheek = (ImageView) layout.findViewById(R.id.leftCheek);
        leftCheek.setOnClickListener(this);
        leftCheek.setTag("left-cheek.png");

        nose = (ImageView) layout.findViewById(R.id.nose);
        nose.setOnClickListener(this);
        nose.setTag("nose.png");

        chin = (ImageView) layout.findViewById(R.id.chin);
        chin.setOnClickListener(this);
        chin.setTag("chin.png");

    }

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
        super.onRetrieveBusinessObjects();

        // When the fragment is restored from saved state, the game data is not loaded again: it
        // comes from the bundle with the answers given so far.
        if (!alreadyInit) {

            // The index is fixed at 0 in onCreate, so this always loads the first game of the
            // theme.
            JSONObject gameData = DataManager.getInstance().loadDataForGame(this.themeId, this.indexGame);

            this.gameId = gameData.optInt("id");

            this.questions = new ArrayList<String>();

            if (gameData.has("question")) {
                gameData.optString("question");
            }

            if (gameData.has("solutions")) {
                JSONArray solutions = gameData.optJSONArray("solutions");
                // The number of solutions also sets how many taps end the game in processAnswer.
                this.responses = new ArrayList<String>(solutions.length());
                for (int i = 0; i < solutions.length(); i++) {
                    this.responses.add(solutions.optString(i));
                }
            }

            this.score = new ArrayList<Boolean>(this.questions.size());

        }
    }

    @Override
    public void onClick(View view) {
        if (view instanceof ImageView) {
            numberOfClick++;
            processAnswer(view);
        }
    }

    private void processAnswer(View view) {
        String tag = (String) view.getTag();

        title.setVisibility(View.VISIBLE);

        // Taps must not arrive before onRetrieveBusinessObjects has filled responses, because this
        // lookup needs that list.
        if (this.responses.contains(tag)) {
            // Removing the listener keeps a found zone from being scored twice or adding to the
            // tap count again.
            view.setOnClickListener(null);
            score.add(true);
            title.setText(R.string.good_answer);
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.game_green));
            ((ImageView) view).setColorFilter(ContextCompat.getColor(getContext(), R.color.game_green), PorterDuff.Mode.SRC_IN);
            // The feedback title hides itself after 1.5 seconds, and the wrong-answer branch uses
            // the same delay.
            getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    title.setVisibility(View.GONE);
                }
            }, 1500);

        } else {
            // A wrong zone vibrates for 500 ms and stays clickable, but keeps its red filter until
            // the view is rebuilt.
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
            title.setText(R.string.bad_answer);
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.game_red));
            ((ImageView) view).setColorFilter(ContextCompat.getColor(getContext(), R.color.game_red), PorterDuff.Mode.SRC_IN);
            getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    title.setVisibility(View.GONE);
                }
            }, 1500);
        }

        // Every image tap counts, including repeated wrong ones (a found zone takes no more taps),
        // so with three solutions the third tap ends the game whatever was chosen.
        if (numberOfClick == responses.size()) {
            endGame();
        }
    }

    private void endGame() {

        Crashlytics.setInt("ThemeId", themeId);
        Crashlytics.setInt("GameIndex", indexGame);
        Crashlytics.setInt("GameId", gameId);

        int nCorrectAnswers = 0;

        // Only correct taps ever add entries to score, so this count is the number of solutions
        // found.
        for (boolean correct : score) {
            if (correct) {
                nCorrectAnswers++;
            }
        }
        // Each correct answer is worth 33 points: with three solutions, finding 1 gives 33, 2
        // gives 66 and 3 gives 99.
        int finalScore = 33 * nCorrectAnswers;

        if (finalScore < 0) {
            finalScore = 0;
        }

        // 99 is the full three-of-three result, so it is rounded up to a clean 100.
        if (finalScore == 99) {
            finalScore = 100;
        }

        // The score is stored under the game's id from the data, not under its index.
        DataManager.getInstance().setScoreForGame(this.themeId, this.gameId, finalScore, getPreferences());

        // The game_result string is expected to hold one integer placeholder for the percentage.
        textViewResult.setText(String.format(getString(R.string.game_result), finalScore));

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);

        animation.setDuration(500);
        // The animation is cancelled and cleared before it starts so that it replays from its
        // beginning.
        animation.cancel();
        layoutResult.clearAnimation();
        layoutResult.startAnimation(animation);
        // The container's top is moved to a y equal to its own height, which slides it down over
        // 500 ms while the result fades in.
        containerLinear.animate().y(containerLinear.getHeight()).setDuration(500).start();

        // The next game is opened here only when no finished-theme alert is shown.
        if (!DataManager.getInstance().showFinishedThemeAlert(this.themeId)) {
            // If the current theme is not completed, we go directly to the next game
            GamesFragment.nextGame();
        }
    }

}
