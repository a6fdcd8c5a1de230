/*
 * Stand-in for the YouTube Android Player API's YouTubeBaseActivity: the activity a YouTubePlayerView needs; it
 * pauses the players of its views when it stops and releases them when it is destroyed.
 */
package com.google.android.youtube.player;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

public class YouTubeBaseActivity
    extends Activity
{

  final List<StandInPlayer> players = new ArrayList<>();

  @Override
  protected void onStop()
  {
    for (final StandInPlayer player : players)
    {
      player.pause();
    }
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    for (final StandInPlayer player : players)
    {
      player.release();
    }
    players.clear();
    super.onDestroy();
  }

}
