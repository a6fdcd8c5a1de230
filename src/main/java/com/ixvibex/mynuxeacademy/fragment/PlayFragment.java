/*
 * Drives a game menu of eight petal-shaped views, each of which opens a themed mini-game once the
 * previous theme's score reaches 80. onRetrieveBusinessObjects loads the scores by theme id.
 * onFulfillDisplayObjects then picks the footer message and unlocks petals by attaching this
 * fragment as their touch listener. It also defers setupPetals and the tutorial placement until
 * layout has given the views real sizes. onTouch turns a short, still press over an opaque pixel
 * of a petal into selectGame, which broadcasts the matching theme id, while showTutorial and
 * hideTutorial animate a one-time overlay in and out.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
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

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * Gère l'interaction entre l'utilisateur et le menu de jeu.<br/>
 * Initialise les mini-jeux.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_play)
public final class PlayFragment
    extends NuxeAcademyFragment
    implements View.OnTouchListener
{

  // PRIVATE CONSTANTS

  /**
   * le temps maximal entre l'appui sur un pétale et son relâchement pour que l'action soit interprétée comme un click normal
   */
  private static final int MAX_CLICK_DURATION = 1000;

  /**
   * la distance maximale entre un appui et un relâchement pour que l'action soit interprétée comme un click normal
   */
  private static final int MAX_CLICK_DISTANCE = 15;

  // PRIVATE VARIABLES

  private LinearLayout titleContainer;

  private TextView titleView;

  private RelativeLayout container;

  private RelativeLayout tutorialContainer;

  private RelativeLayout brandContainer;

  private RelativeLayout hydratationContainer;

  private RelativeLayout antiAgeContainer;

  private RelativeLayout techniqueDeVenteContainer;

  private RelativeLayout soinsProdigieuxContainer;

  private RelativeLayout reveDeMielContainer;

  private RelativeLayout solairesContainer;

  private RelativeLayout aquabellaContainer;

  /**
   * Scores per theme, read from DataManager; the code treats -1 as no score yet and 80 or more as
   * passed, which unlocks the next petal.
   */
  private int brandPoints;

  private int antiAgePoints;

  private int hydratationPoints;

  private int sunPoints;

  private int soinsProdigieuxPoints;

  private int techniqueDeVentePoints;

  private int reveDeMielPoints;

  private int aquabellaPoints;

  private TextView footer;

  /**
   * Set on ACTION_DOWN and read on ACTION_UP; a single set of these fields serves every petal,
   * since all petals share this listener.
   */
  private long pressStartTime;

  private float pressedX;

  private float pressedY;

  // PUBLIC METHODS

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    // These theme ids must match the ones selectGame broadcasts: -1 for the brand, then 2, 3, 8,
    // 9, 12, 11 and 13 for the other petals in the same order of fields.
    brandPoints = DataManager.getInstance().getScoreForTheme(-1);
    antiAgePoints = DataManager.getInstance().getScoreForTheme(2);
    hydratationPoints = DataManager.getInstance().getScoreForTheme(3);
    sunPoints = DataManager.getInstance().getScoreForTheme(8);
    soinsProdigieuxPoints = DataManager.getInstance().getScoreForTheme(9);
    techniqueDeVentePoints = DataManager.getInstance().getScoreForTheme(12);
    reveDeMielPoints = DataManager.getInstance().getScoreForTheme(11);
    aquabellaPoints = DataManager.getInstance().getScoreForTheme(13);
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    titleView.setText(R.string.menu_title_play);

    // cela permet de pouvoir avoir accès au pixel de fond sous le pétale pour vérifier que le click est bien sur le pétale ou pas
    brandContainer.setDrawingCacheEnabled(true);
    hydratationContainer.setDrawingCacheEnabled(true);
    antiAgeContainer.setDrawingCacheEnabled(true);
    techniqueDeVenteContainer.setDrawingCacheEnabled(true);
    soinsProdigieuxContainer.setDrawingCacheEnabled(true);
    reveDeMielContainer.setDrawingCacheEnabled(true);
    solairesContainer.setDrawingCacheEnabled(true);
    aquabellaContainer.setDrawingCacheEnabled(true);

    // pour les Pays-Bas, seul le jeu de la marque est géré
    if ("nl".equals(getPreferences().getString("language", null)))
    {
      // On this path only the brand petal gets a touch listener, so every other petal stays locked
      // whatever its score.
      handleNetherlandGames();
    }
    else
    {
      // Each following block may overwrite footer, so the text shown comes from the last stage
      // that matches. For example, brand 90 with everything else at -1 leaves the anti-age
      // unlocked message, while brand 90 and antiAge 50 leaves the locked message built from 50
      // and 80.
      if (brandPoints == -1)
      {
        footer.setText(R.string.play_rules);
      }
      else if (brandPoints < 80)
      {
        footer.setText(getString(R.string.play_message_score_locked, brandPoints, 80));
      }
      else if ((brandPoints >= 80) && (antiAgePoints == -1))
      {
        final String themeName = getString(R.string.search_theme_anti_age);
        footer.setText(getString(R.string.play_message_score_unlocked_specific, themeName));
      }

      // The >= 0 test skips a theme never played (-1), so the message set by an earlier block
      // survives.
      if ((antiAgePoints >= 0) && (antiAgePoints < 80))
      {
        footer.setText(getString(R.string.play_message_score_locked, antiAgePoints, 80));
      }
      else if ((antiAgePoints >= 80) && (hydratationPoints == -1))
      {
        final String themeName = getString(R.string.search_theme_hydratation);
        footer.setText(getString(R.string.play_message_score_unlocked_specific, themeName));
      }

      if ((hydratationPoints >= 0) && (hydratationPoints < 80))
      {
        footer.setText(getString(R.string.play_message_score_locked, hydratationPoints, 80));
      }
      else if ((hydratationPoints >= 80) && (sunPoints == -1))
      {
        final String themeName = getString(R.string.search_theme_solaires);
        footer.setText(getString(R.string.play_message_score_unlocked_specific, themeName));
      }

      if ((sunPoints >= 0) && (sunPoints < 80))
      {
        footer.setText(getString(R.string.play_message_score_locked, sunPoints, 80));
      }
      else if ((sunPoints >= 80) && (soinsProdigieuxPoints == -1))
      {
        final String themeName = getString(R.string.search_theme_huile_prodigieuse);
        footer.setText(getString(R.string.play_message_score_unlocked_specific, themeName));
      }

      if ((soinsProdigieuxPoints >= 0) && (soinsProdigieuxPoints < 80))
      {
        footer.setText(getString(R.string.play_message_score_locked, soinsProdigieuxPoints, 80));

      }
      else if ((soinsProdigieuxPoints >= 80) && (techniqueDeVentePoints == -1))
      {
        final String themeName = getString(R.string.search_theme_technique_vente);
        footer.setText(getString(R.string.play_message_score_unlocked_specific, themeName));
      }

      // en Francais uniquement :
      final Object language = Tools.getSettings(getContext()).get("language");
      if ("fr".equals(language))
      {

        if ((techniqueDeVentePoints >= 0) && (techniqueDeVentePoints < 80))
        {
          footer.setText(getString(R.string.play_message_score_locked, techniqueDeVentePoints, 80));
        }
        else if ((techniqueDeVentePoints >= 80) && (reveDeMielPoints == -1))
        {
          final String themeName = getString(R.string.search_theme_reve_de_miel);
          footer.setText(getString(R.string.play_message_score_unlocked_specific, themeName));
        }

        if ((reveDeMielPoints >= 0) && (reveDeMielPoints < 80))
        {
          footer.setText(getString(R.string.play_message_score_locked, reveDeMielPoints, 80));
        }
        else if (reveDeMielPoints >= 80)
        {
          final String themeName = getString(R.string.search_theme_aquabella);
          footer.setText(getString(R.string.play_message_score_unlocked_specific, themeName));
        }

        if ((aquabellaPoints >= 0) && (aquabellaPoints < 80))
        {
          footer.setText(getString(R.string.play_message_score_locked, aquabellaPoints, 80));
        }
        else if (aquabellaPoints >= 80)
        {
          // Reached only when the last French theme is passed, which gives the all-unlocked
          // message.
          footer.setText(R.string.play_message_score_unlocked);
        }

      }
      else
      {

        if ((techniqueDeVentePoints >= 0) && (techniqueDeVentePoints < 80))
        {
          footer.setText(getString(R.string.play_message_score_locked, techniqueDeVentePoints, 80));
        }
        else if (techniqueDeVentePoints >= 80)
        {
          // Outside French, the technique de vente theme is the last stage, so passing it gives
          // the all-unlocked message.
          footer.setText(R.string.play_message_score_unlocked);
        }

      }

      // on rend cliquables les différents éléments
      if (brandPoints >= 80)
      {
        // A petal becomes clickable only here: without the listener its touches never reach
        // onTouch, and the coloured background replaces the locked look.
        antiAgeContainer.setOnTouchListener(this);
        antiAgeContainer.setBackgroundResource(R.drawable.ic_button_anti_age);

        // The title is taken to be the container's first child and a TextView; a different first
        // child would make this cast fail.
        final TextView title = (TextView) antiAgeContainer.getChildAt(0);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.game_white));
        title.setBackgroundResource(R.drawable.button_theme_anti_age);
      }

      if (antiAgePoints >= 80)
      {
        hydratationContainer.setOnTouchListener(this);
        hydratationContainer.setBackgroundResource(R.drawable.ic_button_hydratation);

        final TextView title = (TextView) hydratationContainer.getChildAt(0);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.game_white));
        title.setBackgroundResource(R.drawable.button_theme_hydratation);
      }

      if (hydratationPoints >= 80)
      {
        solairesContainer.setOnTouchListener(this);
        solairesContainer.setBackgroundResource(R.drawable.ic_button_solaires);

        final TextView title = (TextView) solairesContainer.getChildAt(0);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.game_white));
        title.setBackgroundResource(R.drawable.button_theme_solaires);
      }

      if (sunPoints >= 80)
      {
        soinsProdigieuxContainer.setOnTouchListener(this);
        soinsProdigieuxContainer.setBackgroundResource(R.drawable.ic_button_soins_prodigieux);

        final TextView title = (TextView) soinsProdigieuxContainer.getChildAt(0);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.game_white));
        title.setBackgroundResource(R.drawable.button_theme_soins_prodigieux);
      }

      if (soinsProdigieuxPoints >= 80)
      {
        techniqueDeVenteContainer.setOnTouchListener(this);
        techniqueDeVenteContainer.setBackgroundResource(R.drawable.ic_button_anti_taches);

        final TextView title = (TextView) techniqueDeVenteContainer.getChildAt(0);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.game_white));
        title.setBackgroundResource(R.drawable.button_theme_anti_taches);
      }

      // en français seulement pour les jeux "Reve de Miel" et "Aquabella"
      if (techniqueDeVentePoints >= 80 && "fr".equals(Tools.getSettings(getContext()).get("language")))
      {
        reveDeMielContainer.setOnTouchListener(this);
        reveDeMielContainer.setBackgroundResource(R.drawable.ic_button_reve_de_miel);

        final TextView title = (TextView) reveDeMielContainer.getChildAt(0);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.game_white));
        title.setBackgroundResource(R.drawable.button_theme_reve_de_miel);
      }

      if ((reveDeMielPoints >= 80) && "fr".equals(Tools.getSettings(getContext()).get("language")))
      {
        aquabellaContainer.setOnTouchListener(this);
        aquabellaContainer.setBackgroundResource(R.drawable.ic_button_aquabella);

        final TextView title = (TextView) aquabellaContainer.getChildAt(0);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.game_white));
        title.setBackgroundResource(R.drawable.button_theme_aquabella);
      }
    }

    // The brand petal is always clickable, on both language paths.
    brandContainer.setOnTouchListener(this);

    // View sizes are zero before the first layout pass, so placement waits for it. The listener
    // removes itself first so that the layout changes made by setupPetals do not run it again.
    container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {

      @Override
      public void onGlobalLayout()
      {
        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // placement des différents éléments selon le ratio de l'écran
        setupPetals();
      }
    });

    // setupTutorial needs laid-out arrow heights and the petal margins written by setupPetals. The
    // overlay is then hidden so that showTutorial can fade it in, or so it stays hidden when the
    // tutorial was already shown.
    tutorialContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {

      @Override
      public void onGlobalLayout()
      {
        setupTutorial();
        tutorialContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        tutorialContainer.setVisibility(View.GONE);
        showTutorial();
      }
    });
  }

  /**
   * Gère les interactions de l'utilisateur avec le menu de jeu<br/>
   * Permet de naviguer entre les différents mini-jeux.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    switch (event.getAction())
    {
      case MotionEvent.ACTION_DOWN:
        // Returning true claims the gesture, so the matching ACTION_UP reaches this listener.
        pressStartTime = System.currentTimeMillis();
        pressedX = event.getX();
        pressedY = event.getY();
        return true;

      case MotionEvent.ACTION_UP:
        // Example: a 300 ms press that moves 20 px on a density 2 screen covers 10 dp, under both
        // 1000 ms and 15 dp, so it counts as a click; longer or farther presses fall through to
        // return false.
        long pressDuration = System.currentTimeMillis() - pressStartTime;
        // click ok
        if (pressDuration < MAX_CLICK_DURATION && distance(pressedX, pressedY, event.getX(), event.getY()) < MAX_CLICK_DISTANCE)
        {
          // on vérifie que le click est bien sur le pétale (ie: au dessus d'une partie opaque du cache drawable du pétale)
          final Bitmap drawingCache = Bitmap.createBitmap(v.getDrawingCache());
          if (drawingCache != null)
          {
            // Coordinates are relative to the petal view; points on the left or top edge (0) or
            // outside the bitmap are ignored.
            if (event.getX() > 0 && event.getY() > 0 && event.getX() < drawingCache.getWidth() && event.getY() < drawingCache.getHeight())
            {
              int pixel = drawingCache.getPixel((int) event.getX(), (int) event.getY());
              if (pixel == Color.TRANSPARENT)
              {
                return false;
              }
              // The view id is what selectGame maps to a theme id.
              selectGame(v.getId());
              return true;
            }
          }

        }
        break;

      default:
        break;
    }
    return false;
  }

  // NuxeAcademyFragment

  @Override
  protected void onRetrieveDisplayObjectsCustom(View layout)
  {
    super.onRetrieveDisplayObjectsCustom(layout);

    // récupération du contenu visuel
    titleContainer = (LinearLayout) layout.findViewById(R.id.fragmentTitleContainer);
    titleView = (TextView) layout.findViewById(R.id.fragmentTitle);
    container = (RelativeLayout) layout.findViewById(R.id.layoutContent);
    tutorialContainer = (RelativeLayout) layout.findViewById(R.id.pTutorial);
    brandContainer = (RelativeLayout) layout.findViewById(R.id.pButtonBrandContainer);
    hydratationContainer = (RelativeLayout) layout.findViewById(R.id.pButtonHydratationContainer);
    antiAgeContainer = (RelativeLayout) layout.findViewById(R.id.pButtonAntiAgeContainer);
    techniqueDeVenteContainer = (RelativeLayout) layout.findViewById(R.id.pButtonTechniqueVenteContainer);
    soinsProdigieuxContainer = (RelativeLayout) layout.findViewById(R.id.pButtonSoinsProdigieuxContainer);
    reveDeMielContainer = (RelativeLayout) layout.findViewById(R.id.pButtonRevedeMielContainer);
    solairesContainer = (RelativeLayout) layout.findViewById(R.id.pButtonSolaireContainer);
    aquabellaContainer = (RelativeLayout) layout.findViewById(R.id.pButtonAquabellaContainer);

    footer = (TextView) layout.findViewById(R.id.pFooter);
  }

  /**
   * Permet de placer les différents élements selon le ratio de l'image.<br />
   * Les mini-boutons restent avec les mêmes dimensions sur tous les appareils et toute la zone de jeu est la même sur tous les appareils.
   */
  public void setupPetals()
  {
    // Petals and petalRectangles are paired by index, so both arrays must keep the same order.
    final RelativeLayout[] petals =
    { brandContainer, techniqueDeVenteContainer, soinsProdigieuxContainer, hydratationContainer, reveDeMielContainer, antiAgeContainer, solairesContainer,
        aquabellaContainer };
    // Rectangles are in the units of the 414 by 672 background, with y counted up from the bottom.
    // For the brand rectangle (26, 496, 192, 606), the petal's top edge sits 672 - 496 - 110 = 66
    // units from the top.
    final RectF[] petalRectangles =
    {
    // Bouton de la marque
        new RectF(26, 496, 192, 606),
        // Bouton technique de vente
        new RectF(200, 530, 388, 610),
        // Bouton des soins prodigieux
        new RectF(180, 243, 348, 319),
        // bouton Hydratation
        new RectF(14, 347, 152, 432),
        // bouton reve de miel
        new RectF(53, 194, 203, 250),
        // Bouton Anti-age
        new RectF(165, 355, 270, 505),
        // Bouton solaires
        new RectF(1, 276, 166, 338),
        // bouton aquabella
        new RectF(180, 330, 328, 380),
        // entrée supplémentaire, non parcourue par la boucle
        new RectF(42, 194, 21, 194) };
    int petalIndex = 0;
    for (RelativeLayout petal : petals)
    {
      // Placement des différents éléments cliquables des pétales sur le cadre de l'arrière-plan
      final float backgroundWidth = 414;
      final float backgroundHeight = 672;
      // ratio width et ratio height
      final float widthRatio = backgroundWidth / container.getWidth();
      final float heightRatio = backgroundHeight / container.getHeight();
      // le plus petit des 2 ratios
      final float minRatio = Math.min(heightRatio, widthRatio);
      final RelativeLayout.LayoutParams petalParams = ((RelativeLayout.LayoutParams) petal.getLayoutParams());
      // Example with an 828 by 1344 container: minRatio is 0.5, so the brand petal gets 166 / 0.5
      // = 332 by 110 / 0.5 = 220 pixels.
      petalParams.width = (int) (petalRectangles[petalIndex].width() / minRatio);
      petalParams.height = (int) (petalRectangles[petalIndex].height() / minRatio);

      // On centre la zone de jeu en ajoutant des marges pour compenser
      final float leftMargin = (container.getWidth() - (backgroundWidth / minRatio)) / 2;
      final float topMargin = (container.getHeight() - (backgroundHeight / minRatio)) / 2;
      petalParams.leftMargin = (int) ((petalRectangles[petalIndex]).left / minRatio + leftMargin);
      // For the brand petal at minRatio 0.5 with no offset, this gives a top margin of 66 / 0.5 =
      // 132 and a left margin of 26 / 0.5 = 52.
      petalParams.topMargin = (int) ((backgroundHeight - petalRectangles[petalIndex].top - petalRectangles[petalIndex].height()) / minRatio + topMargin);

      petal.setLayoutParams(petalParams);
      petalIndex++;
    }
  }

  /**
   * Permet de placer les différents éléments après que l'ensemble de l'UI ait été implémentée
   */
  public void setupTutorial()
  {
    // Placement du tutoriel concernant le bouton 'Soins Prodigieux'

    // Récupération de la position du bouton 'Soins Prodigieux'
    final RelativeLayout.LayoutParams petalParams = (RelativeLayout.LayoutParams) soinsProdigieuxContainer.getLayoutParams();

    // Placement de l'icône de la flèche
    ImageView arrow = (ImageView) tutorialContainer.findViewById(R.id.tArrowBottom);
    RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
    // The margins come from setupPetals, which the container's layout listener calls; the
    // getHeight values are meaningful only after layout.
    arrowParams.leftMargin = petalParams.leftMargin;
    // Adding titleContainer's height measures the overlay's margins from a point that far above
    // container's top; the arrow lands at the petal's vertical middle.
    arrowParams.topMargin = petalParams.topMargin + titleContainer.getHeight() + soinsProdigieuxContainer.getHeight() / 2;
    arrow.setLayoutParams(arrowParams);

    // Placement de la description correspondant à la flèche
    TextView text = (TextView) tutorialContainer.findViewById(R.id.tTextBottom);
    RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) text.getLayoutParams();
    // The text sits just under its arrow, so arrow.getHeight needs a laid-out arrow.
    textParams.topMargin = arrowParams.topMargin + arrow.getHeight();
    text.setLayoutParams(textParams);

    // Placement du tutoriel concernant le bouton de la marque

    // Récupération de la position du bouton de la marque
    final RelativeLayout.LayoutParams brandParams = (RelativeLayout.LayoutParams) brandContainer.getLayoutParams();

    // Placement de l'icône de la flèche
    arrow = (ImageView) tutorialContainer.findViewById(R.id.tArrowTop);
    arrowParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
    // Unlike the first arrow, this one starts at the petal's horizontal middle.
    arrowParams.leftMargin = brandParams.leftMargin + brandContainer.getWidth() / 2;
    arrowParams.topMargin = brandParams.topMargin + titleContainer.getHeight() + brandContainer.getHeight() / 2;
    arrow.setLayoutParams(arrowParams);

    // Placement de la description correspondant à la flèche
    text = (TextView) tutorialContainer.findViewById(R.id.tTextTop);
    textParams = (RelativeLayout.LayoutParams) text.getLayoutParams();
    textParams.topMargin = arrowParams.topMargin + arrow.getHeight();
    text.setLayoutParams(textParams);
  }

  /**
   * affichage du tutoriel
   */
  public void showTutorial()
  {
    // si le tutoriel a déjà été affiché, alors on ne continue pas
    final Boolean tutorialDone = Boolean.valueOf((String) Tools.getSettings(getContext()).get("playTutorialDone"));

    // Boolean.valueOf on a String gives false for null or for anything other than "true" (ignoring
    // case), so a missing setting shows the tutorial.
    if (!tutorialDone)
    {
      // The setting is saved before the animation runs, so the tutorial is shown at most once,
      // even if the user leaves before dismissing it.
      Tools.setBooleanSetting(getContext(), "playTutorialDone", true);

      final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.splash_in);
      animation.cancel();
      animation.setAnimationListener(new SimpleAnimationListener()
      {

        @Override
        public void onAnimationStart(Animation animation)
        {
          tutorialContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
          // The dismiss click is attached only when the animation ends, so this listener cannot
          // hide the overlay during the fade-in.
          tutorialContainer.setEnabled(true);
          tutorialContainer.setOnClickListener(new View.OnClickListener()
          {

            @Override
            public void onClick(View v)
            {
              hideTutorial();
            }
          });
        }
      });
      tutorialContainer.clearAnimation();
      tutorialContainer.startAnimation(animation);
    }
  }

  /**
   * cache le tutoriel lors d'un click
   */
  public void hideTutorial()
  {
    final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
    animation.cancel();
    animation.setAnimationListener(new SimpleAnimationListener()
    {

      @Override
      public void onAnimationEnd(Animation animation)
      {
        // Once removed from its parent, the overlay no longer covers the petals or takes their
        // touches.
        tutorialContainer.setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) tutorialContainer.getParent();

        if (Tools.isValidValue(parent))
        {
          parent.removeView(tutorialContainer);
        }
      }
    });
    tutorialContainer.clearAnimation();
    tutorialContainer.startAnimation(animation);
  }

  // PRIVATE METHODS

  /**
   * Permet de gérer l'affichage du pied de page pour les Pays-Bas
   */
  private void handleNetherlandGames()
  {
    // This uses the same thresholds as the main path: -1 shows the rules, below 80 shows the
    // locked message with the score, and 80 or more shows the all-unlocked message, since the
    // brand game is the only one here.
    if (brandPoints == -1)
    {
      footer.setText(R.string.play_rules);
    }
    else if (brandPoints < 80)
    {
      footer.setText(getString(R.string.play_message_score_locked, brandPoints, 80));
    }
    else if (brandPoints >= 80)
    {
      footer.setText(R.string.play_message_score_unlocked);
    }
  }

  private float distance(float x1, float y1, float x2, float y2)
  {
    // The distance is computed in pixels and then converted, so the threshold of 15 is in
    // density-independent pixels.
    float dx = x1 - x2;
    float dy = y1 - y2;
    float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
    return pxToDp(distanceInPx);
  }

  private float pxToDp(float px)
  {
    Resources resources = getContext().getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // Example: a density of 3 turns 45 px into 15 dp.
    return px / metrics.density;
  }

  /**
   * Permet de passer au jeu (ou mini-jeu) correspondant<br/>
   * 
   * @param id
   *          L'identifiant du mini-jeu sélectionné par l'utilisateur
   */
  private void selectGame(int id)
  {
    final Intent selectedGameIntent = new Intent("onSelectedGameAction");
    // -2 marks an id with no game, since -1 is already the brand's id; such ids send no broadcast.
    int selectedGame = -2;
    if (id == R.id.pButtonBrandContainer)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Brand");
      }
      selectedGame = -1;
    }
    else if (id == R.id.pButtonAntiAgeContainer)
    {
      if (log.isDebugEnabled())
      {
        log.debug("AntiAge");
      }
      selectedGame = 2;
    }
    else if (id == R.id.pButtonHydratationContainer)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Hydratation");
      }
      selectedGame = 3;
    }
    else if (id == R.id.pButtonSolaireContainer)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Solaire");
      }
      selectedGame = 8;
    }
    else if (id == R.id.pButtonSoinsProdigieuxContainer)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Prodigieux");
      }
      selectedGame = 9;
    }
    else if (id == R.id.pButtonTechniqueVenteContainer)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Technique de Vente");
      }
      selectedGame = 12;
    }
    else if (id == R.id.pButtonRevedeMielContainer)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Reve de Miel");
      }
      selectedGame = 11;
    }
    else if (id == R.id.pButtonAquabellaContainer)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Aquabella");
      }
      selectedGame = 13;
    }

    if (selectedGame != -2)
    {
      // Receivers registered with the local broadcast manager for the onSelectedGameAction action
      // get the theme id under the businessObject extra.
      selectedGameIntent.putExtra("businessObject", selectedGame);
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(selectedGameIntent);
    }
  }

}
