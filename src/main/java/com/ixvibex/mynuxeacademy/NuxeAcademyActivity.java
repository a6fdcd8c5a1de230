package com.ixvibex.mynuxeacademy;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvibex.mynuxeacademy.app.NuxeAcademyActivityAggregate;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.ext.app.FragmentAggregate;
import com.talvovel.droid4me.support.v4.app.SmartFragment;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

/**
 * Base class for the app's activities: business objects are retrieved off the main thread, and a back press
 * is offered first to the opened fragment.
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
public abstract class NuxeAcademyActivity
    extends SmartAppCompatActivity<NuxeAcademyActivityAggregate>
{

  @Override
  public void onRetrieveDisplayObjects()
  {
  }

  // This implementation will run in the context of a separate Thread.
  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  @Override
  public void onFulfillDisplayObjects()
  {
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  /**
   * @return the private "settings" file, shared with the fragments
   */
  @Override
  public SharedPreferences getPreferences()
  {
    return getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  /**
   * The opened fragment consumes the press when it implements OnBackPressedListener and returns true.
   */
  @Override
  public void onBackPressed()
  {
    final SmartFragment<?> fragment = getAggregate().getOpenedFragment();
    if (fragment instanceof FragmentAggregate.OnBackPressedListener
        && ((FragmentAggregate.OnBackPressedListener) fragment).onBackPressed())
    {
      return;
    }
    super.onBackPressed();
  }

}
