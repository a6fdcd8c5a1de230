/*
 * Shows the game screens of one theme in a swipeable pager and lays a tutorial panel over each
 * game when DataManager allows it. The theme number goes from newInstance into the fragment
 * arguments. onRetrieveBusinessObjects reads it back and reports the module start to the web
 * service, and GamesPagerAdapter uses it to map each position to a concrete game fragment. The
 * tutorial is shown on first layout, on each newly selected page and on a local broadcast. It is
 * hidden by a tap on the panel, a short tap on its text or a broadcast; once the hide animation
 * ends, the current page is told to reveal or start its game. The pager and handler are static so
 * that game pages can call nextGame, which moves to the next page after seven seconds and wraps to
 * the first.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.ws.WebServiceClient;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_games)
public final class GamesFragment extends NuxeAcademyFragment
    implements ViewPager.OnPageChangeListener, View.OnClickListener, AppPublics.BroadcastListenerProvider
{

  public static final String SHOW_GAME_ACTION_SELLING_5 = "showGameActionSelling5";

  /**
   * Broadcast after the tutorial over a Selling3Fragment page is hidden and that game is revealed.
   */
  public static final String START_TIMER_SELLING_3 = "startTimerSelling3";

  /**
   * Received by this fragment's broadcast listener to show the current page's tutorial again.
   */
  public static final String SHOW_EXTRA_TUTORIAL_ACTION = "showExtraTutorialAction";

  /**
   * Sent by CustomMovementMethod on a short tap, and received here to hide the tutorial panel.
   */
  public static final String PERFORM_HIDE_TUTORIAL_ACTION = "performHideTutorialAction";

  /**
   * One page per entry in the theme's "games" array; each page title is the entry's "title", and
   * the fragment class is chosen from the theme number and position.
   */
  public static final class GamesPagerAdapter
      extends FragmentStatePagerAdapter
  {

    private final JSONObject infosJSON;

    private JSONArray gamesJSON;

    private final int gameType;

    public GamesPagerAdapter(int type, FragmentManager fm)
    {
      super(fm);
      this.gameType = type;
      if (Smartable.log.isDebugEnabled())
      {
        Smartable.log.debug("CURRENT TYPE IS " + type);
      }
      // The theme JSON is loaded once; if it is not valid, gamesJSON stays null and the adapter
      // reports no pages and empty titles.
      infosJSON = DataManager.getInstance().loadDataForTheme(type);
      if (Smartable.log.isDebugEnabled())
      {
        Smartable.log.debug("CURRENT JSON IS " + infosJSON);
      }
      if (Tools.isValidValue(infosJSON))
      {
        gamesJSON = infosJSON.optJSONArray("games");
      }
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      if (!Tools.isValidValue(gamesJSON))
      {
        return "";
      }
      return gamesJSON.optJSONObject(position).optString("title");
    }

    @Override
    public int getItemPosition(Object object)
    {
      // Pages are never reported as moved or removed, so a data-set change keeps the existing page
      // fragments where they are.
      return POSITION_UNCHANGED;
    }

    @Override
    public int getCount()
    {
      if (!Tools.isValidValue(gamesJSON))
      {
        return 0;
      }
      return gamesJSON.length();
    }

    @Override
    public Fragment getItem(int pos)
    {
      // Page classes per theme: -1 has three, 12 has five, and 2, 3, 8, 9, 11 and 13 have four
      // each; any other theme or position leaves fragment null.
      Fragment fragment = null;
      if (gameType == -1)
      {
        switch (pos)
        {
          case 0:
            fragment = new Brand1Fragment();
            break;
          case 1:
            fragment = new Brand2Fragment();
            break;
          case 2:
            fragment = new Brand3Fragment();
            break;
          default:
            break;
        }
      }
      else if (gameType == 2)
      {
        switch (pos)
        {
          case 0:
            fragment = new AntiAge1Fragment();
            break;
          case 1:
            fragment = new AntiAge2Fragment();
            break;
          case 2:
            fragment = new AntiAge3Fragment();
            break;
          case 3:
            fragment = new AntiAge4Fragment();
            break;
          default:
            break;
        }
      }
      else if (gameType == 3)
      {
        switch (pos)
        {
          case 0:
            fragment = new Hydratation1Fragment();
            break;
          case 1:
            fragment = new Hydratation2Fragment();
            break;
          case 2:
            fragment = new Hydratation3Fragment();
            break;
          case 3:
            fragment = new Hydratation4Fragment();
            break;
          default:
            break;
        }
      }
      else if (gameType == 8)
      {
        switch (pos)
        {
          case 0:
            fragment = new Sun1Fragment();
            break;
          case 1:
            fragment = new Sun2Fragment();
            break;
          case 2:
            fragment = new Sun3Fragment();
            break;
          case 3:
            fragment = new Sun4Fragment();
            break;
          default:
            break;
        }
      }
      else if (gameType == 9)
      {
        switch (pos)
        {
          case 0:
            fragment = new Prod1Fragment();
            break;
          case 1:
            fragment = new Prod2Fragment();
            break;
          case 2:
            fragment = new Prod3Fragment();
            break;
          case 3:
            fragment = new Prod4Fragment();
            break;
          default:
            break;
        }
      }
      else if (gameType == 12)
      {
        switch (pos)
        {
          case 0:
            fragment = new Selling1Fragment();
            break;
          case 1:
            fragment = new Selling2Fragment();
            break;
          case 2:
            fragment = new Selling3Fragment();
            break;
          case 3:
            fragment = new Selling4Fragment();
            break;
          case 4:
            fragment = new Selling5Fragment();
            break;
        }
      }
      else if (gameType == 11)
      {
        switch (pos)
        {
          case 0:
            fragment = new ReveDeMiel1Fragment();
            break;
          case 1:
            fragment = new ReveDeMiel2Fragment();
            break;
          case 2:
            fragment = new ReveDeMiel3Fragment();
            break;
          case 3:
            fragment = new ReveDeMiel4Fragment();
            break;
        }
      }
      else if (gameType == 13)
      {
        switch (pos)
        {
          case 0:
            fragment = new Aquabella1Fragment();
            break;
          case 1:
            fragment = new Aquabella2Fragment();
            break;
          case 2:
            fragment = new Aquabella3Fragment();
            break;
          case 3:
            fragment = new Aquabella4Fragment();
            break;
        }
      }
      return fragment;
    }
  }

  /**
   * Keeps the tutorial text scrollable while treating a press released within MAX_CLICK_DURATION
   * milliseconds as a tap that hides the tutorial.
   */
  public static final class CustomMovementMethod
      extends ScrollingMovementMethod
      implements MovementMethod
  {

    private long startClickTime;

    private static final int MAX_CLICK_DURATION = 200;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
    {

      switch (event.getAction())
      {
        case MotionEvent.ACTION_DOWN:
          // The press time is recorded so the release can measure how long the touch lasted.
          startClickTime = Calendar.getInstance().getTimeInMillis();

          break;
        case MotionEvent.ACTION_UP:
          // Example: a press at 1000 ms and a release at 1150 ms give 150 < 200, so a hide
          // broadcast is sent; a release at 1250 ms is handled as a normal scroll touch.
          if (Calendar.getInstance().getTimeInMillis() - startClickTime < MAX_CLICK_DURATION)
          {
            LocalBroadcastManager.getInstance(widget.getContext()).sendBroadcast(new Intent(PERFORM_HIDE_TUTORIAL_ACTION));
            // Returning false here skips the scrolling handling for this release.
            return false;
          }
          break;
      }
      return super.onTouchEvent(widget, buffer, event);
    }
  }

  /**
   * Positions already selected in this fragment; 0 is added up front because the first page's
   * tutorial comes from the first-layout callback instead.
   */
  private ArrayList<Integer> pagesSelected;

  /**
   * Static so that showNextPage, getCurrentPage and nextGame can reach it; it holds the pager of
   * whichever instance ran onRetrieveDisplayObjectsCustom last.
   */
  private static ViewPager viewPager;

  private LinearLayout layoutTutorial;

  private TextView textViewTutorialTitle;

  private TextView textViewTutorialText;

  private int currentType;

  private RelativeLayout layoutContent;

  /**
   * Created anew by each nextGame call; its pending advance is cancelled on scroll, page selection
   * and view destruction.
   */
  private static Handler handler;

  /**
   * Flipped on each showTutorial call for game 26 or 28; when it is true at the end of a hide, the
   * extra tutorial step is shown instead of the game.
   */
  private boolean needToShowExtraTutorial = false;

  /**
   * Set by the first extra (showExtra) tutorial display; extraTutorialIsSeen2 is set by the
   * second.
   */
  private boolean extraTutorialIsSeen = false;

  private boolean extraTutorialIsSeen2 = false;

  public static GamesFragment newInstance(int type)
  {
    GamesFragment fragment = new GamesFragment();
    Bundle args = new Bundle();
    // Read back under the same key in onRetrieveBusinessObjects.
    args.putInt("extras_theme", type);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {

      public IntentFilter getIntentFilter()
      {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SHOW_EXTRA_TUTORIAL_ACTION);
        filter.addAction(PERFORM_HIDE_TUTORIAL_ACTION);
        return filter;
      }

      public void onReceive(Intent intent)
      {
        if (SHOW_EXTRA_TUTORIAL_ACTION.equals(intent.getAction()))
        {
          // Always called with false, so for games 26 and 28 this gives the first-step text, not
          // the extra step.
          showTutorial(false);
        }
        else if (PERFORM_HIDE_TUTORIAL_ACTION.equals(intent.getAction()))
        {
          hideTutorial();
        }
      }
    };
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    layoutTutorial = (LinearLayout) view.findViewById(R.id.layoutTutorial);
    textViewTutorialTitle = (TextView) view.findViewById(R.id.textViewTutorialTitle);
    textViewTutorialText = (TextView) view.findViewById(R.id.textViewTutorialText);
    // A short tap on the scrollable text then hides the tutorial just as a tap on the panel does,
    // while longer touches still scroll it.
    textViewTutorialText.setMovementMethod(new CustomMovementMethod());
    layoutContent = (RelativeLayout) view.findViewById(R.id.layoutContent);
    viewPager = (ViewPager) view.findViewById(R.id.gPager);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();
    currentType = getArguments().getInt("extras_theme");
    pagesSelected = new ArrayList<Integer>();
    // Page 0 counts as already visited, so its selection does not trigger a second tutorial.
    pagesSelected.add(0);
    DataManager.getInstance().resetFinishedTheme();
    try
    {
      // The language, id and region come from preferences and are null if they were never stored.
      NuxeAcademyServices.getInstance().startGameModule(getPreferences().getString("language", null), getPreferences().getString("id", null),
          getPreferences().getString("region", null), currentType);

    }
    catch (WebServiceClient.CallException e)
    {
      // The service failure is wrapped so the framework's life cycle treats the business objects
      // as unavailable.
      throw new LifeCycle.BusinessObjectUnavailableException(e);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    setTitle(currentType);
    layoutTutorial.setOnClickListener(this);
    // Keeps up to three pages on each side of the current one alive, so hideTutorial usually finds
    // an existing fragment for the current position.
    viewPager.setOffscreenPageLimit(3);
    viewPager.addOnPageChangeListener(this);
    pagerAdapter = new GamesPagerAdapter(currentType, getActivity().getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);
    // Runs after the first layout, when layoutTutorial has a height for the slide distances in
    // showTutorial; the listener removes itself first so later layouts do not show the tutorial
    // again.
    layoutTutorial.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @SuppressWarnings("deprecation")
      public void onGlobalLayout()
      {
        GamesFragment.this.layoutTutorial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Hidden first; the fade-in's start callback in showTutorial makes it visible again.
        GamesFragment.this.layoutTutorial.setVisibility(View.GONE);
        // call tutorial animation from here
        showTutorial(false);
      }
    });
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    if (handler != null)
    {
      // Stops a queued automatic advance so showNextPage does not move the pager after this view
      // is gone.
      handler.removeCallbacks(showNextPage);
    }
  }

  public void onClick(View v)
  {
    if (v == layoutTutorial)
    {
      // Taps are ignored while the panel is not shown; while it fades in, setEnabled(false) in
      // showTutorial also keeps it from reacting until the text slide ends.
      if (v.getVisibility() != View.VISIBLE)
      {
        return;
      }
      hideTutorial();
    }
  }

  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
    if (handler != null)
    {
      // Any manual swipe cancels a queued automatic advance.
      handler.removeCallbacks(showNextPage);
    }

    Context context = getContext();
    Activity currentActivity = getActivity();
    // The soft keyboard of the focused view is closed while swiping; the context and activity are
    // null once the fragment is detached, hence the checks.
    if (context != null)
    {
      InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (inputMethodManager != null && currentActivity != null)
      {
        View focusedView = currentActivity.getCurrentFocus();
        if (focusedView != null)
        {
          IBinder iBinder = focusedView.getWindowToken();
          if (iBinder != null)
          {
            inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
          }
        }
      }
    }
  }

  public void onPageScrollStateChanged(int state)
  {
  }

  public void onPageSelected(int position)
  {
    if (handler != null)
    {
      handler.removeCallbacks(showNextPage);
    }

    // A tutorial is offered only the first time a position is selected in this fragment; going
    // back to a visited page shows nothing.
    if (!pagesSelected.contains(position))
    {
      pagesSelected.add(position);
      showTutorial(false);
    }
  }

  private void showTutorial(boolean showExtra)
  {
    int index = viewPager.getCurrentItem();
    // The tutorial always belongs to the pager's current page, whatever triggered the call.
    final JSONObject infosJSONObject = DataManager.getInstance().loadDataForGame(currentType, index);
    if (!Tools.isValidValue(infosJSONObject))
    {
      return;
    }
    final int gameId = infosJSONObject.optInt("id");
    // The flip happens before the showTutorialForGame check, so it also happens when no tutorial
    // is shown. Trace: selection sets it true, the hide then calls showTutorial(true), which sets
    // it false, and the next hide reveals the game.
    if (gameId == 26 || gameId == 28)
    {
      needToShowExtraTutorial = !needToShowExtraTutorial;
    }

    // Whether a game still needs its tutorial is decided per id by DataManager; the id is marked
    // when the fade-in starts.
    if (!DataManager.getInstance().showTutorialForGame(gameId))
    {
      return;
    }

    // 1 for the first pass of the two-step tutorials (games 26 and 28)
    int isTutorial2 = !showExtra && (gameId == 26 || gameId == 28) ? 1 : 0;

    // For game 26 the first pass shows extra_title with tutorial, and the extra pass shows title
    // with extra_tutorial; other games show title with tutorial.
    textViewTutorialTitle.setText(infosJSONObject.optString(isTutorial2 == 0 ? "title" : "extra_title"));
    textViewTutorialText.setText(infosJSONObject.optString(!showExtra ? "tutorial" : "extra_tutorial"));
    // Game 28 reverses the text choice: the first pass shows extra_title with extra_tutorial, the
    // extra pass title with tutorial. The weight-5 title layout set here is replaced below,
    // because 28 also falls in the 24 to 28 range.
    if (gameId == 28)
    {
      textViewTutorialTitle.setText(infosJSONObject.optString(isTutorial2 == 1 ? "extra_title" : "title"));
      textViewTutorialText.setText(infosJSONObject.optString(showExtra ? "tutorial" : "extra_tutorial"));
      LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5f);
      textViewTutorialTitle.setLayoutParams(lpTitle);
    }

    // On the first pass of games 26 and 28, the last character of the text is drawn three times
    // larger, so the text must be non-empty for the span range to be valid.
    if (isTutorial2 != 0 && gameId == 26)
    {
      Spannable span = new SpannableString(textViewTutorialText.getText().toString());
      span.setSpan(new RelativeSizeSpan(3f), textViewTutorialText.getText().length() - 1, textViewTutorialText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      textViewTutorialText.setText(span);
    }
    else if (isTutorial2 == 1 && gameId == 28)
    {
      Spannable span = new SpannableString(textViewTutorialText.getText().toString());
      span.setSpan(new RelativeSizeSpan(3f), textViewTutorialText.getText().length() - 1, textViewTutorialText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      textViewTutorialText.setText(span);
    }

    if (gameId > 23 && gameId < 29)
    {
      // Games 24 to 28 split the panel by weight, title 70 to text 30 (55 to 30 on game 28's first
      // pass), with a 30 dp gap below the title converted to pixels for the screen density.
      LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, isTutorial2 == 1 && gameId == 28 ? 55f : 70f);
      LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 30f);
      lpTitle.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
      textViewTutorialTitle.setLayoutParams(lpTitle);
      textViewTutorialText.setLayoutParams(lpText);
    }

    // Kept disabled until textSlide ends, so the panel ignores taps while it animates in.
    layoutTutorial.setEnabled(false);
    // getContext() can be null when the app is left

    if (!Tools.isValidValue(layoutTutorial.getParent()))
    {
      layoutContent.addView(layoutTutorial);
    }

    Context context = getContext();
    if (context != null)
    {
      Animation showAnim = AnimationUtils.loadAnimation(context, R.anim.splash_in);
      showAnim.cancel();
      showAnim.setAnimationListener(new SimpleAnimationListener()
      {
        @Override
        public void onAnimationStart(Animation animation)
        {
          GamesFragment.this.layoutTutorial.setVisibility(View.VISIBLE);
          // The game is marked only when the animation really starts, so a show skipped for a null
          // context does not use up the tutorial.
          DataManager.getInstance().markTutorialForGame(gameId);
        }
      });
      // The title slides down from half the panel's height above, and the text slides up from half
      // below; both last 500 ms and start after the fade-in. A panel height of 0 gives no
      // movement.
      TranslateAnimation titleSlide = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -layoutTutorial.getHeight() / 2f, Animation.ABSOLUTE, 0);
      // Fill-before holds the title at its offset during the start delay, so it does not show in
      // place before sliding.
      titleSlide.setFillBefore(true);
      titleSlide.setFillAfter(true);
      titleSlide.setFillEnabled(true);
      titleSlide.setDuration(500);
      titleSlide.setStartOffset(showAnim.getDuration());
      titleSlide.cancel();

      TranslateAnimation textSlide = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, layoutTutorial.getHeight() / 2f, Animation.ABSOLUTE, 0);
      textSlide.setFillBefore(true);
      textSlide.setFillAfter(true);
      textSlide.setFillEnabled(true);
      textSlide.setDuration(500);
      textSlide.setStartOffset(showAnim.getDuration());
      textSlide.cancel();

      textSlide.setAnimationListener(new SimpleAnimationListener()
      {
        @Override
        public void onAnimationEnd(Animation animation)
        {
          GamesFragment.this.layoutTutorial.setEnabled(true);
        }
      });
      // The first extra display sets extraTutorialIsSeen, the second sets extraTutorialIsSeen2,
      // and later ones change neither.
      if (showExtra)
      {
        if (!extraTutorialIsSeen)
        {
          extraTutorialIsSeen = true;
        }
        else if (!extraTutorialIsSeen2)
        {
          extraTutorialIsSeen2 = true;
        }
      }
      // Clearing first lets a new show replace an animation that is still running.
      layoutTutorial.clearAnimation();
      layoutTutorial.startAnimation(showAnim);
      textViewTutorialTitle.clearAnimation();
      textViewTutorialTitle.startAnimation(titleSlide);
      textViewTutorialText.clearAnimation();
      textViewTutorialText.startAnimation(textSlide);
    }
  }

  private void hideTutorial()
  {
    Animation hideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
    hideAnim.cancel();
    hideAnim.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        // instantiateItem returns the fragment the adapter already holds for the current position,
        // so the hide acts on the game that is on screen.
        final Fragment itemFragment = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        if (Tools.isValidValue(itemFragment) && itemFragment instanceof HiddenGameWhileTutoFragment)
        {
          // A hidden game either gets its extra tutorial step (the click listener is set again) or
          // is faded in; a Selling3Fragment also gets the timer-start broadcast.
          if (needToShowExtraTutorial)
          {
            layoutTutorial.setOnClickListener(GamesFragment.this);
            showTutorial(true);
          }
          else
          {
            ((HiddenGameWhileTutoFragment) itemFragment).showGame();
            if (itemFragment instanceof Selling3Fragment)
            {
              LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(START_TIMER_SELLING_3));
            }
            removeTutorial();
          }
        }
        else
        {
          // Other pages lose the panel at once; AntiAge4Fragment, Sun4Fragment and Prod3Fragment
          // are then told to start their game.
          removeTutorial();
          if (Tools.isValidValue(itemFragment) && itemFragment instanceof AntiAge4Fragment)
          {
            ((AntiAge4Fragment) itemFragment).startGame();
          }
          else if (Tools.isValidValue(itemFragment) && itemFragment instanceof Sun4Fragment)
          {
            ((Sun4Fragment) itemFragment).startGame();
          }
          else if (Tools.isValidValue(itemFragment) && itemFragment instanceof Prod3Fragment)
          {
            ((Prod3Fragment) itemFragment).startGame();
          }
        }
      }
    });
    layoutTutorial.clearAnimation();
    layoutTutorial.startAnimation(hideAnim);
  }

  /**
   * Advances one page and wraps from the last page to the first; with four pages, position 3 goes
   * to 0 and position 1 goes to 2.
   */
  private static Runnable showNextPage = new Runnable()
  {
    public void run()
    {
      if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1)
      {
        viewPager.setCurrentItem(0);
      }
      else
      {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
      }
    }
  };

  private GamesPagerAdapter pagerAdapter;

  public static int getCurrentPage()
  {
    return viewPager.getCurrentItem();
  }

  public static void nextGame()
  {
    nextGameHandler();
  }

  /**
   * Removing the pending advance before posting a new one means repeated calls restart the
   * seven-second wait instead of queueing several advances. The new Handler binds to the calling
   * thread's looper, so the call must come from a looper thread such as the main thread.
   */
  private static void nextGameHandler()
  {
    if (handler != null)
    {
      handler.removeCallbacks(showNextPage);
    }
    handler = new Handler();
    handler.postDelayed(showNextPage, 7000);
  }

  private void removeTutorial()
  {
    layoutTutorial.setVisibility(View.GONE);
    // removeViewInLayout detaches the panel without requesting a new layout; showTutorial adds it
    // back when it finds no parent.
    layoutContent.removeViewInLayout(layoutTutorial);
  }

  /**
   * The title text and bar live in the activity's layout, not this fragment's; the theme's "color"
   * string goes through Color.parseColor, which throws IllegalArgumentException if it cannot parse
   * it.
   */
  private void setTitle(int theme)
  {
    JSONObject infosJSONObject = DataManager.getInstance().loadDataForTheme(theme);
    String titleValue = infosJSONObject.optString("title");
    int colorValue = Color.parseColor(infosJSONObject.optString("color"));
    TextView title = (TextView) getActivity().findViewById(R.id.fragmentTitle);
    LinearLayout titleBackground = (LinearLayout) getActivity().findViewById(R.id.titleGame);
    title.setText(titleValue);
    titleBackground.setBackgroundColor(colorValue);
  }
}
