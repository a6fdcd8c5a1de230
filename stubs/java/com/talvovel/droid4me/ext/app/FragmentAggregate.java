// Stand-in for the droid4me framework: the aggregate of a Smart fragment, holding the fragment and its
// FragmentAnnotation.
package com.talvovel.droid4me.ext.app;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.talvovel.droid4me.app.SmartApplication;

public abstract class FragmentAggregate<SA extends SmartApplication, AC extends Activity>
{

  /**
   * Implemented by a fragment that may consume a back press.
   */
  public interface OnBackPressedListener
  {

    /**
     * @return true when the back press has been consumed
     */
    boolean onBackPressed();

  }

  /**
   * The native fragment, or null for a support fragment.
   */
  protected final android.app.Fragment fragment;

  /**
   * The support fragment, or null for a native fragment.
   */
  protected final Fragment supportFragment;

  private final ActivityAnnotations.FragmentAnnotation fragmentAnnotation;

  /**
   * @param fragment a native or support fragment
   * @param annotation may be null
   */
  public FragmentAggregate(Object fragment, ActivityAnnotations.FragmentAnnotation annotation)
  {
    this.fragment = fragment instanceof android.app.Fragment ? (android.app.Fragment) fragment : null;
    this.supportFragment = fragment instanceof Fragment ? (Fragment) fragment : null;
    this.fragmentAnnotation = annotation;
  }

  public abstract SA getApplication();

  protected abstract Object getActionBar(Activity activity);

  /**
   * @return the annotation of the fragment, or null
   */
  public ActivityAnnotations.FragmentAnnotation getFragmentAnnotation()
  {
    return fragmentAnnotation;
  }

}
