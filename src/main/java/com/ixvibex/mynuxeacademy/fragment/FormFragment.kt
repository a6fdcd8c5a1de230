/*
 * Runs a questionnaire screen and turns its answers into a morning or evening profile. The forms
 * are fetched when business objects are retrieved and handed to the SmartForm view when display
 * objects are filled. The fragment registers itself as the form's listener. When the form
 * finishes, it plays a fade and loading video while it counts the answers. It then broadcasts the
 * profiling state and, five seconds later, the computed profile so that a listener can switch
 * fragments.
 */
package com.ixvibex.mynuxeacademy.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout
import android.widget.VideoView

import com.ixvibex.form.forms.SmartForm
import com.ixvibex.mynuxeacademy.R
import com.ixvibex.mynuxeacademy.bo.Forms
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices
import com.talvovel.droid4me.LifeCycle
import com.talvovel.droid4me.ext.app.ActivityAnnotations
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.form_fragment)
class FormFragment : NuxeAcademyFragment(), SmartForm.SmartFormListener {

    companion object {
        const val EVENING = "soir"
        const val MORNING = "matin"

        const val RESULT_EXTRA = "resultExtra"

        const val PROFILE_MORNING = 1
        const val PROFILE_EVENING = 2

        const val CALCULATED_PROFILE_EXTRA = "calculatedProfileExtra";

        /**
         * Broadcast action carrying whether profiling is in progress
         */
        const val IS_PROFILING = "isProfiling"

        /**
         * Define if fragment has to change
         */
        const val CHANGE_FRAGMENT = "changeFragment"

        const val IS_PROFILING_EXTRA = "isProfilingExtra"

        const val MAC_ADRESS_EXTRA = "macAddressExtra"

        const val TIMESTAMP_EXTRA = "timestampExtra"

        const val NAME_EXTRA = "nameExtra"

    }

    /**
     * Null until onRetrieveBusinessObjects runs. onFulfillDisplayObjects passes it to the form
     * only when it is non-null.
     */
    private var forms: Forms? = null

    /**
     * These counters add up over every call to processResult.
     */
    private var morningCounter: Int = 0
    private var eveningCounter: Int = 0

    /**
     * True from the start of changeFragment until its five-second callback runs. While it is true,
     * onBackPressed consumes the back press.
     */
    internal var isProfiling = false

    /**
     * Holds 0 until processResult sets it to PROFILE_MORNING or PROFILE_EVENING.
     */
    internal var calculatedProfile = 0

    @Throws(LifeCycle.BusinessObjectUnavailableException::class)
    override fun onRetrieveBusinessObjects() {
        super.onRetrieveBusinessObjects();
        forms = NuxeAcademyServices.getInstance().getParfumDesPossiblesForm(context)
    }

    override fun onFulfillDisplayObjects() {
        super.onFulfillDisplayObjects()
        val smartForm: SmartForm = requireView().findViewById(R.id.form)
        smartForm.setSmartFormListener(this)
        forms?.let {
            smartForm.setForms(it)
        }
    }

    override fun onFormFinished(results: Map<Int, String>) {
        // The video source is set before the fade starts, so it is ready once the overlay is
        // opaque. The callbacks use view?. because the view may already be gone when they run.
        requireView().findViewById<VideoView>(R.id.loadingProfile).setVideoURI(Uri.parse("android.resource://com.ixvibex.mynuxeacademy/" + R.raw.loading_profile_ready))
        requireView().findViewById<View>(R.id.fade).animate().alpha(1F).setDuration(500).withEndAction({
            view?.findViewById<VideoView>(R.id.loadingProfile)?.setVisibility(View.VISIBLE)
            view?.findViewById<SmartForm>(R.id.form)?.visibility = View.GONE
            // The overlay is already at alpha 1, so this animation only waits 500 ms and then
            // snaps it back to transparent.
            view?.findViewById<View>(R.id.fade)?.animate()?.alpha(1F)?.setDuration(500)?.withEndAction({
                view?.findViewById<View>(R.id.fade)?.setAlpha(0F)
            })?.start()
            view?.findViewById<VideoView>(R.id.loadingProfile)?.start()
        }).start()
        // This runs right away rather than after the animations, so the five-second delay in
        // changeFragment starts now.
        processResult(results)
    }

    override fun onLoadingFinished() {
        this.requireView().findViewById<RelativeLayout>(R.id.loader).setVisibility(View.GONE)
    }

    /**
     * Only answers equal to "soir" or "matin" are counted. For example, {1:"soir", 2:"matin",
     * 3:"soir"} gives evening 2 and morning 1, which means evening. A tie, including no matching
     * answers, also gives PROFILE_EVENING.
     */
    private fun processResult(result: Map<Int, String>) {
        result.entries.forEach {
            if (it.value == EVENING) {
                eveningCounter++
            } else if (it.value == MORNING) {
                morningCounter++
            }
        }
        if (eveningCounter < morningCounter) {
            calculatedProfile = PROFILE_MORNING
        } else {
            calculatedProfile = PROFILE_EVENING
        }

        changeFragment()
    }

    override fun onBackPressed(): Boolean {
        // The form steps back only past index 1. At a lower index, or outside profiling, the
        // parent class handles the press.
        if (requireView().findViewById<SmartForm>(R.id.form) != null) {
            if (isProfiling) {
                return true;
            } else if (requireView().findViewById<SmartForm>(R.id.form).getCurrentFormIndex() > 1) {
                requireView().findViewById<SmartForm>(R.id.form).goToPreviousForm()
                return true
            }
        }
        return super.onBackPressed();
    }

    private fun changeFragment() {
        // The flag is set before the first broadcast, so that broadcast carries true.
        this.isProfiling = true;
        val context: Context? = this.context
        // If the context is null, nothing is broadcast and isProfiling stays true.
        context?.let {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    Intent(IS_PROFILING)
                            .putExtra(IS_PROFILING_EXTRA, isProfiling))
            // After 5000 ms this clears the flag and broadcasts false. It then sends
            // CHANGE_FRAGMENT with the profile under RESULT_EXTRA and stops the video.
            handler.postDelayed({
                isProfiling = false;
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        Intent(IS_PROFILING)
                                .putExtra(IS_PROFILING_EXTRA, isProfiling))

                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        Intent(CHANGE_FRAGMENT)
                                .putExtra(RESULT_EXTRA, calculatedProfile)
                )
                view?.findViewById<VideoView>(R.id.loadingProfile)?.stopPlayback()
            }, 5000)
        }

    }
}
