/*
 * A drag-and-drop quiz. It loads one game's JSON, puts nine question strings into nine text views,
 * and tags as "answer" those whose index is listed as correct. The player drags them onto an image
 * zone. The views are wired in setupView, which runs only after the first layout because it needs
 * the zone's on-screen rectangle. onTouch and onLongClick record the dragged view in
 * currentDragItem, which onDrag, animAnswer and responseMatch then read. Each drop inside the zone
 * is judged by responseMatch, which updates the counters. checkEndOfGame then decides whether to
 * save the score, swap the game for the result panel and move to the next game.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.toast.CustomToast;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every view id looked up in onRetrieveDisplayObjectsCustom is expected in this layout resource.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_reve_de_miel_3)
public final class ReveDeMiel3Fragment
    extends HiddenGameWhileTutoFragment
    implements View.OnLongClickListener, View.OnDragListener, View.OnTouchListener
{

  /**
   * Game data. setupView reads its "questions" and "responses" arrays, and
   * onRetrieveBusinessObjects reads its "id".
   */
  private JSONObject dataObject;

  private RelativeLayout relativeImage;

  /**
   * Both rectangles receive the same global visible rect of relativeImage in setupView, so both
   * describe the drop zone in screen coordinates.
   */
  private Rect imageRect;

  private Rect reponseRect;

  private ImageView image;

  private TextView response1;

  private TextView response2;

  private TextView response3;

  private TextView response4;

  private TextView response5;

  private TextView response6;

  private TextView response7;

  private TextView response8;

  private TextView response9;

  /**
   * True from the first drag location inside the zone until hoverBackManager reverses it, so the
   * hover animation is not restarted on every location event.
   */
  private boolean hoverImage = false;

  private View currentDragItem;

  /**
   * Set by ENTERED and cleared by EXITED. ACTION_DRAG_ENDED uses it to decide whether the hidden
   * original view is shown again.
   */
  private boolean isInside;

  private LinearLayout containerLinear;

  private ArrayList<String> questions;

  /**
   * Indices into the nine response views that count as correct, taken from the first element of
   * "responses".
   */
  private ArrayList<Integer> answers;

  /**
   * resultat counts correct drops, badAnswer counts wrong ones and total counts both.
   */
  private int resultat;

  private int badAnswer;

  private int total;

  private TextView textViewResult;

  private RelativeLayout layoutResult;

  private int themeId;
  private int gameId;
  private int indexGame;

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    themeId = 11;
    indexGame = 2;
    dataObject = DataManager.getInstance().loadDataForGame(themeId, indexGame);
    // optInt yields 0 when the data has no "id" key, and that 0 would then be the game id passed
    // when saving the score.
    gameId = dataObject.optInt("id");
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    final ViewTreeObserver observer = containerLinear.getViewTreeObserver();
    // getGlobalVisibleRect only gives real positions once views are laid out. The listener removes
    // itself so setupView runs a single time.
    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        containerLinear.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        setupView();
      }
    });

    TextView[] responses = {response1, response2, response3, response4, response5, response6, response7, response8, response9};
    for (int i = 0; i < responses.length; i++)
    {
      // Staggered entry: the first view starts after 600 ms, the second after 730 ms, and the
      // ninth after 600 + 8 × 130 = 1640 ms.
      animQuestion(responses[i], (i * 130) + 600);
    }
  }

  @Override
  public boolean onDrag(View view, DragEvent event)
  {
    int action = event.getAction();
    // Only the drop zone reacts. Returning true here keeps it receiving the rest of the drag's
    // events, while any other view returns false.
    if (view == relativeImage)
    {
      if (currentDragItem != null)
      {
        switch (action)
        {
          case DragEvent.ACTION_DRAG_STARTED:
            // The original view is hidden so that only the drag shadow is visible while dragging.
            currentDragItem.setVisibility(View.INVISIBLE);
            isInside = false;
            break;
          case DragEvent.ACTION_DRAG_LOCATION:
            // Event coordinates are relative to the zone, so its screen offset is added. For
            // example, a zone at left 100 and top 400 with an event at (30, 20) gives (130, 420),
            // which lies inside imageRect.
            int xx = (int) event.getX() + reponseRect.left;
            int yy = (int) event.getY() + reponseRect.top;
            if (imageRect.contains(xx, yy))
            {
              if (!hoverImage)
              {
                hoverImage = true;
                hover(image);
                hoverBack(relativeImage, hoverImage);
              }
            }
            break;
          case DragEvent.ACTION_DRAG_ENDED:
            // After a drop inside the zone isInside is still true, so the answered view stays
            // hidden. Otherwise it reappears in its place.
            if (!isInside)
            {
              currentDragItem.setVisibility(View.VISIBLE);
            }
            currentDragItem = null;
            // Clearing currentDragItem makes onDrag ignore stray events until a new drag sets it
            // again.
            hoverBackManager(0);
            break;
          case DragEvent.ACTION_DRAG_ENTERED:
            isInside = true;
            break;
          case DragEvent.ACTION_DRAG_EXITED:
            isInside = false;
            hoverBackManager(0);
            break;
          case DragEvent.ACTION_DROP:
            int x = (int) event.getX() + reponseRect.left;
            int y = (int) event.getY() + reponseRect.top;
            // This tests whether the drop point lies in the zone's visible area. Only then is the
            // answer animated and judged, always against the tag "answer".
            if (reponseRect.contains(x, y))
            {
              animAnswer(relativeImage);
              responseMatch(currentDragItem, "answer");
            }
            else
            {
              currentDragItem.setVisibility(View.VISIBLE);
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
  public boolean onLongClick(View view)
  {
    // The view's tag becomes the clip text. No local state is passed, unlike the drag started in
    // onTouch.
    ClipData.Item item = new ClipData.Item((CharSequence) view.getTag());
    String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
    ClipData dragData = new ClipData(view.getTag().toString(), clipDescription, item);
    View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);

    currentDragItem = view;

    view.startDrag(dragData, myShadow, null, 0);

    return true;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    // The drag starts as soon as the finger goes down, with empty clip data and the view itself as
    // local state. Other touch actions return false and are not consumed.
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      ClipData dragData = ClipData.newPlainText("", "");
      View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);

      currentDragItem = view;

      view.startDrag(dragData, myShadow, view, 0);
      isInside = false;
      return true;
    }

    return false;
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    containerLinear = (LinearLayout) view.findViewById(R.id.containerLinear);

    relativeImage = (RelativeLayout) view.findViewById(R.id.imageRelative);
    // The image id comes from the droid4me library's R, not the app's own R.
    image = (ImageView) view.findViewById(com.talvovel.droid4me.R.id.image);

    response1 = (TextView) view.findViewById(R.id.response1);
    response2 = (TextView) view.findViewById(R.id.response2);
    response3 = (TextView) view.findViewById(R.id.response3);
    response4 = (TextView) view.findViewById(R.id.response4);
    response5 = (TextView) view.findViewById(R.id.response5);
    response6 = (TextView) view.findViewById(R.id.response6);
    response7 = (TextView) view.findViewById(R.id.response7);
    response8 = (TextView) view.findViewById(R.id.response8);
    response9 = (TextView) view.findViewById(R.id.response9);

    layoutResult = (RelativeLayout) view.findViewById(R.id.containerResult);
    textViewResult = (TextView) view.findViewById(R.id.viewResult);

    isInside = false;
  }

  @Override
  protected View getGameContainer()
  {
    // Returns the same root layout that checkEndOfGame fades out and removes.
    return containerLinear;
  }

  private void setupView()
  {
    JSONArray reponses = (JSONArray) dataObject.opt("responses");
    JSONArray mquestions = (JSONArray) dataObject.opt("questions");
    // Only the first element of "responses" is used. Each entry of its "response" array is cast to
    // Integer and read as an index into the nine views.
    JSONObject firstResponse = (JSONObject) reponses.opt(0);
    answers = new ArrayList<>();
    JSONArray ansAdd = (JSONArray) firstResponse.opt("response");
    for (int i = 0; i < ansAdd.length(); i++)
    {
      answers.add((Integer) ansAdd.opt(i));
    }

    reponseRect = new Rect();
    imageRect = new Rect();
    relativeImage.getGlobalVisibleRect(imageRect);
    relativeImage.getGlobalVisibleRect(reponseRect);

    questions = new ArrayList<>();
    for ( int i = 0; i < mquestions.length(); i++)
    {
      // Concatenating with an empty string turns each JSON value into text. questions needs at
      // least nine entries, otherwise questions.get(i) in the loop below throws.
      String question = ""+mquestions.opt(i);
      questions.add(question);
    }

    TextView[] responses = {response1, response2, response3, response4, response5, response6, response7, response8, response9};
    for (int i = 0; i < responses.length; i++)
    {
      final TextView response = responses[i];
      response.setText(questions.get(i));
      // For example, a "response" array of [0, 3, 7] tags response1, response4 and response8.
      // Every other view keeps a null tag.
      if( answers.contains(i) )
      {
        response.setTag("answer");
      }
      response.setOnLongClickListener(this);
      response.setOnTouchListener(this);
    }

    // The drag listener is attached only now, after both rects exist, so onDrag never reads them
    // unset.
    relativeImage.setOnDragListener(this);
  }

  private void hoverBackManager(int positionClicked)
  {
    // Only position 0 is handled, and every caller here passes 0. This reverses the hover on the
    // image and clears the flag.
    if (positionClicked == 0)
    {
      hoverBack(image, hoverImage);
      hoverImage = false;
    }
  }

  private void hoverBack(final View view, boolean hoverImage)
  {
    // The parameter shadows the field. The reverse animation plays only if a hover was shown, and
    // alpha is restored to 1 when it ends.
    if (hoverImage)
    {
      Animation scaleUp = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
      scaleUp.setAnimationListener(new SimpleAnimationListener()
      {
        @Override
        public void onAnimationEnd(Animation animation)
        {
          view.setAlpha(1);
        }
      });
      view.startAnimation(scaleUp);
    }
  }

  private void hover(View view)
  {
    Animation hover = AnimationUtils.loadAnimation(getContext(), R.anim.hover);
    view.startAnimation(hover);
    view.setAlpha(1);
  }

  private void animAnswer(RelativeLayout layout)
  {
    // Builds a text copy of the dragged item, centred in the zone, so the answer visibly shrinks
    // into it.
    final TextView copyForAnim = new TextView(getContext().getApplicationContext());
    copyForAnim.setText(((TextView) currentDragItem).getText());
    copyForAnim.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    copyForAnim.setTextSize(20);
    copyForAnim.setTextColor(((TextView) currentDragItem).getCurrentTextColor());
    copyForAnim.setTypeface(ResourcesCompat.getFont(getContext(), R.font.my_lucky_penny));

    layout.addView(copyForAnim);

    // After addView, the RelativeLayout has given the child RelativeLayout.LayoutParams, which
    // makes this cast valid.
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) copyForAnim.getLayoutParams();
    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    params.addRule(RelativeLayout.CENTER_VERTICAL);

    copyForAnim.setLayoutParams(params);

    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down);
    animation.setAnimationListener(new SimpleAnimationListener()
    {

      @Override
      public void onAnimationEnd(Animation animation)
      {
        copyForAnim.clearAnimation();
        // The copy is hidden but not removed, so each correct drop leaves one invisible TextView
        // in the zone.
        copyForAnim.setVisibility(View.INVISIBLE);
      }
    });

    animation.cancel();
    copyForAnim.startAnimation(animation);
  }

  private void animQuestion(final View view, int time)
  {
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.splash_in);
    animation.setAnimationListener(new SimpleAnimationListener()
    {

      @Override
      public void onAnimationEnd(Animation animation)
      {
        view.clearAnimation();
      }
    });
    animation.setStartOffset(time);

    animation.cancel();
    // The view is brought to the front so it draws above its siblings during the splash.
    view.bringToFront();
    view.startAnimation(animation);
  }

  /**
   * Checks whether the dropped view carries the expected answer tag, shows a toast with the result and updates the score.
   *
   * @param view      view is the currentDragView of the response in the responses LinearLayout
   * @param theAnswer theAnswer is the tag of a good response
   */
  private void responseMatch(final View view, String theAnswer)
  {
    // Appending "" turns a null tag into "null", so untagged views always fall into the
    // wrong-answer branch.
    if (theAnswer.compareTo((view.getTag()) + "") == 0)
    {
      Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_true_small);
      // mutate keeps the white colour filter from changing other users of the same drawable.
      icon.mutate();
      icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);
      View toastView = getLayoutInflater().inflate(R.layout.toast_custom, null, false);
      ((TextView) toastView.findViewById(R.id.textView)).setText(R.string.game_true);
      ((TextView) toastView.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
      toastView.findViewById(R.id.containerLinear).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_green));
      new CustomToast.Builder(getContext())
          .setCustomView(toastView)
          .setDuration(Toast.LENGTH_SHORT)
          .build()
          .show();

      resultat++;
      total++;
    }
    else
    {
      Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_button_false_small);
      icon.mutate();
      icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white), PorterDuff.Mode.SRC_ATOP);
      View toastView = getLayoutInflater().inflate(R.layout.toast_custom, null, false);
      ((TextView) toastView.findViewById(R.id.textView)).setText(R.string.game_false);
      ((TextView) toastView.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
      toastView.findViewById(R.id.containerLinear).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.game_red));
      new CustomToast.Builder(getContext())
          .setCustomView(toastView)
          .setDuration(Toast.LENGTH_SHORT)
          .build()
          .show();

      Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
      // A wrong answer also vibrates the device for 500 ms.
      v.vibrate(500);

      badAnswer++;
      total++;
    }

    checkEndOfGame();
  }

  private void checkEndOfGame()
  {
    // The round ends when every question has been judged or after five correct drops. With nine
    // questions, five right out of six drops ends it early.
    if (total >= questions.size() || resultat == 5)
    {
      // Unjudged questions count as right. For example, 9 questions with 1 bad gives 8 × 11.1 =
      // 88.8, saved as 88, while 5 right and 0 bad gives 99.9, saved as 99.
      float score = (questions.size() - badAnswer) * 11.1f;
      DataManager.getInstance().setScoreForGame(themeId, gameId, (int) score, getPreferences());
      // Detaching the listener stops any later drag from being judged.
      relativeImage.setOnDragListener(null);
      textViewResult.setText(String.format(getString(R.string.game_result), (int) score));

      Animation leave = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
      // fillAfter holds the faded state until the end listener hides the container and removes it
      // from its parent.
      leave.setFillAfter(true);
      leave.setStartOffset(500);
      leave.cancel();
      leave.setAnimationListener(new SimpleAnimationListener(){
        @Override
        public void onAnimationEnd(Animation animation)
        {
          containerLinear.setVisibility(View.GONE);
          ((ViewGroup)containerLinear.getParent()).removeView(containerLinear);
        }
      });
      containerLinear.clearAnimation();
      containerLinear.startAnimation(leave);

      layoutResult.setVisibility(View.VISIBLE);
      Animation resultApparition = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
      // The result panel appears with the same 500 ms delay as the container's exit.
      resultApparition.setStartOffset(500);
      resultApparition.cancel();
      layoutResult.clearAnimation();
      layoutResult.startAnimation(resultApparition);

      // The next game starts only when showFinishedThemeAlert returns false.
      if (!DataManager.getInstance().showFinishedThemeAlert(themeId))
      {
        GamesFragment.nextGame();
      }
    }
  }

}
