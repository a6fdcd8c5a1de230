/*
 * Binds a NewsOfTheMomentItem to a card with a title, a description and a drawable background. Its
 * button calls the item's own OnNewsClickListener, so each item decides what a tap does.
 */
package com.ixvibex.mynuxeacademy.wrapper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.NewsOfTheMomentItem;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

public abstract class NewsOfTheMomentWrappers
{
  /**
   * Callback carried by each news item and called with no arguments when the card's button is
   * tapped.
   */
  public interface OnNewsClickListener
  {
    void onCLick();
  }

  public final static class NewsOfTheMomentWrapper
      extends SmartRecyclerViewWrapper<NewsOfTheMomentItem>
  {
    public NewsOfTheMomentWrapper(NewsOfTheMomentItem businessObject)
    {
      super(businessObject, WrapperType.NewsOfTheMomentWrapper.ordinal(), R.layout.news_of_the_moment_item);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, NewsOfTheMomentItem businessObject)
    {
      return new NewsOfTheMomentAttributes(view);
    }

    private final static class NewsOfTheMomentAttributes
        extends SmartRecyclerAttributes<NewsOfTheMomentItem>
    {

      private final TextView title;

      private final TextView description;

      private final Button button;

      public NewsOfTheMomentAttributes(View itemView)
      {
        super(itemView);
        this.title = (TextView) itemView.findViewById(com.talvovel.droid4me.R.id.title);
        this.description = (TextView) itemView.findViewById(R.id.description);
        this.button = (Button) itemView.findViewById(R.id.button);
      }

      @Override
      public void onBusinessObjectUpdated(final NewsOfTheMomentItem businessObject, boolean wholeListChanged)
      {
        super.onBusinessObjectUpdated(businessObject, wholeListChanged);
        title.setText(businessObject.title);
        // The item's image is a drawable resource id used as the whole row's background, not as a
        // separate image view.
        itemView.setBackground(ContextCompat.getDrawable(context, businessObject.image));
        description.setText(businessObject.description);
        // Replaced on each bind so a recycled card calls the current item's listener. The null
        // check makes items without a listener ignore taps.
        button.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            if (businessObject.onNewsClickListener != null)
            {
              businessObject.onNewsClickListener.onCLick();
            }
          }
        });
      }

      private void onFragmentSelected(Context context, Class<? extends Fragment> clazz, Bundle bundle)
      {
        final Intent intent = new Intent("onFragmentSelectedAction");
        intent.putExtra("extras_fragment", clazz);
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(intent);
      }
    }
  }
}
