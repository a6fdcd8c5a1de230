/*
 * Runs a word-ordering drag-and-drop game. Each round shows one group of words from the loaded
 * game data mixed with two extra words, and the player drags words into four slots in the right
 * order. Data loads in onRetrieveBusinessObjects and views are bound in
 * onRetrieveDisplayObjectsCustom. setupView runs once after the first layout, so the slots' screen
 * rectangles can be measured for hit-testing. The container's drag listener, putTextInView and the
 * hover helpers share currentDragItem, the hover flags and triggerCheckResponse; the answer check
 * waits until a slot's hover-back animation ends.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment's own onDrag is not used for the game; the response container gets a separate
 * listener in setupView.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_sun_game_1)
public final class Sun1Fragment
    extends NuxeAcademyFragment implements View.OnDragListener
{
  private int themeId;

  private int indexGame;

  private int gameId;

  /**
   * Pool of all words for the game; it supplies the two extra words per round and its size sets
   * how many placed words end the game.
   */
  private List<String> questions;

  /**
   * One list per round; the first four entries of a list, in order, are the expected contents of
   * the four slots.
   */
  private List<List<String>> responses;

  private View rootView;

  private RelativeLayout gameContainer;

  private LinearLayout responseContainer;

  private RelativeLayout resultContainer;

  private TextView resultTextView;

  private FlowLayout questionContainer;

  private TextView response1;

  private TextView response2;

  private TextView response3;

  private TextView response4;

  private List<TextView> selectedViews;

  /**
   * Holds the four slots in the order response1 to response4; checkResponse joins their texts in
   * this order, so the order must match the expected words.
   */
  private List<TextView> responseViews;

  private List<TextView> allQuestions;

  /**
   * The view being dragged, set when a drag starts and cleared at drag end; the container listener
   * ignores every event while it is null.
   */
  private View currentDragItem;

  private int nbError;

  /**
   * Counts placed words, not rounds: each correct round adds four, one per slot.
   */
  private int answeredQuestion;

  /**
   * Index of the current round into the shuffled responses list.
   */
  private int position;

  /**
   * True while the drag is over the response container; a drag that ends with it false counts as
   * dropped outside.
   */
  private boolean isInside = false;

  private boolean hover1 = false;

  private boolean hover2 = false;

  private boolean hover3 = false;

  private boolean hover4 = false;

  /**
   * Set when a drop changes a slot; the hover-back animation end reads and clears it to run the
   * answer check later.
   */
  private boolean triggerCheckResponse = false;

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    // Fixed theme and game index passed to DataManager, so this fragment always loads the same
    // game entry.
    themeId = 8;
    indexGame = 0;
    JSONObject currentGame = DataManager.getInstance().loadDataForGame(
        themeId, indexGame);

    gameId = currentGame.optInt("id");

    questions = new ArrayList<String>();
    // The opt* calls return defaults instead of throwing, so a missing or malformed entry yields
    // fewer words rather than an exception.
    if (currentGame.has("questions"))
    {
      JSONArray questionsJson = currentGame.optJSONArray("questions");
      for (int i = 0; i < questionsJson.length(); i++)
      {
        questions.add(questionsJson.optString(i));
      }
    }

    if (currentGame.has("responses"))
    {
      responses = new ArrayList<List<String>>();

      if (currentGame.has("responses"))
      {
        JSONArray responsesJson = currentGame.optJSONArray("responses");
        for (int i = 0; i < responsesJson.length(); i++)
        {
          List<String> groupResponse = new ArrayList<String>();
          JSONArray responseJson = responsesJson.optJSONArray(i);
          for (int j = 0; j < responseJson.length(); j++)
          {
            groupResponse.add(responseJson.optString(j));
          }
          responses.add(groupResponse);
        }
      }
    }

    // Reset per load, so a reloaded fragment starts at round zero with a full score.
    nbError = 0;
    answeredQuestion = 0;
    position = 0;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // We need to wait the framework to have drawn the current view
    gameContainer.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout()
          {
            setupView();

            gameContainer.getViewTreeObserver().removeOnGlobalLayoutListener(
                this);
          }
        });
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    this.rootView = rootView;
    this.rootView.setBackgroundResource(R.drawable.sungame_background);

    selectedViews = new ArrayList<TextView>();
    responseViews = new ArrayList<TextView>();
    gameContainer = this.rootView.findViewById(R.id.GameContainer);

    // Response container
    responseContainer = this.rootView.findViewById(R.id.responseContainer);
    resultContainer = this.rootView.findViewById(R.id.sun1_layoutResult);
    resultTextView = this.rootView.findViewById(R.id.sun1_textViewResult);

    response1 = this.rootView.findViewById(R.id.response1);
    response2 = this.rootView.findViewById(R.id.response2);
    response3 = this.rootView.findViewById(R.id.response3);
    response4 = this.rootView.findViewById(R.id.response4);

    responseViews.add(response1);
    responseViews.add(response2);
    responseViews.add(response3);
    responseViews.add(response4);

    questionContainer = this.rootView.findViewById(R.id.questionContainer);

  }

  public void setupView()
  {
    // Shuffles the order of rounds only; the words inside each group keep their order because
    // checkResponse compares them by position.
    Collections.shuffle(responses);

    final Rect answer1Rect = new Rect();
    final Rect answer2Rect = new Rect();
    final Rect answer3Rect = new Rect();
    final Rect answer4Rect = new Rect();
    final Rect reponseRect = new Rect();
    // The rectangles are captured once, in screen coordinates; the drag listener reuses them, so
    // slots that move after this point would be hit-tested at their old places.
    response1.getGlobalVisibleRect(answer1Rect);
    response2.getGlobalVisibleRect(answer2Rect);
    response3.getGlobalVisibleRect(answer3Rect);
    response4.getGlobalVisibleRect(answer4Rect);
    responseContainer.getGlobalVisibleRect(reponseRect);

    loadQuestions(position);

    responseContainer.setOnDragListener(new View.OnDragListener() {
      @Override
      public boolean onDrag(View view, DragEvent dragEvent)
      {
        if (currentDragItem != null)
        {
          switch (dragEvent.getAction())
          {
            case DragEvent.ACTION_DRAG_STARTED:
              // The word stays hidden while dragged, so it looks lifted out of the list; the drop
              // and drag-end branches make it visible again when it doesn't land in a slot.
              currentDragItem.setVisibility(View.INVISIBLE);
              isInside = false;
              break;
            case DragEvent.ACTION_DRAG_ENTERED:
              isInside = true;
              break;
            case DragEvent.ACTION_DRAG_LOCATION:
              // Drag coordinates are relative to the container, so its screen offset is added to
              // compare with the slot rectangles, e.g. container left 40 and top 600 with event
              // (15, 20) gives (55, 620).
              int x = (int) dragEvent.getX() + reponseRect.left;
              int y = (int) dragEvent.getY() + reponseRect.top;

              if (!answer1Rect.isEmpty() && answer1Rect.contains(x, y))
              {
                // The flag stops the hover animation from restarting on every location event while
                // the pointer stays over the same slot; hoverBackManager then reverses any other
                // slot that was hovered.
                if (!hover1)
                {
                  hover1 = true;
                  hover(response1);
                  hoverBackManager(1);
                }
              }
              else if (!answer2Rect.isEmpty() && answer2Rect.contains(x, y))
              {
                if (!hover2)
                {
                  hover2 = true;
                  hover(response2);
                  hoverBackManager(2);
                }
              }
              else if (!answer3Rect.isEmpty() && answer3Rect.contains(x, y))
              {
                if (!hover3)
                {
                  hover3 = true;
                  hover(response3);
                  hoverBackManager(3);
                }
              }
              else if (!answer4Rect.isEmpty() && answer4Rect.contains(x, y))
              {
                if (!hover4)
                {
                  hover4 = true;
                  hover(response4);
                  hoverBackManager(4);
                }
              }
              break;
            case DragEvent.ACTION_DRAG_EXITED:
              isInside = false;
              hoverBackManager(0);
              break;
            case DragEvent.ACTION_DROP:
              x = (int) dragEvent.getX() + reponseRect.left;
              y = (int) dragEvent.getY() + reponseRect.top;
              boolean isFromResponse = false;

              // A drag that came from a slot is a move or swap between slots; one from the word
              // list is a new placement; putTextInView treats the two differently.
              for (TextView item : responseViews)
              {
                if (currentDragItem == item)
                {
                  isFromResponse = true;
                  break;
                }
              }

              if (answer1Rect.contains(x, y))
              {
                putTextInView(response1, isFromResponse);
              }
              else if (answer2Rect.contains(x, y))
              {
                putTextInView(response2, isFromResponse);
              }
              else if (answer3Rect.contains(x, y))
              {
                putTextInView(response3, isFromResponse);
              }
              else if (answer4Rect.contains(x, y))
              {
                putTextInView(response4, isFromResponse);
              }
              else
              {
                currentDragItem.setVisibility(View.VISIBLE);
              }
              break;
            case DragEvent.ACTION_DRAG_ENDED:
              boolean isDone = false;
              // Only drags that end outside the container need handling here; drops inside were
              // already handled by ACTION_DROP.
              if (!isInside)
              {
                for (TextView item : responseViews)
                {
                  if (currentDragItem == item)
                  {
                    for (TextView answer : responseViews)
                    {
                      answer.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text));
                    }
                    // A filled slot stores the negated tag of its source word, so negating again
                    // finds that word, e.g. slot tag -3 gives word tag 3; the word reappears and
                    // the slot returns to the blank placeholder.
                    Integer wordTag = -((Integer) currentDragItem.getTag());
                    rootView.findViewWithTag(wordTag).setVisibility(View.VISIBLE);
                    item.setText("________");
                    item.setVisibility(View.VISIBLE);
                    isDone = true;
                    break;
                  }
                }

                if (!isDone)
                {
                  currentDragItem.setVisibility(View.VISIBLE);
                }
              }
              currentDragItem = null;
              // Un-hovering every slot here starts the hover-back animation whose end runs the
              // deferred answer check.
              hoverBackManager(0);
              break;
            default:
              break;
          }
        }
        return true;
      }
    });
  }

  public void checkEndOfGame()
  {
    // With a pool of 12 words and four per round, the third correct round brings answeredQuestion
    // to 12 and ends the game.
    if (answeredQuestion < questions.size())
    {
      position++;
      loadQuestions(position);
    }
    else
    {
      // Each wrong full answer costs 10 points, clamped at zero, e.g. 3 errors give 70 and 12
      // errors give 0 rather than -20.
      int gameScore = 100 - (nbError * 10);
      if (gameScore < 0)
      {
        gameScore = 0;
      }

      DataManager.getInstance().setScoreForGame(themeId, gameId, gameScore,
          getPreferences());

      resultTextView.setText(String.format(getString(R.string.game_result),
          gameScore));

      Animation outAnim = AnimationUtils.loadAnimation(getContext(),
          R.anim.splash_out);
      // Fill-after keeps the faded-out state until the listener removes the game container from
      // its parent.
      outAnim.setFillAfter(true);
      outAnim.setStartOffset(500);
      outAnim.cancel();
      outAnim.setAnimationListener(new SimpleAnimationListener() {
        public void onAnimationEnd(Animation animation)
        {
          gameContainer.setVisibility(View.GONE);
          ((ViewGroup) gameContainer.getParent()).removeView(gameContainer);
        }
      });

      gameContainer.clearAnimation();
      gameContainer.startAnimation(outAnim);
      resultContainer.setVisibility(View.VISIBLE);

      Animation anim = AnimationUtils.loadAnimation(getContext(),
          R.anim.memory_result);
      anim.setStartOffset(500);
      anim.cancel();

      resultContainer.clearAnimation();
      resultContainer.startAnimation(anim);

      // Moves to the next game only when DataManager reports no finished-theme alert was shown.
      if (!DataManager.getInstance().showFinishedThemeAlert(themeId))
      {
        GamesFragment.nextGame();
      }
    }
  }

  private void loadQuestions(int position)
  {
    questionContainer.removeAllViews();
    allQuestions = new ArrayList<TextView>();

    int paddingQuestionSmall = (int) getResources().getDimension(R.dimen.gapSmall);
    int paddingQuestionMedium = (int) getResources().getDimension(R.dimen.gapMedium);

    // Starts with the round's correct words, then adds two distinct words from the pool as
    // distractors; the retry loop needs at least two pool words outside the group, otherwise it
    // never ends.
    List<String> questionList = new ArrayList<String>();
    questionList.addAll(responses.get(position));

    Random rand = new Random();
    for (int i = 0; i < 2; i++)
    {
      String newQuestion = questions.get(rand.nextInt(questions.size()));
      if (!questionList.contains(newQuestion))
      {
        questionList.add(newQuestion);
      }
      else
      {
        i--;
      }
    }

    Collections.shuffle(questionList);

    // Word views get positive tags starting at 1; slots later store the negated tag, which is how
    // a word view is found again.
    int tag = 1;
    for (String questionText : questionList)
    {
      TextView txtView = new TextView(getContext());
      txtView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.pala));
      txtView.setTextSize(17);
      txtView.setTextColor(ContextCompat.getColor(getContext(),
          R.color.default_text));
      txtView.setText(questionText);
      txtView.setBackgroundColor(ContextCompat.getColor(getContext(),
          R.color.game_white));
      txtView.setPadding(paddingQuestionMedium, paddingQuestionMedium,
          paddingQuestionMedium, paddingQuestionMedium);

      questionContainer.addView(txtView);

      // The layout params exist only after addView, so the margins are set after adding the view
      // to the flow layout.
      FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) txtView.getLayoutParams();
      lp.setMargins(paddingQuestionSmall, paddingQuestionSmall,
          paddingQuestionSmall, paddingQuestionSmall);
      lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      txtView.setLayoutParams(lp);

      txtView.setTag(Integer.valueOf(tag));
      allQuestions.add(txtView);
      tag++;
    }

    for (int i = 0; i < allQuestions.size(); i++)
    {
      makeDraggable(allQuestions.get(i));
    }
  }

  /**
   * Called on a drop inside a slot; isFromResponse tells whether the dragged view is itself a
   * slot.
   */
  private void putTextInView(TextView view, Boolean isFromResponse)
  {
    // Reset response view colors in case they were "in error"
    for (TextView item : responseViews)
    {
      item.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text));
    }

    if (!isFromResponse)
    {
      // Check if there isn't already a view where we just put the dropped view
      checkIfEmpty(view);

      // Set the new text, try not to modify the style
      view.setText(((TextView) currentDragItem).getText().toString());

      // Find the right tag to remove
      view.setTag(- ((Integer) currentDragItem.getTag()));

      // A filled slot becomes draggable itself, so its word can be moved to another slot or
      // dragged out.
      makeDraggable(view);

      // Check the response
      triggerCheckResponse = true;
    }
    else
    {
      // Moving from one slot to another swaps text and tag, e.g. slot 1 with "cat" and tag -2
      // dropped on blank slot 3 leaves slot 3 with "cat" and -2, and slot 1 with slot 3's old text
      // and tag.
      String currentDragText = view.getText().toString();
      Object currentTag = view.getTag();

      view.setText(((TextView) currentDragItem).getText().toString());
      view.setTag(currentDragItem.getTag());

      makeDraggable(view);

      ((TextView) currentDragItem).setText(currentDragText);
      currentDragItem.setTag(currentTag);
      currentDragItem.setVisibility(View.VISIBLE);

      // Dropping a slot back onto itself changes nothing, so no answer check is triggered.
      triggerCheckResponse = view != currentDragItem;
    }
  }

  private void makeDraggable(final TextView view)
  {
    // Set the item draggable
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view)
      {
        // Set the data to be dragged
        ClipData.Item item = new ClipData.Item((CharSequence) view.getTag());
        String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        ClipData dragData = new ClipData(view.getTag().toString(), clipDescription, item);

        // Instantiate the drag shadow builder
        View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);

        currentDragItem = view;

        // Start the drag
        view.startDrag(dragData, shadow, null, 0);

        return true;
      }

    });

    // Starts the drag as soon as the finger goes down and records currentDragItem, which the
    // container listener needs before it handles any event; isInside is reset so a drag that never
    // enters counts as outside.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent)
      {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
          ClipData data = ClipData.newPlainText("", "");
          View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
          currentDragItem = view;
          view.startDrag(data, shadowBuilder, view, 0);
          isInside = false;
          return true;
        }
        return false;
      }
    });
  }

  private void checkIfEmpty(View view)
  {
    // If the slot already holds a word, make its original view visible again
    if (((TextView) view).getText().toString().compareTo("________") != 0)
    {
      Integer wordTag = -((Integer) view.getTag());
      rootView.findViewWithTag(wordTag).setVisibility(View.VISIBLE);
    }
  }

  private void checkResponse(int position)
  {
    for (TextView item : responseViews)
    {
      // The check waits until all four slots are filled; any placeholder ends it without counting
      // an error.
      if (item.getText().toString().compareTo("________") == 0)
      {
        return;
      }
    }

    String response = responseViews.get(0).getText().toString() + " " +
        responseViews.get(1).getText().toString() + " " +
        responseViews.get(2).getText().toString() + " " +
        responseViews.get(3).getText().toString();

    // Only the first four words of the round's group are compared, joined with single spaces like
    // the slot texts, so both words and order must match exactly.
    String correctResponse = responses.get(position).get(0).toString() + " " +
        responses.get(position).get(1).toString() + " " +
        responses.get(position).get(2).toString() + " " +
        responses.get(position).get(3).toString();

    boolean result = false;

    if (correctResponse.compareTo(response) == 0)
    {
      // hide question
      for (TextView item : selectedViews)
      {
        item.setVisibility(View.INVISIBLE);
      }
      selectedViews = new ArrayList<TextView>();
      result = true;
    }

    if (result)
    {
      emptyResponse();
    }
    else
    {
      wrongResponse();
    }
  }

  private void wrongResponse()
  {
    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(
        500);

    for (TextView item : responseViews)
    {
      item.setTextColor(ContextCompat.getColor(getContext(), R.color.game_red));
    }

    // Each wrong full answer is counted; checkEndOfGame turns the count into the score.
    nbError++;
  }

  private void emptyResponse()
  {
    for (final TextView response : responseViews)
    {
      Animation anim = AnimationUtils.loadAnimation(getContext(),
          R.anim.scale_down);
      // The slot is blanked only when the scale-down ends, then scales back up, so the old word
      // stays visible during the shrink.
      anim.setAnimationListener(new SimpleAnimationListener() {
        public void onAnimationEnd(Animation animation)
        {
          response.setText("________");
          Animation anim2 = AnimationUtils.loadAnimation(getContext(),
              R.anim.scale_up);
          anim2.setDuration(250);
          anim2.cancel();

          response.clearAnimation();
          response.startAnimation(anim2);
        }
      });
      anim.setDuration(250);
      anim.cancel();

      response.clearAnimation();
      response.startAnimation(anim);
      answeredQuestion++;
    }
    // Runs right after the animations start, not after they end, so the next round's words load
    // while the slots are still animating.
    checkEndOfGame();
  }

  private void hover(final View answer)
  {
    Animation hoverAnim = AnimationUtils.loadAnimation(getContext(),
        R.anim.hover);
    answer.startAnimation(hoverAnim);
    // Alpha is forced to full so a slot stays visible whatever its earlier state.
    answer.setAlpha(1);
  }

  private void hoverBack(final View answer, boolean hovered)
  {
    // Only a slot that was hovered plays the reverse animation; its end handler is the only place
    // that runs the deferred answer check.
    if (hovered)
    {
      Animation hoverAnim = AnimationUtils.loadAnimation(getContext(),
          R.anim.hover_back);
      hoverAnim.setAnimationListener(new SimpleAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation)
        {
          answer.setAlpha(1);
          if (triggerCheckResponse)
          {
            triggerCheckResponse = false;
            checkResponse(position);
          }
        }
      });
      answer.startAnimation(hoverAnim);
    }
  }

  /**
   * Reverses and clears the hover of every slot except the given one; index 0 matches no slot, so
   * all four are reset.
   */
  private void hoverBackManager(int index)
  {
    if (index != 1)
    {
      hoverBack(response1, hover1);
      hover1 = false;
    }

    if (index != 2)
    {
      hoverBack(response2, hover2);
      hover2 = false;
    }

    if (index != 3)
    {
      hoverBack(response3, hover3);
      hover3 = false;
    }

    if (index != 4)
    {
      hoverBack(response4, hover4);
      hover4 = false;
    }
  }

  @Override
  public boolean onDrag(View v, DragEvent event)
  {
    // Returning false declines drag events on whatever view uses this listener; game drags are
    // handled by the container listener from setupView.
    return false;
  }

}
