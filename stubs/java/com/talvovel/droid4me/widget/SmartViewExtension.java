// Stand-in for the droid4me framework: what a view extended with a size listener, a ratio and bounds offers,
// and the delegate holding its size listener.
package com.talvovel.droid4me.widget;

import android.view.View;

public interface SmartViewExtension<V extends View>
{

  /**
   * Holds the size listener of a view and forwards its size changes to it.
   */
  class ViewExtensionDelegate<V extends View>
  {

    private final V view;

    private OnSizeChangedListener<V> onSizeChangedListener;

    public ViewExtensionDelegate(V view)
    {
      this.view = view;
    }

    public OnSizeChangedListener<V> getOnSizeChangedListener()
    {
      return onSizeChangedListener;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener<V> onSizeChangedListener)
    {
      this.onSizeChangedListener = onSizeChangedListener;
    }

    /**
     * To call from the view's onSizeChanged().
     */
    public void onSizeChanged(V view, int width, int height, int oldWidth, int oldHeight)
    {
      if (onSizeChangedListener != null)
      {
        onSizeChangedListener.onSizeChanged(view == null ? this.view : view, width, height, oldWidth, oldHeight);
      }
    }

  }

  OnSizeChangedListener<V> getOnSizeChangedListener();

  void setOnSizeChangedListener(OnSizeChangedListener<V> onSizeChangedListener);

  float getRatio();

  void setRatio(float ratio);

  boolean isRequestLayoutDisabled();

  void setRequestLayoutDisabled(boolean disabled);

  void onSuperMeasure(int widthMeasureSpec, int heightMeasureSpec);

  void setMaxHeight(int maxHeight);

  void setMaxWidth(int maxWidth);

  void setSelfMeasuredDimension(int measuredWidth, int measuredHeight);

}
