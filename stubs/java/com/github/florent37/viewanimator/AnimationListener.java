/*
 * Stand-in for ViewAnimator's AnimationListener: what runs when an animation chain starts or stops.
 */
package com.github.florent37.viewanimator;

public interface AnimationListener
{

  interface Start
  {

    void onStart();

  }

  interface Stop
  {

    void onStop();

  }

}
