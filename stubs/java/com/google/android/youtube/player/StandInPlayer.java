/*
 * Stand-in for the player behind the YouTube Android Player API: "loads" a video id (no network, nothing rendered
 * but a plain status text), tracks the play position from the elapsed time while playing and from seeks, and calls
 * the app's listeners. Its two buttons are the player's controls: android:id/button1 plays or pauses,
 * android:id/button2 enters or leaves full screen.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class StandInPlayer
    implements YouTubePlayer
{

  private static final int FULLSCREEN_FLAG_CONTROL_ORIENTATION = 1;

  private static final int FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2;

  private final Handler handler = new Handler(Looper.getMainLooper());

  private final ViewGroup container;

  private final TextView status;

  private final Button playButton;

  private final Button fullscreenButton;

  private String videoId;

  private boolean playing;

  private boolean fullscreen;

  private int fullscreenControlFlags = FULLSCREEN_FLAG_CONTROL_ORIENTATION | FULLSCREEN_FLAG_CONTROL_SYSTEM_UI;

  /**
   * The position when playing last started or the position was last set, and the elapsed real time then.
   */
  private int positionMillis;

  private long positionTime;

  private OnFullscreenListener fullscreenListener;

  private PlayerStateChangeListener stateChangeListener;

  StandInPlayer(ViewGroup container)
  {
    this.container = container;
    final LinearLayout layout = new LinearLayout(container.getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    status = new TextView(container.getContext());
    playButton = new Button(container.getContext());
    playButton.setId(android.R.id.button1);
    playButton.setOnClickListener(view -> {
      if (playing)
      {
        pause();
      }
      else
      {
        play();
      }
    });
    fullscreenButton = new Button(container.getContext());
    fullscreenButton.setId(android.R.id.button2);
    fullscreenButton.setOnClickListener(view -> setFullscreen(fullscreen == false));
    layout.addView(status);
    layout.addView(playButton);
    layout.addView(fullscreenButton);
    container.addView(layout);
    showState();
  }

  void initialize(final Provider provider, final String developerKey, final OnInitializedListener listener)
  {
    handler.post(() -> {
      if (TextUtils.isEmpty(developerKey))
      {
        listener.onInitializationFailure(provider, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
      }
      else
      {
        listener.onInitializationSuccess(provider, this, false);
      }
    });
  }

  @Override
  public void cueVideo(final String videoId)
  {
    cueVideo(videoId, 0);
  }

  @Override
  public void cueVideo(final String videoId, int timeMillis)
  {
    playing = false;
    this.videoId = null;
    setPosition(Math.max(0, timeMillis));
    if (stateChangeListener != null)
    {
      stateChangeListener.onLoading();
    }
    handler.post(() -> {
      // the listener set by the time the video is loaded hears it
      final PlayerStateChangeListener listener = stateChangeListener;
      this.videoId = videoId;
      showState();
      if (listener != null)
      {
        listener.onLoaded(videoId);
      }
    });
  }

  @Override
  public void play()
  {
    if (videoId != null && playing == false)
    {
      setPosition(getCurrentTimeMillis());
      playing = true;
      showState();
      if (stateChangeListener != null)
      {
        stateChangeListener.onVideoStarted();
      }
    }
  }

  void pause()
  {
    if (playing)
    {
      setPosition(getCurrentTimeMillis());
      playing = false;
      showState();
    }
  }

  void release()
  {
    pause();
    fullscreenListener = null;
    stateChangeListener = null;
  }

  @Override
  public int getCurrentTimeMillis()
  {
    // Playing has no duration here, so the position keeps growing for as long as playing lasts,
    // and this stub never calls onVideoEnded, onAdStarted or onError, unlike the YouTube player,
    // which reports the end of a video it plays out.
    return playing ? positionMillis + (int) (SystemClock.elapsedRealtime() - positionTime) : positionMillis;
  }

  @Override
  public void seekToMillis(int milliseconds)
  {
    setPosition(Math.max(0, milliseconds));
    showState();
  }

  @Override
  public void setFullscreen(boolean fullscreen)
  {
    if (this.fullscreen == fullscreen)
    {
      return;
    }
    this.fullscreen = fullscreen;
    if (container.getContext() instanceof Activity && (fullscreenControlFlags & FULLSCREEN_FLAG_CONTROL_ORIENTATION) != 0)
    {
      ((Activity) container.getContext()).setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    if ((fullscreenControlFlags & FULLSCREEN_FLAG_CONTROL_SYSTEM_UI) != 0)
    {
      container.setSystemUiVisibility(fullscreen ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_VISIBLE);
    }
    showState();
    if (fullscreenListener != null)
    {
      fullscreenListener.onFullscreen(fullscreen);
    }
  }

  @Override
  public void setOnFullscreenListener(OnFullscreenListener listener)
  {
    this.fullscreenListener = listener;
  }

  @Override
  public void setFullscreenControlFlags(int flags)
  {
    this.fullscreenControlFlags = flags;
  }

  @Override
  public void addFullscreenControlFlag(int flag)
  {
    this.fullscreenControlFlags |= flag;
  }

  @Override
  public void setPlayerStateChangeListener(PlayerStateChangeListener listener)
  {
    this.stateChangeListener = listener;
  }

  private void setPosition(int milliseconds)
  {
    positionMillis = milliseconds;
    positionTime = SystemClock.elapsedRealtime();
  }

  private void showState()
  {
    final int seconds = positionMillis / 1000;
    status.setText(videoId == null ? "No video" : "Video " + videoId + (playing ? ", playing" : ", paused at " + (seconds / 60) + ":" + String.format("%02d", seconds % 60)));
    playButton.setText(playing ? "Pause" : "Play");
    playButton.setEnabled(videoId != null);
    fullscreenButton.setText(fullscreen ? "Exit full screen" : "Full screen");
  }

}
