// Stand-in for the custom tab helper library: binds the browser's custom tabs service and warms it up, through
// the support customtabs library.
package com.talvovel.customtab.helper.android;

import android.content.Context;
import android.support.customtabs.CustomTabsClient;

public final class ChromeCustomTabHelper
{

  private static final ChromeCustomTabHelper INSTANCE = new ChromeCustomTabHelper();

  public static ChromeCustomTabHelper getInstance()
  {
    return INSTANCE;
  }

  private ChromeCustomTabHelper()
  {
  }

  /**
   * Warms up the browser supporting custom tabs, if the device has one.
   */
  public void initialize(Context context)
  {
    final String packageName = CustomTabsClient.getPackageName(context, null);
    if (packageName != null)
    {
      CustomTabsClient.connectAndInitialize(context, packageName);
    }
  }

}
