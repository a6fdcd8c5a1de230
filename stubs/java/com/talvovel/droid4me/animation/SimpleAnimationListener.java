// Stand-in for the droid4me framework: an Animation.AnimationListener doing nothing, to override in part.
package com.talvovel.droid4me.animation;

import android.view.animation.Animation;

public class SimpleAnimationListener
    implements Animation.AnimationListener
{

  @Override
  public void onAnimationStart(Animation animation)
  {
  }

  @Override
  public void onAnimationEnd(Animation animation)
  {
  }

  @Override
  public void onAnimationRepeat(Animation animation)
  {
  }

}
