/*
 * Runs the whole app inside one activity, swapping pages into the pageHost container when local
 * broadcasts arrive through getBroadcastListener or when the launching intent carries a fragment
 * class or the quiz deep-link action. At start-up it reads the saved settings, sets the locale and
 * checks the saved session with NuxeAcademyServices. It then shows region selection or a login
 * page, or it starts a session that tags the push-notification user and opens the home page. The
 * fragment helpers commit a new fragment only when no fragment already carries its class name as a
 * tag, and removeFragment and onBackPressed depend on that naming. Service calls run inside
 * SmartCommands guarded commands and post their page changes back through getHandler() or
 * runOnUiThread, and a quiz result that fails to send is handed to a GCM one-off task.
 */
package com.ixvibex.mynuxeacademy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.ixvibex.mynuxeacademy.app.NuxeAcademyActivityAggregate;
import com.ixvibex.mynuxeacademy.bo.Quiz;
import com.ixvibex.mynuxeacademy.bo.QuizWinner;
import com.ixvibex.mynuxeacademy.bo.User;
import com.ixvibex.mynuxeacademy.fragment.AccountFragment;
import com.ixvibex.mynuxeacademy.fragment.ArticleFragment;
import com.ixvibex.mynuxeacademy.fragment.ChangePasswordFragment;
import com.ixvibex.mynuxeacademy.fragment.ContactFragment;
import com.ixvibex.mynuxeacademy.fragment.DrawerFragment;
import com.ixvibex.mynuxeacademy.fragment.GamesFragment;
import com.ixvibex.mynuxeacademy.fragment.HomeFragment;
import com.ixvibex.mynuxeacademy.fragment.LoginFragment;
import com.ixvibex.mynuxeacademy.fragment.LoginOthersFragment;
import com.ixvibex.mynuxeacademy.fragment.ProductDetailFragment;
import com.ixvibex.mynuxeacademy.fragment.ProductListFragment;
import com.ixvibex.mynuxeacademy.fragment.Quiz1Fragment;
import com.ixvibex.mynuxeacademy.fragment.Quiz2Fragment;
import com.ixvibex.mynuxeacademy.fragment.Quiz3Fragment;
import com.ixvibex.mynuxeacademy.fragment.Quiz4Fragment;
import com.ixvibex.mynuxeacademy.fragment.RangeListFragment;
import com.ixvibex.mynuxeacademy.fragment.RegisterFragment;
import com.ixvibex.mynuxeacademy.fragment.SelectRegionFragment;
import com.ixvibex.mynuxeacademy.fragment.TutorialFragment;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.onesignal.OneSignal;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.FragmentAggregate;
import com.talvovel.droid4me.support.v4.app.SmartFragment;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import java.util.Map;

/**
 * The annotation names the layout and the toolbar. The class itself listens for clicks on the
 * toolbar's navigation button, which toggle the drawer, and it supplies the broadcast listener
 * that drives every page change.
 */
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.activity_main, toolbarIdentifier = R.id.nuxeToolBar)
public final class MainActivity
    extends NuxeAcademyActivity
    implements View.OnClickListener, AppPublics.BroadcastListenerProvider
{

  /**
   * Each ON_... constant, together with LAUNCH_QUIZ_ACTION and CLOSE_CONTACT_ACTION, is an intent
   * action name that must also be added in getIntentFilter to reach onReceive. Only equality of
   * the string value matters, so a sender and this class must use the same constant rather than
   * retyping the text.
   */
  public final static String ON_FRAGMENT_SELECTED_ACTION = "onFragmentSelectedAction";

  public final static String ON_DRAWER_ITEM_SELECTED_ACTION = "onDraweritemSelectedAction";

  public final static String ON_SHOW_TUTORIAL_ACTION = "onShowTutorialAction";

  public final static String ON_LOST_PASSWORD_ACTION = "onLoastPasswordAction";

  public final static String ON_CREATE_ACCOUNT_ACTION = "onCreateAccountAction";

  public final static String ON_ACCOUNT_VALIDATED_ACTION = "onAccountValidatedAction";

  public final static String ON_REGION_VALIDATED_ACTION = "onRegionValidatedAction";

  public final static String ON_USER_CONNECTED_ACTION = "onUserConnectedAction";

  public final static String ON_PASSWORD_VALIDATION_ACTION = "onPasswordValidationAction";

  public final static String ON_QUIZ_ANSWER_ACTION = "onQuizAnswerAction";

  public final static String ON_QUIZ_START_ACTION = "onQuizStartAction";

  public final static String ON_QUIZ_PARTICIPATE_ACTION = "onQuizParticipateAction";

  public final static String ON_QUIZ_FINISH_ACTION = "onQuizFinishAction";

  public final static String ON_QUIZ_FILL_ACCOUNT_ACTION = "onQuizFillAccountExtra";

  public final static String ON_ARTICLE_SELECTED_ACTION = "onArticleSelectedAction";

  public final static String ON_LOGOUT_ACTION = "onLogoutAction";

  public final static String ON_TOGGLE_PROGRESS_BAR_ACTION = "onToggleProgressBarAction";

  public final static String ON_USER_UPDATED_ACTION = "onUserUpdatedAction";

  public final static String ON_SELECTED_THEME_ACTION = "onSelectedThemeAction";

  public final static String ON_SELECTED_PRODUCT_ACTION = "onSelectedProductAction";

  public final static String ON_SELECTED_RANGE_ACTION = "onSelectedRangeAction";

  public final static String ON_NO_RANGE_TO_SELECT_ACTION = "onNoRangeToSelectAction";

  public final static String ON_SELECTED_GAME_ACTION = "onSelectedGameAction";

  /**
   * Broadcast by a sender that already holds a Quiz, which onReceive reads from the businessObject
   * extra, so no service call is needed before Quiz1Fragment opens.
   */
  public final static String LAUNCH_QUIZ_ACTION = "launchQuizAction";

  public final static String CLOSE_CONTACT_ACTION = "closeContactAction";

  /**
   * Not part of the broadcast filter: handleIntent compares it against the action of the
   * activity's own intent, and when it matches the quiz is fetched first and then launched.
   */
  public final static String LOAD_QUIZ_THEN_LAUNCH = "loadQuizThenLaunch";

  /**
   * Toolbar spinner. onRetrieveDisplayObjects makes it visible, onFulfillDisplayObjects hides it
   * again, and fragments can toggle it through ON_TOGGLE_PROGRESS_BAR_ACTION.
   */
  private ProgressBar progressBar;

  /**
   * Assigned in onRetrieveDisplayObjects, and only when the toolbar view is found.
   */
  public DrawerLayout drawer;

  /**
   * Snapshot of the saved settings read through Tools.getSettings. It does not follow later writes
   * by itself, so it is read again after logout, after login and in startSession, and the token,
   * region and language checks elsewhere use this snapshot.
   */
  private Map<String, String> settings;

  /**
   * Countdown read by hideLoadingOnStartSession. Starting from 3, the progress bar is hidden on
   * the third call, when the count reaches 0.
   */
  private int mStartSessionLoadingCount = 3;

  /**
   * Result of the session check made in onRetrieveBusinessObjects. onFulfillDisplayObjects reads
   * it and may override it.
   */
  private boolean isSessionValid = false;

  /**
   * Tells onFulfillDisplayObjects why a session check failed, so that a connectivity failure goes
   * straight to the login page.
   */
  private enum SessionInvalidCause
  {
    Connectivity, Other
  }

  /**
   * Stays Other unless the session check throws an exception that IssueAnalyzer classifies as a
   * connectivity problem.
   */
  private SessionInvalidCause sessionInvalidCause = SessionInvalidCause.Other;

  @Override
  public final AppPublics.BroadcastListener getBroadcastListener()
  {
    // A new listener object is built on each call, and it routes every action it accepts to one of
    // the private handlers below.
    return new AppPublics.BroadcastListener()
    {

      @Override
      public IntentFilter getIntentFilter()
      {
        // The filter decides which broadcasts reach onReceive. An action with a branch in
        // onReceive but missing here is never delivered.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainActivity.ON_TOGGLE_PROGRESS_BAR_ACTION);
        intentFilter.addAction(ON_FRAGMENT_SELECTED_ACTION);
        intentFilter.addAction(ON_USER_UPDATED_ACTION);
        intentFilter.addAction(ON_USER_CONNECTED_ACTION);
        intentFilter.addAction(ON_LOST_PASSWORD_ACTION);
        intentFilter.addAction(ON_CREATE_ACCOUNT_ACTION);
        intentFilter.addAction(ON_ARTICLE_SELECTED_ACTION);
        intentFilter.addAction(ON_PASSWORD_VALIDATION_ACTION);
        intentFilter.addAction(ON_LOGOUT_ACTION);
        intentFilter.addAction(ON_DRAWER_ITEM_SELECTED_ACTION);
        intentFilter.addAction(ON_REGION_VALIDATED_ACTION);
        intentFilter.addAction(ON_SHOW_TUTORIAL_ACTION);
        intentFilter.addAction(ON_ACCOUNT_VALIDATED_ACTION);
        intentFilter.addAction(ON_SELECTED_THEME_ACTION);
        intentFilter.addAction(ON_SELECTED_PRODUCT_ACTION);
        intentFilter.addAction(ON_SELECTED_RANGE_ACTION);
        intentFilter.addAction(ON_NO_RANGE_TO_SELECT_ACTION);
        intentFilter.addAction(ON_SELECTED_GAME_ACTION);
        intentFilter.addAction(ON_QUIZ_PARTICIPATE_ACTION);
        intentFilter.addAction(ON_QUIZ_START_ACTION);
        intentFilter.addAction(ON_QUIZ_ANSWER_ACTION);
        intentFilter.addAction(ON_QUIZ_FILL_ACCOUNT_ACTION);
        intentFilter.addAction(ON_QUIZ_FINISH_ACTION);
        intentFilter.addAction(LAUNCH_QUIZ_ACTION);
        intentFilter.addAction(CLOSE_CONTACT_ACTION);
        return intentFilter;
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onReceive(Intent intent)
      {
        // Exactly one branch runs per action. Several actions share the businessObject extra key,
        // and its type differs per action: boolean, String, int, Class or Quiz.
        final String action = intent.getAction();
        if (CLOSE_CONTACT_ACTION.equals(action))
        {
          // Closing the contact page is a removal by tag, which also pops its back-stack entry so
          // the page below it returns.
          removeFragment(ContactFragment.class.getName());
        }
        else if (ON_FRAGMENT_SELECTED_ACTION.equals(action))
        {
          try
          {
            // The extra holds a Class, and a new instance is created reflectively. A class without
            // a public no-argument constructor, or a missing extra, throws and lands in the catch
            // below.
            final Class<Fragment> intentFragment = (Class<Fragment>)intent.getSerializableExtra("extras_fragment");
            final Bundle bundle = intent.getParcelableExtra("extras_bundle");
            if (bundle != null)
            {
              // With a bundle, the overload that sets the bundle as the fragment's arguments is
              // used. Without one, the plain replacement is used.
              replaceFragment(intentFragment.newInstance(), bundle);
            }
            else
            {
              onFragmentSelected(intentFragment.newInstance());
            }
          }
          catch (Exception exception)
          {
            if (Smartable.log.isWarnEnabled())
            {
              Smartable.log.warn("Cannot change the fragment", exception);
            }
            // Failures to build or show the fragment are only logged and reported, and the current
            // page stays as it is.
            getAggregate().getExceptionHandler().reportIssueIfNecessary(true, exception);
          }
        }
        else if (ON_USER_UPDATED_ACTION.equals(action))
        {
          onUserUpdated();
        }
        else if (ON_TOGGLE_PROGRESS_BAR_ACTION.equals(action))
        {
          // Missing extra defaults to false, which hides the progress bar.
          final boolean visible = intent.getBooleanExtra("businessObject", false);
          onToggleProgressBar(visible);
        }
        else if (ON_USER_CONNECTED_ACTION.equals(action))
        {
          final boolean connected = intent.getBooleanExtra("businessObject", false);
          onUserConnected(connected);
        }
        else if (ON_LOST_PASSWORD_ACTION.equals(action))
        {
          // The email may be null or empty, and onLostPassword shows an alert for that case
          // instead of calling the service.
          String email = intent.getStringExtra("businessObject");
          onLostPassword(email);
        }
        else if (ON_CREATE_ACCOUNT_ACTION.equals(action))
        {
          onCreateAccount();
        }
        else if (ON_ARTICLE_SELECTED_ACTION.equals(action))
        {
          // A missing index defaults to 0, so the first article opens.
          final int articleIndex = intent.getIntExtra("businessObject", 0);
          onArticleSelected(articleIndex);
        }
        else if (ON_PASSWORD_VALIDATION_ACTION.equals(action))
        {
          // Both passwords are passed through unchecked, and the service call in
          // onPasswordValidation receives them as they are, null included.
          String oldPassword = intent.getStringExtra("oldPasswordExtra");
          String newPassword = intent.getStringExtra("newPasswordExtra");
          onPasswordValidation(oldPassword, newPassword);
        }
        else if (ON_LOGOUT_ACTION.equals(action))
        {
          onLogout();
        }
        else if (ON_DRAWER_ITEM_SELECTED_ACTION.equals(action))
        {
          try
          {
            // Same reflective instantiation as the fragment-selected branch, but the new fragment
            // is shown only after the drawer closes.
            final Class<Fragment> fragmentClass = (Class<Fragment>)intent.getSerializableExtra("businessObject");
            onDrawerItemSelected(fragmentClass.newInstance());
          }
          catch (Exception exception)
          {
            if (Smartable.log.isWarnEnabled())
            {
              Smartable.log.warn("Cannot change the fragment", exception);
            }
            getAggregate().getExceptionHandler().reportIssueIfNecessary(true, exception);
          }
        }
        else if (ON_REGION_VALIDATED_ACTION.equals(action))
        {
          // These values are stored through Tools.setSettings before the login page is chosen from
          // the region code.
          final String regionCode = intent.getStringExtra("regionCodeExtra");
          final String languageCode = intent.getStringExtra("languageCodeExtra");
          onRegionValidated(regionCode, languageCode);
        }
        else if (ON_SHOW_TUTORIAL_ACTION.equals(action))
        {
          onShowTutorial();
        }
        else if (ON_ACCOUNT_VALIDATED_ACTION.equals(action))
        {
          final String fragmentName = intent.getStringExtra("businessObject");
          // A null or empty name here makes removeFragment fall back to manager.popBackStack().
          onAccountValidated(fragmentName);
        }
        else if (ON_SELECTED_THEME_ACTION.equals(action))
        {
          // -1 is the sentinel for a missing extra. Both the theme id and the color must be
          // present, otherwise the broadcast is ignored.
          final int themeId = intent.getIntExtra("themeIdExtra", -1);
          final int color = intent.getIntExtra("themeColorExtra", -1);
          if (themeId != -1 && color != -1)
          {
            onSelectedTheme(themeId, color);
          }
        }
        else if (ON_SELECTED_PRODUCT_ACTION.equals(action))
        {
          // Ignored when the product id is missing, since the default -1 is filtered out.
          final int productId = intent.getIntExtra("businessObject", -1);
          if (productId != -1)
          {
            onSelectedProduct(productId);
          }
        }
        else if (ON_SELECTED_RANGE_ACTION.equals(action))
        {
          // The theme id and color are required. The taglines and range id are passed along even
          // when absent.
          final int themeId = intent.getIntExtra("themeIdExtra", -1);
          final String taglineGlobal = intent.getStringExtra("taglineGlobalExtra");
          final String tagline = intent.getStringExtra("taglineExtra");
          final int color = intent.getIntExtra("themeColorExtra", -1);
          final int rangeId = intent.getIntExtra("rangeIdExtra", -1);
          final String rangeIdStr = String.valueOf(rangeId < 1 ? null : rangeId);
          if (themeId != -1 && color != -1)
          {
            onSelectedRange(themeId, taglineGlobal, tagline, color, rangeIdStr);
          }
        }
        else if (ON_NO_RANGE_TO_SELECT_ACTION.equals(action))
        {
          // Here the color is read from colorExtra, not themeColorExtra as in the theme and range
          // branches, so senders of this action must use that key.
          final int themeId = intent.getIntExtra("themeIdExtra", -1);
          final String tagline = intent.getStringExtra("taglineExtra");
          final int color = intent.getIntExtra("colorExtra", -1);
          if (themeId != -1 && color != -1)
          {
            onNoRangeToSelect(themeId, tagline, color);
          }
        }
        else if (ON_SELECTED_GAME_ACTION.equals(action))
        {
          // when ID == 0 => quiz
          final int gameId = intent.getIntExtra("businessObject", -2);
          // -2 is the default so that both 0 and -1 still count as real game ids. Only a missing
          // extra is dropped.
          if (gameId != -2)
          {
            onSelectedGame(gameId);
          }
        }
        else if (LAUNCH_QUIZ_ACTION.equals(action))
        {
          final Quiz quiz = (Quiz)intent.getSerializableExtra("businessObject");
          // Opens the first quiz page directly, without going through Quiz1's remove-then-replace
          // step used by the later quiz actions.
          replaceFragment(Quiz1Fragment.newInstance(quiz));
        }
        else if (ON_QUIZ_PARTICIPATE_ACTION.equals(action))
        {
          // The quiz pages advance one at a time: participate swaps Quiz1 for Quiz2, start swaps
          // Quiz2 for Quiz3, answer swaps Quiz3 for Quiz4, and finish or fill-account removes
          // Quiz4.
          final Quiz quiz = (Quiz)intent.getSerializableExtra("businessObject");
          onQuizParticipate(quiz);
        }
        else if (ON_QUIZ_START_ACTION.equals(action))
        {
          final Quiz quiz = (Quiz)intent.getSerializableExtra("businessObject");
          onQuizStart(quiz);
        }
        else if (ON_QUIZ_ANSWER_ACTION.equals(action))
        {
          // The answer is processed only when both the good-answer count and the question count
          // are present. isWinner defaults to false.
          final boolean isWinner = intent.getBooleanExtra("isWinnerExtra", false);
          final Quiz quiz = (Quiz)intent.getSerializableExtra("currentQuizExtra");
          final int goodAnswer = intent.getIntExtra("goodAnswerExtra", -1);
          final int qSize = intent.getIntExtra("questionsSizeExtra", -1);
          if (goodAnswer != -1 && qSize != -1)
          {
            onQuizAnswer(isWinner, quiz, goodAnswer, qSize);
          }
        }
        else if (ON_QUIZ_FILL_ACCOUNT_ACTION.equals(action))
        {
          onQuizFillAccount();
        }
        else if (ON_QUIZ_FINISH_ACTION.equals(action))
        {
          onQuizFinish();
        }
      }
    };
  }

  @Override
  final protected void onCreate(final Bundle savedInstanceState)
  {
    // Settings are read and the locale is applied before super.onCreate, so the saved language is
    // in place before the superclass sets the activity up.
    settings = Tools.getSettings(MainActivity.this);

    // Set the locale with the right saved language
    final String lang = settings.get("language");
    if (lang != null)
    {
      NuxeAcademyApplication.setLocale(getBaseContext(), lang);
    }
    // With no saved language, the locale is left unchanged.
    super.onCreate(savedInstanceState);
  }

  @Override
  public final void onRetrieveDisplayObjects()
  {
    // Sets up the toolbar, drawer reference, progress bar and window background. The progress bar
    // is made visible here and stays visible until onFulfillDisplayObjects ends.
    super.onRetrieveDisplayObjects();
    setContentView(R.layout.activity_main);

    final Toolbar toolbar = (Toolbar)findViewById(R.id.nuxeToolBar);
    if (toolbar != null)
    {
      setSupportActionBar(toolbar);
      // LightingColorFilter multiplies each color channel by the first color and adds the second.
      // Multiplying by black zeroes every channel, so each pixel of the menu icon takes the
      // button_home_tint color and keeps its own alpha.
      final LightingColorFilter cFilter = new LightingColorFilter(getResources().getColor(android.R.color.black),
          ContextCompat.getColor(this, R.color.button_home_tint));

      Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_menu_drawer);
      drawable.setColorFilter(cFilter);
      toolbar.setNavigationIcon(drawable);
      toolbar.setNavigationContentDescription(getString(R.string.navigation_drawer_description));
      toolbar.setNavigationOnClickListener(this);
      // The toolbar shows the tinted drawer icon but no title text.
      getSupportActionBar().setDisplayShowTitleEnabled(false);

      drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
      progressBar = (ProgressBar)toolbar.findViewById(R.id.toolbarProgress);
      // Visible during start-up loading. Hidden at the end of onFulfillDisplayObjects.
      progressBar.setVisibility(View.VISIBLE);
    }

    // Replaces the window background for the whole activity, behind every fragment.
    getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.application_background));

  }

  @Override
  public final void onRetrieveBusinessObjects()
  {

    // The session is checked only when settings holds a token, a region and a language. Otherwise
    // isSessionValid stays false and onFulfillDisplayObjects shows region selection.
    if (settings.get("token") != null && settings.get("region") != null && settings.get("language") != null)
    {
      if (settings.get("token") != null)
      {
        try
        {
          // The request uses the language, id and token read from getPreferences(), not from the
          // settings map, so both stores must agree for the check to be meaningful.
          isSessionValid = NuxeAcademyServices.getInstance().checkSession(
              getPreferences().getString("language", null),
              getPreferences().getString("id", null),
              getPreferences().getString("token", null));

        }
        catch (final Exception exception)
        {
          // On an exception the cause is recorded: Connectivity when IssueAnalyzer classifies it
          // as a connectivity problem, Other for anything else. A Connectivity cause later leads
          // to the login page whatever isSessionValid holds.
          isSessionValid = ActivityController.IssueAnalyzer.isAConnectivityProblem(exception);
          sessionInvalidCause = ActivityController.IssueAnalyzer.isAConnectivityProblem(exception) ? SessionInvalidCause.Connectivity
              : SessionInvalidCause.Other;
        }
      }
    }
  }

  @Override
  public final void onFulfillDisplayObjects()
  {

    // Chooses the first page from the settings and the session result. Missing settings lead to
    // region selection, a Connectivity failure to login, a missing beta entry to login, a valid
    // session to startSession, and anything else to login.
    if (settings.get("token") != null && settings.get("region") != null && settings.get("language") != null)
    {
      if (settings.get("token") != null)
      {
        // A connectivity failure goes to login without reading isSessionValid.
        if (sessionInvalidCause == SessionInvalidCause.Connectivity)
        {
          displayLoginFragment();
        }
        else
        {
          // Without a beta entry in settings, a session accepted by the server is still treated as
          // invalid. updateUserPrefs writes a preference under the same key after login.
          if (settings.get("beta") == null)
          {
            isSessionValid = false;
            sessionInvalidCause = SessionInvalidCause.Other;
          }

          // For example, with token, region, language and beta all present and checkSession
          // returning true, startSession runs and the home page opens.
          if (isSessionValid)
          {
            startSession();
          }
          else
          {
            displayLoginFragment();
          }
        }
      }
    }
    else
    {
      // Show the select region fragment
      replaceAllFragment(new SelectRegionFragment());

    }

    // Reached in every branch, so the start-up spinner is always hidden once the first page is
    // chosen.
    progressBar.setVisibility(View.GONE);
    // Runs after the first page is in place, so a fragment or quiz requested by the launching
    // intent is stacked on top of it.
    handleIntent();

  }

  @Override
  public void onBackPressed()
  {
    // The opened fragment gets the first chance to consume the back press through
    // OnBackPressedListener, and when it returns true nothing else happens.
    final SmartFragment fragment = ((NuxeAcademyActivityAggregate)getAggregate()).getOpenedFragment();
    if (fragment instanceof FragmentAggregate.OnBackPressedListener
        && ((FragmentAggregate.OnBackPressedListener)fragment).onBackPressed())
    {
      return;
    }

    // With an empty back stack, the press goes to the superclass.
    final FragmentManager manager = getSupportFragmentManager();
    if (manager.getBackStackEntryCount() > 0)
    {
      // current is found by the name read at index getBackStackEntryCount() - 1. replaceFragment and addFragment use
      // the class name for both tag and that name, so this lookup matches the class-name lookups
      // below.
      final Fragment current = manager.findFragmentByTag(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName());
      final Fragment account = manager.findFragmentByTag(AccountFragment.class.getName());
      final Fragment quiz4 = manager.findFragmentByTag(Quiz4Fragment.class.getName());
      final Fragment drawer = manager.findFragmentByTag(DrawerFragment.class.getName());

      // When the drawer is on top, it is dismissed with the same broadcast and 400 ms delay used
      // by toggleDrawerFragment. Its page is not popped through the superclass, so the drawer can
      // animate out first.
      if (drawer != null && drawer.equals(current))
      {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("drawerOutAction"));
        // handle the drawer out animation
        getHandler().postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            removeFragment(DrawerFragment.class.getName());
          }
        }, 400);
      }
      else if (account != null && account.equals(current))
      {
        // If back press is not consumed by account fragment, MainActivity does
        // reaction for this back press
        if (!((AccountFragment)account).onBackPressed())
        {
          super.onBackPressed();
        }
      }
      else if (quiz4 != null && quiz4.equals(current))
      {
        // If back press is not consumed by quiz4 fragment, MainActivity does
        // reaction for this back press
        if (!((Quiz4Fragment)quiz4).onBackPressed())
        {
          super.onBackPressed();
        }
      }
      else
      {
        super.onBackPressed();
      }
    }
    else
    {
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View view)
  {
    // Without a token, meaning before login or after logout, the navigation button does nothing.
    if (settings.get("token") != null)
    {
      // Toggle the drawer visibility
      toggleDrawerFragment(new ToggleListener()
      {
        @Override
        public void onToggleFinish()
        {
          // Do nothing here
        }
      });
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // setIntent is needed because handleIntent reads getIntent(), which otherwise still returns
    // the intent that first started the activity.
    setIntent(intent);
    handleIntent();
  }

  protected void updateUserPrefs(final User user)
  {
    // Gson turns the user's beta value into a JSON string, which is stored in the preferences
    // under the beta key. apply() writes asynchronously.
    final String beta = new Gson().toJson(user.beta);
    getPreferences().edit().putString("beta", beta).apply();
  }

  private void onQuizFinish()
  {
    // Removing Quiz4 by tag also pops its back-stack entry, so the page that was under the quiz
    // returns.
    removeFragment(Quiz4Fragment.class.getName());
  }

  private void onQuizFillAccount()
  {
    // Quiz4 is removed before AccountFragment is added, so the back stack does not keep the result
    // page under the account page.
    removeFragment(Quiz4Fragment.class.getName());
    replaceFragment(new AccountFragment());
  }

  private void onQuizAnswer(final boolean isWinner, final Quiz quiz, final int goodAnswer, final int totalQuestion)
  {
    // Seconds since the epoch, taken when the answer arrives and sent with the result in
    // runGuarded.
    final Long timeStamp = System.currentTimeMillis() / 1000;
    SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(this)
    {

      @Override
      public Throwable onThrowable(final Throwable throwable)
      {
        if (Smartable.log.isWarnEnabled())
        {
          Smartable.log.warn("cannot valid the quiz", throwable);
        }

        // planifier le task
        final GcmNetworkManager mGcmNetworkManager = GcmNetworkManager
            .getInstance(getContext());

        // This second timestamp is taken when the failure is handled, and it is the one placed in
        // the retry task's extras.
        final Long timeStamp = System.currentTimeMillis() / 1000;

        // The extras carry everything QuizSenderService needs to resend the result, stored as
        // primitive values because a task bundle cannot hold the Quiz object.
        Bundle bundle = new Bundle();
        bundle.putString("langPreferencesKey",
            getPreferences().getString("language", null));
        bundle.putString("userIdPreferencesKey",
            getPreferences().getString("id", null));
        bundle.putInt("quizIdPreferencesKey", quiz.content.id);
        bundle.putInt("quizResultPreferencesKey",
            isWinner ? Quiz.QuizResult.Winner.value : Quiz.QuizResult.Lost.value);
        bundle.putString("regionPreferencesKey",
            getPreferences().getString("region", null));
        bundle.putString("timestampPreferencesKey", timeStamp.toString());

        // setUpdateCurrent(true) replaces a pending task with the same tag instead of queueing
        // another, so only the latest unsent result is kept. setPersisted(true) keeps the task
        // across a device reboot.
        OneoffTask task = new OneoffTask.Builder().setService(QuizSenderService.class) // Set the service to be executed
            .setExecutionWindow(0L, QuizSenderService.EXECUTION_WINDOW_IN_SECONDS) // Set the execution window to [0, 30] seconds
            .setTag(QuizSenderService.SEND_QUIZ_TASK_TAG) // Set optional metadata tag
            .setUpdateCurrent(true)
            .setPersisted(true)
            .setRequiredNetwork(0)
            .setRequiresCharging(false)
            .setExtras(bundle).build();

        // Schedule the task with the manager
        mGcmNetworkManager.schedule(task);

        // The dialog is built through runOnUiThread because onThrowable may run on the command's
        // thread.
        runOnUiThread(new Runnable()
        {

          @Override
          public void run()
          {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext());

            dlgAlert.setMessage(R.string.quiz_not_sent_for_the_moment);
            dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                // Quiz3 is removed only when the user confirms the dialog, which leaves the user
                // on the page under it without showing a Quiz4 result.
                removeFragment(Quiz3Fragment.class.getName());
              }
            });
            dlgAlert.show();
          }
        });

        return null;
      }

      @Override
      protected void runGuarded()
      {
        // Appel bloquant au WS
        final QuizWinner quizWinner =
            NuxeAcademyServices.getInstance().validQuiz(
                getPreferences().getString("language", null),
                getPreferences().getString("id", null), quiz.content.id,
                isWinner ? Quiz.QuizResult.Winner : Quiz.QuizResult.Lost,
                getPreferences().getString("region", null), timeStamp.toString());
        if (Smartable.log.isDebugEnabled())
        {
          Smartable.log.debug("Sending quiz result");
        }
        runOnUiThread(new Runnable()
        {

          @Override
          public void run()
          {
            String content;
            // The result text is chosen from the winner code. For example, code 0 gives winText, 1
            // gives superWinText, and any other value, such as 2, gives loseText.
            switch (quizWinner.code)
            {
              case 0:
                content = quiz.content.winText;
                break;
              case 1:
                content = quiz.content.superWinText;
                break;
              default:
                content = quiz.content.loseText;
                break;
            }
            // Quiz3 is removed before Quiz4 is added, so back from the result page does not return
            // to the questions.
            removeFragment(Quiz3Fragment.class.getName());
            replaceFragment(Quiz4Fragment.newInstance(quiz.content.title, content, isWinner, goodAnswer, totalQuestion));
          }
        });
      }
    });
  }

  private void onQuizStart(final Quiz quiz)
  {
    // The previous quiz page is removed first so each quiz page occupies the back stack only while
    // it is shown.
    removeFragment(Quiz2Fragment.class.getName());
    replaceFragment(Quiz3Fragment.newInstance(quiz));
  }

  private void onQuizParticipate(final Quiz quiz)
  {
    removeFragment(Quiz1Fragment.class.getName());
    replaceFragment(Quiz2Fragment.newInstance(quiz));
  }

  private void onSelectedGame(final int gameId)
  {
    // Game id 0 opens the quiz according to the note in onReceive. The id is passed to
    // GamesFragment as it is.
    replaceFragment(GamesFragment.newInstance(gameId));
  }

  private void onNoRangeToSelect(final int themeId, final String theme, final int color)
  {

    // With no range to choose, the range list is removed first, so back from the product list
    // returns to the page before the range list.
    removeFragment(RangeListFragment.class.getName());

    replaceFragment(ProductListFragment.newInstance(themeId, theme, null, color, null));

  }

  private void onSelectedRange(final int themeId, final String theme, final String range, final int color,
      final String rangeId)
  {
    // The product list stays over the range list here, so back returns to the range list.
    replaceFragment(ProductListFragment.newInstance(themeId, theme, range, color, rangeId));
  }

  private void onSelectedProduct(final int productId)
  {

    // A second product opened while a ProductDetailFragment already exists reuses that instance
    // through the popBackStack branch of replaceFragment, and the new product id is dropped.
    replaceFragment(ProductDetailFragment.newInstance(productId));
  }

  private void onSelectedTheme(final int themeId, final int color)
  {
    // Opens the range list for the chosen theme and color.
    replaceFragment(RangeListFragment.newInstance(themeId, color));

  }

  private void onAccountValidated(final String fragmentName)
  {
    // The fragment to close is named by the sender.
    removeFragment(fragmentName);
  }

  private void onShowTutorial()
  {
    // Added on top instead of replacing, so the page under the tutorial stays in place, and back
    // removes the tutorial.
    addFragment(new TutorialFragment(), true);

  }

  private void onRegionValidated(final String regionCode, final String lang)
  {
    // The region and language are saved before the login page opens. The FR region gets
    // LoginFragment, and every other region gets LoginOthersFragment.
    Tools.setSettings(MainActivity.this, regionCode, lang);
    if (regionCode.equals("FR"))
    {
      replaceFragment(new LoginFragment());
    }
    else
    {
      replaceFragment(new LoginOthersFragment());
    }
  }

  /**
   * Closes the drawer, then displays the given fragment.
   * 
   * @param fragment
   */
  private void onDrawerItemSelected(final Fragment fragment)
  {

    // When the drawer is closed, toggling opens it and never calls the listener, so the fragment
    // is shown only when the drawer was open at the time.
    toggleDrawerFragment(new ToggleListener()
    {
      @Override
      public void onToggleFinish()
      {
        // Tools.isValidValue decides whether the fragment is shown.
        if (!Tools.isValidValue(fragment))
        {
          return;
        }
        replaceFragment(fragment);
      }
    });
  }

  private void onLogout()
  {
    // Settings are deleted and read back, so the snapshot no longer has a token, and onClick stops
    // toggling the drawer.
    Tools.deleteSettings(MainActivity.this);
    settings = Tools.getSettings(MainActivity.this);

    // The back stack is cleared, so back from region selection cannot reach any logged-in page.
    replaceAllFragment(new SelectRegionFragment());

  }

  private void onPasswordValidation(final String oldPassword, final String newPassword)
  {
    SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(this)
    {

      @Override
      public Throwable onThrowable(Throwable throwable)
      {
        if (Smartable.log.isWarnEnabled())
        {
          Smartable.log.warn("Cannot change the password", throwable);
        }
        getAggregate().getExceptionHandler().reportIssueIfNecessary(true, throwable);
        return null;
      }

      @Override
      protected void runGuarded()
      {
        // The request uses the token from the preferences. An exception skips the removal below
        // and goes to onThrowable, so the change-password page stays open.
        NuxeAcademyServices.getInstance().changePassword(
            getPreferences().getString("language", null),
            getPreferences().getString("id", null),
            getPreferences().getString("token", null), oldPassword, newPassword);
        // The page closes only after the service call has returned without throwing.
        getHandler().post(new Runnable()
        {

          @Override
          public void run()
          {
            removeFragment(ChangePasswordFragment.class.getName());
          }
        });
      }
    });

  }

  private void onArticleSelected(final int articleIndex)
  {
    // The article index comes from the broadcast extra, and a missing one is 0.
    replaceFragment(ArticleFragment.newInstance(articleIndex));
  }

  private void onUserConnected(final boolean connected)
  {

    // A false value from the broadcast does nothing.
    if (connected)
    {
      SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(this)
      {
        @Override
        public Throwable onThrowable(Throwable throwable)
        {
          if (Smartable.log.isWarnEnabled())
          {
            Smartable.log.warn("Cannot get the user", throwable);
          }
          getAggregate().getExceptionHandler().reportIssueIfNecessary(true, throwable);
          return null;
        }

        @Override
        protected void runGuarded()
        {
          // Only the user's beta value is read from the result, in updateUserPrefs.
          final User user = NuxeAcademyServices.getInstance().getUser(
              false,
              true,
              getPreferences().getString("language", null),
              getPreferences().getString("id", null),
              getPreferences().getString("token", null));
          getHandler().post(new Runnable()
          {
            @Override
            public void run()
            {
              // The beta preference is written before settings is read again, so the fresh
              // snapshot can contain it.
              updateUserPrefs(user);

              // The back stack is cleared so back from home cannot return to the login page.
              // startSession then requests the home page a second time.
              replaceAllFragment(new HomeFragment());
              settings = Tools.getSettings(MainActivity.this);
              startSession();
            }
          });
        }
      });
    }
  }

  private void onLostPassword(final String email)
  {
    // TextUtils.isEmpty treats null and "" alike, so either one shows the empty-email alert
    // without calling the service.
    if (!TextUtils.isEmpty(email))
    {
      SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(this)
      {

        @Override
        public Throwable onThrowable(Throwable throwable)
        {
          if (Smartable.log.isWarnEnabled())
          {
            Smartable.log.warn("Cannot reset the password", throwable);
          }
          getAggregate().getExceptionHandler().reportIssueIfNecessary(true, throwable);
          // Any failure shows the network error message, whatever the cause.
          displayAlertDialog(R.string.lost_password_error_title, R.string.lost_password_error_network_message);
          return null;
        }

        @Override
        protected void runGuarded()
        {
          NuxeAcademyServices.getInstance().resetPassword(
              getPreferences().getString("language", null), email);
          // The success dialog is posted through getHandler(), like the error dialog.
          displayAlertDialog(R.string.lost_password_success_title, R.string.lost_password_success_message);
        }

        private void displayAlertDialog(final int titleRes, final int messageRes)
        {
          getHandler().post(new Runnable()
          {
            @Override
            public void run()
            {
              Tools.alertDialog(MainActivity.this, getString(titleRes), getString(messageRes));
            }
          });
        }
      });
    }
    else
    {
      // Shown directly, because this branch runs in the broadcast handler and not in a command.
      Tools.alertDialog(MainActivity.this, getString(R.string.lost_password_error_title),
          getString(R.string.lost_password_error_empty_email_message));
    }
  }

  private void onCreateAccount()
  {
    // Opens the registration page.
    replaceFragment(new RegisterFragment());
  }

  private void onFragmentSelected(final Fragment fragment)
  {
    // Plain replacement, with no arguments attached.
    replaceFragment(fragment);
  }

  private void onToggleProgressBar(final boolean visible)
  {
    // Only two states are used, VISIBLE and GONE.
    if (visible)
    {
      progressBar.setVisibility(View.VISIBLE);
    }
    else
    {
      progressBar.setVisibility(View.GONE);
    }

  }

  private void onUserUpdated()
  {
    SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(this)
    {
      @Override
      public Throwable onThrowable(Throwable throwable)
      {
        if (Smartable.log.isWarnEnabled())
        {
          Smartable.log.warn("Cannot get the user", throwable);
        }
        getAggregate().getExceptionHandler().reportIssueIfNecessary(true, throwable);
        displayAlertDialog(R.string.network_error_title, R.string.network_error_message);
        return null;
      }

      @Override
      protected void runGuarded()
      {
        // The returned user is not used here. The success dialog only confirms that the call
        // returned without throwing.
        NuxeAcademyServices.getInstance().getUser(
            false,
            true,
            getPreferences().getString("language", null),
            getPreferences().getString("id", null),
            getPreferences().getString("token", null));
        displayAlertDialog(R.string.update_user_success_title, R.string.update_user_success_message);
      }

      private void displayAlertDialog(final int titleRes, final int messageRes)
      {
        getHandler().post(new Runnable()
        {
          @Override
          public void run()
          {
            Tools.alertDialog(MainActivity.this, getString(titleRes), getString(messageRes));
          }
        });
      }
    });
  }

  private void displayLoginFragment()
  {
    // "FR".equals handles a missing region, which gets LoginOthersFragment. Unlike
    // onRegionValidated, the back stack is cleared first.
    if ("FR".equals(settings.get("region")))
    {
      replaceAllFragment(new LoginFragment());
    }
    else
    {
      replaceAllFragment(new LoginOthersFragment());
    }
  }

  private void replaceFragment(final Fragment fragment)
  {
    try
    {
      final FragmentManager manager = getSupportFragmentManager();
      // The class name serves both as tag and as the name passed to fragmentTransaction.addToBackStack(String),
      // so there is at most one instance per class. When one is already found, the new instance
      // and any arguments it carries are dropped, and manager.popBackStack(name, 0) is called, but only if
      // manager.getBackStackEntryCount() is above zero.
      if (manager.findFragmentByTag(fragment.getClass().getName()) == null)
      {
        final FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.replace(R.id.pageHost, fragment, fragment.getClass().getName());
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        // commitAllowingStateLoss does not throw when state has already been saved, since
        // broadcasts and posted callbacks can arrive late, but such a change can be lost if the
        // activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
      }
      else if (manager.getBackStackEntryCount() > 0)
      {
        manager.popBackStack(fragment.getClass().getName(), 0);
      }
    }
    catch (final Exception exception)
    {
      // A failure is only logged. Unlike most broadcast handlers, nothing is reported and no alert
      // is shown.
      if (log.isErrorEnabled())
      {
        log.error("Unable to replace the current fragment with exception: ", exception);
      }
    }
  }

  /**
   * Unlike replaceFragment(Fragment), this has no try/catch. Exceptions reach the callers, and both of
   * them (onReceive and handleIntent) catch and report.
   */
  private void replaceFragment(final Fragment fragment, final Bundle data)
  {
    final FragmentManager manager = getSupportFragmentManager();

    if (data != null)
    {
      fragment.setArguments(data);
    }

    // This lookup follows the same one-instance-per-class rule as replaceFragment(Fragment). Arguments
    // set above are lost when a fragment with this tag already exists.
    if (manager.findFragmentByTag(fragment.getClass().getName()) == null)
    {
      final FragmentTransaction fragmentTransaction = manager.beginTransaction();
      fragmentTransaction.replace(R.id.pageHost, fragment, fragment.getClass().getName());
      fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      fragmentTransaction.addToBackStack(fragment.getClass().getName());
      fragmentTransaction.detach(fragment);
      fragmentTransaction.attach(fragment);
      fragmentTransaction.commitAllowingStateLoss();
    }
    else if (manager.getBackStackEntryCount() > 0)
    {
      manager.popBackStack(fragment.getClass().getName(), 0);
    }
  }

  private void replaceAllFragment(final Fragment fragment)
  {
    final FragmentManager manager = getSupportFragmentManager();
    // This helper follows the same rule of one fragment per tag. When the root fragment already
    // exists, the back stack is popped back to its entry, if one exists, and nothing new is
    // committed.
    if (manager.findFragmentByTag(fragment.getClass().getName()) == null)
    {
      // Pop the whole back stack (inclusive flag)
      manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      // Unlike replaceFragment, no name is passed to fragmentTransaction.addToBackStack(String) here.
      final FragmentTransaction fragmentTransaction = manager.beginTransaction();
      fragmentTransaction.replace(R.id.pageHost, fragment, fragment.getClass().getName());
      fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      fragmentTransaction.commitAllowingStateLoss();
    }
    else if (manager.getBackStackEntryCount() > 0)
    {
      manager.popBackStack(fragment.getClass().getName(), 0);
    }
  }

  private void removeFragment(final String fragmentClassName)
  {
    final FragmentManager manager = getSupportFragmentManager();
    // A null or empty name does not look up a tag. It falls back to manager.popBackStack(), and only when
    // manager.getBackStackEntryCount() is above zero.
    if (!TextUtils.isEmpty(fragmentClassName))
    {
      final Fragment toRemove = manager.findFragmentByTag(fragmentClassName);
      if (toRemove != null)
      {
        final FragmentTransaction ft = manager.beginTransaction();
        // The remove transaction is followed by popping the entry with the same name, inclusive,
        // so the entry and every entry above it go away.
        ft.remove(toRemove).commit();
        // replaceFragment and addFragment put each fragment on the back stack under its class name,
        // so removing it is paired with popping that entry, which brings back the page it covered.
        manager.popBackStack(fragmentClassName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
    }
    else
    {
      if (manager.getBackStackEntryCount() > 0)
      {
        // Remove on back stack
        manager.popBackStack();
      }
    }
  }

  /**
   * could be used to add a fragment without replace all the fragments from back stack
   * @param fragment
   */
  private void addFragment(final Fragment fragment, final boolean addToBackStack)
  {
    // Adds over the current page without removing it, so the fragment below stays in the
    // container.
    final FragmentManager manager = getSupportFragmentManager();
    if (manager.findFragmentByTag(fragment.getClass().getName()) == null)
    {

      final FragmentTransaction fragmentTransaction = manager.beginTransaction();
      fragmentTransaction.add(R.id.pageHost, fragment, fragment.getClass().getName());
      // Without a back-stack entry, removeFragment can still remove the fragment by tag, but back
      // would not pop it.
      if (addToBackStack)
      {
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
      }
      fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      fragmentTransaction.commitAllowingStateLoss();
    }
    else if (manager.getBackStackEntryCount() > 0)
    {
      manager.popBackStack(fragment.getClass().getName(), 0);
    }
  }

  /**
   * Try to find the tagged drawer fragement, remove it otherwise add the
   * drawerFragment to be opened or closed.
   * 
   * @param listener
   *          listener to callback when the toggle is finished.
   */
  private void toggleDrawerFragment(final ToggleListener listener)
  {
    final String drawerClassName = DrawerFragment.class.getName();
    // The drawer's open state is known only from whether a fragment tagged with DrawerFragment's
    // class name exists.
    if (getSupportFragmentManager().findFragmentByTag(drawerClassName) == null)
    {
      // Opening pushes a back-stack entry named after DrawerFragment, which onBackPressed matches
      // to close the drawer.
      addFragment(new DrawerFragment(), true);
    }
    else
    {
      // handle the drawer out animation
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("drawerOutAction"));
      // The 400 ms delay is the same one onBackPressed uses. Removal and the listener run only
      // after it has elapsed.
      getHandler().postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          removeFragment(drawerClassName);
          listener.onToggleFinish();
        }
      }, 400);

    }
  }

  private void startSession()
  {

    // Sends push tags and the email to OneSignal, reads the settings again, shows home and
    // refreshes user and catalog data. Tags whose setting is null are skipped.
    if (log.isDebugEnabled())
    {
      log.debug("startSession");
    }

    final String TAG_APP_VERSION = "appVersion";
    final String appVersion = "1.18";
    if (log.isDebugEnabled())
    {
      log.debug("Sending the tag '" + TAG_APP_VERSION + "' with value '" + appVersion + "'");
    }
    // Tag keys and values are sent as plain strings. The version tag is always sent.
    OneSignal.sendTag(TAG_APP_VERSION, appVersion);

    // Send tag keys
    // user_region
    if (settings.get("region") != null)
    {
      final String TAG_USER_REGION = "region";
      if (log.isDebugEnabled())
      {
        log.debug(
            "Sending the tag '" + TAG_USER_REGION + "' with value '" + settings.get("region")
                + "'");
      }
      // The region is lowercased for the tag. For example, FR is sent as fr, while the log line
      // shows the stored value.
      OneSignal.sendTag(TAG_USER_REGION, settings.get("region").toLowerCase());
    }

    // user_id
    if (settings.get("id") != null)
    {
      final String TAG_USER_ID = "id";
      if (log.isDebugEnabled())
      {
        log.debug(
            "Sending the tag '" + TAG_USER_ID + "' with value '" + settings.get("id")
                + "'");
      }
      OneSignal.sendTag(TAG_USER_ID, settings.get("id"));
    }
    // user_lang
    if (settings.get("language") != null)
    {
      final String TAG_USER_LANGUAGE = "lang";
      if (log.isDebugEnabled())
      {
        log.debug(
            "Sending the tag '" + TAG_USER_LANGUAGE + "' with value '" + settings.get("language")
                + "'");
      }
      OneSignal.sendTag(TAG_USER_LANGUAGE, settings.get("language"));
    }

    // email
    if (settings.get("email") != null)
    {
      if (log.isDebugEnabled())
      {
        log.debug(
            "Sending the email with value '" + settings.get("email") + "'");
      }
      // Sent only when settings holds an email.
      OneSignal.setEmail(settings.get("email"));
    }

    // Retrieve the last version of the settings variable
    settings = Tools.getSettings(MainActivity.this);

    // Clears the back stack so home becomes the root page.
    replaceAllFragment(new HomeFragment());
    // Refreshed after home is requested, so the page opens without waiting for these calls.
    refreshUserAndCatalog();
  }

  private void refreshUserAndCatalog()
  {
    // A failure is only logged, with no report and no dialog, so a refresh that fails at start-up
    // is silent.
    SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(this)
    {
      @Override
      public Throwable onThrowable(Throwable throwable)
      {
        if (Smartable.log.isWarnEnabled())
        {
          Smartable.log.warn("Cannot get the user", throwable);
        }
        return null;
      }

      @Override
      protected void runGuarded()
      {
        NuxeAcademyServices.getInstance().getUser(
            false,
            true,
            getPreferences().getString("language", null),
            getPreferences().getString("id", null),
            getPreferences().getString("token", null));
        // The calls run one after the other, so an exception from getUser means getCatalog is not
        // called.
        NuxeAcademyServices.getInstance().getCatalog(false,
            getPreferences().getString("language", null),
            getPreferences().getString("id", null),
            getPreferences().getString("token", null),
            getPreferences().getString("region", null));
      }

      // Posts hideLoadingOnStartSession through runOnUiThread, so the countdown changes on the UI
      // thread.
      private void hideLoadingOnStartSessionLocally()
      {
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            hideLoadingOnStartSession();
          }
        });
      }
    });
  }

  /**
   * Each call decrements the countdown, and the spinner hides once it reaches zero or below. For
   * example, 3 becomes 2, then 1, then 0, which hides it.
   */
  private void hideLoadingOnStartSession()
  {
    mStartSessionLoadingCount--;
    if (mStartSessionLoadingCount <= 0)
    {
      progressBar.setVisibility(View.GONE);
    }
  }

  @SuppressWarnings("unchecked")
  private void handleIntent()
  {
    // Any extras send control down the fragment path, and then the quiz action is not checked. For
    // example, an intent with the quiz action and an unrelated extra opens nothing.
    if (getIntent() != null && getIntent().getExtras() != null)
    {
      try
      {
        final Bundle extras = getIntent().getExtras();
        final Class<Fragment> intentFragment = (Class<Fragment>)extras.getSerializable("extras_fragment");
        final Bundle bundle = extras.getParcelable("extras_bundle");

        // The class and package check runs before newInstance, so only fragments from
        // HomeFragment's package are created from intent extras.
        if (intentFragment != null && isApplicationFragment(intentFragment))
        {
          if (bundle != null)
          {
            replaceFragment(intentFragment.newInstance(), bundle);
          }
          else
          {
            onFragmentSelected(intentFragment.newInstance());
          }
        }
      }
      catch (Exception exception)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Cannot change the fragment", exception);
        }
        getAggregate().getExceptionHandler().reportIssueIfNecessary(true, exception);
      }
    }
    else if (getIntent() != null && LOAD_QUIZ_THEN_LAUNCH.equals(getIntent().getAction()))
    {
      if (log.isDebugEnabled())
      {
        log.debug("On Main Activity, received action 'load then launch quiz'");
      }
      // The quiz has to be fetched before Quiz1Fragment can open, since this intent carries no
      // Quiz.
      loadAndLaunchQuizFromDeeplink();
    }
  }

  private static boolean isApplicationFragment(final Class<?> fragmentClass)
  {
    final String homeName = HomeFragment.class.getName();
    final String fragmentPackage = homeName.substring(0, homeName.lastIndexOf('.') + 1);
    // Only subclasses of Fragment whose class name starts with the package of HomeFragment, trailing dot
    // included, are instantiated from intent extras. For example
    // "com.ixvibex.mynuxeacademy.fragment.HomeFragment" gives the prefix
    // "com.ixvibex.mynuxeacademy.fragment.", so a class in "com.ixvibex.mynuxeacademy.fragments" does
    // not match.
    return Fragment.class.isAssignableFrom(fragmentClass) && fragmentClass.getName().startsWith(fragmentPackage);
  }

  private void loadAndLaunchQuizFromDeeplink()
  {
    // The dialog cannot be cancelled, so the user waits until updateUILocally dismisses it on
    // success or on failure.
    final ProgressDialog progress = new ProgressDialog(this);
    progress.setMessage(getString(R.string.quiz_loading));
    progress.setCancelable(false);
    progress.show();

    SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(this)
    {
      @Override
      public Throwable onThrowable(final Throwable throwable)
      {
        if (Smartable.log.isWarnEnabled())
        {
          Smartable.log.warn("Cannot get quiz");
        }
        // Passing null dismisses the dialog and opens nothing.
        updateUILocally(null);
        getAggregate().getExceptionHandler().reportIssueIfNecessary(true, throwable);
        return null;
      }

      @Override
      protected void runGuarded()
      {
        final Quiz quiz =
            NuxeAcademyServices.getInstance().getQuiz(getPreferences().getString("language", null),
                getPreferences().getString("id", null),
                getPreferences().getString("region", null));
        updateUILocally(quiz);
      }

      private void updateUILocally(final Quiz quiz)
      {
        getHandler().post(new Runnable()
        {
          @Override
          public void run()
          {
            progress.dismiss();
            // On success the first quiz page opens over the current page.
            if (quiz != null)
            {
              replaceFragment(Quiz1Fragment.newInstance(quiz));
            }
            // TODO handle the loading fail
          }
        });

      }
    });
  }

  /**
   * TextWatcher with empty callbacks, so a subclass overrides only the callbacks it needs.
   */
  public static class SimpleTextWatcher
      implements
      TextWatcher
  {

    @Override
    public void beforeTextChanged(final CharSequence sequence, final int start, final int count, final int after)
    {

    }

    @Override
    public void onTextChanged(final CharSequence sequence, final int start, final int before, final int count)
    {

    }

    @Override
    public void afterTextChanged(Editable editable)
    {

    }

  }

  /**
   * Called by toggleDrawerFragment only when it closes the drawer, after the delay and the removal
   * have finished.
   */
  private interface ToggleListener
  {
    public abstract void onToggleFinish();
  }
}
