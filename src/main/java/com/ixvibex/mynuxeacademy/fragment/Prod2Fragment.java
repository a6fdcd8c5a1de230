/*
 * Runs a fill-in-the-blank game in which the player drags one of up to three shuffled propositions
 * onto a blank in the question text. Questions, their propositions and the correct proposition for
 * each are loaded from DataManager for a fixed theme and game index. After the first layout,
 * setupView registers the question view as the drop target and loadQuestions shows the first item.
 * A drop goes through onDrag to checkResponse, which fills the blank, colours it by correctness
 * and counts errors; emptyResponse then scales every view down. When all of those animations have
 * ended, checkEndOfGame either loads the next question or stores a percentage score and shows the
 * result, with position, answeredQuestion, nbError and the drag flags shared as fields across
 * these callbacks.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class displaying drag'n drop game for products
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_prod_game_2)
public final class Prod2Fragment extends NuxeAcademyFragment implements View.OnDragListener {

    /**
     * Index of the question on screen, used alike for questions, responses and goodResponses.
     */
    private int position;
    // View
    private RelativeLayout gameContainer;
    private RelativeLayout resultContainer;
    private TextView questionContainer;
    private TextView response1;
    private TextView response2;
    private TextView response3;
    private TextView resultTextView;
    private List<TextView> responseViews;
    /**
     * The proposition being dragged; it is set when a drag starts in setDraggable and cleared at
     * ACTION_DRAG_ENDED, and onDrag ignores events while it is null.
     */
    private View currentDragItem;
    /**
     * True while the drag is over the question view; at drag end it decides whether the hidden
     * proposition reappears.
     */
    private boolean isInside = false;
    /**
     * True while the hover animation is applied to the question view, so the animation starts once
     * per entry rather than on every location event.
     */
    private boolean hover = false;
    /**
     * Counts finished scale-down animations for the current question; four (the question plus
     * three propositions) must end before the game moves on.
     */
    private int finishedScaleDowns;

    private int themeId;
    private int indexGame;
    private int gameId;
    private int nbError;
    private int answeredQuestion;
    private List<String> questions;
    /**
     * Propositions for each question, shuffled in place by loadQuestions; goodResponses holds the
     * correct text for each question at the same index.
     */
    private List<List<String>> responses;
    private List<String> goodResponses;

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
        super.onRetrieveBusinessObjects();

        // Fixed theme and game index passed to DataManager for loading and, through themeId, for
        // storing the score.
        themeId = 9;
        indexGame = 1;

        //Options
        JSONObject json = DataManager.getInstance().loadDataForGame(themeId, indexGame);

        gameId = json.optInt("id");
        //Array of questions and responses
        questions = new ArrayList<String>();
        if (json.has("questions")) {
            JSONArray questionsArray = json.optJSONArray("questions");
            for (int i = 0; i < questionsArray.length(); i++) {
                questions.add(questionsArray.optString(i));
            }
        }

        responses = new ArrayList<List<String>>();
        goodResponses = new ArrayList<String>();
        if (json.has("responses")) {
            // Each entry is an object holding a propositions string array and a good string;
            // checkResponse compares the good text with the dragged view's text.
            JSONArray propositionsArray = json.optJSONArray("responses");
            for (int i = 0; i < propositionsArray.length(); i++) {
                List<String> toShuffle = new ArrayList<String>();
                JSONObject curProposition = propositionsArray.optJSONObject(i);
                JSONArray curResponsesArray = curProposition.optJSONArray("propositions");
                goodResponses.add(curProposition.optString("good"));
                for (int j = 0; j < curResponsesArray.length(); j++) {
                    toShuffle.add(curResponsesArray.optString(j));
                }
                responses.add(toShuffle);
            }
        }

        // The counters start at zero on every load, so a re-created fragment restarts the game.
        nbError = 0;
        answeredQuestion = 0;
        position = 0;
    }

    @Override
    public void onFulfillDisplayObjects() {

        // setupView waits for the first layout pass, and the listener removes itself so that
        // setupView runs only once.
        gameContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                setupView();

                gameContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public boolean onDrag(View target, DragEvent event) {

        // Only the question view takes drops. Returning true for it keeps it receiving the rest of
        // the drag's events, while other views return false and get no more.
        if (target == questionContainer) {

            //If the dragged item is not null
            if (currentDragItem != null) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Hides the original proposition so that only the drag shadow shows while
                        // it moves.
                        currentDragItem.setAlpha(0f);
                        isInside = false;
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        isInside = true;
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        // The first location event of a hover plays the hover animation. The
                        // hoverBackManager call with ACTION_DRAG_LOCATION does nothing, so only
                        // leaving the view plays hover back.
                        if (hover == false) {
                            hover = true;
                            hover(questionContainer);
                            hoverBackManager(DragEvent.ACTION_DRAG_LOCATION);
                        }
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        isInside = false;

                        hoverBackManager(DragEvent.ACTION_DRAG_EXITED);
                        break;
                    case DragEvent.ACTION_DROP:

                        checkResponse((TextView) currentDragItem, position);
                        break;
                    // A proposition dropped elsewhere becomes visible again, while one dropped
                    // inside stays hidden because its text now fills the blank; clearing
                    // currentDragItem and hover readies the next drag.
                    case DragEvent.ACTION_DRAG_ENDED:
                        if (!isInside) {
                            currentDragItem.setAlpha(1f);
                        }
                        currentDragItem = null;
                        hover = false;
                        break;
                }
            }
            return true;
        } else return false;
    }


    @Override
    protected void onRetrieveDisplayObjectsCustom(View rootView) {
        rootView.setBackgroundResource(R.drawable.prodgame_background);
        responseViews = new ArrayList<TextView>();
        gameContainer = rootView.findViewById(R.id.GameContainer);
        questionContainer = rootView.findViewById(R.id.prod2_textViewQuestion);
        resultContainer = rootView.findViewById(R.id.prod2_layoutResult);
        resultTextView = rootView.findViewById(R.id.prod2_textViewResult);

        response1 = rootView.findViewById(R.id.prop1);
        response2 = rootView.findViewById(R.id.prop2);
        response3 = rootView.findViewById(R.id.prop3);
        responseViews.add(response1);
        responseViews.add(response2);
        responseViews.add(response3);
    }

    public void setupView() {

        //FIRST THE RESPONSE CONTAINER
        Rect questionBounds = new Rect();
        questionContainer.getGlobalVisibleRect(questionBounds);

        // Registering the listener here, after layout, is what lets onDrag receive drops on the
        // question.
        questionContainer.setOnDragListener(this);

        //FIRST INITIALIZE THE VIEW
        loadQuestions(position);
    }

    /***************************************************************************
     * END OF THE GAME
     **************************************************************************/

    public void checkEndOfGame() {
        //Check first if the game is not ended
        if (answeredQuestion < questions.size()) {
            // More questions remain, so position moves to the next one and the views are redrawn.
            position++;
            loadQuestions(position);
        } else {
            //No more question
            //Calculate the final score
            int score = (int) ((float) (answeredQuestion - nbError) / (float) answeredQuestion * 100);
            // The score is the share of answers without error, truncated; e.g. 5 answered with 2
            // errors gives (5 - 2) / 5 * 100 = 60, and it is held at 0 or above.
            if (score < 0) {
                score = 0;
            }

            // Stored under the theme and the game id read from the JSON.
            DataManager.getInstance().setScoreForGame(themeId, gameId, score, this.getPreferences());

            resultTextView.setText(String.format(this.getString(R.string.game_result), score));
            // The game container fades out after 500 ms and is then removed from its parent, while
            // the result container is made visible at once and animates in with the same 500 ms
            // delay.
            Animation splashOut = AnimationUtils.loadAnimation(this.getContext(), R.anim.splash_out);
            splashOut.setFillAfter(true);
            splashOut.setStartOffset(500);
            splashOut.cancel();

            splashOut.setAnimationListener(new SimpleAnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    gameContainer.setVisibility(RelativeLayout.GONE);
                    ((ViewGroup) gameContainer.getParent()).removeView(gameContainer);
                }
            });
            gameContainer.clearAnimation();
            gameContainer.startAnimation(splashOut);

            resultContainer.setVisibility(RelativeLayout.VISIBLE);

            Animation resultAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.memory_result);
            resultAnimation.setStartOffset(500);
            resultAnimation.cancel();

            resultContainer.clearAnimation();
            resultContainer.startAnimation(resultAnimation);


            // The next game is requested right away, without waiting for the animations, unless
            // DataManager shows the finished-theme alert.
            if (!DataManager.getInstance().showFinishedThemeAlert(themeId)) {
                GamesFragment.nextGame();
            }

        }

    }

    /***************************************************************************
     * FUNCTION REGARDING THE DRAG AND DROP
     **************************************************************************/

    //Function used to refresh the textView
    private void loadQuestions(int currentQuestion) {

        // Resets the colour left by the previous answer's green or red.
        questionContainer.setTextColor(ContextCompat.getColor(this.getContext(), R.color.default_text));
        questionContainer.setText(questions.get(currentQuestion));
        scaleUpAnimation(questionContainer);

        // Shuffling changes the order of the stored list, and the j-th proposition goes to the
        // j-th response view, so a question needs no more than three propositions. Alpha is reset
        // because a dropped proposition was left hidden, and setDraggable turns back on the drags
        // that checkResponse turned off.
        Collections.shuffle(responses.get(currentQuestion));

        for (int j = 0; j < responses.get(currentQuestion).size(); j++) {
            TextView response = responseViews.get(j);
            response.setText(responses.get(currentQuestion).get(j));
            response.setAlpha(1f);
            scaleUpAnimation(response);
            setDraggable(response, true);
        }

    }

    // Animation to highlight the answer
    private void scaleUpAnimation(final View animatedView) {
        // The view is made focusable once the 250 ms scale-up ends.
        Animation scaleUpAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.scale_up);
        scaleUpAnimation.setDuration(250);

        scaleUpAnimation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animatedView.clearAnimation();
                animatedView.setFocusable(true);
            }
        });
        animatedView.clearAnimation();
        animatedView.startAnimation(scaleUpAnimation);
    }

    private void setDraggable(final TextView drag, final boolean state) {
        if (state) {
            // Both a long click and a touch start a drag. The touch listener fires at ACTION_DOWN,
            // so the drag begins at once with an empty plain-text clip and the view as local
            // state.
            drag.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    //Create drag construct
                    ClipData.Item item = new ClipData.Item((CharSequence) view.getTag());
                    String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData dragData = new ClipData(view.getTag().toString(), clipDescription, item);
                    View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);

                    currentDragItem = view;
                    view.startDrag(dragData, myShadow, null, 0);
                    return true;
                }
            });

            drag.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                        ClipData data = ClipData.newPlainText("", "");
                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                        currentDragItem = view;

                        view.startDrag(data, shadowBuilder, view, 0);
                        isInside = false;

                        return true;
                    } else {
                        return false;
                    }
                }
            });
        } else {
            // Listeners that return false start no drag and consume no event, which locks the
            // propositions between a drop and the next question.
            drag.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    return false;
                }
            });
            drag.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        }
    }

    //Check the response sent after drop event
    private void checkResponse(TextView responseDraged, int currentQuestion) {

        // The dropped text is checked against the question's good text with an exact,
        // case-sensitive comparison.
        String currentResponse = responseDraged.getText().toString();
        String target = goodResponses.get(currentQuestion);
        // Fills the blank, written in the question text as eight underscores, with the dropped
        // text; a question without that blank keeps its text unchanged.
        questionContainer.setText(questionContainer.getText().toString().replace("________", currentResponse));

        //disable draggable state
        for (TextView textView : responseViews) {
            // All propositions are locked at once, so a second drop cannot be scored for the same
            // question.
            setDraggable(textView, false);

        }
        if (target.compareTo(currentResponse) == 0) {
            questionContainer.setTextColor(ContextCompat.getColor(this.getContext(), R.color.game_green_light));
        } else {
            wrongResponse();
        }
        // Runs for right and wrong answers alike, so every question ends in the scale-down
        // sequence that moves the game forward.
        emptyResponse();
    }

    private void wrongResponse() {
        // Vibrates for 500 ms and turns the filled text red; each wrong drop adds one to nbError.
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);


        //Animation
        questionContainer.setTextColor(ContextCompat.getColor(this.getContext(), R.color.light_red));

        //Update the number of error
        nbError++;
    }

    //Empty the response
    private void emptyResponse() {
        // Reset before the animations start, so that the count in scaleDownAnimation begins fresh
        // for this question.
        finishedScaleDowns = 0;

        scaleDownAnimation(questionContainer);
        //Scale down the response
        for (TextView textView : responseViews) {

            scaleDownAnimation(textView);

        }

    }

    // Animation: scale down the view, then go on once every view is done
    private void scaleDownAnimation(View view) {
        Animation scaleDownAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.scale_down);
        scaleDownAnim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // With the question view and three propositions the threshold is 3 + 1 = 4; only
                // the last animation to end raises answeredQuestion and calls checkEndOfGame.
                finishedScaleDowns++;

                if (finishedScaleDowns >= responseViews.size() + 1) {
                    answeredQuestion++;
                    checkEndOfGame();
                }

            }
        });
        scaleDownAnim.setDuration(250);
        // The 800 ms delay keeps the coloured answer visible before the views shrink over 250 ms.
        scaleDownAnim.setStartOffset(800);
        view.clearAnimation();
        view.startAnimation(scaleDownAnim);
    }

    // Animation: hover button
    private void hover(View animatedView) {
        // Restores full opacity at the same moment the hover animation starts.
        Animation hoverAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.hover);
        animatedView.startAnimation(hoverAnimation);
        animatedView.setAlpha(1f);
    }

    // Animation: hover back button
    private void hoverBack(final View animatedView, boolean state) {
        // Plays only when a hover is active, so leaving without a prior hover does nothing; alpha
        // is restored once hover_back ends.
        if (state) {
            Animation hoverBackAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.hover_back);
            hoverBackAnimation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    animatedView.setAlpha(1f);
                }
            });
            animatedView.startAnimation(hoverBackAnimation);
        }
    }

    // Animation: hover back button
    private void hoverBackManager(int state) {
        // Location events are ignored. Any other state undoes an active hover and clears the flag,
        // so the next location event can start a new hover.
        if (state != DragEvent.ACTION_DRAG_LOCATION) {
            hoverBack(questionContainer, hover);
            hover = false;
        }

    }

}
