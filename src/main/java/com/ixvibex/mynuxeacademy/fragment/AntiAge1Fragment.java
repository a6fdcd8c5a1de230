/*
 * A drag-and-drop matching game. The player drags four product images onto four answer boxes. Each
 * drop is scored against a fixed pairing, and the image glides into the box and shrinks away. Once
 * four drops are counted, a percentage score is saved and a result panel replaces the board. Game
 * data is loaded first. View binding then registers a one-shot layout listener, which measures the
 * screen and places every view in proportion. The touch handler drags images, highlights the box
 * under the finger through the shared hover flags, and on release either scores the drop or sends
 * the image home.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_anti_age_game_1)
public final class AntiAge1Fragment
    extends NuxeAcademyFragment
    implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener
{

  /**
   * Game JSON read for "id", for "products" (each with "image", "color" and "title") and for
   * "responses" (the four answer texts), all indexed 0 to 3.
   */
  private JSONObject dataObject;

  private RelativeLayout containerRelative, layoutResult;
  private ImageView img1,img2,img3,img4, arrowAge;
  private TextView tvAnswer1,tvAnswer2,tvAnswer3,tvAnswer4;
  private TextView tvNuxellence,tvNirvanesque,tvMerveillance,tvNuxuriance;
  private TextView textViewResult, ageFrom, ageText;

  /**
   * Position of the touched view when the finger went down; it is written on ACTION_DOWN.
   */
  private final PointF DownPT = new PointF();
  /**
   * screenWidth comes from the display, but screenHeight ends up as the container's height.
   * diffHeight is the display height minus the container height and is subtracted from raw Y to
   * get container coordinates; for example, a 1920 px display with a 1776 px container gives 144.
   */
  private int screenWidth, screenHeight, diffHeight;
  /**
   * resultat counts correct drops and total counts every drop; the game ends when total reaches 4.
   */
  private int resultat, total;
  /**
   * At most one flag is true after any ACTION_MOVE. It marks the answer box currently highlighted,
   * so only that box plays the hover_back animation when the finger leaves it.
   */
  private boolean hover1 = false, hover2 = false, hover3 = false, hover4 = false;

  /**
   * gameId comes from the JSON "id" and is the key the score is saved under; themeId and indexGame
   * choose which data set is loaded.
   */
  private int gameId, indexGame, themeId;

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    themeId = 2;
    indexGame = 0;
    // The theme and index are fixed at 2 and 0. optInt gives 0 when "id" is absent.
    dataObject = DataManager.getInstance().loadDataForGame(themeId, indexGame);
    gameId = dataObject.optInt("id");
  }

  /**
   * The answer boxes' global visible rects are rebuilt on every event and hit-tested against the
   * raw screen coordinates, which use the same screen space. Returning true consumes the event, so
   * the view keeps receiving MOVE and UP after DOWN.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    Rect rect = new Rect();
    Rect parentRect = new Rect();
    Rect rectAnswer1 = new Rect();
    Rect rectAnswer2 = new Rect();
    Rect rectAnswer3 = new Rect();
    Rect rectAnswer4 = new Rect();

    ((RelativeLayout) v.getParent()).getGlobalVisibleRect(parentRect);
    v.getGlobalVisibleRect(rect);
    tvAnswer1.getGlobalVisibleRect(rectAnswer1);
    tvAnswer2.getGlobalVisibleRect(rectAnswer2);
    tvAnswer3.getGlobalVisibleRect(rectAnswer3);
    tvAnswer4.getGlobalVisibleRect(rectAnswer4);

    switch (event.getAction())
    {
      case MotionEvent.ACTION_MOVE: {
        // Puts the finger one third across and halfway down the image, shifted into container
        // coordinates; for example, rawX 500 on a 300 px wide image gives x = 400.
        PointF mv = new PointF(event.getRawX() - (v.getWidth()/3), event.getRawY() - diffHeight - (v.getHeight()/2));
        v.setX(mv.x);
        v.setY(mv.y);

        // Boxes are tested in the order 2, 3, 4, 1, and the first one containing the finger wins.
        if (rectAnswer2.contains((int) event.getRawX(),(int) event.getRawY()))
        {
          // Work happens only when entering a box not already flagged: it is highlighted, any
          // previously flagged box animates back, and the other flags are cleared. Further moves
          // inside the same box do nothing.
          if (!(hover2))
          {
            hover2 = true;
            hover(tvAnswer2);
            hoverBack(tvAnswer1, hover1);
            hoverBack(tvAnswer3, hover3);
            hoverBack(tvAnswer4, hover4);
            hover1 = false;
            hover3 = false;
            hover4 = false;
          }
        }
        else if (rectAnswer3.contains((int) event.getRawX(),(int) event.getRawY()))
        {
          if (!(hover3))
          {
            hover3 = true;
            hover(tvAnswer3);
            hoverBack(tvAnswer1, hover1);
            hoverBack(tvAnswer2, hover2);
            hoverBack(tvAnswer4, hover4);
            hover1 = false;
            hover2 = false;
            hover4 = false;
          }
        }
        else if (rectAnswer4.contains((int) event.getRawX(),(int) event.getRawY()))
        {
          if (!(hover4))
          {
            hover4 = true;
            hover(tvAnswer4);
            hoverBack(tvAnswer1, hover1);
            hoverBack(tvAnswer2, hover2);
            hoverBack(tvAnswer3, hover3);
            hover1 = false;
            hover2 = false;
            hover3 = false;
          }
        }
        else if (rectAnswer1.contains((int) event.getRawX(),(int) event.getRawY()))
        {
          if (!(hover1))
          {
            hover1 = true;
            hover(tvAnswer1);
            hoverBack(tvAnswer2, hover2);
            hoverBack(tvAnswer3, hover3);
            hoverBack(tvAnswer4, hover4);
            hover2 = false;
            hover3 = false;
            hover4 = false;
          }
        }
        else
        {
          // Outside every box, whichever box was flagged animates back and all flags are cleared.
          hoverBackManager(0);
        }
        break;
      }
      case MotionEvent.ACTION_DOWN: {
        DownPT.x = v.getX();
        DownPT.y = v.getY();
        break;
      }
      case MotionEvent.ACTION_UP: {
        // The box under the finger at release decides the answer; a release over no box sends the
        // image back to its slot.
        if (rectAnswer2.contains((int) event.getRawX(),(int) event.getRawY()))
        {
          responseMatch(v.getId(), tvAnswer2);
        }
        else if (rectAnswer3.contains((int) event.getRawX(),(int) event.getRawY()))
        {
          responseMatch(v.getId(), tvAnswer3);
        }
        else if (rectAnswer4.contains((int) event.getRawX(),(int) event.getRawY()))
        {
          responseMatch(v.getId(), tvAnswer4);
        }
        else if (rectAnswer1.contains((int) event.getRawX(),(int) event.getRawY()))
        {
          responseMatch(v.getId(), tvAnswer1);
        }
        else
        {
          noAnswerSelected(v);
        }
        break;
      }
    }
    return true;
  }

  /**
   * The listener is removed before anything else because setupView changes layout params, which
   * cause further layout passes that would otherwise re-enter here.
   */
  @Override
  public void onGlobalLayout() {
    // Do it only once.
    containerRelative.getViewTreeObserver().removeOnGlobalLayoutListener(this);

    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;

    // The display height read just above is kept only for diffHeight; every later proportion uses
    // the container height.
    screenHeight = containerRelative.getHeight();
    diffHeight = (metrics.heightPixels - screenHeight);

    // setupView reads measured sizes such as ageFrom.getHeight(), which are only valid after this
    // first layout.
    setupView();
  }

  /**
   * Binds every view and resets the counters. Positioning waits for the layout listener because
   * sizes are still zero at this point.
   */
  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    containerRelative = (RelativeLayout) rootView.findViewById(R.id.antiAge1Container);

    layoutResult = (RelativeLayout) rootView.findViewById(R.id.antiAge1ContainerResult);
    textViewResult = (TextView) rootView.findViewById(R.id.antiAgeResult);

    img1 = (ImageView) rootView.findViewById(R.id.antiAgeImage1);
    img2 = (ImageView) rootView.findViewById(R.id.antiAgeImage2);
    img3 = (ImageView) rootView.findViewById(R.id.antiAgeImage3);
    img4 = (ImageView) rootView.findViewById(R.id.antiAgeImage4);

    tvNuxellence = (TextView) rootView.findViewById(R.id.textNuxellence);
    tvNirvanesque = (TextView) rootView.findViewById(R.id.textNirvanesque);
    tvMerveillance = (TextView) rootView.findViewById(R.id.textMerveillance);
    tvNuxuriance = (TextView) rootView.findViewById(R.id.textNuxuriance);

    tvAnswer1 = (TextView) rootView.findViewById(R.id.antiAgeText1);
    tvAnswer2 = (TextView) rootView.findViewById(R.id.antiAgeText2);
    tvAnswer3 = (TextView) rootView.findViewById(R.id.antiAgeText3);
    tvAnswer4 = (TextView) rootView.findViewById(R.id.antiAgeText4);

    ageFrom = (TextView) rootView.findViewById(R.id.ageFrom);
    ageText = (TextView) rootView.findViewById(R.id.ageText);
    arrowAge = (ImageView) rootView.findViewById(R.id.arrowAge);

    // A fresh view starts with no drops counted.
    resultat = 0;
    total = 0;
    containerRelative.getViewTreeObserver().addOnGlobalLayoutListener(this);
  }

  /**
   * Lays out the board as fractions of screenWidth and the container height. Images sit in four
   * columns above a row of product labels. Answer box 1 and the age text are laid sideways on the
   * left beside an arrow, and boxes 2 to 4 are stacked on the right.
   */
  private void setupView()
  {
    /**
     * Set images and height proportional to Width of the screen
     */

    // GET JSON DATA
    JSONArray products = dataObject.optJSONArray("products");

    // GET IMAGES
    List<ImageView> imageList = Arrays.asList(img1, img2, img3, img4);
    List<ImageView> listallImage = new ArrayList<>(imageList);


    // GET RESPONSES
    JSONArray answers = dataObject.optJSONArray("responses");
    List<TextView> answerList = Arrays.asList(tvAnswer1, tvAnswer2, tvAnswer3, tvAnswer4);
    List<TextView> listallAnswers = new ArrayList<>(answerList);


    // SET DATA FOR IMAGES & ANSWERS
    int imageWidth = 1;
    int imageHeight = 1;
    // Index i ties products[i], image i and responses[i] together. Both arrays need at least four
    // entries, because optJSONObject returns null past the end and the next dereference would
    // throw.
    for (int i = 0; i < listallImage.size(); i++)
    {
      ImageView img = listallImage.get(i);
      JSONObject product = products.optJSONObject(i);
      img.setImageBitmap(getBitmapFromAsset("games/" + product.opt("image")));
      RelativeLayout.LayoutParams rlpImg = (RelativeLayout.LayoutParams) img.getLayoutParams();

      if (img == img1)
      {
        rlpImg.width = (int) (0.2 * screenWidth);
        rlpImg.height = (int) (0.3 * screenHeight);
        img.setLayoutParams(rlpImg);

        imageWidth = img.getDrawable().getIntrinsicWidth();
        imageHeight = img.getDrawable().getIntrinsicHeight();
      }
      else
      {
        // Other images scale relative to img1's drawable. For example, img1 at 200×400 intrinsic
        // and img2 at 100×400 give ratioW 0.5 and ratioH 1, so img2 is 10% of the width and 30% of
        // the height.
        float ratioH = img.getDrawable().getIntrinsicHeight() / (float) imageHeight;
        float ratioW = img.getDrawable().getIntrinsicWidth() / (float) imageWidth;
        rlpImg.width = (int) (0.2 * ratioW * (double) screenWidth);
        rlpImg.height = (int) (0.3 * ratioH * (double) screenHeight);
        img.setLayoutParams(rlpImg);
      }

      // Centres image i in the i-th quarter column (centres at 12.5%, 37.5%, 62.5% and 87.5%) with
      // its bottom edge at 30% height. For example, width 1080, image 216 wide and i = 1 give 405
      // − 108 = 297.
      img.setX((float) ( (0.125 + 0.25 * i) * (double) screenWidth - (double)(0.5 * rlpImg.width)));
      img.setY((float) (0.3 * screenHeight - rlpImg.height));
      // bringToFront draws each image above the text views while it is dragged.
      img.setOnTouchListener(this);
      img.bringToFront();

      TextView textView = listallAnswers.get(i);
      // The cast requires each response to be a JSON string; any other type throws
      // ClassCastException.
      textView.setText((CharSequence) answers.opt(i));
    }

    // SET DATA FOR PRODUCT'S TEXT
    List<TextView> listProdText = Arrays.asList(tvNuxellence, tvNirvanesque, tvMerveillance, tvNuxuriance);
    List<TextView> listAllProdText = new ArrayList<>(listProdText);

    int i = 0;
    // Labels fill four 25%-wide columns directly under the images' bottom line at 30% height.
    // Color.parseColor throws IllegalArgumentException on a colour string it cannot read.
    for ( TextView tv : listAllProdText )
    {
      RelativeLayout.LayoutParams rlpTv = (RelativeLayout.LayoutParams) tv.getLayoutParams();
      rlpTv.width = (int) (0.25 * (double) screenWidth);
      rlpTv.height = (int) (0.075 * (double) screenHeight);
      rlpTv.leftMargin = (int) (0.25*i * (double) screenWidth);
      rlpTv.topMargin = (int) (0.3 * screenHeight);
      tv.setLayoutParams(rlpTv);

      JSONObject product = products.optJSONObject(i);

      tv.setTextColor(Color.parseColor((String) product.opt("color")));
      tv.setText((CharSequence) product.opt("title"));
      i++;
    }

    // SET PROPORTIONS FOR FIRST ANSWER AND AGE ARROW
    int margin = getResources().getDimensionPixelSize(R.dimen.gapMedium);
    int marginSelection = getResources().getDimensionPixelSize(R.dimen.gapMedium);
    float ageHeight = Math.max(ageFrom.getHeight(), ageText.getHeight());
    float space = 2*marginSelection + ageHeight;

    RelativeLayout.LayoutParams rlpTv1 = (RelativeLayout.LayoutParams) tvAnswer1.getLayoutParams();
    // Width and height are taken from the opposite screen axes, and the margins are moved by half
    // their difference. This keeps the box's centre where a box of the swapped size placed at
    // (margin, 40% height) would have its centre. For example, H = 1776 and W = 1080 give w =
    // 1021, h = 216 and a half-difference of 402.5, so the centre lands at x = margin + 108.
    rlpTv1.width = (int) (0.575 * (double) screenHeight);
    rlpTv1.height = (int) (0.2 * (double) screenWidth);
    rlpTv1.leftMargin = (int) (margin - ( 0.5 * ( (double) rlpTv1.width - (double) rlpTv1.height )));
    rlpTv1.topMargin = (int) (0.4 * (double) screenHeight + 0.5 * ( (double) rlpTv1.width - (double) rlpTv1.height ));
    tvAnswer1.setLayoutParams(rlpTv1);

    // The arrow sits just right of box 1's footprint (h + 2 gaps) and spans the same vertical
    // range, from 40% to 97.5% of the height.
    RelativeLayout.LayoutParams rlpArrow = (RelativeLayout.LayoutParams) arrowAge.getLayoutParams();
    rlpArrow.width = (int) (space);
    rlpArrow.height = (int) (0.575 * (double) screenHeight);
    rlpArrow.topMargin = (int) (0.4 * (double) screenHeight);
    rlpArrow.leftMargin = (int) ((double) rlpTv1.height + 2 * margin);
    arrowAge.setLayoutParams(rlpArrow);

    RelativeLayout.LayoutParams rlpAgeFrom = (RelativeLayout.LayoutParams) ageFrom.getLayoutParams();
    // ageFrom is bottom-aligned with the arrow and centred in the arrow column.
    rlpAgeFrom.topMargin = rlpArrow.topMargin + rlpArrow.height - ageFrom.getHeight();
    rlpAgeFrom.leftMargin = (int) (rlpArrow.leftMargin + ( space - (float) ageFrom.getWidth() ) / 2 );
    ageFrom.setLayoutParams(rlpAgeFrom);

    RelativeLayout.LayoutParams rlpAgeText = (RelativeLayout.LayoutParams) ageText.getLayoutParams();
    // Same swapped-size centring as box 1, so ageText spans the arrow's height and is centred in
    // its column.
    rlpAgeText.width = (int) (0.575 * (double) screenHeight);
    rlpAgeText.leftMargin = (int) ((double) rlpTv1.height + 2 * margin + ( ( space - (float) ageText.getHeight() ) / 2 ) - (double) rlpAgeText.width * 0.5 + (double) ageText.getHeight() * 0.5);
    rlpAgeText.topMargin = (int) (0.4 * (double) screenHeight + 0.5 * ( (double) rlpAgeText.width - (double) ageText.getHeight() ));
    ageText.setLayoutParams(rlpAgeText);

    // SET PROPORTIONS FOR ANSWERS

    List<TextView> listAnswersRemaining = Arrays.asList(tvAnswer2, tvAnswer3, tvAnswer4);
    List<TextView> listAllAnswersRemaining = new ArrayList<>(listAnswersRemaining);

    for ( i = 0; i < listAllAnswersRemaining.size(); i++ )
    {
      TextView textView = listAllAnswersRemaining.get(i);
      RelativeLayout.LayoutParams rlpTv = (RelativeLayout.LayoutParams) textView.getLayoutParams();
      rlpTv.width = (int) ((double) screenWidth - rlpTv1.height - rlpArrow.width - 4 * margin);
      rlpTv.height = (int) (0.175 * (double) screenHeight);
      rlpTv.leftMargin = (int) ((double) rlpTv1.height + (double) rlpArrow.width + 3 * margin);
      rlpTv.topMargin = (int) ((0.4 + 0.2*i) * (double) screenHeight);
      textView.setLayoutParams(rlpTv);
    }
  }

  /**
   * Runs after every drop and does nothing until four have been counted.
   */
  private void checkEndOfGame()
  {
    if (total < 4) return;

    // 100/4 is integer division giving 25, so the score is a multiple of 25; for example, 3
    // correct gives 75.
    float finalscore = resultat * (100/4);
    DataManager.getInstance().setScoreForGame(themeId, gameId, (int)finalscore, getPreferences());

    textViewResult.setText(String.format(getString(R.string.game_result), (int) finalscore));

    // The board fades out after 500 ms, stays in its end state through fillAfter, and is detached
    // from its parent once the animation ends.
    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
    anim.setFillAfter(true);
    anim.setStartOffset(500);
    anim.cancel();
    anim.setAnimationListener(new SimpleAnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        containerRelative.setVisibility(View.GONE);
        ((ViewGroup) containerRelative.getParent()).removeView(containerRelative);
      }
    });
    containerRelative.clearAnimation();
    containerRelative.startAnimation(anim);

    // The result panel becomes visible at once and animates in with the same 500 ms offset.
    layoutResult.setVisibility(View.VISIBLE);
    Animation anim2 = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
    anim2.setStartOffset(500);
    anim2.cancel();
    layoutResult.clearAnimation();
    layoutResult.startAnimation(anim2);

    // When no finished-theme alert is to be shown, nextGame is called straight away, while both
    // animations are still pending.
    boolean showAlert = DataManager.getInstance().showFinishedThemeAlert(themeId);

    if(!showAlert) {
      GamesFragment.nextGame();
    }
  }

  /**
   * Plays the hover animation on a box and forces full opacity.
   */
  private void hover(View v)
  {
    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.hover);
    v.startAnimation(anim);
    v.setAlpha(1f);
  }

  /**
   * Animates only when the view was hovered. Alpha goes back to 1 when the animation
   * ends.
   */
  private void hoverBack(final View v, final boolean hovered)
  {
    if (hovered)
    {
      Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
      anim.setAnimationListener(new SimpleAnimationListener()
      {
        @Override
        public void onAnimationEnd(Animation animation) {
            v.setAlpha(1f);
          }
      });
      v.startAnimation(anim);
    }
  }

  /**
   * Position 0 animates back every flagged box and clears all flags; 1 to 4 only set a flag, with
   * no animation. The only caller here passes 0.
   */
  private void hoverBackManager(int position)
  {
    if (position == 0)
    {
      hoverBack(tvAnswer1, hover1);
      hoverBack(tvAnswer2, hover2);
      hoverBack(tvAnswer3, hover3);
      hoverBack(tvAnswer4, hover4);
      hover1 = false;
      hover2 = false;
      hover3 = false;
      hover4 = false;
    }
    else
    {
      switch (position)
      {
        case 1:
          hover1 = true;
          break;
        case 2:
          hover2 = true;
          break;
        case 3:
          hover3 = true;
          break;
        case 4:
          hover4 = true;
          break;
      }
    }
  }

  /**
   * The correct pairs are image1→box1, image4→box2, image3→box3 and image2→box4. Every drop, right
   * or wrong, increments total before the end-of-game check.
   */
  private void responseMatch(int viewID, TextView textView)
  {
    if (viewID == R.id.antiAgeImage1 && textView == tvAnswer1
        || viewID == R.id.antiAgeImage4 && textView == tvAnswer2
        || viewID == R.id.antiAgeImage3 && textView == tvAnswer3
        || viewID == R.id.antiAgeImage2 && textView == tvAnswer4)
    {
      // Good answer
      answer(viewID, textView, true);
      resultat ++;
      total ++;
    }
    else
    {
      // Bad answer
      answer(viewID, textView, false);
      total ++;
    }
    checkEndOfGame();
  }

  /**
   * Correct answers take the theme colour. Wrong ones turn red and vibrate for 500 ms.
   */
  private void colorIn(TextView textView, boolean good)
  {
    if (good)
    {
      textView.setBackgroundResource(R.color.search_theme_anti_age);
      textView.setTextColor(Color.WHITE);
    }
    else
    {
      textView.setBackgroundResource(R.color.game_red);
      textView.setTextColor(Color.WHITE);
      Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
      v.vibrate(500);
    }
  }

  /**
   * Restores the box's normal background and text colour after an answer animation.
   */
  private void colorOut(TextView textView)
  {
    textView.setBackgroundResource(R.color.product_item_background);
    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text));
  }

  /**
   * The dropped image's id picks the image to move and its product label; an unknown id falls back
   * to img1. The hover flag is read now so the box can animate back after the move ends.
   */
  private void answer(int viewID, final TextView textView, final boolean good)
  {
    final View movingImage;
    final TextView targetTextView;
    switch (viewID)
    {
      case R.id.antiAgeImage1:
        movingImage = img1;
        targetTextView = tvNuxellence;
        break;
      case R.id.antiAgeImage2:
        movingImage = img2;
        targetTextView = tvNirvanesque;
        break;
      case R.id.antiAgeImage3:
        movingImage = img3;
        targetTextView = tvMerveillance;
        break;
      case R.id.antiAgeImage4:
        movingImage = img4;
        targetTextView = tvNuxuriance;
        break;
      default:
        movingImage = img1;
        targetTextView = tvNuxellence;
        break;
    }

    // Check which hover
    final boolean hovered;
    if (textView == tvAnswer1) hovered = hover1;
    else
    if (textView == tvAnswer2) hovered = hover2;
    else
    if (textView == tvAnswer3) hovered = hover3;
    else
    if (textView == tvAnswer4) hovered = hover4;
    else hovered = hover1;

    final RelativeLayout.LayoutParams rlpTv = (RelativeLayout.LayoutParams) textView.getLayoutParams();
    final int topPosition , leftPosition;
    if (textView.getId() == R.id.antiAgeText1)
    {
      // Box 1 uses its sideways footprint: top at that footprint's top and right edge flush with
      // its right side, because margin − 0.5(w−h) + 0.5(w−h) + h = margin + h.
      leftPosition = (int) ((double) rlpTv.leftMargin + 0.5 * ((double) rlpTv.width - (double) rlpTv.height ) + (double) rlpTv.height - (double)movingImage.getWidth());
      topPosition = (int) ((double) rlpTv.topMargin - 0.5 * ((double) rlpTv.width - (double) rlpTv.height ));
    }
    else
    {
      // For boxes 2 to 4, the image's bottom-right corner is aligned with the box's bottom-right
      // corner.
      leftPosition = (int) (rlpTv.leftMargin + rlpTv.width - (double)movingImage.getWidth());
      topPosition = (int) (rlpTv.topMargin + rlpTv.height - (double)movingImage.getHeight());
    }

    // Color the result
    colorIn(textView, good);
    // Removing the listener stops an answered image from being dragged again, so each image counts
    // once.
    movingImage.setOnTouchListener(null);

    // Keep the position
    RelativeLayout.LayoutParams rlpImg = (RelativeLayout.LayoutParams) movingImage.getLayoutParams();
    // Moves the dragged offset into the margins and resets X/Y, so each frame can write the
    // margins and the matching X/Y together.
    rlpImg.leftMargin = (int) movingImage.getX();
    rlpImg.topMargin = (int) movingImage.getY();
    movingImage.setLayoutParams(rlpImg);
    movingImage.setX(0);
    movingImage.setY(0);

    // Linear path from the drop point to the target; at interpolatedTime 0.5 the image is halfway.
    final int dy = topPosition - rlpImg.topMargin;
    final int dx = leftPosition - rlpImg.leftMargin;
    final int xInit = rlpImg.leftMargin;
    final int yInit = rlpImg.topMargin;

    Animation anim = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t)
      {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) movingImage.getLayoutParams();
        params.leftMargin = (int) (xInit + dx * interpolatedTime);
        params.topMargin = (int) (yInit + dy * interpolatedTime);
        movingImage.setLayoutParams(params);
        movingImage.setX(params.leftMargin);
        movingImage.setY(params.topMargin);
      }
    };

    // After the 500 ms move, the product label and the image both shrink, the image is removed
    // from the container, and the box loses its highlight and colours.
    anim.setDuration(500);
    anim.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        Animation titleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down);
        Animation imageAnim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down);
        targetTextView.startAnimation(titleAnim);

        imageAnim.setAnimationListener(new SimpleAnimationListener()
        {
          @Override
          public void onAnimationEnd(Animation animation) {
            containerRelative.removeView(movingImage);
          }
        });
        movingImage.startAnimation(imageAnim);
        hoverBack(textView, hovered);
        colorOut(textView);
      }
    });
    movingImage.startAnimation(anim);
  }

  /**
   * Sends an unmatched image back to its column. Images 2 to 4 return to 30% height minus their
   * own height, while img1's vertical target is 0.
   */
  private void noAnswerSelected(View v)
  {
    final View movingImage = v;
    final float leftPosition, topPosition;

    switch (v.getId())
    {
      case (R.id.antiAgeImage1):
        leftPosition = (float) (0.125 * (double) screenWidth - img1.getWidth() * 0.5);
        topPosition = 0;
        break;
      case (R.id.antiAgeImage2):
        leftPosition = (float) (0.375 * (double) screenWidth - img2.getWidth() * 0.5);
        topPosition = (float) (0.3 * screenHeight - img2.getHeight());
        break;
      case (R.id.antiAgeImage3):
        leftPosition = (float) (0.625 * (double) screenWidth - img3.getWidth() * 0.5);
        topPosition = (float) (0.3 * screenHeight - img3.getHeight());
        break;
      case (R.id.antiAgeImage4):
        leftPosition = (float) (0.875 * (double) screenWidth - img4.getWidth() * 0.5);
        topPosition = (float) (0.3 * screenHeight - img4.getHeight());
        break;
      default:
        topPosition = 0;
        leftPosition = 0;
        break;
    }

    // Keep the position
    RelativeLayout.LayoutParams rlpImg = (RelativeLayout.LayoutParams) movingImage.getLayoutParams();
    rlpImg.leftMargin = (int) movingImage.getX();
    rlpImg.topMargin = (int) movingImage.getY();
    movingImage.setLayoutParams(rlpImg);
    movingImage.setX(0);
    movingImage.setY(0);

    // Distances are stored unsigned, and the direction is picked from where the margin starts. For
    // example, an image released at left 600 with home 297 takes the first branch and moves 600 −
    // 303·t, reaching 297 at t = 1.
    final float dy = Math.abs((float)rlpImg.topMargin - topPosition);
    final float dx = Math.abs((float)rlpImg.leftMargin - leftPosition);
    final float xInit = rlpImg.leftMargin;
    final float yInit = rlpImg.topMargin;
    final float endX = leftPosition;
    final float endY = topPosition;

    Animation anim = new Animation()
    {
      // Each return animation has its own direction latches. Once a direction is set, later
      // frames keep it even after the margin passes the end.
      private boolean bottom, above, left, right;

      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t)
      {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) movingImage.getLayoutParams();
        // Move to the right or to the left depending on the position
        if (params.leftMargin > endX && !left) {
          params.leftMargin = (int) (xInit - dx * interpolatedTime);
          right = true;
        }
        else if (!right)
        {
          params.leftMargin = (int) (xInit + dx * interpolatedTime);
          left = true;
        }
        // Move to the top or to the bottom depending on the position
        if (params.topMargin > endY && !above) {
          params.topMargin = (int) (yInit - dy * interpolatedTime);
          bottom = true;
        }
        else if (!bottom)
        {
          params.topMargin = (int) (yInit + dy * interpolatedTime);
          above = true;
        }
        movingImage.setLayoutParams(params);
        movingImage.setX(params.leftMargin);
        movingImage.setY(params.topMargin);
      }
    };

    // The touch listener stays attached, so a returned image can be dragged again.
    anim.setDuration(500);
    movingImage.startAnimation(anim);
  }
}
