// Stand-in for the droid4me framework: the analytics category, of which the app only uses the logger.
package com.talvovel.droid4me.analytics;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

public interface AnalyticsSender
{

  Logger log = LoggerFactory.getInstance("AnalyticsSender");

}
