// Stand-in for the droid4me framework: told when a view changes size.
package com.talvovel.droid4me.widget;

import android.view.View;

public interface OnSizeChangedListener<V extends View>
{

  void onSizeChanged(V view, int width, int height, int oldWidth, int oldHeight);

}
