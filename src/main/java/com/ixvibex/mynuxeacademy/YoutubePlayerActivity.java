/*
 * Plays a YouTube video full screen and hands the playback position back to the caller. onCreate
 * reads the video id and start position from the intent and starts player initialization.
 * onInitializationSuccess cues the video at that position, and onLoaded then starts playback.
 * Pressing back or leaving fullscreen finishes with RESULT_OK and the position in
 * YOUTUBE_POSITION_EXTRA, in milliseconds.
 */
package com.ixvibex.mynuxeacademy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

public final class YoutubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener
{

  // The static intent extra identifiers
  public static final String YOUTUBE_ID_EXTRA = "youtubeIdExtra";
  public static final String YOUTUBE_POSITION_EXTRA = "youtubePositionExtra";

  /**
   * Request code that onActivityResult uses to trigger a second player initialization.
   */
  private static final int RECOVERY_REQUEST = 1;
  private YouTubePlayerView youTubePlayerView;
  /**
   * Stays null until initialization succeeds with a fresh start and a non-empty id; every use
   * below checks for null first.
   */
  private YouTubePlayer youTubePlayer;
  private String youtubeId;
  /**
   * Start position in milliseconds, 0 when absent; it is also returned unchanged if no player is
   * ever set.
   */
  private int playerPosition;

  //Logger
  private final static Logger log = LoggerFactory.getInstance(YoutubePlayerActivity.class);

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // We hide the title bar
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // We set the activity to be fullscreen
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.youtube_player_activity);
    if (getIntent().getExtras() != null)
    {
      this.youtubeId = getIntent().getStringExtra(YoutubePlayerActivity.YOUTUBE_ID_EXTRA);
      this.playerPosition = getIntent().getIntExtra(YoutubePlayerActivity.YOUTUBE_POSITION_EXTRA, 0);
    }
    this.youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtubePlayerView);
    this.youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", this);
  }

  @Override
  public void onBackPressed()
  {
    final Intent intent = new Intent();
    // Returns player.getCurrentTimeMillis() once a player exists; otherwise it sends back the position received at
    // start.
    intent.putExtra(YoutubePlayerActivity.YOUTUBE_POSITION_EXTRA, this.youTubePlayer != null ? this.youTubePlayer.getCurrentTimeMillis() : this.playerPosition);
    this.setResult(Activity.RESULT_OK, intent);
    finish();
  }

  public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored)
  {
    // A restored player, or a missing or empty id, leaves youTubePlayer null, so nothing is cued
    // or played and back returns the original position.
    if (!wasRestored && !TextUtils.isEmpty(this.youtubeId))
    {
      player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener()
      {
        public void onFullscreen(boolean isFullScreen)
        {
          // Leaving fullscreen ends the activity at once, in the same way as back, returning the
          // player's current position.
          if (!isFullScreen)
          {
            final Intent intent = new Intent();
            intent.putExtra(YoutubePlayerActivity.YOUTUBE_POSITION_EXTRA, player.getCurrentTimeMillis());
            YoutubePlayerActivity.this.setResult(Activity.RESULT_OK, intent);
            finish();
          }
        }
      });
      this.youTubePlayer = player;
      // cueVideo only loads the video; playback starts in onLoaded through the state listener
      // registered next.
      this.youTubePlayer.cueVideo(this.youtubeId, this.playerPosition);
      this.youTubePlayer.setPlayerStateChangeListener(this);
    }
  }

  public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason)
  {
    if (log.isErrorEnabled())
    {
      log.error("Error on YouTube init: " + errorReason.toString());
    }
  }

  @Override
  public void onLoading()
  {
  }

  @Override
  public void onLoaded(String videoId)
  {
    if (log.isDebugEnabled())
    {
      log.debug(videoId);
    }
    if (this.youTubePlayer != null)
    {
      // Playback begins automatically as soon as the cued video has loaded.
      this.youTubePlayer.play();
    }
  }

  @Override
  public void onAdStarted()
  {
  }

  @Override
  public void onVideoStarted()
  {
  }

  @Override
  public void onVideoEnded()
  {
  }

  @Override
  public void onError(YouTubePlayer.ErrorReason reason)
  {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The player view is initialized again whatever resultCode comes back, as long as the request
    // code matches.
    if (requestCode == RECOVERY_REQUEST)
    {
      this.getYouTubePlayerProvider().initialize("YOUR_YOUTUBE_API_KEY", this);
    }
  }

  protected YouTubePlayer.Provider getYouTubePlayerProvider()
  {
    return this.youTubePlayerView;
  }

}
