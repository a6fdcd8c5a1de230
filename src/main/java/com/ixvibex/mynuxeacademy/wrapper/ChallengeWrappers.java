/*
 * Binds a Challenge.Data to a recycler row with an icon, title, description and a participate
 * button. The wrapper supplies the layout and view type. Its attributes holder finds the views
 * once and rebinds them each time the row receives an object. Tapping the button sends a local
 * "onFragmentSelectedAction" broadcast that carries ChallengeDetailFragment and the challenge in a
 * bundle.
 */
package com.ixvibex.mynuxeacademy.wrapper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.NuxeAcademyApplication;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Challenge;
import com.ixvibex.mynuxeacademy.fragment.ChallengeDetailFragment;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.download.DownloadSpecs;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

public abstract class ChallengeWrappers
{
  public final static class ChallengeDataWrapper
      extends SmartRecyclerViewWrapper<Challenge.Data>
  {
    public ChallengeDataWrapper(Challenge.Data businessObject)
    {
      // The WrapperType ordinal is the recycler view type, which keeps rows built from
      // challenge_data_item apart from other row kinds.
      super(businessObject, WrapperType.ChallengeDataWrapper.ordinal(), R.layout.challenge_data_item);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, Challenge.Data businessObject)
    {
      // Called when a row view is created; the holder keeps the looked-up views for every later
      // bind of that row.
      return new ChallengeDataAttributes(view);
    }

    private final static class ChallengeDataAttributes
        extends SmartRecyclerAttributes<Challenge.Data>
    {

      public final ImageView icon;

      public final TextView title;

      public final TextView description;

      public final Button participate;

      public ChallengeDataAttributes(View itemView)
      {
        super(itemView);
        this.icon = (ImageView) itemView.findViewById(R.id.challengeIcon);
        this.title = (TextView) itemView.findViewById(R.id.challengeTitle);
        this.description = (TextView) itemView.findViewById(R.id.challengeText);
        this.participate = (Button) itemView.findViewById(R.id.challengeButton);
      }

      @Override
      public void onBusinessObjectUpdated(final Challenge.Data businessObject, boolean wholeListChanged)
      {
        super.onBusinessObjectUpdated(businessObject, wholeListChanged);
        // Loads the icon into the view in the background, showing the placeholder drawable until
        // it arrives. The context must be a Smartable, because its handler is passed to the
        // downloader and a failed cast throws.
        BitmapDownloader.getInstance().get(icon, businessObject.image, new DownloadSpecs.TemporaryImageSpecs(
                R.drawable.icon_challenge_placeholder), ((Smartable) context).getHandler(),
            NuxeAcademyApplication.CACHE_IMAGE_INSTRUCTIONS);
        title.setText(businessObject.nom);
        description.setText(businessObject.description);
        // Both branches set text, background and enabled state. Rows are recycled, so a reused
        // button never keeps the other state.
        if (businessObject.participation)
        {
          participate.setText(R.string.challenge_button_already_participated);
          participate.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_medium));
          participate.setEnabled(false);
        }
        else
        {
          participate.setText(R.string.challenge_button_participate);
          participate.setBackground(ContextCompat.getDrawable(context, R.drawable.button_form_selector));
          participate.setEnabled(true);
        }

        // Replaced on each bind so the click uses the current row's challenge. A disabled button
        // gets no clicks, so only challenges not yet joined open the detail screen.
        participate.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            Bundle bundle = new Bundle();
            // putSerializable requires Challenge.Data to be Serializable, and the whole object
            // travels in the bundle.
            bundle.putSerializable("businessObject", businessObject);
            onFragmentSelected(context, ChallengeDetailFragment.class, bundle);
          }
        });
      }

      /**
       * Puts the fragment class under "extras_fragment" and the bundle under "extras_bundle", then
       * sends the intent through the local broadcast manager, so it stays within the app.
       */
      private void onFragmentSelected(Context context, Class<? extends Fragment> clazz, Bundle bundle)
      {
        final Intent intent = new Intent("onFragmentSelectedAction");
        intent.putExtra("extras_fragment", clazz);
        intent.putExtra("extras_bundle", bundle);
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(intent);
      }
    }
  }
}
