/*
 * Declares, through its annotation, an activity that shows PdpIntroFragment in the
 * fragmentContainer of the activity_pdp layout.
 */
package com.ixvibex.mynuxeacademy;

import com.ixvibex.mynuxeacademy.fragment.PdpIntroFragment;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.activity_pdp, fragmentClass = PdpIntroFragment.class, fragmentContainerIdentifier = R.id.fragmentContainer)
public final class PdpIntroActivity
    extends NuxeAcademyActivity
{
}
