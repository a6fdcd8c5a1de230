/*
 * End screen of a challenge: it sets a fixed title and offers two buttons. One restarts
 * MainActivity; the other broadcasts a local request to show ChallengeFragment.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.R;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_challenge_end)
public final class ChallengeEndFragment extends NuxeAcademyFragment implements View.OnClickListener
{
  private TextView mTitle;

  @Override
  public void onFulfillDisplayObjects()
  {
    mTitle.setText(R.string.challenge_end_title);
  }

  @Override
  public void onClick(View view)
  {
    if (view.getId() == R.id.goToHome)
    {
      Intent intent = new Intent(getContext(), MainActivity.class);
      // Finishes the current activity before starting MainActivity, so Back does not return to
      // this screen.
      getActivity().finish();
      startActivity(intent);
    } else if (view.getId() == R.id.goToChallenge)
    {
      onFragmentSelected(ChallengeFragment.class);
    }
  }

  /**
   * This method instantiates and associates some instance variables to their underlying Android {@link View}.
   */
  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    mTitle = (TextView) rootView.findViewById(R.id.fragmentTitle);
    // Both buttons share this fragment as listener, and onClick tells them apart by view id.
    rootView.findViewById(R.id.goToChallenge).setOnClickListener(this);
    rootView.findViewById(R.id.goToHome).setOnClickListener(this);
  }
  /**
   * Same "onFragmentSelectedAction" broadcast used by the other fragments, but with no argument
   * bundle.
   */
  private void onFragmentSelected(Class<? extends Fragment> fragment)
  {
    final Intent customIntent = new Intent("onFragmentSelectedAction");
    customIntent.putExtra("extras_fragment", fragment);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(customIntent);
  }

}
