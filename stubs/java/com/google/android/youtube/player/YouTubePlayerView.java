/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerView: a layout view holding a StandInPlayer, usable
 * only inside a YouTubeBaseActivity (as the real one).
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView
    extends FrameLayout
    implements YouTubePlayer.Provider
{

  private final StandInPlayer player;

  public YouTubePlayerView(Context context)
  {
    this(context, null);
  }

  public YouTubePlayerView(Context context, AttributeSet attributes)
  {
    this(context, attributes, 0);
  }

  public YouTubePlayerView(Context context, AttributeSet attributes, int defaultStyle)
  {
    super(context, attributes, defaultStyle);
    if (context instanceof YouTubeBaseActivity == false)
    {
      throw new IllegalStateException("A YouTubePlayerView can only be created with an Activity which extends YouTubeBaseActivity as its context");
    }
    player = new StandInPlayer(this);
    ((YouTubeBaseActivity) context).players.add(player);
  }

  @Override
  public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener)
  {
    player.initialize(this, developerKey, listener);
  }

}
