/*
 * Runs a drag-and-drop quiz in which, for each question, the player drags one of three choice
 * images onto a solution area and is told by a green or red background whether it matched the
 * entry's "good" index. Game data is loaded first into parallel lists indexed by question
 * position; after the first layout pass the view setup shows position 0. A touch starts a drag,
 * the solution container's drag listener checks the drop, and four scale-down animations then
 * advance to the next question through a shared completion counter. After the last question the
 * score is saved, the result is shown and control moves on to the next game or the theme-finished
 * alert.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.ClipData;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_selling_game_4)
public final class Selling4Fragment extends HiddenGameWhileTutoFragment implements View.OnDragListener
{

    /**
     * themeId and indexGame select which game data DataManager loads; position indexes both the
     * question strings and jsonResponses for the round on screen, while answeredQuestion counts
     * completed rounds and is compared with questionArray's size to detect the end.
     */
    private int themeId, gameId, indexGame, answeredQuestion, position;

    private JSONArray jsonQuestions, jsonResponses;

    private ArrayList<Integer> questionArray = null;

    private RelativeLayout containerLinear, g4solutionContainer, selling4_layoutResult;

    private View currentDragItem;

    private ImageView g4SolutionImage, g4boughtProduct, sellingChoiceImage1, sellingChoiceImage2, sellingChoiceImage3;

    private TextView g4Subject, textViewResult, sellingChoiceName1, sellingChoiceName2, sellingChoiceName3;

    /**
     * Stays at -1 in the shown code; it is read only by updateScore.
     */
    private int randomQ = -1;

    /**
     * chosenResponse is set to 0, 1 or 2 when a choice is touched and goodIndex comes from the
     * current entry's "good" value; the two are compared on drop. cpt counts finished scale-down
     * animations for the current round.
     */
    private int chosenResponse, goodIndex, nbError, cpt;

    /**
     * True while the current drag is over the solution container; at drag end it decides whether
     * the hidden source image is shown again.
     */
    private boolean isInside = false;
    /**
     * Records that the hover animation has already played during this drag, so repeated location
     * events do not restart it.
     */
    private boolean hover = false;

    /**
     * One list of choice labels per response entry, taken from its "names" array, indexed like
     * questions.
     */
    private List<List<String>> responses;

    private List<String> questions;

    private List<String> goodResponses;

    private ArrayList<ImageView> solutionsImageViews;

    private ArrayList<TextView> solutionsTextViews;

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
    {
        super.onRetrieveBusinessObjects();
        themeId = 12;
        indexGame = 3;

        // Every JSON value read below comes from this one object; "responses" and "questions" are
        // expected to be arrays of equal length, because one position indexes both.
        JSONObject jsonObject = DataManager.getInstance().loadDataForGame(themeId, indexGame);
        gameId = jsonObject.optInt("id");
        jsonResponses = (JSONArray) jsonObject.opt("responses");
        jsonQuestions = (JSONArray) jsonObject.opt("questions");

        // Puts the loaded data into Crashlytics keys so that a crash report carries the game and
        // JSON that were in use.
        Crashlytics.setInt("ThemeId",  themeId);
        Crashlytics.setInt("GameIndex",  indexGame);
        Crashlytics.setInt("GameId",  gameId);
        Crashlytics.setString("jsonObject",  jsonObject.toString());
        Crashlytics.setString("jsonResponses", jsonResponses.toString());
        Crashlytics.setString("jsonQuestions", jsonQuestions.toString());

        // Holds the indices 0..n-1 of the questions; its size is the number of rounds played, for
        // example 5 for five questions.
        questionArray = new ArrayList<Integer>();
        for (int i = 0; i < jsonQuestions.length(); i++)
        {
            questionArray.add(i);
        }

        questions = new ArrayList();
        for (int i = 0; i < jsonQuestions.length(); i++)
        {
            questions.add(jsonQuestions.optString(i));
        }

        responses = new ArrayList();
        goodResponses = new ArrayList();

        for (int i = 0; i < jsonResponses.length(); i++)
        {

            List<String> temp = new ArrayList<>();
            JSONObject jsonObject1 = jsonResponses.optJSONObject(i);
            JSONArray jsonArray1 = jsonObject1.optJSONArray("names");

            goodResponses.add(String.valueOf(jsonObject1.optInt("good")));

            for (int j = 0; j < jsonArray1.length(); j++)
            {
                temp.add(jsonArray1.optString(j));
            }
            responses.add(temp);
        }

        if (log.isDebugEnabled())
        {
            log.debug("JSON RESPONSE: " + jsonResponses.toString());
        }

        nbError = 0;
        answeredQuestion = 0;

        // The first round shown by setupView is question 0.
        position = 0;

    }

    @Override
    public void onFulfillDisplayObjects()
    {

        // The listener removes itself on its first call, so setupView runs once, after the
        // container has been laid out, instead of on every later layout pass.
        containerLinear.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                containerLinear.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setupView();
            }
        });
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent)
    {
        // Only the solution container is registered as a drop target. Events that arrive when no
        // drag was started by the touch listener are ignored.
        if ((view == g4solutionContainer) && currentDragItem != null)
        {
            switch (dragEvent.getAction())
            {
                case DragEvent.ACTION_DRAG_ENTERED:
                    isInside = true;
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    isInside = false;
                    hoverBackManager(0);
                    break;
                case DragEvent.ACTION_DROP:
                    checkResponse(chosenResponse);
                    break;
                // Hides the source image while its shadow is dragged; it stays hidden after a drop
                // because isInside is still true at drag end, and loadQuestions makes it visible
                // again for the next round.
                case DragEvent.ACTION_DRAG_STARTED:
                    currentDragItem.setAlpha(0);
                    isInside = false;
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    if (!isInside)
                    {
                        currentDragItem.setAlpha(1);
                    }
                    currentDragItem = null;
                    hover = false;
                    break;
                // The first location event inside the container plays the hover animation; check
                // value 1 makes hoverBackManager do nothing.
                case DragEvent.ACTION_DRAG_LOCATION:

                    if (!hover)
                    {
                        hover = true;
                        hover(g4solutionContainer);
                        hoverBackManager(1);

                    }
                    break;
            }
        }
        // Returning true, in particular for ACTION_DRAG_STARTED, keeps the container receiving the
        // rest of the drag's events, including the drop.
        return true;
    }

    @Override
    protected void onRetrieveDisplayObjectsCustom(View rootView)
    {
        g4solutionContainer = rootView.findViewById(R.id.g4solutionContainer);
        selling4_layoutResult = rootView.findViewById(R.id.selling4_layoutResult);
        textViewResult = rootView.findViewById(R.id.selling4_textViewResult);

        containerLinear = (RelativeLayout) rootView.findViewById(R.id.g4GameContainer);

        g4Subject = (TextView) rootView.findViewById(R.id.g4Subject);

        g4solutionContainer = rootView.findViewById(R.id.g4solutionContainer);
        // This fragment is the drag listener for the one view that accepts drops.
        g4solutionContainer.setOnDragListener(this);

        g4SolutionImage = (ImageView) rootView.findViewById(R.id.g4SolutionImage);

        g4boughtProduct = rootView.findViewById(R.id.g4boughtProduct);

        // The three image and label slots are indexed 0 to 2, the same values used by
        // chosenResponse and by the JSON "good" index.
        solutionsImageViews = new ArrayList<ImageView>();

        solutionsTextViews = new ArrayList<TextView>();

        sellingChoiceImage1 = rootView.findViewById(R.id.sellingChoiceImage1);
        sellingChoiceImage2 = rootView.findViewById(R.id.sellingChoiceImage2);
        sellingChoiceImage3 = rootView.findViewById(R.id.sellingChoiceImage3);

        solutionsImageViews.add(sellingChoiceImage1);
        solutionsImageViews.add(sellingChoiceImage2);
        solutionsImageViews.add(sellingChoiceImage3);

        sellingChoiceName1 = rootView.findViewById(R.id.sellingChoiceName1);
        sellingChoiceName2 = rootView.findViewById(R.id.sellingChoiceName2);
        sellingChoiceName3 = rootView.findViewById(R.id.sellingChoiceName3);

        solutionsTextViews.add(sellingChoiceName1);
        solutionsTextViews.add(sellingChoiceName2);
        solutionsTextViews.add(sellingChoiceName3);
    }

    @Override
    protected View getGameContainer()
    {
        return containerLinear;
    }

    /**
     * Disables the three choices, tints the solution image green when the view's tag is 0 and red
     * otherwise, then fades out the question and calls checkEndOfGame when that fade finishes.
     */
    public void showResponse(View v)
    {

        sellingChoiceImage1.setEnabled(false);
        sellingChoiceImage2.setEnabled(false);
        sellingChoiceImage3.setEnabled(false);

        int color = R.color.game_red_dim;

        if ((int) v.getTag() == 0)
            color = R.color.game_green_dim;

        // MULTIPLY combines the tint colour with the image's own pixels rather than replacing
        // them.
        g4SolutionImage.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), color), PorterDuff.Mode.MULTIPLY);
        bounceOutButton(g4SolutionImage);

        hideQuestion(new SimpleAnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                checkEndOfGame();
            }
        });

    }

    /**
     * Fades the question text out over 500 ms after an 800 ms delay, hides it when done and
     * forwards each animation event to the given listener when Tools.isValidValue accepts that
     * listener.
     */
    private void hideQuestion(final Animation.AnimationListener listener)
    {
        Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
        a.setDuration(500);
        a.setStartOffset(800);
        a.cancel();
        a.setAnimationListener(new SimpleAnimationListener()
        {
            public void onAnimationStart(Animation animation)
            {
                if (Tools.isValidValue(listener))
                {
                    listener.onAnimationStart(animation);
                }
            }

            public void onAnimationEnd(Animation animation)
            {
                g4Subject.setVisibility(View.INVISIBLE);
                g4Subject.clearAnimation();
                if (Tools.isValidValue(listener))
                {
                    listener.onAnimationEnd(animation);
                }
            }

            public void onAnimationRepeat(Animation animation)
            {
                if (Tools.isValidValue(listener))
                {
                    listener.onAnimationRepeat(animation);
                }
            }
        });
        g4Subject.clearAnimation();
        g4Subject.startAnimation(a);
    }


    /**
     * Any JSONException from loading the round is only logged, leaving the screen as it was.
     */
    private void setupView()
    {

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

    /**
     * Fills the screen for one round: question text, a white solution area, the "initial" product
     * image, and up to three choice images with labels, made draggable again. goodIndex is
     * refreshed from the same response entry.
     */
    private void loadQuestions(int questionPosition) throws JSONException
    {
        g4Subject.setText(questions.get(questionPosition));

        g4solutionContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

        scaleUpAnimation(g4SolutionImage);
        scaleUpAnimation(g4solutionContainer);

        g4SolutionImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.white_drawable));

        String imageBackgroundPath = jsonResponses.optJSONObject(questionPosition).optString("initial");

        g4boughtProduct.setImageBitmap(getBitmapFromAsset("games/" + imageBackgroundPath));


        // getJSONArray throws when "solutions" is missing, so the whole round fails and the caller
        // logs it.
        JSONArray solutions = jsonResponses.optJSONObject(questionPosition).getJSONArray("solutions");

        // Pairs of (image asset name, label)
        ArrayList<Pair<String, String>> currentData = new ArrayList<>();


        if (solutions != null && responses.get(questionPosition) != null)
        {
            goodIndex = jsonResponses.optJSONObject(questionPosition).optInt("good");

            for (int i = 0; i < solutions.length(); i++)
            {

                try
                {
                    // The i-th solution image is paired with the i-th label of the same entry. An
                    // entry whose image string cannot be read is skipped, so the later pairs move
                    // down one slot and keep the indices that follow.
                    currentData.add(new Pair(solutions.getString(i), responses.get(questionPosition).get(i)));
                }
                catch (JSONException e)
                {
                    if (log.isWarnEnabled())
                    {
                        log.error("Not enable to find solutions string on XML");
                    }
                }
            }
        }


        scaleUpAnimation(sellingChoiceImage1);
        scaleUpAnimation(sellingChoiceImage2);
        scaleUpAnimation(sellingChoiceImage3);

        // Each pair goes into the slot with the same index; with the three slots here, at most
        // three pairs are placed.
        for (int i = 0; i < currentData.size(); ++i)
        {
            String labelName = currentData.get(i).second;
            String imagename = currentData.get(i).first;

            ImageView iv = solutionsImageViews.get(i);

            TextView tv = solutionsTextViews.get(i);
            iv.setImageBitmap(getBitmapFromAsset("games/" + imagename));

            tv.setText(labelName);
            // Restores the image that was hidden during the previous round's drag.
            iv.setAlpha(1);

            scaleUpAnimation(iv);

            setDraggable(solutionsImageViews.get(i), true);

        }

        // Sets the three labels straight from the names list, which needs at least three names for
        // this position.
        sellingChoiceName1.setText(responses.get(questionPosition).get(0));
        sellingChoiceName2.setText(responses.get(questionPosition).get(1));
        sellingChoiceName3.setText(responses.get(questionPosition).get(2));

    }

    /**
     * Plays a 250 ms scale-up; when it ends the animation is cleared so the view keeps its normal
     * state and is made focusable.
     */
    private void scaleUpAnimation(final View v)
    {
        Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
        a.setDuration(250);
        a.setAnimationListener(new SimpleAnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                v.clearAnimation();
                v.setFocusable(true);
            }
        });
        v.clearAnimation();
        v.startAnimation(a);
    }

    /**
     * The selected state serves as a flag, so bounceInButton plays the hover animation only once
     * until bounceOutButton clears it and plays the reverse.
     */
    private void bounceInButton(final View v)
    {

        if (v.isSelected())
        {
            return;
        }
        v.setSelected(true);
        Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.hover);
        a.setDuration(250);
        a.cancel();
        v.clearAnimation();
        v.startAnimation(a);
    }

    private void bounceOutButton(final View v)
    {
        if (!v.isSelected())
        {
            return;
        }
        v.setSelected(false);
        final Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
        a.setDuration(250);
        a.cancel();
        v.clearAnimation();
        v.startAnimation(a);
    }

    /**
     * Called after answeredQuestion has been increased. With 3 questions, answers 1 and 2 load
     * positions 1 and 2, and the third answer reaches the end branch because 3 is not less than 3.
     */
    private void checkEndOfGame()
    {

        if (answeredQuestion < questionArray.size())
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
            return;
        }

        Crashlytics.setInt("ThemeId",  themeId);
        Crashlytics.setInt("GameIndex",  indexGame);
        Crashlytics.setInt("GameId",  gameId);
        Crashlytics.setString("jsonResponsess", jsonResponses.toString());
        Crashlytics.setString("jsonQuestions", jsonQuestions.toString());
        position++;
        // Each answered question is worth 20 points minus 20 per error, clamped at 0; for example
        // 5 answered with 2 errors gives (5 - 2) * 20 = 60.
        int score = (answeredQuestion - nbError) * 20;
        if (score < 0)
        {
            score = 0;
        }
        DataManager.getInstance().setScoreForGame(themeId, gameId, score, getPreferences());
        textViewResult.setText(String.format(getString(R.string.game_result), score));

        Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
        a.setDuration(500);
        a.cancel();
        selling4_layoutResult.clearAnimation();
        selling4_layoutResult.startAnimation(a);
        // Moves the game container down to a y equal to its own height over 500 ms while the
        // result layout animates in.
        containerLinear.animate().y(containerLinear.getHeight()).setDuration(500).start();

        // The next game starts only when DataManager does not show the theme-finished alert.
        if (!DataManager.getInstance().showFinishedThemeAlert(themeId))
        {
            GamesFragment.nextGame();
        }
    }

    private void updateScore(boolean isCorrect)
    {

        questionArray.remove(randomQ);

        if (!isCorrect)
        {
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        }
    }

    private void checkResponse(int chosen)
    {
        // Shows the dropped choice's picture inside the solution area.
        g4SolutionImage.setImageDrawable(((ImageView) currentDragItem).getDrawable());

        // Stops further drags until the next round, whose loadQuestions makes the choices
        // draggable again.
        for (ImageView v : solutionsImageViews)
        {
            setDraggable(v, false);
        }

        boolean resp = false;

        if (goodIndex == chosen)
        {
            resp = true;
        }

        // A wrong drop adds an error and shows the red background; a correct one shows the ok
        // background. The score uses nbError only.
        if (!resp)
        {
            wrongResponse();
        }
        else
        {
            g4solutionContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ok_background));

        }

        emptyResponse();
    }

    private void emptyResponse()
    {
        // The counter is reset before four scale-downs start (the container plus three choices),
        // and the round ends only when all of them have finished.
        cpt = 0;
        scaleDownAnimation(g4solutionContainer);

        for (ImageView v : solutionsImageViews)
        {
            scaleDownAnimation(v);
        }
    }

    private void scaleDownAnimation(View v)
    {

        Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down);
        a.setAnimationListener(new SimpleAnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                cpt++;

                // Proceed once the solution container and every choice have finished scaling down
                if (cpt >= solutionsImageViews.size() + 1)
                {
                    // With three choice images the fourth completion, cpt reaching 4, advances to
                    // the next question or the end of the game.
                    answeredQuestion++;
                    checkEndOfGame();
                }
            }
        });
        a.setDuration(250);
        // The 800 ms delay keeps the ok or ko background visible before the views shrink.
        a.setStartOffset(800);
        v.clearAnimation();
        v.startAnimation(a);
    }

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {

        @Override
        public boolean onLongClick(View view)
        {
            // Uses the view's tag as both clip label and clip text, which requires the tag to be a
            // CharSequence.
            ClipData.Item item = new ClipData.Item((CharSequence) view.getTag());
            String[] mimeTypes = {android.content.ClipDescription.MIMETYPE_TEXT_PLAIN};
            ClipData clipData = new ClipData(view.getTag().toString(), mimeTypes, item);

            View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(view);

            currentDragItem = view;

            view.startDrag(clipData, dragShadowBuilder, null, 0);


            return true;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // The drag starts as soon as the finger goes down, without waiting for a long press;
            // other touch actions are not consumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {

                if (Smartable.log.isDebugEnabled())
                    Smartable.log.debug("ON TOUCH CALLED");

                if (v == sellingChoiceImage1)
                {
                    chosenResponse = 0;
                }
                else if (v == sellingChoiceImage2)
                {
                    chosenResponse = 1;
                }
                else if (v == sellingChoiceImage3)
                {
                    chosenResponse = 2;
                }

                // The clip is empty because the drop handler reads chosenResponse, not the clip
                // data; the dragged view is passed as local state.
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                currentDragItem = v;
                v.startDrag(data, shadowBuilder, v, 0);
                isInside = false;

                return true;
            }
            else
            {
                return false;
            }
        }
    };

    private void setDraggable(View current, boolean enableStatus)
    {

        // Disabling swaps in listeners that consume nothing, so touches on the choice no longer
        // start a drag.
        if (enableStatus)
        {
            current.setOnLongClickListener(longClickListener);
            current.setOnTouchListener(touchListener);
        }
        else
        {

            current.setOnLongClickListener(new View.OnLongClickListener()
            {

                @Override
                public boolean onLongClick(View v)
                {
                    return false;
                }
            });

            current.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return false;
                }
            });
        }

    }

    /**
     * The hover_back animation is played only when the hover animation ran before, and the view is
     * made fully opaque when it ends.
     */
    private void hoverBack(final View answer, boolean hovered)
    {

        if (hovered)
        {
            Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
            a.setAnimationListener(new SimpleAnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    answer.setAlpha(1);
                }
            });
            answer.startAnimation(a);
        }
    }

    /**
     * Any value other than 1 plays the hover-back animation when needed and resets the hover flag,
     * so the next entry into the container can hover again.
     */
    private void hoverBackManager(int check)
    {
        if (check != 1)//hover action से अलग हो तो असली घर मे जाओ
        {
            hoverBack(g4solutionContainer, hover);
            hover = false;
        }
    }

    private void hover(View answer)
    {
        answer.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.hover));
        answer.setAlpha(1);
    }

    /**
     * Vibrates for 500 ms, shows the ko background and counts one error, which lowers the final
     * score by 20.
     */
    private void wrongResponse()
    {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
        g4solutionContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ko_background));
        nbError++;
    }
}
