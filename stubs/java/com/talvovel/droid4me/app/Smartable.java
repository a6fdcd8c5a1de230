// Stand-in for the droid4me framework: what every Smart activity and fragment offers (aggregate, UI handler,
// preferences, life cycle).
package com.talvovel.droid4me.app;

import android.content.SharedPreferences;
import android.os.Handler;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

public interface Smartable<A>
    extends Smarted<A>, LifeCycle
{

  Logger log = LoggerFactory.getInstance("Smartable");

  /**
   * Installs the aggregate; called by the ActivityInterceptor when the component is created.
   */
  void setAggregate(A aggregate);

  /**
   * @return a handler on the UI thread
   */
  Handler getHandler();

  SharedPreferences getPreferences();

}
