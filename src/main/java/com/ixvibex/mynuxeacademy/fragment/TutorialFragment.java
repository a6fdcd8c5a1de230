package com.ixvibex.mynuxeacademy.fragment;

import com.ixvibex.mynuxeacademy.R;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

/**
 * TutorialFragment : This Fragment shows
 * the tutorial layout.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_tutorial)
public final class TutorialFragment
    extends NuxeAcademyFragment
{

}
