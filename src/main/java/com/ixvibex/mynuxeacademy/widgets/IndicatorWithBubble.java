/*
 * Shows a progress bar with a text bubble that slides to sit over the bar's current progress
 * point. setInfo scales its values by 100, sets the bar's maximum and final progress, runs a
 * one-second fill animation from the earlier value and moves the bubble. Before layout the bar has
 * no width, so a size-change listener on the bar places the bubble again once it is measured,
 * taking the bar's left margin as the offset. The bubble's horizontal shift is the progress ratio
 * times the bar width, minus half the bubble's width, plus that margin.
 */
package com.ixvibex.mynuxeacademy.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.widget.OnSizeChangedListener;
import com.talvovel.droid4me.widget.SmartRelativeLayout;

import java.text.NumberFormat;

public final class IndicatorWithBubble
    extends SmartRelativeLayout
{

  private final static Logger log = LoggerFactory.getInstance(IndicatorWithBubble.class.getName());

  private TextView percentage;

  private SmartProgressBar progressBar;

  /**
   * Set from the styled attribute in the three- and four-argument constructors, then overwritten
   * with the result value on each setInfo call.
   */
  private int progress = 0;

  /**
   * Pixel offset added to the bubble's shift. It stays 30 until the first size change replaces it
   * with the bar's left margin.
   */
  private int currentMargins = 30;

  public IndicatorWithBubble(Context context)
  {
    super(context);
    initialize();
  }

  public IndicatorWithBubble(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initialize();
  }

  public IndicatorWithBubble(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IndicatorProgressBar);
    // getDimension reads the attribute as a dimension and falls back to the current 0, and the
    // cast drops any fraction.
    this.progress = (int) typedArray.getDimension(R.styleable.IndicatorProgressBar_indicatorProgress, progress);
    // The typed array must be recycled once read; the value is already copied into the field.
    typedArray.recycle();
    initialize();
  }

  public IndicatorWithBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IndicatorProgressBar);
    this.progress = (int) typedArray.getDimension(R.styleable.IndicatorProgressBar_indicatorProgress, progress);
    typedArray.recycle();
    initialize();
  }

  private void initialize()
  {
    // Inflating into this layout must come first, because the findViewById calls below and the
    // listener need the children to exist.
    inflate(getContext(), R.layout.indicator_bubble_layout, this);
    percentage = (TextView) findViewById(R.id.percentage);
    progressBar = (SmartProgressBar) findViewById(R.id.progressBar);

    // The bubble can only be placed once the bar has a width, so it is placed again on every size
    // change, with the text it shows.
    this.progressBar.setOnSizeChangedListener(new OnSizeChangedListener<SmartProgressBar>()
    {
      @Override
      public void onSizeChanged(SmartProgressBar view, int w, int h, int oldw, int oldh)
      {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        // Reads the margin at each size change, so the bubble's offset follows where the bar
        // starts inside this layout.
        currentMargins = layoutParams.leftMargin;
        // Passes the bubble its own current text, so only its position changes.
        setupProgressBubble(percentage.getText().toString());
      }
    });
  }

  /**
   * Values are multiplied by 100 so the animation's integer steps are finer. Example:
   * actualProgress 3, resultValue 7, maxValue 10 gives max 1000 and an animation from 300 to 700,
   * with 400 steps instead of 4, and the bubble ends at 70%.
   */
  public void setInfo(int actualProgress, int resultValue, int maxValue, String progressBubbleText)
  {

    this.progress = resultValue;
    final int progress = resultValue * 100;
    this.progressBar.setMax(maxValue * 100);
    final ProgressAnimation anim = new ProgressAnimation(progressBar, actualProgress * 100, progress);
    anim.setDuration(1000);
    this.progressBar.startAnimation(anim);
    // Sets the final value at once, so setupProgressBubble reads the target ratio and moves the
    // bubble to its end while the bar animates toward the same value.
    this.progressBar.setProgress(progress);
    setupProgressBubble(progressBubbleText);
  }

  private void setupProgressBubble(String text)
  {
    final float progress = (float) progressBar.getProgress() / (float) progressBar.getMax();
    // The formatted percentage only feeds the debug log; the bubble shows the caller's text.
    final String percentageValue = NumberFormat.getPercentInstance().format(progress);
    if (log.isDebugEnabled())
    {
      log.debug("Progress:   " + progressBar.getProgress());
      log.debug("Max:        " + progressBar.getMax());
      log.debug("Percentage: " + percentageValue);
    }
    percentage.setText(text);

    final int width = progressBar.getWidth();
    // A width of 0 means the bar is not laid out yet. The size-change listener places the bubble
    // later.
    if (width > 0)
    {
      // Example: ratio 0.7, bar width 600, bubble width 80, margin 30 gives 420 - 40 + 30 = 410
      // px; half the bubble width uses integer division.
      percentage.animate()
          .translationX(progress * width - percentage.getWidth() / 2 + currentMargins)
          .setDuration(1000)
          .start();
    }
  }

  /**
   * Animates the bar's progress value rather than transforming a view: each frame sets progress by
   * linear interpolation between from and to.
   */
  private static class ProgressAnimation
      extends Animation
  {

    private ProgressBar progressBar;

    private float from;

    private float to;

    public ProgressAnimation(ProgressBar progressBar, float from, float to)
    {
      super();
      this.progressBar = progressBar;
      this.from = from;
      this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation)
    {
      super.applyTransformation(interpolatedTime, transformation);
      // Example: from 300, to 700, interpolatedTime 0.5 gives 500, which is cast to int before it
      // is set.
      final float value = from + (to - from) * interpolatedTime;
      progressBar.setProgress((int) value);
    }

  }
}
