/*
 * Runs a quiz where each question shows a shape and two or three picture options, one of which is
 * correct. onRetrieveBusinessObjects reads the game definition from DataManager into Answer
 * records, and onFulfillDisplayObjects shows the question at position. A tap on an option
 * container goes to checkResponse, which colours it ok or ko, counting and vibrating on errors,
 * then disables the options and starts a delayed scale-down. That animation's end drives
 * checkEndOfGame, which loads the next question or computes and stores the score, shows the result
 * and may start the next game. position, answeredQuestion, nbError and goodIndex carry the state
 * between these steps.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_selling_game_1)
public final class Selling1Fragment
        extends HiddenGameWhileTutoFragment
        implements View.OnClickListener
{

    private View currentDragItem;

    private ImageView answer1;

    private ImageView answer2;

    private ImageView answer3;

    private RelativeLayout firstAnswerContainer;

    private RelativeLayout secondAnswerContainer;

    private RelativeLayout thirdAnswerContainer;

    private RelativeLayout gameContainer;

    /**
     * One Answer per entry of the game's responses array, indexed by question position.
     */
    private ArrayList<Answer> responses;

    private ImageView shape;

    private TextView selling1TextViewResult;

    /**
     * Wrong taps over the whole game; each one costs 33 points in checkEndOfGame.
     */
    private int nbError;

    private ArrayList<ImageView> responesImagesViews;

    private List<RelativeLayout> relativeLayouts;

    private RelativeLayout selling1LayoutResult;

    private RelativeLayout container;

    private RelativeLayout answerContainer;

    private JSONArray jsonResponses;

    private JSONArray jsonShapes;

    private int chosenResponse;

    private ArrayList<String> imagesNames;

    /**
     * Zero-based index of the correct option for the current question, in the same order onClick
     * uses: first container 0, second 1, third 2.
     */
    private int goodIndex;

    private boolean isInside;

    /**
     * Questions finished, counted when the scale-down animation ends; compared with
     * responses.size() to decide whether the game is over.
     */
    private int answeredQuestion;

    /**
     * Index of the question on screen, used for both responses and jsonShapes.
     */
    private int position;

    private int cpt;

    private int themeId;

    private int gameId;

    private int indexGame;

    private boolean hover = false;

    @Override
    public void onRetrieveBusinessObjects()
            throws LifeCycle.BusinessObjectUnavailableException
    {
        super.onRetrieveBusinessObjects();
        themeId = 12; // FIX ME
        indexGame = 0; // FIX ME
        // Reads the game id, the shapes array and the responses array, whose items carry image,
        // goodshape, answer and index keys.
        final JSONObject gameJSON = DataManager.getInstance().loadDataForGame(themeId, indexGame);
        gameId = gameJSON.optInt("id");
        jsonShapes = (JSONArray) gameJSON.opt("shapes");
        jsonResponses = (JSONArray) gameJSON.opt("responses");

        responses = new ArrayList<>();
        responesImagesViews = new ArrayList<>();
        imagesNames = new ArrayList<>();
        for (int i = 0; i < jsonResponses.length(); i++)
        {
            final JSONObject responseJSON = jsonResponses.optJSONObject(i);
            final JSONArray jsonArray = responseJSON.optJSONArray("image");

            for (int j = 0; j < jsonArray.length(); j++)
            {
                final String imageName = jsonArray.optString(j);
                imagesNames.add(imageName);
            }
            // imagesNames is a shared buffer, so it is copied before being cleared; without the
            // copy every Answer would hold the same emptied list.
            final Answer answer = new Answer(responseJSON.optInt("index"), new ArrayList<>(imagesNames), responseJSON.optString("goodshape"), responseJSON.optInt("answer"));
            responses.add(answer);
            imagesNames.clear();
        }

        // initialize and go
        nbError = 0;
        answeredQuestion = 0;
        position = 0;
    }

    @Override
    public void onFulfillDisplayObjects()
    {
        super.onFulfillDisplayObjects();
        setupView();
    }

    @Override
    public void onClick(View v)
    {
        /**
         * On click answer1 listener
         */
        if (v == firstAnswerContainer)
        {
            // Each container maps to the option index used in the responses data, so the answer
            // value in the JSON must count from 0.
            checkResponse(0);

        }

        /**
         * On click answer2 listener
         */
        else if (v == secondAnswerContainer)
        {
            checkResponse(1);
        }

        else if (v == thirdAnswerContainer)
        {
            checkResponse(2);
        }
    }

    @Override
    protected void onRetrieveDisplayObjectsCustom(View rootView)
    {
        super.onRetrieveDisplayObjectsCustom(rootView);

        container = (RelativeLayout) rootView.findViewById(R.id.container);
        answerContainer = (RelativeLayout) rootView.findViewById(R.id.answerContainer);

        shape = (ImageView) rootView.findViewById(R.id.shape);
        selling1TextViewResult = (TextView) rootView.findViewById(R.id.selling1TextViewResult);

        answer1 = (ImageView) rootView.findViewById(R.id.firstAnswer);
        answer2 = (ImageView) rootView.findViewById(R.id.secondAnswer);
        answer3 = (ImageView) rootView.findViewById(R.id.thirdAnswer);

        firstAnswerContainer = (RelativeLayout) rootView.findViewById(R.id.firstAnswerContainer);
        secondAnswerContainer = (RelativeLayout) rootView.findViewById(R.id.secondAnswerContainer);
        thirdAnswerContainer = (RelativeLayout) rootView.findViewById(R.id.thirdAnswerContainer);
        gameContainer = (RelativeLayout) rootView.findViewById(R.id.gameContainer);

        // Taps on the three option containers reach onClick, which tells them apart by reference.
        firstAnswerContainer.setOnClickListener(this);
        secondAnswerContainer.setOnClickListener(this);
        thirdAnswerContainer.setOnClickListener(this);

        relativeLayouts = new ArrayList<RelativeLayout>();
        relativeLayouts.add(firstAnswerContainer);
        relativeLayouts.add(secondAnswerContainer);

        selling1LayoutResult = (RelativeLayout) rootView.findViewById(R.id.selling1LayoutResult);
    }

    @Override
    protected View getGameContainer()
    {
        // Supplies the game area to the parent class.
        return gameContainer;
    }

    /**
     * Setups the view
     */
    private void setupView()
    {
        {
            try
            {
                loadQuestions(position);
            }
            catch (JSONException e)
            {
                // A JSON error is logged at warn level and not rethrown, so the first question is
                // left unset.
                if (log.isWarnEnabled())
                {
                    log.warn("Problem during JSON processing", e);
                }
            }
        }
    }

    /**
     * Loads the question at the given position
     *
     * @param questionPosition the number question
     */
    private void loadQuestions(int questionPosition)
            throws JSONException
    {
        // Re-enables the options that emptyResponse disabled after the previous answer and grows
        // the answer area back in.
        scaleUpAnimation(answerContainer);
        firstAnswerContainer.setEnabled(true);
        secondAnswerContainer.setEnabled(true);
        thirdAnswerContainer.setEnabled(true);

        if (this.getContext() != null)
        {
            firstAnswerContainer.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.white));
            secondAnswerContainer.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.white));
        }

        // The first question offers two options, so the third is hidden; later questions show it
        // and reset its colour here, since the context-guarded block above only resets the first
        // two.
        if (questionPosition == 0)
        {
            answer3.setVisibility(View.GONE);
            thirdAnswerContainer.setVisibility(View.GONE);
        }
        else
        {
            answer3.setVisibility(View.VISIBLE);
            thirdAnswerContainer.setVisibility(View.VISIBLE);
            thirdAnswerContainer.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.white));
        }

        // Image shape
        final String shapeName = jsonShapes.optString(questionPosition);
        shape.setImageBitmap(getBitmapFromDrawable(shapeName));

        // Numero bonne reponse
        goodIndex = responses.get(questionPosition).goodIndex;

        // Images propositions de reponses
        for (int i = 0; i < responses.get(questionPosition).images.size(); i++)
        {
            if (i == 0)
            {
                answer1.setImageBitmap(getBitmapFromDrawable(responses.get(questionPosition).images.get(i)));
            }
            else if (i == 1)
            {
                answer2.setImageBitmap(getBitmapFromDrawable(responses.get(questionPosition).images.get(i)));
            }
            else if (i == 2)
            {
                answer3.setImageBitmap(getBitmapFromDrawable(responses.get(questionPosition).images.get(i)));
            }
        }
    }

    /**
     * Check if the response is good.
     * Put the image on the good shape or
     * go to wrongResponse()
     *
     * @param chosenResponse the response chosen by te user
     */
    private void checkResponse(int chosenResponse)
    {
        // Whatever the result, emptyResponse then disables all options, so each question takes
        // exactly one tap before the animation moves the game on.
        final boolean isGoodIndex = goodIndex == chosenResponse;

        if (!isGoodIndex)
        {
            wrongResponse(chosenResponse);
        }
        else
        {
            // On a right answer the shape picture switches to goodShape and the chosen container
            // gets the ok background; nbError is unchanged.
            shape.setImageBitmap(getBitmapFromDrawable(responses.get(position).goodShape));
            switch (chosenResponse)
            {
                case 0:
                    firstAnswerContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ok_background));
                    break;
                case 1:
                    secondAnswerContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ok_background));
                    break;
                case 2:
                    if (thirdAnswerContainer != null)
                    {
                        thirdAnswerContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ok_background));
                    }
                    break;
            }
        }
        emptyResponse();
    }

    /**
     * Treat a wrong response.
     * Change interface and increases nbError
     */
    private void wrongResponse(int chosenResponse)
    {
        final Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 ms as feedback for the wrong choice.
        v.vibrate(500);

        switch (chosenResponse)
        {
            case 0:
                firstAnswerContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ko_background));
                answer1.setImageBitmap(getBitmapFromDrawable(responses.get(position).images.get(chosenResponse)));
                break;
            case 1:
                secondAnswerContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ko_background));
                answer2.setImageBitmap(getBitmapFromDrawable(responses.get(position).images.get(chosenResponse)));
                break;
            case 2:
                thirdAnswerContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ko_background));
                answer3.setImageBitmap(getBitmapFromDrawable(responses.get(position).images.get(chosenResponse)));
                break;
        }
        // Example: a wrong tap on the first question and right answers after it leave nbError at
        // 1, for a final score of 67.
        nbError++;
    }

    /**
     * reset the answer container
     */
    private void emptyResponse()
    {
        // Disabling all three keeps further taps from being scored while the animation runs.
        firstAnswerContainer.setEnabled(false);
        secondAnswerContainer.setEnabled(false);
        thirdAnswerContainer.setEnabled(false);
        // The scale-down waits 800 ms so the ok or ko colour stays visible, then shrinks over 250
        // ms; its end listener advances the game.
        scaleDownAnimation(answerContainer);
    }

    /**
     * Checks if it was the last question
     */
    private void checkEndOfGame()
    {
        // answeredQuestion was just incremented, so with three responses the first two answers
        // load positions 1 and 2 and the third reaches the else branch.
        if (answeredQuestion < responses.size())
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
            // Attaches the game's identifiers and raw responses to later crash reports.
            Crashlytics.setInt("ThemeId", themeId);
            Crashlytics.setInt("GameIndex", indexGame);
            Crashlytics.setInt("GameId", gameId);
            Crashlytics.setString("jsonResponsess", jsonResponses.toString());
            position++;
            // Each error costs 33 points, clamped at 0: one error gives 67, three give 1, and four
            // would give -32 and so 0.
            int score = 100 - nbError * 33;
            score = score >= 0 ? score : 0;
            // The score is stored per theme and game id through DataManager before the result is
            // shown.
            DataManager.getInstance().setScoreForGame(themeId, gameId, score, getPreferences());

            selling1TextViewResult.setText(String.format(this.getString(R.string.game_result), score));

            final Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.memory_result);
            animation.setDuration(500);
            animation.cancel();
            selling1LayoutResult.clearAnimation();
            selling1LayoutResult.startAnimation(animation);
            // Slides the game container to a y equal to its own height while the result layout
            // animates in.
            container.animate().y(container.getHeight()).setDuration(500).start();

            // When the theme-finished alert is not to be shown, the next game starts directly;
            // otherwise this method starts nothing further.
            boolean showDialog = DataManager.getInstance().showFinishedThemeAlert(themeId);
            if (!showDialog)
            {
                GamesFragment.nextGame();
            }
        }
    }

    /**
     * Launch scale up animation
     *
     * @param animatedView view to animate
     */
    private void scaleUpAnimation(final View animatedView)
    {

        // Skipped when the fragment has no context, such as after detachment; when the animation
        // ends the view is made focusable again.
        if (this.getContext() != null)
        {
            final Animation scaleUp = AnimationUtils.loadAnimation(this.getContext(), R.anim.scale_up);
            scaleUp.setDuration(250);
            scaleUp.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    animatedView.clearAnimation();
                    animatedView.setFocusable(true);
                }
            });
            animatedView.clearAnimation();
            animatedView.startAnimation(scaleUp);
        }
    }

    /**
     * Launch scale down animation
     *
     * @param viewToAnim view to animate
     */
    private void scaleDownAnimation(View viewToAnim)
    {
        final Animation scaleDown = AnimationUtils.loadAnimation(this.getContext(), R.anim.scale_down);
        scaleDown.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Progress depends on this callback: until the animation ends, answeredQuestion
                // and position stay where they are.
                answeredQuestion++;
                checkEndOfGame();
            }
        });
        scaleDown.setDuration(250);
        scaleDown.setStartOffset(800);
        viewToAnim.clearAnimation();
        viewToAnim.startAnimation(scaleDown);
    }

    /**
     * Per-question data built from one responses entry: images lists the option pictures in
     * container order, goodShape names the picture shown on the shape after a right answer, and
     * goodIndex is the zero-based correct option.
     */
    private static final class Answer
    {
        public final int index;

        public final List<String> images;

        public final String goodShape;

        public final int goodIndex;

        public Answer(int index, List<String> images, String goodShape, int goodIndex)
        {
            this.index = index;
            this.images = images;
            this.goodShape = goodShape;
            this.goodIndex = goodIndex;
        }
    }
}
