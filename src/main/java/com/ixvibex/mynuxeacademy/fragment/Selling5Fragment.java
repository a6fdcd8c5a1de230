/*
 * Runs a drag-and-drop quiz round: each question sits in a draggable panel, and the player drops
 * it on one of five answer boxes filled from the game's propositions. onRetrieveBusinessObjects
 * loads the questions and propositions from DataManager, onRetrieveDisplayObjectsCustom binds the
 * views and listeners, and setupView runs once after the first layout to fill the boxes and show
 * question 0. A drop goes through onDrag to checkResponse, which colours the box green or red. A
 * delayed scale-down then advances position and answeredQuestion and either loads the next
 * question or computes, stores and shows the score. The game container is made invisible when
 * bound, and the showGameActionSelling5 broadcast fades it in.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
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
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_selling_game_5)
public final class Selling5Fragment
    extends HiddenGameWhileTutoFragment
    implements View.OnDragListener, View.OnTouchListener, AppPublics.BroadcastListenerProvider
{

  /**
   * One answer box entry: index is the question position it answers (matched in loadQuestions),
   * and text is what setupView writes into the box.
   */
  private static final class Propostion
  {

    public final int index;

    public final String text;

    public Propostion(int index, String text) {
      this.index = index;
      this.text = text;
    }

  }

  private RelativeLayout container2;

  private LinearLayout responseContainer1, responseContainer2, responseContainer3, responseContainer4, responseContainer5, questionContainer;

  private TextView answer1, answer2, answer3, answer4, answer5, title1, title2, title3, title4, title5, questionText;

  /**
   * The five response boxes in order, so that list position i shows responses.get(i); setupView
   * fills it.
   */
  private List<LinearLayout> responsesLinearLayouts = null;

  private JSONArray jsonQuestions, jsonPropositions;

  /**
   * Copies of the question strings; only its size is read, to decide in checkEndOfGame whether
   * another question remains.
   */
  private ArrayList<String> questionArray = null;

  private List<String> questions;

  private List<Selling5Fragment.Propostion> responses;

  /**
   * The view being dragged, set when a drag starts and cleared on the first ACTION_DRAG_ENDED a
   * box receives; answer() reads its first child's text, so it must still be set when ACTION_DROP
   * arrives.
   */
  private View currentDragItem;

  /**
   * Shared by all five boxes: true while the drag is over any box, so a release outside every box
   * restores the dragged panel's alpha.
   */
  private boolean isInside = false;

  private boolean hover;

  /**
   * Box number 0–4 of the box that last received a drag event; on a drop this is the drop target,
   * and both checkResponse and answer() rely on it.
   */
  private int chosenResponse;

  /**
   * Position in responses of the box holding the right answer for the current question, recomputed
   * by loadQuestions.
   */
  private int goodIndex;

  private int answeredQuestion;

  /**
   * Wrong drops so far; each costs 20 points in the final score.
   */
  private int nbError;

  private TextView textViewResult;

  private RelativeLayout selling5LayoutResult;

  private RelativeLayout gameContainer;

  private int themeId, indexGame, gameId, position, cpt;

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // Fades the game container in when the showGameActionSelling5 action arrives, because
    // onRetrieveDisplayObjectsCustom leaves it invisible.
    return new AppPublics.BroadcastListener()
    {

      @Override
      public IntentFilter getIntentFilter()
      {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("showGameActionSelling5");
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
        if ("showGameActionSelling5".equals(intent.getAction()))
        {
          if (gameContainer != null)
          {
            // A 0→1 alpha over 500 ms; the view is set VISIBLE only once the fade ends.
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(500);
            animation.setAnimationListener(new SimpleAnimationListener()
            {
              @Override
              public void onAnimationEnd(Animation animation)
              {
                gameContainer.setVisibility(View.VISIBLE);
                super.onAnimationEnd(animation);
              }
            });
            gameContainer.startAnimation(animation);
          }
        }
      }
    };
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();
    // The data for this round is fixed to theme 12, game index 4; the same pair is later sent to
    // Crashlytics and used to save the score.
    themeId = 12;
    indexGame = 4;
    final JSONObject gameJSON = DataManager.getInstance().loadDataForGame(themeId, indexGame);
    gameId = gameJSON.optInt("id");

    // A direct cast, so "propositions" and "questions" must both be JSON arrays; a missing key
    // yields null, and the loops below then fail on length().
    this.jsonPropositions = (JSONArray) gameJSON.opt("propositions");
    this.jsonQuestions = (JSONArray) gameJSON.opt("questions");

    questionArray = new ArrayList<String>();

    for (int i = 0; i < jsonQuestions.length(); i++)
    {
      questionArray.add(jsonQuestions.optString(i));
    }
    this.responses = new ArrayList<Selling5Fragment.Propostion>();
    this.responsesLinearLayouts = new ArrayList<LinearLayout>();

    // Each proposition object supplies "response", the question position it answers, and "text";
    // optInt and optString give 0 and "" for missing keys.
    for (int i = 0; i < this.jsonPropositions.length(); i++)
    {
      final JSONObject jsonObject = this.jsonPropositions.optJSONObject(i);
      final Selling5Fragment.Propostion proposition = new Propostion(jsonObject.optInt("response"), jsonObject.optString("text"));
      this.responses.add(proposition);
    }

    // Counters start at zero, so position and answeredQuestion advance together and point at
    // question 0 first.
    this.nbError = 0;
    this.answeredQuestion = 0;
    this.position = 0;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // Box sizes are only known after layout, so setupView waits for the first global layout; the
    // listener removes itself so setup runs once.
    container2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {

        // gets called after layout has been done

        container2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        setupView();

      }
    });
  }

  @Override
  public boolean onDrag(View v, DragEvent event)
  {

    // The system sends drag events to every view with a drag listener. Returning true only for the
    // five boxes keeps them receiving this drag's later events, while other views opt out.
    if (v == responseContainer1 || v == responseContainer2 || v == responseContainer3 || v == responseContainer4 || v == responseContainer5)
    {

      if (v == responseContainer1)
      {
        chosenResponse = 0;
      }
      else if (v == responseContainer2)
      {
        chosenResponse = 1;
      }
      else if (v == responseContainer3)
      {
        chosenResponse = 2;
      }
      else if (v == responseContainer4)
      {
        chosenResponse = 3;
      }
      else if (v == responseContainer5)
      {
        chosenResponse = 4;
      }

      // The ENDED event reaches each of the five boxes; the first clears currentDragItem, so this
      // check makes the rest skip it.
      if (currentDragItem != null)
      {

        switch (event.getAction())
        {

          // STARTED is also sent to every box, so the dragged panel is hidden once per box; the
          // shadow alone follows the finger.
          case DragEvent.ACTION_DRAG_STARTED:

            currentDragItem.setAlpha(0);
            isInside = false;
            break;

          // A drop on a box grades the answer. The panel stays hidden, and loadQuestions sets its
          // alpha back to 1 for the next question.
          case DragEvent.ACTION_DROP:
            checkResponse(chosenResponse);
            break;

          case DragEvent.ACTION_DRAG_ENTERED:

            isInside = true;
            break;

          // No box was entered at release, so the panel comes back in place and nothing is graded.
          case DragEvent.ACTION_DRAG_ENDED:

            // si on lache par terre, on remet la vue
            if (!isInside)
            {
              currentDragItem.setAlpha(1);
            }

            currentDragItem = null;
            hover = false;
            break;

          // hover only records that the drag moved over a box; hoverBackManager reads and resets
          // it.
          case DragEvent.ACTION_DRAG_LOCATION:

            if (!hover)
            {
              hover = true;
            }
            break;

          case DragEvent.ACTION_DRAG_EXITED:

            isInside = false;
            break;

          default:
            break;
        }

      }
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    // Reset here because setupView appends the five boxes to this list once the layout is done.
    responsesLinearLayouts = new ArrayList<LinearLayout>();

    this.gameContainer = (RelativeLayout) view.findViewById(R.id.game_container);
    this.gameContainer.setVisibility(View.INVISIBLE);

    this.container2 = (RelativeLayout) view.findViewById(R.id.container2);

    textViewResult = (TextView) view.findViewById(R.id.selling4_textViewResult);
    selling5LayoutResult = (RelativeLayout) view.findViewById(R.id.selling5_layoutResult);

    questionContainer = (LinearLayout) view.findViewById(R.id.questionContainer);

    questionText = (TextView) view.findViewById(R.id.questionText);

    // Each box takes drops through onDrag; the touch listener, onTouch, always returns false and
    // so consumes no touch.
    responseContainer1 = (LinearLayout) view.findViewById(R.id.responseContainer1);
    responseContainer1.setOnDragListener(this);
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

    responseContainer4 = (LinearLayout) view.findViewById(R.id.responseContainer4);
    responseContainer4.setOnDragListener(this);
    responseContainer4.setOnTouchListener(this);
    title4 = (TextView) view.findViewById(R.id.title4);
    answer4 = (TextView) view.findViewById(R.id.answerText4);

    responseContainer5 = (LinearLayout) view.findViewById(R.id.responseContainer5);
    responseContainer5.setOnDragListener(this);
    responseContainer5.setOnTouchListener(this);
    title5 = (TextView) view.findViewById(R.id.title5);
    answer5 = (TextView) view.findViewById(R.id.answerText5);
  }

  @Override
  protected View getGameContainer()
  {
    return gameContainer;
  }

  /**
   * Runs once after the first layout. It fills box i with responses.get(i), so there must be at
   * least five propositions; any beyond five are not shown.
   */
  private void setupView()
  {
    questionContainer.setOnTouchListener(this);
    // A view holds one touch listener, so the drag-start listener set here replaces the fragment
    // listener set just above.
    this.setDraggable(questionContainer, true);
    responsesLinearLayouts.add(responseContainer1);
    responsesLinearLayouts.add(responseContainer2);
    responsesLinearLayouts.add(responseContainer3);
    responsesLinearLayouts.add(responseContainer4);
    responsesLinearLayouts.add(responseContainer5);

    for (int i = 0; i < responsesLinearLayouts.size(); i++)
    {
      // Box i's first child must be a TextView; it receives proposition i's text.
      TextView text = (TextView) responsesLinearLayouts.get(i).getChildAt(0);
      text.setText(this.responses.get(i).text);
    }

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
   * Load a new question
   *
   * @throws JSONException
   */
  private void loadQuestions(int pos)
      throws JSONException
  {
    // getString throws JSONException when pos is past the array or the entry isn't a string;
    // callers only log it.
    String question = this.jsonQuestions.getString(pos);
    questionText.setText(question);
    // Restores the panel that the previous drag made transparent.
    questionContainer.setAlpha(1f);
    this.scaleUpAnimation(questionContainer);

    // The last proposition whose index equals pos wins; if none matches, goodIndex keeps the
    // previous question's value. Example: indexes [2,0,1,4,3] and pos 1 give goodIndex 2.
    for (int index = 0; index < this.responses.size(); index++)
    {
      if (this.responses.get(index).index == pos)
      {
        goodIndex = index;
      }
    }
  }

  /**
   * Set if a view is draggable or not
   *
   * @param view
   * @param canDraggable
   */
  private void setDraggable(View view, boolean canDraggable)
  {

    if (canDraggable)
    {
      // The long-click path builds ClipData from the view's tag, so the tag must be set or
      // toString() throws.
      view.setOnLongClickListener(new View.OnLongClickListener()
      {
        public boolean onLongClick(View view)
        {
          // Create a new ClipData.Item from the view's tag

          ClipData.Item clipItem = new ClipData.Item((CharSequence) view.getTag());

          // Create a new ClipData using the tag as a label,
          // the plain text MIME type, and
          // the already-created item. This will create a new
          // ClipDescription object within the
          // ClipData, and set its MIME type entry to
          // "text/plain"

          String[] clipDescription = { ClipDescription.MIMETYPE_TEXT_PLAIN };
          ClipData dragData = new ClipData(view.getTag().toString(), clipDescription, clipItem);

          // Instantiates the drag shadow builder.
          View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);

          // Starts the drag

          currentDragItem = view;

          view.startDrag(dragData, // the data to be dragged
              myShadow, // the drag shadow builder
              null, // no need to use local data
              0 // flags (not currently used, set to 0)
              );

          return true;
        }
      });

      // A drag starts on the first touch-down, with the view as local data, and the event is
      // consumed.
      view.setOnTouchListener(new View.OnTouchListener()
      {

        public boolean onTouch(View view, MotionEvent motionEvent)
        {
          if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
          {

            ClipData dragData = ClipData.newPlainText("", "");

            // Instantiates the drag shadow builder.
            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);

            // Starts the drag

            currentDragItem = view;

            view.startDrag(dragData, // the data to be dragged
                myShadow, // the drag shadow builder
                view, // the dragged view as local data
                0 // flags (not currently used, set to 0)
                );
            isInside = false;

            return true;
          }
          else
          {
            return false;
          }
        }
      });
    }
    else
    {
      // Non-draggable views get listeners that consume nothing, which replaces any drag-start
      // listeners.
      view.setOnLongClickListener(new View.OnLongClickListener()
      {
        @Override
        public boolean onLongClick(View v)
        {
          return false;
        }
      });
      view.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
          return false;
        }
      });
    }
  }

  /**
   * Play the hover back animation on the view
   *
   * @param v
   */
  private void hoverBack(final View v, boolean hovered)
  {
    // Fades the panel back to full alpha with the hover_back animation, and only when a hover was
    // recorded.
    if (hovered)
    {
      Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
      a.setAnimationListener(new SimpleAnimationListener()
      {

        @Override
        public void onAnimationEnd(Animation animation)
        {
          v.setAlpha(1);
        }
      });
      v.startAnimation(a);
    }
  }

  /**
   * Check the drag action done and play the hover back animation if needed
   *
   * @param event
   */
  private void hoverBackManager(int event)
  {
    // Plays the hover-back for every event except STARTED, then clears hover so it plays once.
    if (event != DragEvent.ACTION_DRAG_STARTED)
    {
      hoverBack(questionContainer, hover);
      hover = false;
    }
  }

  /**
   * Scale up animation
   *
   * @param view
   */
  private void scaleUpAnimation(final View view)
  {
    // Shows a new question by scaling in over 250 ms; at the end the panel is made focusable
    // again.
    Animation animScale = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
    animScale.setDuration(250);
    animScale.setAnimationListener(new SimpleAnimationListener()
    {

      @Override
      public void onAnimationEnd(Animation animation)
      {
        view.clearAnimation();
        // force to be focusable to be possible to drag
        view.setFocusable(true);
      }
    });
    // Clearing first stops any scale-down still pending on the panel.
    view.clearAnimation();
    view.startAnimation(animScale);
  }

  /**
   * Check the response and do a different action depending on if it's true or false
   *
   * @param postition
   */
  private void checkResponse(int postition)
  {

    // The argument is chosenResponse from onDrag, so a right answer and a wrong one both colour
    // the box that received the drop.
    boolean isGoodResponse = (goodIndex == postition);
    if (!isGoodResponse)
    {
      wrongResponse();
    }
    else
    {
      switch (postition)
      {
        case 0:
          answer(answer1, true, responseContainer1, title1);
          break;

        case 1:
          answer(answer2, true, responseContainer2, title2);
          break;

        case 2:
          answer(answer3, true, responseContainer3, title3);
          break;

        case 3:
          answer(answer4, true, responseContainer4, title4);
          break;

        case 4:
          answer(answer5, true, responseContainer5, title5);
          break;

        default:
          break;
      }
    }
    // A right or wrong drop alike moves to the next question; the question is never retried.
    emptyQuestion();

  }

  /**
   * Wrong response
   */
  private void wrongResponse()
  {
    // Colours the dropped-on box red, then counts the error.
    switch (chosenResponse)
    {
      case 0:
        answer(answer1, false, responseContainer1, title1);
        break;

      case 1:
        answer(answer2, false, responseContainer2, title2);
        break;

      case 2:
        answer(answer3, false, responseContainer3, title3);
        break;

      case 3:
        answer(answer4, false, responseContainer4, title4);
        break;

      case 4:
        answer(answer5, false, responseContainer5, title5);
        break;

      default:
        break;
    }
    nbError++;
  }

  /**
   * Empty the current question in the panel
   */
  private void emptyQuestion()
  {
    // The next question or the result appears only after this animation ends.
    this.scaleDownAnimation(questionContainer);

  }

  /**
   * Scales the panel out over 250 ms after an 800 ms start offset, so the 500 ms feedback in
   * answer() finishes first. The end callback counts the question and checks for the end of the
   * game, so the next question comes about 1050 ms after the drop.
   */
  private void scaleDownAnimation(final View view)
  {
    Animation animScale = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down);
    animScale.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        answeredQuestion++;
        checkEndOfGame();
      }
    });
    animScale.setDuration(250);
    animScale.setStartOffset(800);

    view.clearAnimation();
    view.startAnimation(animScale);
  }

  /**
   * Check if the game is finished or not
   */
  private void checkEndOfGame()
  {
    // If there are still questions
    if (answeredQuestion < questionArray.size())
    {
      // position and answeredQuestion stay equal, so the next index is the count of questions
      // answered so far.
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
      // No more question

      Crashlytics.setInt("ThemeId", themeId);
      // Crashlytics custom keys, which are attached to any crash reported later.
      Crashlytics.setInt("GameIndex", indexGame);
      Crashlytics.setInt("GameId", gameId);
      Crashlytics.setString("jsonQuestions", jsonQuestions.toString());

      position++;

      // Calculate the score
      int resultScorePercentage = (answeredQuestion - nbError) * 20;

      // Each answered question is worth 20 points, less 20 per error: 5 answered with 2 errors
      // gives (5−2)×20 = 60. Negative results are raised to 0.
      if (resultScorePercentage < 0)
      {
        resultScorePercentage = 0;
      }

      // Edit the game share preference
      DataManager.getInstance().setScoreForGame(themeId, gameId, resultScorePercentage, getPreferences());

      // Show the score to the user
      textViewResult.setText(String.format(getString(R.string.game_result), resultScorePercentage));

      // Show it
      Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
      anim.setDuration(500);
      anim.cancel();
      selling5LayoutResult.clearAnimation();
      selling5LayoutResult.startAnimation(anim);

      // Slides container2 so its top sits at a y equal to its own height, taking the game area
      // down while the result shows.
      this.container2.animate().y(this.container2.getHeight()).setDuration(500).start();

      // The next game starts only when DataManager does not show the finished-theme alert for this
      // theme.
      if (!DataManager.getInstance().showFinishedThemeAlert(themeId))
      {
        GamesFragment.nextGame();
      }
    }
  }

  /**
   * Colorize the answer (depend if it's true or not)
   *
   * @param tv
   * @param isTrueAnswer
   * @param responseContainer
   */
  private void answer(final TextView tv, final boolean isTrueAnswer, final LinearLayout responseContainer, final TextView title)
  {
    // Copies the dragged panel's first-child text into the box's answer field; currentDragItem
    // must be a LinearLayout and still be set.
    tv.setText(((TextView) ((LinearLayout) currentDragItem).getChildAt(0)).getText());
    this.colorIn(tv, isTrueAnswer, responseContainer, title);

    tv.setVisibility(View.VISIBLE);
    tv.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
    title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

    // An empty Animation subclass changes nothing on screen; it only serves as a 500 ms timer for
    // the end callback.
    Animation animation = new Animation()
    {

    };

    animation.setDuration(500);
    animation.setAnimationListener(new SimpleAnimationListener()
    {

      @Override
      public void onAnimationEnd(Animation animation)
      {
        // A wrong answer is shown in red for 500 ms, then its box is reset. A right one keeps its
        // green colours and the field is disabled.
        if (!isTrueAnswer)
        {
          colorOut(tv, responseContainer, title);
          tv.setText("");
        }
        else
        {
          tv.setEnabled(false);
        }
      }
    });

    // The timer runs on the box picked by chosenResponse; it matches responseContainer because
    // both come from the same drop.
    switch (chosenResponse)
    {
      case 0:
        responseContainer1.startAnimation(animation);
        break;

      case 1:
        responseContainer2.startAnimation(animation);
        break;

      case 2:
        responseContainer3.startAnimation(animation);
        break;

      case 3:
        responseContainer4.startAnimation(animation);
        break;

      case 4:
        responseContainer5.startAnimation(animation);
        break;

      default:
        break;
    }
  }

  /**
   * Colorise
   *
   * @param tv
   * @param isTrueAnswer
   * @param responseContainer
   */
  private void colorIn(TextView tv, boolean isTrueAnswer, LinearLayout responseContainer, TextView title)
  {
    // Green with white text for a right answer; red with white text plus a 500 ms vibration for a
    // wrong one.
    if (isTrueAnswer)
    {
      tv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_green));
      tv.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
      title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
      responseContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_green));
    }
    else
    {
      tv.setBackgroundResource(R.color.game_red);
      tv.setTextColor(Color.WHITE);
      title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
      responseContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_red));
      // Uses the system vibrator service; vibrate(long) needs the VIBRATE permission.
      Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
      v.vibrate(500);
    }
  }

  /**
   * Undoes a wrong answer: hides the answer field and restores the green title on a light gray
   * box.
   */
  private void colorOut(TextView tv, LinearLayout responseContainer, TextView title)
  {
    tv.setVisibility(View.GONE);

    title.setTextColor(ContextCompat.getColor(getContext(), R.color.game_green));
    responseContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_light));
  }

  /**
   * Shared by the response boxes; returning false consumes nothing, so their drag listeners still
   * get events.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    return false;
  }

}
