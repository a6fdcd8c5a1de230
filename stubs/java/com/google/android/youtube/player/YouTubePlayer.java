/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer: a player that loads a video id without network and
 * tracks its play position (see StandInPlayer); only the members the app calls.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer
{

  interface Provider
  {

    void initialize(String developerKey, OnInitializedListener listener);

  }

  interface OnInitializedListener
  {

    void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

    void onInitializationFailure(Provider provider, YouTubeInitializationResult error);

  }

  interface OnFullscreenListener
  {

    void onFullscreen(boolean isFullscreen);

  }

  interface PlayerStateChangeListener
  {

    void onLoading();

    void onLoaded(String videoId);

    void onAdStarted();

    void onVideoStarted();

    void onVideoEnded();

    void onError(ErrorReason reason);

  }

  enum ErrorReason
  {
  }

  /**
   * Loads the video, paused at its start.
   */
  void cueVideo(String videoId);

  /**
   * Loads the video, paused at that time.
   */
  void cueVideo(String videoId, int timeMillis);

  void play();

  int getCurrentTimeMillis();

  void seekToMillis(int milliseconds);

  void setFullscreen(boolean fullscreen);

  void setOnFullscreenListener(OnFullscreenListener listener);

  /**
   * Flags: 1 the player sets the orientation in full screen, 2 it hides the system UI in full screen, 8 the app lays
   * out full screen itself.
   */
  void setFullscreenControlFlags(int flags);

  void addFullscreenControlFlag(int flag);

  void setPlayerStateChangeListener(PlayerStateChangeListener listener);

}
