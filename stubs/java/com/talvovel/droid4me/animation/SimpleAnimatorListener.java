// Stand-in for the droid4me framework: an Animator.AnimatorListener doing nothing, to override in part.
package com.talvovel.droid4me.animation;

import android.animation.AnimatorListenerAdapter;

public class SimpleAnimatorListener
    extends AnimatorListenerAdapter
{

}
