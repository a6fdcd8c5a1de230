/*
 * Runs a letter-guessing game over a list of words loaded from DataManager. Each word appears as a
 * row of underscore cells, and one random letter is revealed. The player then types into an
 * EditText whose watcher feeds each letter to keySelected. Every newly found cell shows its letter
 * and raises the image's opacity. When all cells are found, nextWord scores the word and showWord
 * animates to the next one through populateContainer. After the last word, checkEndOfGame averages
 * the scores, saves the percentage and moves on. The shared fields words, currentItem,
 * charsPlayed, charsFoundPosition and score are saved in onSaveInstanceState and restored in
 * onCreate.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The layout comes from the annotation, and taps on the letters row are handled by onClick to
 * bring up the keyboard.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_brand_game_1)
public final class Brand1Fragment
    extends NuxeAcademyFragment
    implements View.OnClickListener
{
  private static final String KEY_GAME_SCORE = "score";

  private static final String KEY_GAME_CONTENT = "content";

  private static final String KEY_GAME_CHARS_FOUND = "charsFound";

  private static final String KEY_GAME_CHARS_PLAYED = "charsPlayed";

  private static final String KEY_GAME_INTROS = "intros";
  
  /**
   * Language code read from the preferences: "en" selects intro2, and any other non-empty value
   * selects intro1.
   */
  private String language;

  /**
   * Passed to DataManager to load and save the game; it is set to -1 in onCreate and changed
   * nowhere else in this class.
   */
  private int themeId;

  private int indexGame;

  private SharedPreferences prefs;

  private int gameId;

  /**
   * Words to guess, one per round, read from the "responses" array.
   */
  private ArrayList<String> words;

  /**
   * Distinct lowercase letters tried for the current word, including the one revealed at random;
   * it is cleared for each word and is the denominator of the word's score.
   */
  private ArrayList<String> charsPlayed = new ArrayList<String>();

  /**
   * Index into words, intros and score of the word on screen; it reaches words.size() once the
   * last word is finished.
   */
  private int currentItem = 0;

  /**
   * Per-word ratio written by nextWord; each entry is preset to -1 until its word is finished.
   */
  private float[] score;

  /**
   * Opacity added to the image per found cell, equal to 1 / word length: a 5-letter word adds 0.2
   * per cell and reaches 1.0 when all cells are found.
   */
  private float alphaChunk = 0;

  /**
   * Cells uncovered in the current word; nextWord moves on only when this reaches the word length.
   */
  private int charsFoundCount = 0;

  /**
   * One flag per cell of the current word, so each position is counted once even when its letter
   * is typed again.
   */
  private boolean[] charsFoundPosition;

  /**
   * Set when state comes from the bundle, so onRetrieveBusinessObjects does not reload the data.
   */
  private boolean alreadyInit = false;

  private RelativeLayout layoutResult;

  private TextView textViewResult;

  private LinearLayout gameContainer;

  private ImageView image;

  private TextView intro1;
  
  private TextView intro2;

  private EditText focusableView;

  private LinearLayout lettersContainer;

  /**
   * Intro text per word, indexed like words; populateContainer reads intros.get(currentItem), so
   * it needs at least as many entries as words.
   */
  private ArrayList<String> intros = new ArrayList<>();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Pans the window rather than resizing it when the soft keyboard opens.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    themeId = -1;
    indexGame = 0;

    // charsFoundCount and alphaChunk are not stored; populateContainer recomputes them and
    // restarts the current word when the view is rebuilt.
    if (savedInstanceState != null)
    {
      alreadyInit = true;

      gameId = savedInstanceState.getInt("gameId");
      words = savedInstanceState.getStringArrayList(KEY_GAME_CONTENT);
      charsFoundPosition = savedInstanceState.getBooleanArray(KEY_GAME_CHARS_FOUND);
      score = savedInstanceState.getFloatArray(KEY_GAME_SCORE);
      charsPlayed = savedInstanceState.getStringArrayList(KEY_GAME_CHARS_PLAYED);
      intros = savedInstanceState.getStringArrayList(KEY_GAME_INTROS);
      currentItem = savedInstanceState.getInt("currentItem");
    }
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    language = getPreferences().getString("language", null);

    if (!alreadyInit)
    {
      JSONObject data = DataManager.getInstance()
          .loadDataForGame(themeId, indexGame);
      gameId = data.optInt("id");

      words = new ArrayList<String>();
      // Without a "responses" array, words stays empty and charsFoundPosition and score stay null.
      if (data.has("responses"))
      {
        JSONArray responses = data.optJSONArray("responses");
        for (int i = 0; i < responses.length(); i++)
        {
          words.add(responses.optString(i));
        }
      }

      if (data.has("intro"))
      {
        JSONArray intros = data.optJSONArray("intro");
        
        for(int i = 0; i < intros.length();i++) {
          this.intros.add(intros.optString(i));
        }
      }

      // charsFoundPosition is sized for the first word only; populateContainer reallocates it for
      // each word.
      if (words.size() > 0)
      {
        charsFoundPosition = new boolean[words.get(currentItem)
            .length()];
        score = new float[words.size()];
        for (int i = 0; i < score.length; i++)
        {
          score[i] = -1;
        }
      }

    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // count > 0 skips deletions, including the setText("") done after each key, and only the first
    // inserted character, at start, is passed on.
    focusableView.addTextChangedListener(new MainActivity.SimpleTextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        if (count > 0)
        {
          keySelected(s.charAt(start));
        }
      }
    });

    lettersContainer.setOnClickListener(this);
    
    // With no language set, neither intro view is toggled.
    if(!TextUtils.isEmpty(language)) {
      if(language.equals("en")) {
        intro2.setVisibility(View.VISIBLE);
        intro1.setVisibility(View.GONE);
      }else {
        intro1.setVisibility(View.VISIBLE);
        intro2.setVisibility(View.GONE);
      }
    }
    
    // Builds the row for the first or restored word and reveals a random letter.
    populateContainer();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Everything saved here is read back in onCreate under the same keys; the found flags and
    // played letters are then cleared by populateContainer.
    outState.putInt("gameId", gameId);
    outState.putStringArrayList(KEY_GAME_CONTENT, words);
    outState.putBooleanArray(KEY_GAME_CHARS_FOUND, charsFoundPosition);
    outState.putFloatArray(KEY_GAME_SCORE, score);
    outState.putStringArrayList(KEY_GAME_CHARS_PLAYED, charsPlayed);
    outState.putStringArrayList(KEY_GAME_INTROS, intros);
    outState.putInt("currentItem", currentItem);
  }

  public void onClick(View v)
  {
    // A tap anywhere on the letters row focuses the input field and asks for the soft keyboard.
    if (v == lettersContainer)
    {
      if (!focusableView.hasFocus())
      {
        focusableView.requestFocus();
      }

      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(focusableView, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    layoutResult = (RelativeLayout) view.findViewById(R.id.layoutResult);
    textViewResult = (TextView) view.findViewById(R.id.textViewResult);

    gameContainer = (LinearLayout) view.findViewById(R.id.g1GameContainer);
    image = (ImageView) view.findViewById(R.id.g1Image);

    intro1 = (TextView) view.findViewById(R.id.intro1);
    intro2 = (TextView) view.findViewById(R.id.intro2);
    
    focusableView=(EditText) view.findViewById(R.id.g1FocusableView);
    focusableView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    lettersContainer = (LinearLayout) view.findViewById(R.id.g1LettersContainer);
  }

  // Game 1 methods
  private void nextWord()
  {
    // Does nothing until every cell of the current word has been found.
    if (charsFoundCount < words.get(currentItem)
        .length())
    {
      return;
    }

    // Counts the distinct letters of the lowercase word, accent-stripped as in keySelected except
    // for "el". For example, "Crème" gives c, r, e, m = 4, and 5 distinct letters tried give a
    // score of 0.8.
    ArrayList<String> distinctLetters = new ArrayList<String>();
    String word = ("el".equals(language) ? words.get(currentItem) : normalizeString(words.get(currentItem))).toLowerCase();
    for (int i = 0; i < word.length(); i++)
    {
      if (!distinctLetters.contains(String.valueOf(word.charAt(i))))
      {
        distinctLetters.add(String.valueOf(word.charAt(i)));
      }
    }
    // Example: "maison" has 6 distinct letters, and with 8 letters tried it scores 6 / 8 = 0.75.
    score[currentItem] = ((float) distinctLetters.size() / (float) charsPlayed.size());

    // Advanced before showWord so that populateContainer builds the following word.
    currentItem++;

    showWord();
  }

  private void showWord()
  {
    // Input is off during the transition and is turned back on by the last letter's fade-in.
    focusableView.setEnabled(false);
    lettersContainer.setEnabled(false);

    for (int i = 0; i < lettersContainer.getChildCount(); i++)
    {
      final View myView = lettersContainer.getChildAt(i);

      Animation myFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
      myFadeOutAnimation.setStartOffset(500);
      myFadeOutAnimation.cancel();
      myView.clearAnimation();
      myView.startAnimation(myFadeOutAnimation);
    }

    final Animation myFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
    myFadeOutAnimation.setStartOffset(500);
    myFadeOutAnimation.cancel();

    // The image's fade-out drives the change of word: when it ends, the row is rebuilt for the new
    // currentItem and faded in.
    myFadeOutAnimation.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        image.clearAnimation();
        populateContainer();

        for (int i = 0; i < lettersContainer.getChildCount(); i++)
        {
          final View myView = lettersContainer.getChildAt(i);

          final Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.splash_in);
          // Letters appear one after another, 100 ms apart: the first starts at 100 ms and the
          // fifth at 500 ms.
          myFadeInAnimation.setStartOffset((i + 1) * 100);
          // Only the last letter's animation restores input, once the whole row is visible.
          if (i == lettersContainer.getChildCount() - 1)
          {
            myFadeInAnimation.setAnimationListener(new SimpleAnimationListener()
            {
              @Override
              public void onAnimationEnd(Animation animation)
              {
                lettersContainer.setEnabled(true);
                focusableView.setEnabled(true);
                focusableView.requestFocus();
              }
            });
          }
          myFadeInAnimation.cancel();
          myView.clearAnimation();
          myView.startAnimation(myFadeInAnimation);
        }
      }
    });
    image.clearAnimation();
    image.startAnimation(myFadeOutAnimation);
  }

  private void checkEndOfGame()
  {
    // Goes further only after the last word is finished.
    if (currentItem < words.size())
    {return;}
    
    lettersContainer.setEnabled(false);
    focusableView.setEnabled(false);
    float total = 0.0f;
    for (int i = 0; i < score.length; i++)
    {
      total += score[i];
    }
    // The average ratio becomes a percentage truncated by the cast: scores 1.0, 0.5 and 0.8 give
    // 2.3 / 3 * 100 = 76.67, saved as 76.
    total = ((total / score.length) * 100);
    int resultAsInt = (int) total;

    DataManager.getInstance()
    .setScoreForGame(themeId, gameId, resultAsInt, getPreferences());

    textViewResult.setText(String.format(getString(R.string.game_result), resultAsInt));

    Animation myFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
    myFadeOutAnimation.setStartOffset(500);
    myFadeOutAnimation.cancel();
    gameContainer.clearAnimation();
    gameContainer.startAnimation(myFadeOutAnimation);

    // The result layout is shown while the game container fades out, then scaled in after 500 ms.
    layoutResult.setVisibility(View.VISIBLE);

    Animation myScaleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.memory_result);
    myScaleAnimation.setStartOffset(500);
    myScaleAnimation.cancel();

    layoutResult.clearAnimation();
    layoutResult.startAnimation(myScaleAnimation);

    // When showFinishedThemeAlert returns true, nothing more happens here; otherwise
    // GamesFragment.nextGame is called right away, while the result animation still runs.
    if(DataManager.getInstance().showFinishedThemeAlert(themeId)) {
      return;
    }
    GamesFragment.nextGame();
  }

  private void populateContainer()
  {
    // Once all words are done this returns, which keeps words.get and intros.get in range.
    if(currentItem>=words.size()) {
      return;
    }

    // The image starts transparent and gains alphaChunk per found cell.
    image.setAlpha(0.0f);
    alphaChunk = (1.0f / words.get(currentItem)
    .length());

    // Played letters, found flags and the found count all restart for the new word.
    if ((charsPlayed != null) && (charsPlayed.size() > 0))
    {
      charsPlayed.clear();
    }

    charsFoundPosition = new boolean[words.get(currentItem)
                                     .length()];
    charsFoundCount = 0;
    focusableView.setText("");
    lettersContainer.removeAllViews();
    String myWord = words.get(currentItem);
    String text = intros.get(currentItem);
    
    
    // The intro text goes into whichever intro view onFulfillDisplayObjects made visible for the
    // language.
    if(!TextUtils.isEmpty(language)) {
      if(language.equals("en")) {
        intro2.setText(text);
      }else {
        intro1.setText(text);
      }
    }
    
    
    for (int i = 0; i < myWord.length(); i++)
    {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // Each cell takes an equal share of the row: 4 letters give a weight of 0.25 each.
      float weight = 1.0f / (myWord.length() * 1.0f);
      params.weight = weight;
      TextView textView = new TextView(getContext());
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
      textView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text));
      textView.setText("_");
      textView.setGravity(Gravity.CENTER);
      // Cells are capitalised unless the "settings" language is "de"; this reads the "settings"
      // file, not getPreferences().
      if(!"de".equalsIgnoreCase(prefs.getString("language", null)))
        textView.setAllCaps(true);
      setCustomFont(textView, R.font.din_medium);
      textView.setLayoutParams(params);
      lettersContainer.addView(textView);
    }
    // The free letter goes through keySelected like a typed one, so it is added to charsPlayed and
    // fills every cell holding that letter.
    Random rand = new Random();
    int index = rand.nextInt(myWord.length());
    char myChar = myWord.charAt(index);
    keySelected(myChar);
  }

  private void keySelected(char myChar)
  {

    // Each letter is recorded once in lowercase, whatever case it was typed in.
    if (!charsPlayed.contains(String.valueOf(myChar)
        .toLowerCase()))
    {
      charsPlayed.add(String.valueOf(myChar)
          .toLowerCase());
    }
    boolean charFound = false;
    boolean shouldDecrementIndex = false;
    String word = "";
    for (int i = 0; i < lettersContainer.getChildCount(); i++)
    {
      TextView textView = (TextView) lettersContainer.getChildAt(i);

      // Keeps currentItem inside words for the lookup; note that this changes the field itself.
      if (currentItem >= words.size())
      {
        currentItem = words.size() - 1;
      }
      word = words.get(currentItem);

      // When the row has more cells than the current word, the word's last letter is compared
      // instead, and currentItem is stepped back after nextWord.
      if (i >= word.length())
      {
        word = String.valueOf(word.charAt(word.length() - 1));
        shouldDecrementIndex = true;
      }
      else
      {
        word = String.valueOf(word.charAt(i));
      }

      String textToAnalyse = word;

      // Except in Greek, the word's letter is accent-stripped before comparing, so typing 'e'
      // matches 'é'; Greek letters are non-ASCII and normalizeString would delete them. The typed
      // character itself is not normalized.
      String appLanguage = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
          .getString("language", null);
      if (!"el".equals(appLanguage))
      {
        textToAnalyse = normalizeString(word);
      }
      else
      {
        textToAnalyse = word;
      }

      // Cells already found are skipped, so typing a found letter again uncovers nothing.
      if ((textToAnalyse.equalsIgnoreCase(String.valueOf(myChar))) && !charsFoundPosition[i])
      {
        textView.setText(word);
        image.setAlpha(image.getAlpha() + alphaChunk);
        charsFoundCount++;
        charsFoundPosition[i] = true;
        charFound = true;
      }
    }
    // Empties the field so the next keystroke arrives on its own; the watcher ignores this change
    // because count is 0.
    focusableView.setText(""); 

    // A letter that uncovers no new cell, including one already found, vibrates for 300 ms.
    if (!charFound)
    {
      Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
      vibrator.vibrate(300L);
    }
    // nextWord advances only on a completed word, and checkEndOfGame ends the game only after the
    // last one.
    nextWord();
    if (shouldDecrementIndex)
    {
      currentItem--;
    }
    checkEndOfGame();
  }

  private String normalizeString(String input)
  {
    // NFD splits accented letters into a base letter plus a combining mark, and removing non-ASCII
    // then drops the marks, so "Crème" becomes "creme"; letters with no ASCII base disappear
    // entirely.
    String nrml = Normalizer.normalize(input, Normalizer.Form.NFD);
    return nrml.replaceAll("[^\\p{ASCII}]", "").toLowerCase();
  }
}
