// Stand-in for the droid4me framework: the RelativeLayout the app's widgets extend.
package com.talvovel.droid4me.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SmartRelativeLayout
    extends RelativeLayout
{

  public SmartRelativeLayout(Context context)
  {
    super(context);
  }

  public SmartRelativeLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public SmartRelativeLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

}
