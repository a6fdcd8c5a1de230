/*
 * Stand-in for ViewAnimator's AnimationBuilder: turns each property (and each preset: fade out, pulse, shake) into
 * ObjectAnimators of every view; values given after dp() are density-independent pixels.
 */
package com.github.florent37.viewanimator;

import java.util.ArrayList;
import java.util.List;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimationBuilder
{

  final List<Animator> animators = new ArrayList<>();

  /**
   * An animation chain with no duration() call lasts 300 ms in this stub, unlike ViewAnimator
   * itself, whose default is 3000 ms.
   */
  long duration = 300;

  AnimationListener.Start startListener;

  AnimationListener.Stop stopListener;

  private final View[] views;

  private boolean dp;

  AnimationBuilder(View[] views)
  {
    this.views = views;
  }

  public AnimationBuilder duration(long duration)
  {
    this.duration = duration;
    return this;
  }

  public AnimationBuilder dp()
  {
    this.dp = true;
    return this;
  }

  public AnimationBuilder translationY(float... y)
  {
    return property("translationY", toPixels(y));
  }

  public AnimationBuilder scale(float... scale)
  {
    property("scaleX", scale);
    return property("scaleY", scale);
  }

  public AnimationBuilder fadeOut()
  {
    return property("alpha", 1f, 0f);
  }

  public AnimationBuilder pulse()
  {
    return scale(1f, 1.1f, 1f);
  }

  public AnimationBuilder shake()
  {
    return property("translationX", toPixels(0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f));
  }

  public AnimationBuilder onStart(AnimationListener.Start startListener)
  {
    this.startListener = startListener;
    return this;
  }

  public AnimationBuilder onStop(AnimationListener.Stop stopListener)
  {
    this.stopListener = stopListener;
    return this;
  }

  public ViewAnimator start()
  {
    return new ViewAnimator(this);
  }

  private AnimationBuilder property(String propertyName, float... values)
  {
    for (final View view : views)
    {
      animators.add(ObjectAnimator.ofFloat(view, propertyName, values));
    }
    return this;
  }

  private float[] toPixels(float... values)
  {
    if (dp == false || views.length == 0)
    {
      return values;
    }
    final float density = views[0].getContext().getResources().getDisplayMetrics().density;
    final float[] pixels = new float[values.length];
    for (int index = 0; index < values.length; index++)
    {
      pixels[index] = values[index] * density;
    }
    return pixels;
  }

}
