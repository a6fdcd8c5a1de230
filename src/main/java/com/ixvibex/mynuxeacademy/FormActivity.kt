/*
 * Declares through its annotation FormFragment as the fragment in fragmentContainer, and listens
 * for two broadcast actions. "changeFragment" swaps in a ResultFragment that carries the received
 * result. "isProfiling" updates a flag that decides whether back presses are acted on.
 */
package com.ixvibex.mynuxeacademy

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.ixvibex.mynuxeacademy.fragment.FormFragment
import com.ixvibex.mynuxeacademy.fragment.ResultFragment
import com.talvovel.droid4me.app.AppPublics
import com.talvovel.droid4me.ext.app.ActivityAnnotations

@ActivityAnnotations.ActivityAnnotation(
        fragmentClass = FormFragment::class,
        fragmentContainerIdentifier = R.id.fragmentContainer,
        contentViewIdentifier = R.layout.activity_pdp_form
)
class FormActivity : NuxeAcademyActivity(), AppPublics.BroadcastListenerProvider {

    companion object {
        const val RESULT_EXTRA = "resultExtra"
    }

    private var isProfiling = false

    override fun getBroadcastListener(): AppPublics.BroadcastListener {
        return object : AppPublics.BroadcastListener{

            override fun getIntentFilter(): IntentFilter? {
                val intentFilter = IntentFilter()
                intentFilter.addAction("changeFragment")
                intentFilter.addAction("isProfiling")
                return intentFilter
            }

            override fun onReceive(intent: Intent) {
                if ("changeFragment" == intent.action) {

                    val resultFragment = ResultFragment()

                    val bundle = Bundle()
                    // The int result is copied into the fragment's arguments under the same key;
                    // -1 is passed when the intent lacks that extra.
                    bundle.putInt(RESULT_EXTRA, intent.getIntExtra(RESULT_EXTRA, -1))
                    resultFragment.arguments = bundle

                    val trans = supportFragmentManager.beginTransaction()
                    trans.setCustomAnimations(R.anim.fade_in,R.anim.fade_out)
                    // replace removes whatever fragment the container holds, fading it out while
                    // ResultFragment fades in.
                    trans.replace(R.id.fragmentContainer, resultFragment)
                    trans.commit()
                }  else if ("isProfiling" == intent.action) {
                    // A missing extra sets the flag to false, so back presses work again.
                    isProfiling = intent.getBooleanExtra(FormFragment.IS_PROFILING_EXTRA, false)
                }
            }
        }
    }

    override fun onRetrieveDisplayObjects() {

    }

    /**
     * While isProfiling is set, back presses are ignored. FormFragment reports it true when the
     * profiling starts and false when it ends.
     */
    override fun onBackPressed() {
        if(!isProfiling) {
            super.onBackPressed()
        }
    }
}
