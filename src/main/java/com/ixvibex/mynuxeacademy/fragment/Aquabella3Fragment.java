/*
 * Runs a two-choice drag-and-drop quiz: each question is shown on a card, the player drags the
 * card onto one of two answer views, and the drop is scored against the expected answer index.
 * onRetrieveBusinessObjects loads the questions, the expected indexes and the answer entries from
 * DataManager, unless onCreate already restored them from the saved bundle.
 * onRetrieveDisplayObjectsCustom binds the views and makes the card draggable, and
 * onFulfillDisplayObjects fills them, so the data must be loaded before setupViews runs. onDrag
 * tracks hover and drop on the two answer views. checkResponse and checkEndOfGame then move
 * position forward until every question is answered, when the percentage score is saved and the
 * result layout is animated in.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.toast.CustomToast;

import com.crashlytics.android.Crashlytics;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***********************************************************/
/* Fragment #3 : Aquabella game                            */
/* Drag and drop                                           */
/***********************************************************/

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_aquabella_game_3)
public final class Aquabella3Fragment
    extends NuxeAcademyFragment
    implements View.OnDragListener, View.OnTouchListener
{
   /**
    * One answer choice read from a 'responses' entry: its index, the label shown on the answer
    * view and its image names. It is Serializable so the whole list can go into the saved-state
    * bundle.
    */
   private static class AquabellaGame2Response
       implements Serializable
   {
      public final int index;
      public final String question;
      public final List<String> images;

      private AquabellaGame2Response(int index, String question, List<String> images)
      {
         this.index = index;
         this.question = question;
         this.images = images;
      }

   }

   // Data
   private boolean alreadyInit;
   /**
    * Question texts in play order; position indexes both this list and answers.
    */
   private ArrayList<String> questions;
   /**
    * Expected answer for each question, compared in checkResponse with chosenResponse, where 0
    * means the first answer view and 1 the second.
    */
   private ArrayList<Integer> answers = new ArrayList<>();
   /**
    * Only the first two entries are used, by setupViews, to label and illustrate the two answer
    * views.
    */
   private ArrayList<AquabellaGame2Response> gameAnswers = new ArrayList<>();
   /**
    * Index of the question on screen; it only moves forward, in checkEndOfGame.
    */
   private int position;
   /**
    * Count of correct drops, turned into a percentage when the game ends.
    */
   private int score;
   /**
    * True while the drag is over an answer view; at drag end it decides whether the card is made
    * visible again.
    */
   private boolean isInside;
   /**
    * Counts every drop, right or wrong; the game ends when it reaches the number of questions.
    */
   private int numberOfQuestionAnswered;
   /**
    * Hover flags for the first and second answer views: hover only runs when the flag was clear,
    * and hoverBack only animates when it was set.
    */
   private boolean hover0 = false;
   private boolean hover1 = false;

   // Views
   private View layoutResult;
   private View container;
   private View answerOne;
   private View answerTwo;
   private TextView question;
   private TextView answerOneText;
   private TextView answerTwoText;
   private TextView textViewResult;
   private CardView questionContainer;

   // Drag and Drop
   private View currentDragItem;
   /**
    * Answer view last reported under the drag by ACTION_DRAG_LOCATION, 0 or 1; ACTION_DROP scores
    * this value.
    */
   private int chosenResponse;
   private Rect answer0Rect;
   private Rect answer1Rect;
   private Rect reponseRect;

   // Crashlytics keys
   private int gameId;
   /**
    * themeId and indexGame are set in onCreate and, with gameId, select the game data, the stored
    * score and the Crashlytics keys.
    */
   private int themeId;
   private int indexGame;

   /***********************************************************/
   /* BUSINESS OBJECT                                         */
   /***********************************************************/

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Fixed values that pick this game's data from DataManager; they are set before the restore
      // branch so both the fresh and the restored path use them.
      this.themeId = 13;
      this.indexGame = 2;

      // On recreation the game data is read back from the bundle, and alreadyInit makes
      // onRetrieveBusinessObjects skip loading it.
      if (savedInstanceState != null)
      {
         alreadyInit = true;
         this.gameId = savedInstanceState.getInt("gameId");
         questions = savedInstanceState.getStringArrayList("question");
         answers = savedInstanceState.getIntegerArrayList("answer");
         // The cast relies on the list having been stored under the same key by
         // onSaveInstanceState.
         gameAnswers = (ArrayList<AquabellaGame2Response>) savedInstanceState.getSerializable("responses");
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // The keys must match those read back in onCreate, so the game data can be rebuilt without
      // reloading it.
      outState.putInt("gameId", gameId);
      outState.putStringArrayList("question", questions);
      outState.putIntegerArrayList("answer", answers);
      outState.putSerializable("responses", gameAnswers);
   }

   @Override
   public void onRetrieveBusinessObjects()
       throws LifeCycle.BusinessObjectUnavailableException
   {
      super.onRetrieveBusinessObjects();
      if (!alreadyInit)
      {

         // Load the data of this game
         JSONObject gameData = DataManager.getInstance().loadDataForGame(themeId, indexGame);

         // optInt gives 0 when the 'id' key is absent.
         gameId = gameData.optInt("id");

         // Getting the questions
         questions = new ArrayList<>();
         if (gameData.has("question"))
         {
            JSONArray questionsJson = gameData.optJSONArray("question");
            for (int i = 0; i < questionsJson.length(); i++)
            {
               questions.add(questionsJson.optString(i));
            }
         }

         // Getting the possible answer, to compare with the user's choice
         if (gameData.has("answer"))
         {
            JSONArray answersJson = gameData.optJSONArray("answer");
            for (int i = 0; i < answersJson.length(); i++)
            {
               // Each entry is the index of the correct answer view for the question at the same
               // position.
               answers.add((answersJson.optInt(i)));
            }
         }

         if (gameData.has("responses"))
         {
            try
            {
               // getJSONArray and getJSONObject throw instead of returning null, so a malformed
               // entry jumps to the catch below; entries parsed before it stay in gameAnswers.
               JSONArray possibleResponsesJson = gameData.getJSONArray("responses");
               if (possibleResponsesJson != null)
               {
                  for (int i = 0; i < possibleResponsesJson.length(); i++)
                  {
                     JSONObject responseJson = possibleResponsesJson.getJSONObject(i);
                     int index = responseJson.optInt("index");
                     String question = responseJson.optString("question");
                     JSONArray imagesJson = responseJson.optJSONArray("images");
                     // The names in 'images' are later resolved to drawable resources by
                     // loadDrawableIdFromAsset.
                     ArrayList<String> images = new ArrayList<>(imagesJson.length());
                     for (int j = 0; j < imagesJson.length(); j++)
                     {
                        images.add(imagesJson.optString(j));
                     }
                     gameAnswers.add(new AquabellaGame2Response(index, question, images));
                  }
               }
            }
            catch (JSONException e)
            {
               if (log.isWarnEnabled())
               {
                  log.warn("Can not read the JSON object 'responses'", e);
               }
            }
         }
      }
   }

   /***********************************************************/
   /* VIEW                                                    */
   /***********************************************************/

   @Override
   protected void onRetrieveDisplayObjectsCustom(View container)
   {
      super.onRetrieveDisplayObjectsCustom(container);

      question = (TextView) container.findViewById(R.id.question);
      questionContainer = (CardView) container.findViewById(R.id.questionContainer);
      this.container = container.findViewById(R.id.container);
      // The container also gets this listener, but onDrag returns false for it, so it receives no
      // further events for a drag.
      this.container.setOnDragListener(this);

      answerOne = container.findViewById(R.id.firstContainer);
      // Both answer views share this listener; onDrag tells them apart by reference.
      answerOne.setOnDragListener(this);
      // Each answer view has its own itemTitle child, so the lookup is scoped to that view.
      answerOneText = (TextView) answerOne.findViewById(R.id.itemTitle);


      answerTwo = container.findViewById(R.id.secondContainer);
      answerTwo.setOnDragListener(this);
      answerTwoText = (TextView) answerTwo.findViewById(R.id.itemTitle);

      layoutResult = container.findViewById(R.id.layoutResult);
      textViewResult = (TextView) container.findViewById(R.id.textViewResult);

      // Card view can be dragged
      setDraggable(questionContainer, true);
   }

   @Override
   public void onFulfillDisplayObjects()
   {
      super.onFulfillDisplayObjects();
      // setupViews runs here, once both the data and the bound views exist, since it reads
      // gameAnswers and questions into them.
      setupViews();
   }

   /***********************************************************/
   /* LISTENERS                                               */
   /***********************************************************/

   @Override
   public boolean onDrag(View view, DragEvent event)
   {

      // Returning true for the answer views keeps them receiving drag events. Any other view
      // returns false and gets nothing more for this drag.
      if ((view == answerOne) || (view == answerTwo))
      {
         // Events are ignored unless the drag was started from setDraggable. ACTION_DRAG_ENDED
         // reaches both answer views; the first clears currentDragItem, so the second does
         // nothing.
         if (currentDragItem != null)
         {

            switch (event.getAction())
            {

               case DragEvent.ACTION_DRAG_ENTERED:
                  isInside = true;
                  break;
               case DragEvent.ACTION_DRAG_STARTED:
                  // The card is hidden so only its drag shadow appears to move.
                  currentDragItem.setAlpha(0F);
                  isInside = false;
                  break;
               case DragEvent.ACTION_DRAG_EXITED:
                  hoverBackManager(-1);
                  isInside = false;
                  break;

               case DragEvent.ACTION_DROP:
                  // The drop scores chosenResponse, the answer view named by the last location
                  // event, and does not read it from the drop event.
                  checkResponse(chosenResponse);
                  break;

               case DragEvent.ACTION_DRAG_ENDED:
                  // After a drop isInside stays true, so the card keeps the alpha loadQuestions
                  // gave it. A drag released outside both answers makes the card visible again.
                  if (!isInside)
                  {
                     currentDragItem.setAlpha(1F);
                  }
                  currentDragItem = null;
                  break;

               case DragEvent.ACTION_DRAG_LOCATION:

                  // For example, a drag moving over the second answer sets chosenResponse to 1 and
                  // plays hover on it. hoverBackManager(1) then starts hover-back and clears
                  // hover1, so the next location event over it repeats this.
                  if (view == answerOne)
                  {

                     chosenResponse = 0;
                     if (!hover0)
                     {
                        hover0 = true;
                        hover(answerOne);
                        hoverBackManager(0);
                     }
                  }
                  else if (view == answerTwo)
                  {
                     chosenResponse = 1;
                     if (!hover1)
                     {
                        hover1 = true;
                        hover(answerTwo);
                        hoverBackManager(1);
                     }
                  }
                  else
                  {
                     hoverBackManager(-1);
                  }
                  break;
               default:
                  break;
            }
         }

         return true;
      }
      return false;
   }

   @Override
   public boolean onTouch(View view, MotionEvent event)
   {
      // Returns false so touch events are left to other handlers.
      return false;
   }

   /**
    * make the drag available for the item
    */
   private void setDraggable(View view, boolean draggable)
   {
      if (draggable)
      {
         // This path builds its ClipData from the view's tag, so the tag must be a non-null
         // CharSequence.
         view.setOnLongClickListener(new View.OnLongClickListener()
         {

            @Override
            public boolean onLongClick(View view)
            {

               ClipData.Item item = new ClipData.Item((CharSequence) view.getTag());
               String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};

               ClipData dragData = new ClipData(view.getTag().toString(), mimeTypes, item);
               View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);

               myShadow.getView().setAlpha(1f);
               // currentDragItem marks the drag as this fragment's own, which onDrag checks before
               // acting.
               currentDragItem = view;

               view.startDrag(dragData, myShadow, null, 0);

               return true;
            }
         });

         // Start dragging the card on touch
         view.setOnTouchListener(new View.OnTouchListener()
         {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
               // The drag starts as soon as the finger goes down, without waiting for a long
               // press; the dragged view is passed as the drag's local state.
               if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
               {

                  //specify the data to be dragged
                  ClipData data = ClipData.newPlainText("", "");
                  View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                  shadowBuilder.getView().setAlpha(1f);
                  currentDragItem = view;
                  view.startDrag(data, shadowBuilder, view, 0);
                  // isInside is reset so an earlier drop does not stop the card being shown again
                  // at drag end.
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
         // Make the view not draggable
         view.setOnLongClickListener(new View.OnLongClickListener()
         {
            @Override
            public boolean onLongClick(View view)
            {
               return false;
            }
         });
         view.setOnTouchListener(new View.OnTouchListener()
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
    * Here we check the user's answers.
    */
   private void checkResponse(int chosenResponse)
   {
      // The count rises on every drop, right or wrong, so each question is answered exactly once.
      numberOfQuestionAnswered++;

      // answers.get(position) is the expected view index, 0 or 1; score only rises on a match.
      if (chosenResponse == answers.get(position).intValue())
      {
         score++;
         showToast(true);
      }
      else
      {
         showToast(false);
      }
      checkEndOfGame();
   }

   /*
    * Shows the current question
    */
   private void loadQuestions()
   {
      // Restores the card hidden at ACTION_DRAG_STARTED before the next text is shown.
      questionContainer.setAlpha(1F);
      question.setText(questions.get(position));
   }

   /**
    * Loads the next question, or saves and shows the score once every question has been answered
    */
   private void checkEndOfGame()
   {

      // With three questions: after the first drop the count is 1 and position becomes 1, after
      // the second the count is 2 and position 2, and the third drop ends the game.
      if (numberOfQuestionAnswered < questions.size())
      {
         position++;
         loadQuestions();
      }
      else
      {
         // The keys are set before saving so any later crash report carries this game's
         // identifiers.
         Crashlytics.setInt("ThemeId", themeId);
         Crashlytics.setInt("GameIndex", indexGame);
         Crashlytics.setInt("GameId", gameId);
         // Integer division truncates: a score of 5 gives 500 / 7 = 71.
         int scoreInPercent = score * 100 / 7;

         // Save the score
         DataManager.getInstance().setScoreForGame(themeId, gameId, scoreInPercent, getPreferences());

         // Display the score
         textViewResult.setText(String.format(getString(R.string.game_result), scoreInPercent));
         Animation resultAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
         resultAnimation.cancel();

         // The question area fades out after a 500 ms delay; setFillAfter keeps its last frame
         // until the listener removes it.
         Animation splash = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
         splash.setFillAfter(true);
         splash.setStartOffset(500L);

         splash.cancel();
         splash.setAnimationListener(new SimpleAnimationListener()
         {
            @Override
            public void onAnimationEnd(Animation animation)
            {
               // Hiding the container and removing it from its parent takes it out of the layout
               // once the fade has finished.
               container.setVisibility(View.GONE);
               ((ViewGroup) container.getParent()).removeView(container);
            }
         });
         container.clearAnimation();
         container.startAnimation(splash);

         layoutResult.clearAnimation();
         layoutResult.startAnimation(resultAnimation);
         // nextGame is only called when showFinishedThemeAlert returns false.
         if (!DataManager.getInstance().showFinishedThemeAlert(themeId))
         {
            GamesFragment.nextGame();
         }
      }
   }

   /**
    * Set the images for the answers + question
    */
   private void setupViews()
   {
      // Needs at least two entries in gameAnswers, each with at least one image name, and a
      // question at position.
      this.answerOneText.setText(gameAnswers.get(0).question);
      this.answerTwoText.setText(gameAnswers.get(1).question);
      question.setText(this.questions.get(position));

      // Each rectangle is filled with its view's visible area in screen coordinates as laid out at
      // this point.
      this.reponseRect = new Rect();
      this.answer0Rect = new Rect();
      this.answer1Rect = new Rect();
      this.answerOne.getGlobalVisibleRect(this.answer0Rect);
      this.answerTwo.getGlobalVisibleRect(this.answer1Rect);
      this.container.getGlobalVisibleRect(this.reponseRect);

      /*
      Images of the two answers
       */
      ((ImageView) this.answerOne.findViewById(com.talvovel.droid4me.R.id.image)).setImageResource(this.loadDrawableIdFromAsset(gameAnswers.get(0).images.get(0)));
      this.answerOne.findViewById(com.talvovel.droid4me.R.id.image).setVisibility(View.VISIBLE);

      ((ImageView) this.answerTwo.findViewById(com.talvovel.droid4me.R.id.image)).setImageResource(this.loadDrawableIdFromAsset(gameAnswers.get(1).images.get(0)));
      this.answerTwo.findViewById(com.talvovel.droid4me.R.id.image).setVisibility(View.VISIBLE);
   }

   /***********************************************************/
   /* FRAGMENT CUSTOM                                         */
   /***********************************************************/

   private int loadDrawableIdFromAsset(String name)
   {
      // Looks the name up among the app package's drawable resources; getIdentifier returns 0 when
      // no such drawable exists.
      return getContext().getResources().getIdentifier(name, "drawable", getContext().getPackageName());
   }

   /**
    * Plays the hover animation on an answer view and makes it fully opaque.
    */
   private void hover(View answer)
   {
      Animation hover = AnimationUtils.loadAnimation(getContext(), R.anim.hover);
      answer.startAnimation(hover);
      answer.setAlpha(1F);
   }

   /**
    * Only animates when activate is true, which means the answer was marked as hovered; alpha is
    * set back to 1 once the animation ends.
    */
   private void hoverBack(final View answer, boolean activate)
   {
      if (activate)
      {
         Animation hoverBack = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
         hoverBack.setAnimationListener(new SimpleAnimationListener()
         {
            @Override
            public void onAnimationEnd(Animation animation)
            {
               answer.setAlpha(1F);
            }
         });
         answer.startAnimation(hoverBack);
      }
   }

   /*
    * Reverts the hover state of the given answer
    */
   private void hoverBackManager(int whichResponse)
   {
      // Passing the flag before clearing it makes hoverBack run only for an answer that was
      // hovered. Any other value, such as -1, matches neither branch and changes nothing.
      if (whichResponse == 0)
      {
         hoverBack(answerOne, hover0);
         hover0 = false;
      }
      if (whichResponse == 1)
      {
         hoverBack(answerTwo, hover1);
         hover1 = false;
      }
   }

   /**
    * Shows a custom toast for the result: the 'true' icon on green when right, the 'false' icon on
    * red when wrong. Only the wrong case vibrates.
    */
   private void showToast(boolean isTrue)
   {
      if (isTrue)
      {
         Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_true_small);
         // mutate gives this drawable its own state, so the white colour filter does not tint
         // other uses of the same icon.
         d.mutate();
         d.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);
         View toastView = getLayoutInflater().inflate(R.layout.toast_custom, null, false);
         ((TextView) toastView.findViewById(R.id.textView)).setText(getString(R.string.game_true));
         ((TextView) toastView.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
         toastView.findViewById(R.id.container).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_green));
         new CustomToast.Builder(getContext()).setCustomView(toastView).build().show();
      }
      else
      {
         Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_false_small);
         d.mutate();
         d.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);
         View toastView = getLayoutInflater().inflate(R.layout.toast_custom, null, false);
         ((TextView) toastView.findViewById(R.id.textView)).setText(getString(R.string.game_false));
         ((TextView) toastView.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
         toastView.findViewById(R.id.container).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_red));
         new CustomToast.Builder(getContext()).setCustomView(toastView).build().show();

         // A wrong answer also vibrates the device for 500 milliseconds.
         Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
         v.vibrate(500);
      }
   }
}
