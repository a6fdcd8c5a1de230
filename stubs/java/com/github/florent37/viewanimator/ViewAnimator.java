/*
 * Stand-in for ViewAnimator: starts a chain of property animations of views, built with AnimationBuilder, as one
 * AnimatorSet.
 */
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

public class ViewAnimator
{

  public static AnimationBuilder animate(View... views)
  {
    return new AnimationBuilder(views);
  }

  private final AnimatorSet animatorSet = new AnimatorSet();

  ViewAnimator(AnimationBuilder builder)
  {
    animatorSet.playTogether(builder.animators);
    animatorSet.setDuration(builder.duration);
    final AnimationListener.Start startListener = builder.startListener;
    final AnimationListener.Stop stopListener = builder.stopListener;
    animatorSet.addListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationStart(Animator animation)
      {
        if (startListener != null)
        {
          startListener.onStart();
        }
      }

      @Override
      public void onAnimationEnd(Animator animation)
      {
        if (stopListener != null)
        {
          stopListener.onStop();
        }
      }
    });
    // Starts the set at once with no start delay, interpolator or repeat count, where ViewAnimator
    // also applies those when a chain sets them.
    animatorSet.start();
  }

}
