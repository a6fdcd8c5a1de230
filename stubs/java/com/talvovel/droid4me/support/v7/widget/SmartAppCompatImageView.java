// Stand-in for the droid4me framework: the AppCompat image view the bitmap downloader binds images to.
package com.talvovel.droid4me.support.v7.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SmartAppCompatImageView
    extends AppCompatImageView
{

  public SmartAppCompatImageView(Context context)
  {
    super(context);
  }

  public SmartAppCompatImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public SmartAppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

}
