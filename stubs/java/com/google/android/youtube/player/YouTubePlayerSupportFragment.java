/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: a support fragment showing a
 * StandInPlayer; initialization waits for its view, the player pauses when the fragment stops and is released with
 * its view.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment
    extends Fragment
    implements YouTubePlayer.Provider
{

  public static YouTubePlayerSupportFragment newInstance()
  {
    return new YouTubePlayerSupportFragment();
  }

  private StandInPlayer player;

  private String developerKey;

  private YouTubePlayer.OnInitializedListener listener;

  @Override
  public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener)
  {
    this.developerKey = developerKey;
    this.listener = listener;
    if (player != null)
    {
      player.initialize(this, developerKey, listener);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final FrameLayout layout = new FrameLayout(inflater.getContext());
    player = new StandInPlayer(layout);
    if (listener != null)
    {
      player.initialize(this, developerKey, listener);
    }
    return layout;
  }

  @Override
  public void onStop()
  {
    if (player != null)
    {
      player.pause();
    }
    super.onStop();
  }

  @Override
  public void onDestroyView()
  {
    if (player != null)
    {
      player.release();
      player = null;
    }
    super.onDestroyView();
  }

}
