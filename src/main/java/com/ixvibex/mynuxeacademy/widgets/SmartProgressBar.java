/*
 * A ProgressBar that reports each size change to a listener, through a ViewExtensionDelegate from
 * the droid4me SmartViewExtension. IndicatorWithBubble relies on this to place its bubble once the
 * bar has a width. The listener getter, setter and the onSizeChanged forwarding all go through the
 * delegate. The other extension methods return fixed values or do nothing.
 */
package com.ixvibex.mynuxeacademy.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.talvovel.droid4me.widget.OnSizeChangedListener;
import com.talvovel.droid4me.widget.SmartViewExtension;

public final class SmartProgressBar
    extends ProgressBar
    implements SmartViewExtension<SmartProgressBar>
{

  /**
   * Holds the size-change listener. Every constructor creates it, so the listener methods and
   * onSizeChanged can use it without a null check.
   */
  private SmartViewExtension.ViewExtensionDelegate<SmartProgressBar> viewExtensionDelegate;

  public SmartProgressBar(Context context)
  {
    super(context);
    initializeViewExtensionDelegateIfNecessary();
  }

  public SmartProgressBar(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initializeViewExtensionDelegateIfNecessary();
  }

  public SmartProgressBar(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    initializeViewExtensionDelegateIfNecessary();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public SmartProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    initializeViewExtensionDelegateIfNecessary();
  }

  @Override
  public OnSizeChangedListener<SmartProgressBar> getOnSizeChangedListener()
  {
    return viewExtensionDelegate.getOnSizeChangedListener();
  }

  @Override
  public void setOnSizeChangedListener(OnSizeChangedListener<SmartProgressBar> onSizeChangedListener)
  {
    this.viewExtensionDelegate.setOnSizeChangedListener(onSizeChangedListener);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    // Runs after the superclass call, so the bar's own sizing state is up to date before the
    // listener sees the new and old dimensions.
    this.viewExtensionDelegate.onSizeChanged(this, w, h, oldw, oldh);
  }

  private void initializeViewExtensionDelegateIfNecessary()
  {
    // Builds the delegate only when none exists, so each instance gets exactly one.
    if (this.viewExtensionDelegate == null)
    {
      this.viewExtensionDelegate = new SmartViewExtension.ViewExtensionDelegate<SmartProgressBar>(
          SmartProgressBar.this);
    }
  }

  /**
   * A fixed ratio of 0. The setters below are empty, so ratio, maximum sizes and layout-request
   * settings have no effect on this bar.
   */
  @Override
  public float getRatio()
  {
    return 0;
  }

  @Override
  public boolean isRequestLayoutDisabled()
  {
    return false;
  }

  @Override
  public void onSuperMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {

  }

  @Override
  public void setMaxHeight(int maxHeight)
  {

  }

  @Override
  public void setMaxWidth(int maxWidth)
  {

  }

  @Override
  public void setRatio(float ratio)
  {

  }

  @Override
  public void setRequestLayoutDisabled(boolean disabled)
  {

  }

  @Override
  public void setSelfMeasuredDimension(int measuredWidth, int measuredHeight)
  {

  }

}
