/*
 * Runs a two-column memory game: card data for a fixed theme and game is loaded or restored, one
 * tappable view per grid slot is created, and once the container has a width the cards are sized
 * and placed. A shuffled map ties each slot to a card in the data, and a parallel state list marks
 * each slot hidden (0), face-up and awaiting comparison (-1) or matched (1); refreshCard draws any
 * card view from these two lists. A tap flips a hidden card, and when two are face-up a delayed
 * check either flips them back or animates copies of the pair into the centre. When every slot is
 * matched the cards slide away, a fixed score is saved and the result is shown.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.animation.SimpleAnimatorListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for every card view.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_anti_age_game_3)
public final class AntiAge3Fragment
    extends NuxeAcademyFragment
    implements View.OnClickListener
{

  /**
   * Key of the card array both in the loaded game JSON and in the saved instance state Bundle.
   */
  private static final String KEY_GAME_CARDS = "cards";

  /**
   * Set when state is restored, so onRetrieveBusinessObjects keeps the restored cards instead of
   * loading them again.
   */
  private boolean alreadyInit = false;

  private int indexGame;

  private int themeId;

  private int gameId;

  /**
   * Card entries; equal "id" values make a pair, and each entry carries either "image", "title"
   * and "color" or a "description".
   */
  private JSONArray data;

  /**
   * Card count divided by two, rounded down, so with an odd count the last card is never placed.
   */
  private int nbLine;

  private int nbColumn;

  /**
   * Grid slot to data index: map.get(slot) is the position in data of the card shown in that slot,
   * a permutation of 0..n-1 built by reset.
   */
  private ArrayList<Integer> map;

  /**
   * One entry per grid slot: 0 hidden, -1 face-up awaiting comparison, 1 matched; onClick refuses
   * taps while two entries are -1, so no more than two are.
   */
  private ArrayList<Integer> state;

  private RelativeLayout layoutContent;

  /**
   * Overlay holding the animated copies of a matched pair, so they can move freely above the grid.
   */
  private RelativeLayout layoutFake;

  private ScrollView scrollView;

  private RelativeLayout layoutResult;

  private TextView textViewResult;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Fixed theme and game index, used both to load the data and to save the score.
    themeId = 2;
    indexGame = 2;

    // Only gameId and the cards are restored; map and state are not saved, so reset reshuffles and
    // hides every card after recreation.
    if (savedInstanceState != null)
    {
      alreadyInit = true;
      gameId = savedInstanceState.getInt("gameId");
      String cards = savedInstanceState.getString(KEY_GAME_CARDS);
      try
      {
        data = new JSONArray(cards);
      }
      catch (JSONException e)
      {
        // On a parse failure only a warning is logged and data stays unset.
        if (log.isWarnEnabled())
        {
          log.warn("Cannot create JSON", e);
        }
      }
    }
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    if (!alreadyInit)
    {
      // Fresh start: the game object comes from DataManager; optInt and optJSONArray give 0 and
      // null when a key is absent.
      JSONObject game = DataManager.getInstance().loadDataForGame(themeId, indexGame);
      gameId = game.optInt("id");
      data = game.optJSONArray(KEY_GAME_CARDS);
    }
  }

  public void onFulfillDisplayObjects()
  {
    nbColumn = 2;
    // Example: 12 cards give 6 rows, and 7 cards give 3 rows.
    nbLine = (data.length() / nbColumn);
    setupGrid();
    // reset runs before the first global layout callback, so map and state already exist when that
    // callback calls refreshCard.
    reset();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putInt("gameId", gameId);
    // The cards are stored as JSON text and parsed back in onCreate.
    outState.putString(KEY_GAME_CARDS, data.toString());
  }

  @Override
  public void onClick(View view)
  {
    // The tag is the grid slot index set in setupGrid.
    int position = (Integer) view.getTag();
    if (log.isDebugEnabled())
    {
      log.debug("state = " + state);
    }
    // A pair is already face-up and waiting for checkPairOfCard, so taps are ignored until it
    // flips them back or matches them.
    if (Collections.frequency(state, -1) == 2)
    {
      return;
    }

    if (log.isDebugEnabled())
    {
      log.debug("position = " + position);
    }
    // Checking if tested value isn't outside of the state
    if (!(position >= 0 && position < state.size()))
    {
      return;
    }

    // Checking if the card isn't already reversed
    if ((position < state.size() && state.get(position) != 0))
    {
      return;
    }

    // Marking -1 before the flip makes refreshCard draw the face when the fade-out ends.
    state.set(position, -1);
    flipCard(view);
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    layoutContent = (RelativeLayout) rootView.findViewById(R.id.layoutContent);
    layoutFake = (RelativeLayout) rootView.findViewById(R.id.layoutFake);
    scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
    layoutResult = (RelativeLayout) rootView.findViewById(R.id.layoutResult);
    textViewResult = (TextView) rootView.findViewById(R.id.textViewResult);
  }

  private void setupGrid()
  {
    // Children are added in slot order, so getChildAt(slot) returns that slot's view, which
    // checkPairOfCard, removeCard and checkEndOfGame rely on.
    for (int i = 0; i < nbColumn * nbLine; i++)
    {
      LinearLayout card = createCard();
      card.setClickable(true);
      card.setOnClickListener(this);
      card.setTag(i);
      card.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
      layoutContent.addView(card);
    }

    // Card sizes depend on the container width, only known after layout, so placement waits for
    // the first global layout.
    layoutContent.getViewTreeObserver().addOnGlobalLayoutListener(
      new ViewTreeObserver.OnGlobalLayoutListener()
      {
        @SuppressWarnings("deprecation")
        public void onGlobalLayout()
        {
          // Removed at once so later layout passes don't place the cards again.
          layoutContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

          float margin = getResources().getDimension(R.dimen.activity_vertical_margin);
          float hMargin = getResources().getDimension(R.dimen.activity_horizontal_margin);

          // Square side is the column width minus each column's share of the nbColumn + 1
          // horizontal gaps; width 1000 and hMargin 32 give 1000 / 2 - 3 * 32 / 2 = 500 - 48 =
          // 452, the first division being integer division.
          float sizeCard = layoutContent.getWidth() / nbColumn - ((nbColumn + 1) * hMargin) / nbColumn;

          for (int i = 0; i < layoutContent.getChildCount(); i++)
          {
            LinearLayout card = (LinearLayout) layoutContent.getChildAt(i);
            RelativeLayout.LayoutParams rl = (LayoutParams) card.getLayoutParams();
            rl.height = rl.width = (int) sizeCard;
            // Row is i / nbColumn and column is i % nbColumn; with the numbers above, slot 3 gets
            // leftMargin (452 + 32) * 1 + 32 = 516, ending at 968 and leaving a 32 gap on the
            // right, and topMargin 452 + 2 * margin.
            rl.topMargin = (int) ((sizeCard + margin) * (i / nbColumn) + margin);
            rl.leftMargin = (int) ((sizeCard + hMargin) * (i % nbColumn) + hMargin);
            card.setLayoutParams(rl);
            card.requestLayout();
            // First drawing of each card, as hidden, since reset set every state to 0.
            refreshCard(card);
          }
        }
      }
    );
  }

  /**
   * Builds a vertical card with the image at child 0, weighted to take the remaining height, and
   * the text at child 1; refreshCard relies on this child order.
   */
  private LinearLayout createCard()
  {
    int padding = getResources().getDimensionPixelSize(R.dimen.gapMedium);

    LinearLayout linearLayout = new LinearLayout(getContext());
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    linearLayout.setGravity(Gravity.CENTER);
    linearLayout.setBackgroundResource(R.drawable.memory_item_normal);
    linearLayout.setPadding(padding, padding, padding, padding);

    ImageView imageView = new ImageView(getContext());
    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    lp.weight = 1;
    imageView.setLayoutParams(lp);
    linearLayout.addView(imageView);

    TextView textView = new TextView(getContext());
    textView.setGravity(Gravity.CENTER);
    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    linearLayout.addView(textView);

    return linearLayout;
  }

  private void refreshCard(View view)
  {
    if (!Tools.isValidValue(view) || !Tools.isValidValue(view.getTag()))
    {
      return;
    }
    // The tag is a grid slot index, for real cards and for the copies made in removeCard.
    int index = (Integer) view.getTag();
    // Checking if tested value isn't outside of the state and of the map
    if (!(index >= 0 && index < state.size() && map.get(index) >= 0 && map.get(index) < state.size()))
    {
      // Leaves the view untouched unless the index addresses both lists and the mapped data index
      // lies within the card count.
      return;
    }

    int currentState = state.get(index);
    LinearLayout linearLayout = (LinearLayout) view;
    // Checking if the card is being revealed or is an animated copy
    if (currentState == -1 || linearLayout.getParent() == layoutFake)
    {
      // Getting real card data
      JSONObject cardInfos = data.optJSONObject(map.get(index));
      ImageView imageView = (ImageView) linearLayout.getChildAt(0);
      TextView textView = (TextView) linearLayout.getChildAt(1);
      // Cards with an image show the image and its title, the others show their description
      if (cardInfos.has("image"))
      {
        // Image files are read under a "games/" asset folder, and the "color" string is parsed by
        // Color.parseColor.
        imageView.setImageBitmap(getBitmapFromAsset("games/" + cardInfos.optString("image")));
        imageView.setVisibility(View.VISIBLE);
        setCustomFont(textView, R.font.centennial);
        textView.setText(cardInfos.optString("title"));
        textView.setTextColor(Color.parseColor(cardInfos.optString("color")));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeSmall));
        textView.setVisibility(View.VISIBLE);
      }
      else
      {
        imageView.setVisibility(View.GONE);
        setCustomFont(textView, R.font.palab);
        textView.setText(cardInfos.optString("description"));
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeSmall));
        textView.setVisibility(View.VISIBLE);
      }
    }
    // Checking if it's hidden card or revealed card
    else if (currentState == 0)
    {
      // Hidden cards show only the game logo.
      ImageView imageView = (ImageView) linearLayout.getChildAt(0);
      imageView.setImageResource(R.drawable.game_logo);
      imageView.setVisibility(View.VISIBLE);
      TextView textView = (TextView) linearLayout.getChildAt(1);
      textView.setVisibility(View.GONE);
    }
    else if (currentState == 1)
    {
      // Matched slots in the grid become blank tiles with the checked background, behind the
      // animated copies.
      linearLayout.setBackgroundResource(R.drawable.memory_item_checked);
      ImageView imageView = (ImageView) linearLayout.getChildAt(0);
      imageView.setVisibility(View.GONE);
      TextView textView = (TextView) linearLayout.getChildAt(1);
      textView.setVisibility(View.GONE);
    }
  }

  private void reset()
  {
    // Slots are drawn without replacement from a list of remaining indices; with 4 cards, drawing
    // index 2 from [0, 1, 2, 3] gives map [2] and leaves [0, 1, 3], and so on.
    ArrayList<Integer> list = new ArrayList<Integer>();

    for (int i = 0; i < nbColumn * nbLine; i++)
    {
      list.add(i);
    }

    map = new ArrayList<Integer>();
    state = new ArrayList<Integer>();

    // Seeded with the current time, so each reset gives a different order.
    Random rand = new Random(System.currentTimeMillis());
    for (int i = 0; i < nbLine * nbColumn; i++)
    {
      state.add(0);
      int index = rand.nextInt(list.size());
      map.add(list.get(index));
      list.remove(index);
    }
  }

  // Checks whether the two revealed cards match
  private void checkPairOfCard()
  {
    // With exactly two -1 entries, indexOf and lastIndexOf return the two face-up slots.
    int firstCard = state.indexOf(-1);
    int secondCard = state.lastIndexOf(-1);

    // Checking if indexes are in range
    if (!(firstCard >= 0 && firstCard < map.size() && secondCard >= 0 && secondCard < map.size()))
    {
      return;
    }
    if (log.isDebugEnabled())
    {
      log.debug("Card 1 : " + data.optJSONObject(map.get(firstCard)));
      log.debug("Card 2 : " + data.optJSONObject(map.get(secondCard)));
    }

    // Cards pair by equal "id"; optInt gives 0 when the key is absent, so two cards without an id
    // also match.
    if (data.optJSONObject(map.get(firstCard)).optInt("id") == data.optJSONObject(map.get(secondCard)).optInt("id"))
    {
      state.set(firstCard, 1);
      state.set(secondCard, 1);
      removeCard(firstCard, secondCard);
    }
    else
    {
      // State goes back to 0 before flipping, so refreshCard draws the logo in the middle of each
      // flip.
      state.set(firstCard, 0);
      state.set(secondCard, 0);

      flipCard(layoutContent.getChildAt(firstCard));
      flipCard(layoutContent.getChildAt(secondCard));
    }
  }

  // Checking the end of the game
  private void checkEndOfGame()
  {
    // Game isn't done
    if (Collections.frequency(state, 1) != state.size())
    {
      // Every slot must be 1; with an empty state both counts are 0, so an empty grid also counts
      // as finished.
      return;
    }

    // For each card
    for (int i = 0; i < nbColumn * nbLine; i++)
    {
      // Getting current card
      LinearLayout linearLayout = (LinearLayout) layoutContent.getChildAt(i);
      RelativeLayout.LayoutParams layoutParams = (LayoutParams) linearLayout.getLayoutParams();
      // Animating card toward the left or right border depending on whether its index is even or odd
      Animation animation;
      // With two columns, even slots are in the left column and odd slots in the right one.
      if (i % 2 == 0)
      {
        // Moving left by width plus leftMargin puts the card's right edge at the container's left
        // edge; moving right by container width minus leftMargin puts its left edge at the
        // container's right edge.
        animation = new TranslateAnimation(
            0, -layoutParams.width - layoutParams.leftMargin,
            0, 0
        );
      }
      else
      {
        animation = new TranslateAnimation(
            0, layoutContent.getWidth() - layoutParams.leftMargin,
            0, 0
        );
      }
      // Fill after keeps each card at its off-screen end position once the 500 ms slide ends.
      animation.setFillAfter(true);
      animation.setFillEnabled(true);
      animation.setFillBefore(true);
      animation.setDuration(500);
      animation.cancel();
      linearLayout.clearAnimation();
      linearLayout.startAnimation(animation);
    }

    // Calculating score
    int score = 100;

    // Saving score
    DataManager.getInstance().setScoreForGame(themeId, gameId, score, getPreferences());

    // Showing result
    textViewResult.setText(String.format(getString(R.string.game_result), score));
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
    animation.cancel();
    layoutResult.clearAnimation();
    layoutResult.startAnimation(animation);

    // If theme is over showing modal dialog else going to next game
    if (!DataManager.getInstance().showFinishedThemeAlert(themeId))
    {
      GamesFragment.nextGame();
    }
  }

  /**
   * A single instance lets removeCallbacks drop an earlier posted check before a new one is
   * posted, so one comparison at most is pending.
   */
  private final Runnable checkPair = new Runnable()
  {
    @Override
    public void run()
    {
      checkPairOfCard();
    }
  };

  // Flipping animation when tapping on a card
  private void flipCard(final View view)
  {
    // Checking if view isn't valid
    if (!Tools.isValidValue(view) || !Tools.isValidValue(view.getTag()))
    {
      return;
    }

    // Each flip fades out, redraws the card for its current state, then fades in; one listener
    // serves both and tells them apart by identity.
    final Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.memory_flip_out);
    fadeOut.cancel();
    final Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.memory_flip_in);
    fadeIn.cancel();

    SimpleAnimationListener simpleAnimationListener = new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        // Disabling the card grid
        layoutContent.setEnabled(false);
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        // Refreshing card or re-enabling the card grid
        if (animation == fadeOut)
        {
          refreshCard(view);
          view.startAnimation(fadeIn);
        }
        else
        {
          // The grid stays disabled while a pair is pending. checkPairOfCard runs once, 1500 ms
          // after the last flip ends, so both faces stay visible until then.
          layoutContent.setEnabled(Collections.frequency(state, -1) != 2);
          if (Collections.frequency(state, -1) == 2)
          {
            getHandler().removeCallbacks(checkPair);
            getHandler().postDelayed(checkPair, 1500);
          }
        }
      }
    };
    fadeIn.setAnimationListener(simpleAnimationListener);
    fadeOut.setAnimationListener(simpleAnimationListener);

    // Stops any running animation on the view before the new flip starts.
    view.clearAnimation();
    view.startAnimation(fadeOut);
  }

  // Removing two cards after a pair
  private void removeCard(int firstCard, int secondCard)
  {
    // Getting matching cards
    LayoutParams layoutParams1 = (LayoutParams) layoutContent.getChildAt(firstCard).getLayoutParams();
    LayoutParams layoutParams2 = (LayoutParams) layoutContent.getChildAt(secondCard).getLayoutParams();

    // Swaping them if needed (to respect visual order from the first animation)
    if (layoutParams1.topMargin > layoutParams2.topMargin)
    {
      LayoutParams temp = layoutParams1;
      layoutParams1 = layoutParams2;
      layoutParams2 = temp;
      // Swaps the indices by sum and difference: with firstCard 5 and secondCard 3, firstCard
      // becomes 8, secondCard 8 - 3 = 5 and firstCard 8 - 5 = 3.
      firstCard = firstCard + secondCard;
      secondCard = firstCard - secondCard;
      firstCard = firstCard - secondCard;
    }

    // Creating copies of those cards
    final LinearLayout firstView = createCard();
    firstView.setTag(firstCard);
    final LayoutParams rl1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    rl1.width = layoutParams1.width;
    rl1.height = layoutParams1.height;
    firstView.setLayoutParams(rl1);
    firstView.setX(layoutParams1.leftMargin);
    // The scroll offset is subtracted so the copy sits over the card's on-screen position, since
    // grid margins are measured inside the scrolled content.
    firstView.setY(layoutParams1.topMargin - scrollView.getScrollY());
    layoutFake.addView(firstView);
    // The copy's parent is layoutFake, so it shows its face although the slot's state is already
    // 1.
    refreshCard(firstView);

    final LinearLayout secondView = createCard();
    secondView.setTag(secondCard);
    final LayoutParams rl2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    rl2.width = layoutParams2.width;
    rl2.height = layoutParams2.height;
    secondView.setLayoutParams(rl2);
    secondView.setX(layoutParams2.leftMargin);
    secondView.setY(layoutParams2.topMargin - scrollView.getScrollY());
    layoutFake.addView(secondView);
    refreshCard(secondView);

    // Refreshing the cards behind the copies
    refreshCard(layoutContent.getChildAt(firstCard));
    refreshCard(layoutContent.getChildAt(secondCard));

    // Calculating target position for the first animation
    final float centerX = (float) layoutFake.getWidth() / 2;
    final float centerY = (float) layoutFake.getHeight() / 2;

    // Starting first animation (top card)
    firstView.animate()
        .x(centerX - rl1.width / 2.0F)
        .y(centerY - layoutParams1.height)
        .setDuration(750)
        .setListener(new SimpleAnimatorListener()
        {
          @Override
          public void onAnimationEnd(Animator animation)
          {
            // The listener is cleared before the second phase so its end does not run this
            // callback again; the copy then moves to the exact centre while fading to alpha 0.
            firstView.animate().cancel();
            firstView.animate().setListener(null);
            firstView.animate()
                .x(centerX - rl1.width / 2.0F)
                .y(centerY - rl1.height / 2.0F)
                .alpha(0)
                .setDuration(750)
                .start();
          }
        })
        .start();

    // Starting second animation (bottom card)
    secondView.animate()
        .x(centerX - rl2.width / 2.0F)
        .y(centerY)
        .setDuration(750)
        .setListener(new SimpleAnimatorListener()
        {
          @Override
          public void onAnimationEnd(Animator animation)
          {
            secondView.animate().cancel();
            secondView.animate().setListener(null);
            secondView.animate()
                .x(centerX - rl2.width / 2.0F)
                .y(centerY - rl2.height / 2.0F)
                .alpha(0)
                .setDuration(750)
                .start();

            // Re-enabling
            layoutContent.setEnabled(true);
            // Testing end of game
            getHandler().postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                checkEndOfGame();
              }
            }, 1000);
          }
        })
        .start();
  }
}
