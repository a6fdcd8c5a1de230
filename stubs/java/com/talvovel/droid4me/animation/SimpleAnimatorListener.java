// Stand-in for the droid4me framework: an Animator.AnimatorListener doing nothing, to override in part.
package com.talvovel.droid4me.animation;

import android.animation.Animator;

public class SimpleAnimatorListener
    implements Animator.AnimatorListener
{

  @Override
  public void onAnimationStart(Animator animation)
  {
  }

  @Override
  public void onAnimationEnd(Animator animation)
  {
  }

  @Override
  public void onAnimationCancel(Animator animation)
  {
  }

  @Override
  public void onAnimationRepeat(Animator animation)
  {
  }

}
