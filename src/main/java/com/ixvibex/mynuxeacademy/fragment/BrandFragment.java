/*
 * Shows the brand page: a title, three image buttons that each request an article, and an embedded
 * YouTube player. An article choice is sent as a local broadcast carrying the article type. The
 * player fragment is created and initialized in onRetrieveDisplayObjectsCustom and placed into the
 * video container in onFulfillDisplayObjects. Once the player is ready, entering fullscreen hands
 * the video id and current time to YoutubePlayerActivity, and a successful return rebuilds the
 * player at the returned time. The video id depends on the language stored in the settings
 * preferences.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.YoutubePlayerActivity;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_brand, surviveOnConfigurationChanged = true)
public final class BrandFragment extends NuxeAcademyFragment implements View.OnClickListener, YouTubePlayer.OnInitializedListener {

    @Override
    public void onFulfillDisplayObjects() {
        title.setText(R.string.train_brand);
        history.setOnClickListener(this);
        values.setOnClickListener(this);
        research.setOnClickListener(this);

        // commitAllowingStateLoss lets the transaction run even after the fragment's state has
        // been saved, at the price of that change not being restored.
        getChildFragmentManager().beginTransaction().replace(videoContainer.getId(), youtube, null).commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        // Clicks within one second of the last accepted click are dropped: with a click accepted
        // at 5000 ms, one at 5600 ms is ignored and one at 6100 ms goes through.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        if (v == history) {
            onArticleSelected(ArticleFragment.ARTICLE_TYPE_HISTORY);
        }
        else if (v == values) {
            onArticleSelected(ArticleFragment.ARTICLE_TYPE_VALUES);
        }
        else if (v == research) {
            onArticleSelected(ArticleFragment.ARTICLE_TYPE_RESEARCH);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider pProvider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // The fullscreen control flags are cleared to 0 and then flag 8 alone is added, and the
        // player starts inline. The player is kept in a field for onActivityResult.
        youTubePlayer.setFullscreenControlFlags(0);
        youTubePlayer.addFullscreenControlFlag(8);
        youTubePlayer.setFullscreen(false);
        this.youTubePlayer = youTubePlayer;
        youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {

            @Override
            public void onFullscreen(boolean isFullScreen) {
                Smartable.log.error("full screen : " + isFullScreen);
                // Entering fullscreen opens YoutubePlayerActivity with the video id and current
                // time; its result returns to onActivityResult under PLAYER_REQUEST_CODE.
                if (isFullScreen) {
                    Intent intent = new Intent(getContext(), YoutubePlayerActivity.class);
                    intent.putExtra("youtubeIdExtra", getYoutubeVideoId());
                    intent.putExtra("youtubePositionExtra", youTubePlayer.getCurrentTimeMillis());
                    startActivityForResult(intent, PLAYER_REQUEST_CODE);
                }
            }
        });
        // A restored player keeps its own video, while a fresh one is cued at playerPosition,
        // which stays 0 until a fullscreen session returns a time.
        if (!wasRestored) {
            youTubePlayer.cueVideo(getYoutubeVideoId(), playerPosition);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the fullscreen activity is handled, and a missing position
        // extra reads as 0.
        if (requestCode == PLAYER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            int position = data.getIntExtra("youtubePositionExtra", 0);
            // The calls below reach the player being replaced; the new one starts at this position.
            playerPosition = position;
            // The fresh player fragment is initialized with this fragment as its listener, so its
            // onInitializationSuccess call does the cueing at playerPosition.
            youtube = YouTubePlayerSupportFragment.newInstance();
            youtube.initialize("YOUR_YOUTUBE_API_KEY", this);
            getChildFragmentManager().beginTransaction().replace(videoContainer.getId(), youtube, null).commitAllowingStateLoss();
            youTubePlayer.cueVideo(getYoutubeVideoId());
            youTubePlayer.setFullscreen(false);
            youTubePlayer.seekToMillis(position);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider pProvider, YouTubeInitializationResult pResult) {
        // A user-recoverable error shows the player library's error dialog with request code 1;
        // any other error shows a long toast with the result text.
        if (pResult.isUserRecoverableError()) {
            pResult.getErrorDialog(getActivity(), 1).show();
        }
        else {
            Toast.makeText(getContext(), "YouTubePlayer.onInitializationFailure(): " + pResult.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onRetrieveDisplayObjectsCustom(View mainView) {
        title = mainView.findViewById(R.id.fragmentTitle);
        history = mainView.findViewById(R.id.bButtonHistory);
        values = mainView.findViewById(R.id.bButtonValues);
        research = mainView.findViewById(R.id.bButtonResearch);
        videoContainer = mainView.findViewById(R.id.brandYoutubeFragment);
        // The player fragment is created and its initialization started here, but it is attached
        // to videoContainer only in onFulfillDisplayObjects.
        youtube = YouTubePlayerSupportFragment.newInstance();
        youtube.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    /**
     * Send the article to open
     */
    private void onArticleSelected(int position) {
        // The article type travels as the int extra businessObject on an onArticleSelectedAction
        // broadcast.
        Intent intent = new Intent("onArticleSelectedAction");
        intent.putExtra("businessObject", position);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private String getYoutubeVideoId() {
        // Reads language from the private settings preferences; fr in any letter case selects the
        // French video, and any other stored value selects the English one.
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String language = prefs.getString("language", null);
        if(language.equalsIgnoreCase("fr"))
            return VIDEO_YOUTUBE_FR;
        else
            return VIDEO_YOUTUBE_EN;
    }

    private static final String VIDEO_YOUTUBE_EN = "gCOBjszCqVk";
    private static final String VIDEO_YOUTUBE_FR = "LCo68Ev2APg";

    private TextView title;
    private ImageView history;
    private ImageView values;
    private ImageView research;
    private FrameLayout videoContainer;
    private YouTubePlayerSupportFragment youtube;
    private YouTubePlayer youTubePlayer;
    /**
     * The time in ms at which a freshly initialized player is cued; it is set from the fullscreen
     * activity's result.
     */
    private int playerPosition;
    private static final int PLAYER_REQUEST_CODE = 42;

    /**
     * The elapsed-realtime ms of the last accepted click, used by the one-second debounce in
     * onClick.
     */
    private long lastClickTime = 0;
}
