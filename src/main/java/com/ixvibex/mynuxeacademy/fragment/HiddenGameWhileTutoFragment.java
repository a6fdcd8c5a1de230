/*
 * Base for game pages that stay invisible while a tutorial covers them and fade in when the host
 * calls showGame. onCreateView hides the container given by the subclass, and showGame fades it in
 * over 500 ms and then sets it visible.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.talvovel.droid4me.animation.SimpleAnimationListener;

public abstract class HiddenGameWhileTutoFragment
    extends NuxeAcademyFragment
{

  private View gameContainer;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // hideGame runs after the superclass builds the view, so the subclass can look up its
    // container in the inflated layout.
    final View result = super.onCreateView(inflater, container, savedInstanceState);
    hideGame();
    return result;
  }

  protected void showGame()
  {
    // Nothing happens if no container has been obtained yet.
    if (gameContainer != null)
    {
      AlphaAnimation alpha = new AlphaAnimation(0, 1);
      alpha.setDuration(500);
      alpha.setAnimationListener(new SimpleAnimationListener()
      {
        @Override
        public void onAnimationEnd(Animation animation)
        {
          gameContainer.setVisibility(View.VISIBLE);
          super.onAnimationEnd(animation);
        }
      });
      gameContainer.startAnimation(alpha);
    }
  }

  private void hideGame()
  {
    gameContainer = getGameContainer();
    gameContainer.setVisibility(View.INVISIBLE);
  }

  protected abstract View getGameContainer();

}
