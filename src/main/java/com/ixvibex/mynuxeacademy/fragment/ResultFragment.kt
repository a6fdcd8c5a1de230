/*
 * Shows a result screen for one entry of the form returned by
 * NuxeAcademyServices.getParfumDesPossiblesForm, chosen by the "resultExtra" argument.
 * onRetrieveBusinessObjects loads the form and picks the result. onFulfillDisplayObjects then
 * binds that result's image and background and wires the click listeners, so the display step
 * relies on the retrieval step having run first. Tapping the Lottie view toggles resultType
 * between FormFragment's morning and evening profiles, swapping the images with a fade and
 * changing the animation. The reset button opens a dialog whose reset choice finishes the host
 * activity.
 */
package com.ixvibex.mynuxeacademy.fragment

import android.app.Activity
import android.app.Dialog
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView

import com.airbnb.lottie.LottieAnimationView
import com.ixvibex.mynuxeacademy.R
import com.ixvibex.mynuxeacademy.bo.Forms
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices
import com.talvovel.droid4me.ext.app.ActivityAnnotations

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.result_layout)
class ResultFragment : NuxeAcademyFragment(), View.OnClickListener {

    private var forms: Forms? = null
    private var result: Forms.Result? = null
    /**
     * Holds the 1-based position of the shown result and is also compared against
     * FormFragment.PROFILE_MORNING and PROFILE_EVENING; -1 means no result was requested.
     */
    private var resultType = -1

    companion object {
        const val PROFILE_EXTRA = "profileExtra"
        const val NAME_EXTRA = "nameExtra"
        const val OPTIN_EXTRA = "optinExtra"
        const val EMAIL_EXTRA = "emailExtra"
    }

    override fun onRetrieveBusinessObjects() {
        super.onRetrieveBusinessObjects()

        forms = NuxeAcademyServices.getInstance().getParfumDesPossiblesForm(activity)

        arguments?.let {
            resultType = it.getInt("resultExtra", -1)

            // The argument is 1-based, so resultType 2 selects results[1]; a missing or
            // non-positive value leaves result null, and no images are then bound.
            if (resultType > 0)
                this.result = forms?.results?.get(resultType - 1)
        }
    }

    override fun onFulfillDisplayObjects() {
        super.onFulfillDisplayObjects()

        view!!.findViewById<LottieAnimationView>(R.id.lottieView).setOnClickListener(this)
        view!!.findViewById<FloatingActionButton>(R.id.reset).setOnClickListener(this)

        // Preloads the animation that plays on the next tap: soleil_lune when showing morning,
        // lune_soleil when showing evening, none for any other type.
        setupButtons(resultType)

        result?.let {
            view!!.findViewById<ImageView>(R.id.image).setImageDrawable(ContextCompat.getDrawable(activity, loadDrawableIdFromAsset(it.image)))
            view!!.findViewById<ImageView>(R.id.background).background = ContextCompat.getDrawable(activity, loadDrawableIdFromAsset(it.background))
        }
    }

    override fun onClick(view: View?) {
        when (view) {
            // Matches the clicked view by identity against the views looked up by id in this
            // fragment's layout.
            this.view!!.findViewById<FloatingActionButton>(R.id.reset) ->
                // Show reset dialog
                showResetDialog()
            this.view!!.findViewById<LottieAnimationView>(R.id.lottieView) -> {
                // Morning switches to results[1] and evening to results[0], flipping resultType so
                // the next tap reverses it; any other resultType changes nothing but still replays
                // the current animation below.
                if (this.resultType == FormFragment.PROFILE_MORNING) {
                    switchImages(forms?.results?.get(1))
                    this.resultType = FormFragment.PROFILE_EVENING
                    this.view!!.findViewById<LottieAnimationView>(R.id.lottieView).loop(true)
                    this.view!!.findViewById<LottieAnimationView>(R.id.lottieView).setAnimation(R.raw.soleil_lune)
                } else if (this.resultType == FormFragment.PROFILE_EVENING) {
                    switchImages(forms?.results?.get(0))
                    this.resultType = FormFragment.PROFILE_MORNING
                    this.view!!.findViewById<LottieAnimationView>(R.id.lottieView).loop(true)
                    this.view!!.findViewById<LottieAnimationView>(R.id.lottieView).setAnimation(R.raw.lune_soleil)
                }
                this.view!!.findViewById<LottieAnimationView>(R.id.lottieView).playAnimation()
            }
        }
    }

    private fun setupButtons(type: Int) {
        if (type == FormFragment.PROFILE_MORNING)
            view!!.findViewById<LottieAnimationView>(R.id.lottieView).setAnimation(R.raw.soleil_lune)
        else if (type == FormFragment.PROFILE_EVENING)
            view!!.findViewById<LottieAnimationView>(R.id.lottieView).setAnimation(R.raw.lune_soleil)
    }

    private fun switchImages(result: Forms.Result?) {
        result?.let { res ->
            view!!.findViewById<ImageView>(R.id.image).setImageDrawable(ContextCompat.getDrawable(activity, loadDrawableIdFromAsset(res.image)))

            // Fades the background out over 200 ms, swaps its drawable in the end action, then
            // fades it back in over 200 ms, so the change happens while it is invisible; the
            // foreground image is swapped at once.
            view!!.findViewById<ImageView>(R.id.background).animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction {
                        view!!.findViewById<ImageView>(R.id.background).background = ContextCompat.getDrawable(activity, loadDrawableIdFromAsset(res.background))
                        view!!.findViewById<ImageView>(R.id.background).animate()
                                .alpha(1f)
                                .setDuration(200)
                                .start()
                    }
                    .start()
        }
    }

    private fun showResetDialog() {
        val dialog = Dialog(context, R.style.NuxeDialog)
        dialog.setContentView(R.layout.reset_layout)
        dialog.setCanceledOnTouchOutside(true)

        dialog.show()

        // Close and cancel dismiss the dialog. resetForm dismisses it and finishes the host
        // activity.
        dialog.findViewById<ImageButton>(R.id.closeReset).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.resetForm).setOnClickListener {
            dialog.dismiss()
            (activity as Activity).finish()
        }
    }

    /**
     * Resolves a drawable resource id by its name in this app's package; getIdentifier returns 0
     * when no drawable has that name.
     */
    internal fun loadDrawableIdFromAsset(s: String): Int {
        return activity!!.resources.getIdentifier(s, "drawable", activity!!.packageName)
    }
}
