/*
 * Runs a drag-and-drop quiz for theme 11, game index 1: a question is shown in a draggable
 * container, and the player drops it onto one of three response containers labelled with
 * proposition texts. onRetrieveBusinessObjects loads the questions and propositions through
 * DataManager, onRetrieveDisplayObjectsCustom binds the views, and setupView runs once after the
 * first layout to fill the labels and show question 0. A drop on a response container goes to
 * checkResponse, which colours that container green or red and then shrinks the question. When the
 * shrink animation ends, the answer is counted and either the next question loads or the score is
 * computed, saved and shown.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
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

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_reve_de_miel_2)
public final class ReveDeMiel2Fragment extends HiddenGameWhileTutoFragment implements
        View.OnDragListener, View.OnTouchListener {

    private TextView title1, title2, title3, answer1, answer2, answer3, textViewResult, questionText;

    private LinearLayout responseContainer1, responseContainer2, responseContainer3, questionContainer;

    private RelativeLayout container, gameContainer, selling5LayoutResult;

    /**
     * Holds the question strings; it is only used for its size, which decides when the game ends.
     */
    private ArrayList<String> questionArray = null;

    private List<LinearLayout> responsesLinearLayouts = null;

    /**
     * Propositions in JSON order; entry i labels response container i, and its index is the
     * question position it answers.
     */
    private List<Propostion> responses;

    private JSONArray jsonPropositions, jsonQuestions;

    /**
     * themeId and indexGame are fixed in onRetrieveBusinessObjects; gameId comes from the loaded
     * data and is the key the score is saved under.
     */
    private int themeId, indexGame, gameId;

    private boolean hover;

    /**
     * View being dragged, set when a drag starts and cleared on ACTION_DRAG_ENDED; while it is
     * null, onDrag accepts events but does nothing.
     */
    private View currentDragItem;

    /**
     * Index 0 to 2 of the response container that last received a drag event, so at drop time it
     * names the drop target.
     */
    private int chosenResponse;

    /**
     * True while the drag is over a response container; at drag end it decides whether the dragged
     * view stays hidden or reappears.
     */
    private boolean isInside = false;

    /**
     * Container index holding the right proposition for the current question, set in
     * loadQuestions.
     */
    private int goodIndex;

    /**
     * Index into jsonQuestions of the question on screen; it starts at 0 and checkEndOfGame
     * advances it.
     */
    private int position;

    private int nbError;

    /**
     * Counts drops, right or wrong, because every drop ends in the shrink animation that
     * increments it.
     */
    private int answeredQuestion;

    @Override public void onRetrieveBusinessObjects()
        throws LifeCycle.BusinessObjectUnavailableException
    {
        super.onRetrieveBusinessObjects();
        themeId = 11;
        indexGame = 1;

        // The returned object must hold "questions" and "propositions" arrays; the casts and loops
        // below rely on both being present.
        JSONObject dataForGame = DataManager.getInstance().loadDataForGame(themeId, indexGame);

        gameId = dataForGame.optInt("id");
        jsonPropositions = (JSONArray) dataForGame.opt("propositions");
        jsonQuestions = (JSONArray) dataForGame.opt("questions");

        questionArray = new ArrayList<String>();

        for (int i = 0; i < jsonQuestions.length(); i++) {
            questionArray.add(jsonQuestions.optString(i));
        }

        responses = new ArrayList<Propostion>();
        responsesLinearLayouts = new ArrayList<LinearLayout>();
        // Each proposition keeps its "response" number as the index of the question it answers, so
        // matching is by that number and not by array position.
        for (int i = 0; i < jsonPropositions.length(); i++) {
            JSONObject object = jsonPropositions.optJSONObject(i);
            Propostion p = new Propostion(object.optInt("response"), object.optString("text"));
            responses.add(p);
        }

        // Reset here so that reloading the business objects starts a fresh game from question 0
        // with no errors.
        nbError = 0;
        answeredQuestion = 0;
        position = 0;
    }

    @Override public void onFulfillDisplayObjects()
    {
        // Views have no size before layout, so setupView waits for the first global layout pass
        // and removes the listener so it runs only once.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override public void onGlobalLayout()
            {
                // Set up the views now that the layout has been done
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setupView();
            }
        });

    }

    /**
     * Registered only on the three response containers; any other view returns false and ignores
     * the drag.
     */
    @Override public boolean onDrag(View v, DragEvent event)
    {
        if (v != responseContainer1 && v != responseContainer2 && v != responseContainer3) {
            return false;
        } else {
            // chosenResponse is rewritten on every event, so when ACTION_DROP arrives it names the
            // container under the drop point.
            if (v == responseContainer1) {
                chosenResponse = 0;
            } else if (v == responseContainer2) {
                chosenResponse = 1;
            } else if (v == responseContainer3) {
                chosenResponse = 2;
            }

            // ACTION_DRAG_ENDED reaches every listening container; the first one clears
            // currentDragItem, and the others stop here.
            if (currentDragItem == null) {
                return true;
            }

            switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Hides the source view while its shadow moves, so the question seems lifted out
                // of its place.
                currentDragItem.setAlpha(0);
                isInside = false;
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                isInside = true;
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                isInside = false;
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                if (!hover) {
                    hover = true;
                }
                break;

            // A drop outside any container brings the question back; after a drop inside, it stays
            // hidden until loadQuestions sets its alpha to 1.
            case DragEvent.ACTION_DRAG_ENDED:
                if (!isInside) {
                    currentDragItem.setAlpha(1);
                }
                currentDragItem = null;
                hover = false;
                break;

            // ACTION_DROP is delivered before ACTION_DRAG_ENDED, so currentDragItem is still set
            // when answer reads the dragged text.
            case DragEvent.ACTION_DROP:
                checkResponse(chosenResponse);
                break;
            }
        }
        return true;
    }

    @Override protected void onRetrieveDisplayObjectsCustom(View view)
    {
        // Recreated with each view binding; setupView adds the three containers to it, so their
        // order fixes container index 0, 1, 2.
        responsesLinearLayouts = new ArrayList<LinearLayout>();
        gameContainer = (RelativeLayout) view.findViewById(R.id.game_container);
        gameContainer.setVisibility(View.VISIBLE);
        container = (RelativeLayout) view.findViewById(R.id.selling5_container);
        textViewResult = (TextView) view.findViewById(R.id.selling4_textViewResult);
        selling5LayoutResult = (RelativeLayout) view.findViewById(R.id.selling5_layoutResult);
        questionContainer = (LinearLayout) view.findViewById(R.id.questionContainer);
        questionText = (TextView) view.findViewById(R.id.questionText);
        responseContainer1 = (LinearLayout) view.findViewById(R.id.responseContainer1);
        responseContainer1.setOnDragListener(this);
        // The fragment's onTouch returns false, so touches on the response containers are not
        // consumed.
        responseContainer1.setOnTouchListener(this);
        title1 = (TextView) view.findViewById(R.id.title1);
        answer1 = (TextView) view.findViewById(R.id.answerText1);
        responseContainer2 = (LinearLayout) view.findViewById(R.id.responseContainer2);
        responseContainer2.setOnDragListener(this);
        responseContainer2.setOnTouchListener(this);
        title2 = (TextView) view.findViewById(R.id.title2);
        answer2 = (TextView) view.findViewById(R.id.answerText2);
        responseContainer3 = (LinearLayout) view.findViewById(R.id.responseContainer3);
        responseContainer3.setOnDragListener(this);
        responseContainer3.setOnTouchListener(this);
        title3 = (TextView) view.findViewById(R.id.title3);
        answer3 = (TextView) view.findViewById(R.id.answerText3);

    }

    @Override protected View getGameContainer()
    {
        return gameContainer;
    }

    @SuppressWarnings("deprecation") private void setupView()
    {
        // setDraggable installs its own touch listener right after, replacing this one for
        // questionContainer.
        questionContainer.setOnTouchListener(this);
        setDraggable(questionContainer, true);
        responsesLinearLayouts.add(responseContainer1);
        responsesLinearLayouts.add(responseContainer2);
        responsesLinearLayouts.add(responseContainer3);
        // Needs at least three propositions; container i shows proposition i in its first child,
        // which must be a TextView.
        for (int i = 0; i < responsesLinearLayouts.size(); i++) {
            ((TextView) responsesLinearLayouts.get(i).getChildAt(0)).setText(responses.get(i).text);
        }

        // Question 0 is shown only after the labels are filled, so goodIndex is computed against
        // the same responses list.
        try {
            loadQuestions(position);
        } catch (JSONException e) {
            if (log.isWarnEnabled()) {
                log.warn("Problem during JSON processing", e);
            }
        }
    }

    /**
     * With draggable true, a long click or a touch down starts a drag; with false, both listeners
     * do nothing and return false.
     */
    private void setDraggable(final View v, boolean draggable)
    {
        if (draggable) {
            v.setOnLongClickListener(new View.OnLongClickListener() {

                // Defines the one method for the interface, which is called
                // when the View is long-clicked
                public boolean onLongClick(View v)
                {

                    // Create a new ClipData.
                    // This is done in two steps to provide clarity. The
                    // convenience method
                    // ClipData.newPlainText() can create a plain text ClipData
                    // in one step.

                    // Create a new ClipData.Item from the View's tag
                    ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());

                    // Create a new ClipData using the tag as a label, the
                    // plain text MIME type, and
                    // the already-created item. This will create a new
                    // ClipDescription object within the
                    // ClipData, and set its MIME type entry to
                    // "text/plain"
                    String[] mimeTypes = {
                        ClipDescription.MIMETYPE_TEXT_PLAIN
                    };
                    // The view's tag must be a non-null CharSequence, as it is cast for the item
                    // and used as the clip label.
                    ClipData data = new ClipData(v.getTag().toString(), mimeTypes, item);

                    // Instantiates the drag shadow builder.
                    View.DragShadowBuilder dragshadow = new View.DragShadowBuilder(v);

                    // Starts the drag

                    currentDragItem = v;
                    v.startDrag(data, // the data to be dragged
                            dragshadow, // the drag shadow builder
                            null, // no local state
                            0 // flags
                    );
                    return true;

                }

            });

            v.setOnTouchListener(new View.OnTouchListener() {

                @Override public boolean onTouch(View view, MotionEvent event)
                {

                    // Starting the drag on ACTION_DOWN begins it at once, with the view itself as
                    // local state and an empty plain-text clip.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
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
            v.setOnLongClickListener(new View.OnLongClickListener() {

                // Defines the one method for the interface, which is called
                // when the View is long-clicked
                public boolean onLongClick(View v)
                {
                    return false;
                }

            });

            v.setOnTouchListener(new View.OnTouchListener() {

                @Override public boolean onTouch(View view, MotionEvent event)
                {
                    return false;
                }

            });
        }
    }

    /**
     * Shows the question at position and restores the alpha that ACTION_DRAG_STARTED set to 0.
     */
    private void loadQuestions(int position)
        throws JSONException
    {
        String question = jsonQuestions.getString(position);
        questionText.setText(question);
        questionContainer.setAlpha(1);
        scaleUpAnimation(questionContainer);

        // The last proposition whose index equals position wins. For example, with indices [2, 0,
        // 1] and position 0, goodIndex is 1, the second container. If none matches, goodIndex
        // keeps its previous value.
        for (int i = 0; i < responses.size(); i++) {
            if (responses.get(i).index == position) {
                goodIndex = i;
            }
        }
    }

    /**
     * Grows the question in over 250 ms, then clears the animation and makes the view focusable.
     */
    private void scaleUpAnimation(final View v)
    {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
        anim.setDuration(250);
        anim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                v.clearAnimation();
                v.setFocusable(true);
            }
        });
        v.clearAnimation();
        v.startAnimation(anim);
    }

    /**
     * Waits 800 ms so the green or red feedback on the container is visible, then shrinks the
     * question over 250 ms.
     */
    private void scaleDownAnimation(final View v)
    {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down);
        anim.setAnimationListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Counting happens only at the end of the animation, so the next question or the
                // result never appears before the shrink finishes.
                answeredQuestion++;
                checkEndOfGame();
            }
        });
        anim.setDuration(250);
        anim.setStartOffset(800);
        v.clearAnimation();
        v.startAnimation(anim);
    }

    private void checkEndOfGame()
    {
        // Until every question has been answered, the next position is loaded. Otherwise the game
        // ends.
        if (answeredQuestion < questionArray.size()) {
            position++;
            try {
                loadQuestions(position);
            } catch (JSONException e) {
                if (log.isWarnEnabled()) {
                    log.warn("Problem during JSON processing", e);
                }
            }
        } else {
            // Attaches the game identity and question data as Crashlytics keys before scoring.
            Crashlytics.setInt("ThemeId", themeId);
            Crashlytics.setInt("GameIndex", indexGame);
            Crashlytics.setInt("GameId", gameId);
            Crashlytics.setString("jsonQuestions", jsonQuestions.toString());
            position++;
            int scoreInt;

            // Score is drops minus wrong drops. For example, with three questions and one error,
            // score 2 becomes 66. Three correct answers give 100 instead of 99, and a negative
            // value is clamped to 0.
            int score = (answeredQuestion - nbError);

            if (score < 0) {
                scoreInt = 0;
            } else if (score == 3) {
                scoreInt = 100;
            } else {
                scoreInt = score * 33;
            }

            DataManager.getInstance().setScoreForGame(themeId, gameId, scoreInt, getPreferences());

            textViewResult.setText(String.format(getString(R.string.game_result), scoreInt));

            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
            anim.setDuration(500);
            anim.cancel();
            selling5LayoutResult.clearAnimation();
            selling5LayoutResult.startAnimation(anim);
            // Slides the game container down by its own height, off its visible area, while the
            // result layout animates in.
            container.animate().y(container.getHeight()).setDuration(500).start();
            // Moves to the next game only when DataManager reports that no finished-theme alert is
            // shown.
            if (DataManager.getInstance().showFinishedThemeAlert(themeId) == false) {
                GamesFragment.nextGame();
            }
        }
    }

    /**
     * Called only from ACTION_DROP, with index equal to chosenResponse.
     */
    private void checkResponse(int index)
    {
        boolean isGood = goodIndex == index;

        if (!isGood) {
            wrongResponse();
        } else {
            switch (index) {
            case 0:
                answer(answer1, true, responseContainer1, title1);
                break;
            case 1:
                answer(answer2, true, responseContainer2, title2);
                break;
            case 2:
                answer(answer3, true, responseContainer3, title3);
                break;
            }
        }

        // Runs for right and wrong answers alike, so every drop moves the game on.
        emptyQuestion();
    }

    private void wrongResponse()
    {
        switch (chosenResponse) {
        case 0:
            answer(answer1, false, responseContainer1, title1);
            break;
        case 1:
            answer(answer2, false, responseContainer2, title2);
            break;
        case 2:
            answer(answer3, false, responseContainer3, title3);
            break;
        }
        // Each wrong drop adds one error, which lowers the final score by one.
        nbError++;
    }

    private void answer(final TextView tvAnswer, final boolean correct,
        final LinearLayout responseContainer, final TextView title)
    {
        // Copies the dragged question's first child text into the target's answer view;
        // currentDragItem must be the LinearLayout from questionContainer.
        tvAnswer.setText(((TextView) ((LinearLayout) currentDragItem).getChildAt(0)).getText());
        colorIn(tvAnswer, correct, responseContainer, title);

        tvAnswer.setVisibility(View.VISIBLE);

        tvAnswer.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        // An empty animation used only as a 500 ms timer, so the feedback colours stay visible
        // before the wrong case is reset.
        Animation a = new Animation() {};

        a.setDuration(500);
        a.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // A wrong answer clears the container so it can be used again; a right one stays
                // coloured and disabled.
                if (!correct) {
                    colorOut(tvAnswer, responseContainer, title);
                    tvAnswer.setText("");
                } else {
                    tvAnswer.setEnabled(false);
                }
            }
        });
        // The timer runs on the container picked by chosenResponse, which is the same container
        // checkResponse passed in.
        switch (chosenResponse) {
        case 0:
            responseContainer1.startAnimation(a);
            break;
        case 1:
            responseContainer2.startAnimation(a);
            break;
        case 2:
            responseContainer3.startAnimation(a);
            break;
        }
    }

    /**
     * Green marks a right answer. Red marks a wrong one and also vibrates the device for 500 ms.
     */
    private void colorIn(TextView answerView, boolean correct,
        LinearLayout responseContainer, TextView titleView)
    {
        if (correct) {
            answerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_green));
            answerView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            responseContainer.setBackgroundColor(ContextCompat.getColor(getContext(),
                    R.color.game_green));
        } else {
            answerView.setBackgroundResource(R.color.game_red);
            answerView.setTextColor(Color.WHITE);
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            responseContainer
                    .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_red));
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 500 milliseconds
            v.vibrate(500);
        }
    }

    /**
     * Restores a response container after a wrong answer: hides the answer text, greens the title
     * and sets a light gray background.
     */
    private void colorOut(TextView answerView, LinearLayout responseContainer,
        TextView titleView)
    {
        answerView.setVisibility(View.GONE);
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.game_green));
        responseContainer
                .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_light));
    }

    private void emptyQuestion()
    {
        scaleDownAnimation(questionContainer);
    }

    /**
     * One proposition: index is the question position it answers and text is its container label.
     */
    private final static class Propostion {

        public final int index;

        public final String text;

        public Propostion(int index, String text)
        {
            this.index = index;
            this.text = text;
        }
    }

    /**
     * Lets touches on the response containers pass through, so they react only to drags.
     */
    @Override public boolean onTouch(View view, MotionEvent event)
    {
        return false;
    }

}
