/*
 * A drag-and-drop sorting game with two targets. It loads the game data for theme 3, index 2, and
 * fills five question labels. The player drags each label onto one of the two targets. Each drop
 * on a target is checked against the label's tag, shown with a toast and counted. The label is
 * then refilled with the next question until ten answers are counted, when the score is saved and
 * the result panel replaces the game. setupView waits for the first layout pass, because it needs
 * dataObject and the bound views, and it measures the target rectangles that onDrag relies on.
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

import app.toast.CustomToast;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_hydratation_game_3)
public final class Hydratation3Fragment  extends NuxeAcademyFragment implements View.OnDragListener,View.OnLongClickListener,View.OnTouchListener
{

  private TextView ques1;
  private TextView ques2;
  private TextView ques3;
  private TextView ques4;
  private TextView ques5;
  /**
   * Number of correct drops; each one is worth 10 points in the final score.
   */
  private int resultat;
  /**
   * Number of drops that landed on either target, right or wrong; drops outside both targets are
   * not counted.
   */
  private int total;
  private LinearLayout reponseLayout;
  private LinearLayout freshLayout;
  private LinearLayout wonderLayout;
  private RelativeLayout freshRelative;
  private RelativeLayout wonderRelative;
  private ImageView freshImage;
  private TextView freshTitle;
  private TextView wonderTitle;
  /**
   * Indices into questions whose answer is the first target; any index not listed here belongs to
   * the second target.
   */
  private ArrayList<Integer> freshAnswer;
  private ArrayList<Integer> wonderAnswer;
  private ArrayList<String> questions;
  /**
   * The question label being dragged, set when a drag starts and cleared on ACTION_DRAG_ENDED.
   * onDrag ignores events while it is null.
   */
  private View currentDragItem;
  /**
   * Screen-coordinate bounds measured once in setupView and compared against drag positions in
   * onDrag.
   */
  private Rect freshRect;
  private Rect wonderRect;
  private Rect reponseRect;
  /**
   * Whether the drag is currently inside reponseLayout; on drag end it decides whether the hidden
   * label is shown again.
   */
  private boolean isInside;
  /**
   * Hover flags, so that each target's highlight animation runs once per entry and is reversed
   * only if it is on.
   */
  private boolean hoverFresh = false;
  private boolean hoverWonder = false;
  private LinearLayout containerLinear;
  private RelativeLayout layoutResult;
  private TextView textViewResult;
  private int themeId;
  private int indexGame;
  private int gameId;
  private JSONObject dataObject;

  public Hydratation3Fragment()
  {
  }

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();
    themeId = 3;
    indexGame = 2;
    JSONObject data = DataManager.getInstance().loadDataForGame(themeId, indexGame);
    // gameId is the key used later when the score is saved.
    gameId = data.optInt("id");
    dataObject = data;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // The target rectangles only have real positions after layout. The listener removes itself
    // first so setupView runs exactly once.
    containerLinear.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        containerLinear.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        setupView();
      }
    });

    TextView[] ques = {ques1,ques2,ques3,ques4,ques5};

    for (int i=0;i<ques.length;i++)
    {
      // Staggered entrance: the labels start at 600, 730, 860, 990 and 1120 ms.
      animQuestion(ques[i],i*130+600);
    }
  }

  @Override
  public boolean onLongClick(View view)
  {
    // The tag is "fresh" or "wonder", set in setupView or checkEndOfGame.
    ClipData.Item item = new ClipData.Item((String) view.getTag());
    String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };
    ClipData data = new ClipData(view.getTag().toString(), mimeTypes, item);
    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
    currentDragItem = view;
    view.startDrag(data,shadowBuilder,null,0);
    return true;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    switch (event.getAction())
    {
      case MotionEvent.ACTION_DOWN :
        ClipData dragData = ClipData.newPlainText("","");
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
        currentDragItem = view;
        // The label is passed as local state, and isInside is reset for the new drag.
        view.startDrag(dragData,shadowBuilder,view,0);
        isInside = false;
        return true;
    }
    return false;
  }

  @Override
  public boolean onDrag(View view, DragEvent event)
  {
    int x;
    int y;
    // Only reponseLayout has this listener. Returning true keeps it receiving the remaining events
    // of the drag.
    if (view == reponseLayout)
    {
        if(currentDragItem != null) {
          switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:

              currentDragItem.setVisibility(View.INVISIBLE);
              isInside = false;

              break;
            case DragEvent.ACTION_DRAG_LOCATION:
              // Event coordinates are relative to reponseLayout, so its screen offset is added to
              // compare them with freshRect and wonderRect. For example, x 40 with left 20 gives
              // 60.
              x =(int) event.getX() + reponseRect.left;
              y =(int) event.getY() + reponseRect.top;
              // check for fresh hover layout
              if (freshRect.contains(x, y)) // in the area of the draggable target
              {
                // Entering the first target highlights it and reverses the second target's
                // highlight only if that one was on.
                if (!hoverFresh) {
                  hoverFresh = true;
                  hover(freshLayout);
                  hoverBack(wonderLayout, hoverWonder);
                  hoverWonder = false;
                }
              } // check for wonder hover layout
              else if (wonderRect.contains(x, y) && !hoverWonder)
              {

                hoverWonder = true;
                hover(wonderLayout);
                hoverBack(freshLayout, hoverFresh);
                hoverFresh = false;

              }
              break;
            case DragEvent.ACTION_DROP:
              x =(int) event.getX() + reponseRect.left;
              y =(int) event.getY() + reponseRect.top;
              // A drop on a target leaves the label invisible until checkEndOfGame reuses it. A
              // drop between the targets shows it again and scores nothing.
              if (freshRect.contains(x, y)) // in the area of the draggable target
              {
                animAnswer(freshRelative);
                responseMatch(currentDragItem,"fresh");

              } else if (wonderRect.contains(x, y))
              {
                animAnswer(wonderRelative);
                responseMatch(currentDragItem,"wonder");
              } else
              {
                currentDragItem.setVisibility(View.VISIBLE);
              }
              break;
            case DragEvent.ACTION_DRAG_ENTERED:
              isInside = true;
              break;
            case DragEvent.ACTION_DRAG_EXITED:
              isInside = false;
              // Leaving the answer area clears both highlights.
              hoverBackManager(0);
              break;
            case DragEvent.ACTION_DRAG_ENDED:
              // A drop inside the area leaves isInside true, so the label stays hidden. A drag
              // that ended outside restores it.
              if (!isInside) {
                // Reset view
                currentDragItem.setVisibility(View.VISIBLE);

              }
              currentDragItem = null;
              hoverBackManager(0);
              break;

          }
        }
        return true;
    }
    return false;
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    containerLinear = (LinearLayout) rootView.findViewById(R.id.hydratation3Container);
    reponseLayout = (LinearLayout) rootView.findViewById(R.id.hydratation3ReponseLayout);
    freshLayout= (LinearLayout) rootView.findViewById(R.id.hydratation3FreshLayout);
    freshRelative= (RelativeLayout) rootView.findViewById(R.id.hydratation3FreshRelative);
    wonderLayout = (LinearLayout) rootView.findViewById(R.id.hydratation3WonderLayout);
    wonderRelative = (RelativeLayout) rootView.findViewById(R.id.hydratation3WonderRelative);
    freshImage = (ImageView) rootView.findViewById(R.id.hydratation3FreshImage);
    freshTitle = (TextView) rootView.findViewById(R.id.hydratation3FreshTitle);
    wonderTitle = (TextView) rootView.findViewById(R.id.hydratation3WonderTitle);
    ques1 = (TextView) rootView.findViewById(R.id.hydratation3Quest1);
    ques2 = (TextView) rootView.findViewById(R.id.hydratation3Quest2);
    ques3 = (TextView) rootView.findViewById(R.id.hydratation3Quest3);
    ques4 = (TextView) rootView.findViewById(R.id.hydratation3Quest4);
    ques5 = (TextView) rootView.findViewById(R.id.hydratation3Quest5);
    layoutResult = (RelativeLayout) rootView.findViewById(R.id.hydratation3ContainerResult);
    textViewResult = (TextView) rootView.findViewById(R.id.hydratation3textViewResult);
    isInside= false;

  }
  /**
   * Expects responses[0] to hold the first target's image, title and index list, and responses[1]
   * the second target's title and index list. Only the first five questions are shown here;
   * checkEndOfGame feeds in the rest.
   */
  private void setupView(){



    JSONArray answerJson = (JSONArray) dataObject.opt("responses");
    JSONArray questionJson = (JSONArray) dataObject.opt("questions");

    JSONObject freshObj = (JSONObject) answerJson.opt(0);
    JSONObject wonderObj = (JSONObject) answerJson.opt(1);

    freshImage.setImageBitmap(getBitmapFromAsset("games/" + freshObj.opt("image")));
    freshTitle.setText(freshObj.opt("title") + "");

    freshAnswer = new ArrayList<>();
    JSONArray freshAnwerJson = (JSONArray) freshObj.opt("response");
    for (int i=0;i<freshAnwerJson.length();i++)
    {
      // Each entry is a question index, matched against i below.
      freshAnswer.add((int)freshAnwerJson.opt(i));
    }

    wonderTitle.setText(wonderObj.opt("title") + "");

    wonderAnswer= new ArrayList<>();
    JSONArray wonderAnwerJson = (JSONArray) wonderObj.opt("response");
    for (int i=0;i<wonderAnwerJson.length();i++)
    {
      wonderAnswer.add((int)wonderAnwerJson.opt(i));
    }

    reponseRect = new Rect();
    freshRect= new Rect();
    wonderRect= new Rect();

    // Global visible rects are in screen coordinates, the same space used by the offsets in
    // onDrag.
    reponseLayout.getGlobalVisibleRect(reponseRect);
    freshLayout.getGlobalVisibleRect(freshRect);
    wonderLayout.getGlobalVisibleRect(wonderRect);

    questions =new ArrayList<>();

    for (int i=0;i<questionJson.length();i++)
    {
      questions.add("" + questionJson.opt(i));
    }

    TextView[] ques = {ques1,ques2,ques3,ques4,ques5};

    for (int i=0;i<ques.length;i++)
    {
      ques[i].setText(questions.get(i));
      // For example, with freshAnswer [0, 3], labels 1 and 4 are tagged fresh and the others
      // wonder.
      if (freshAnswer.contains(i))
      {
        ques[i].setTag("fresh");
      }else
      {
        ques[i].setTag("wonder");
      }
      // Both a long click and a touch-down start a drag; each sets currentDragItem before
      // starting.
      ques[i].setOnLongClickListener(this);
      ques[i].setOnTouchListener(this);
    }
    // Only the answer area listens for drag events; the targets are located by rectangle tests
    // rather than their own listeners.
    reponseLayout.setOnDragListener(this);

  }

  /**
   * Plays the highlight animation and sets the alpha to 1.
   */
  private void hover(View view)
  {
    Animation hoverAnim = AnimationUtils.loadAnimation(getContext(),R.anim.hover);
    view.startAnimation(hoverAnim);
    view.setAlpha(1);
  }
  private void hoverBack(final View v,final boolean hovered)
  {
    // Only a target that is currently highlighted is animated back; hovered is the caller's hover flag
    // for that target.
    if (hovered)
    {
      Animation hoverAnim = AnimationUtils.loadAnimation(getContext(),R.anim.hover_back);
      hoverAnim.setAnimationListener(new SimpleAnimationListener()
      {
        @Override
        public void onAnimationEnd(Animation animation)
        {
          v.setAlpha(1);
        }
      });
      v.startAnimation(hoverAnim);
    }
  }
  /**
   * Only case 0 does anything: it reverses whichever highlights are on and clears both flags.
   */
  private void hoverBackManager(int i)
  {
    switch (i){
      case 0:
        hoverBack(freshLayout,hoverFresh);
        hoverBack(wonderLayout,hoverWonder);
        hoverFresh = false;
        hoverWonder = false;
        break;
    }
  }

  /**
   * Compares the target name with the label's tag. A match shows a green toast and raises both
   * counters. A mismatch shows a red toast, vibrates for 500 ms and raises only total. The same
   * view is then handed to checkEndOfGame for reuse.
   */
  private void responseMatch(View view ,String target)
  {

    if (target.compareTo("" + view.getTag()) == 0)
    {
      Drawable drawable = ContextCompat.getDrawable(getContext(),R.drawable.ic_button_true_small);
      // mutate keeps the white filter from changing other users of the same drawable.
      drawable.mutate();
      drawable.setColorFilter(ContextCompat.getColor(getContext(),R.color.game_white), PorterDuff.Mode.SRC_ATOP);
      View layout = getLayoutInflater().inflate(R.layout.toast_custom,null,false);
      ((TextView)layout.findViewById(R.id.textView)).setText(R.string.game_true);
      ((TextView)layout.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null);
      layout.findViewById(R.id.viewToastColor).setBackgroundColor(ContextCompat.getColor(getContext(),R.color.game_green));

      new CustomToast.Builder(getContext())
              .setCustomView(layout)
              .build()
              .show();
      resultat += 1;
      total += 1;
    }
    else
    {
      Drawable drawable = ContextCompat.getDrawable(getContext(),R.drawable.ic_button_false_small);
      drawable.mutate();
      drawable.setColorFilter(ContextCompat.getColor(getContext(),R.color.game_white), PorterDuff.Mode.SRC_ATOP);
      View layout = getLayoutInflater().inflate(R.layout.toast_custom,null,false);
      ((TextView)layout.findViewById(R.id.textView)).setText(R.string.game_false);
      ((TextView)layout.findViewById(R.id.textView)).setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null);
      layout.findViewById(R.id.viewToastColor).setBackgroundColor(ContextCompat.getColor(getContext(),R.color.game_red));

      new CustomToast.Builder(getContext())
              .setCustomView(layout)
              .build()
              .show();
      Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
      v.vibrate(500);

      total +=1;

    }
    checkEndOfGame(view);
  }

  /**
   * Builds a temporary centred copy of the dragged label's text inside the chosen target and
   * scales it down as drop feedback. It reads currentDragItem, so it must run before the drag
   * ends. The copy is hidden when the animation ends.
   */
  private void animAnswer(RelativeLayout container)
  {
    final TextView copyForAnim = new TextView(getContext().getApplicationContext());
    copyForAnim.setText(((TextView)currentDragItem).getText());
    copyForAnim.setGravity(Gravity.CENTER);
    copyForAnim.setTextSize(20);
    copyForAnim.setTextColor(((TextView)currentDragItem).getCurrentTextColor());
    copyForAnim.setTypeface(ResourcesCompat.getFont(getContext(),R.font.my_lucky_penny));

    container.addView(copyForAnim);
    RelativeLayout.LayoutParams copyParams = (RelativeLayout.LayoutParams) copyForAnim.getLayoutParams();
    copyParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    copyParams.addRule(RelativeLayout.CENTER_VERTICAL);
    copyForAnim.setLayoutParams(copyParams);

    Animation scaleAnim = AnimationUtils.loadAnimation(getContext(),R.anim.scale_down);
    scaleAnim.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        copyForAnim.clearAnimation();
        copyForAnim.setVisibility(View.INVISIBLE);
      }
    });

    scaleAnim.cancel();
    copyForAnim.startAnimation(scaleAnim);
  }

  /**
   * offset is the start delay in ms. bringToFront draws the label above its siblings during the
   * entrance.
   */
  private void animQuestion(final View view,int offset) {
    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.splash_in);
    anim.setAnimationListener(new SimpleAnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        view.clearAnimation();

      }
    });
    anim.setStartOffset(offset);
    anim.cancel();
    view.bringToFront();
    view.startAnimation(anim);
  }

  /**
   * Runs after every scored drop, with v being the label that was just dropped. While fewer than
   * ten answers are counted, v is refilled with question total+4, since indices 0–4 start on
   * screen. After the first answer, for example, total is 1 and v takes question 5.
   */
  private void checkEndOfGame(View v)
  {
    if (total < 10)
    {
      // Guarantees that index total+4 exists. With 10 questions, total 5 gives 5 > 4 and loads
      // index 9; total 6 gives 4, and no refill happens.
      if ((questions.size() - total) > 4)
      {
        ((TextView) v).setText(questions.get(total + 4) + "");
        // The new tag follows the same index rule used in setupView.
        v.setTag(freshAnswer.contains(total + 4)?"fresh":"wonder");
        v.setVisibility(View.VISIBLE);

        animQuestion(v, 130);
      }
    } else
    {
      // For example, 7 correct out of 10 answers gives a score of 70.
      float score = resultat * 10;
      DataManager.getInstance().setScoreForGame(themeId, gameId, (int) score, getPreferences());
      textViewResult.setText(String.format(getString(R.string.game_result), (int) score));

      Animation splashOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
      splashOutAnim.setFillAfter(true);
      splashOutAnim.setStartOffset(500);
      splashOutAnim.cancel();
      splashOutAnim.setAnimationListener(new SimpleAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          // The game container is hidden and detached once its fade-out completes.
          containerLinear.setVisibility(View.GONE);
          ((ViewGroup) containerLinear.getParent()).removeView(containerLinear);
        }
      });

      containerLinear.clearAnimation();
      containerLinear.startAnimation(splashOutAnim);

      // The result panel is made visible at once but starts animating after the same 500 ms delay
      // as the fade-out.
      layoutResult.setVisibility(View.VISIBLE);
      Animation splashInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
      splashInAnim.setStartOffset(500);
      splashInAnim.cancel();
      layoutResult.clearAnimation();
      layoutResult.startAnimation(splashInAnim);
      // Moves on to the next game unless showFinishedThemeAlert returns true for this theme.
      if(!DataManager.getInstance().showFinishedThemeAlert(themeId)){
        GamesFragment.nextGame();
      }

    }

  }
}
