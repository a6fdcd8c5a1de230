/*
 * Binds a PlayListItem to a grey list row whose look and tap behaviour depend on the item's type.
 * Default items broadcast "onFragmentSelectedAction" with their own fragment class. Quiz rows
 * broadcast "clickedOnQuizAction", already-played quizzes are greyed, and unavailable ones are
 * hidden. Rows are recycled, so each bind first resets visibility, subtitle, title colour and
 * image filter before the type branch changes them.
 */
package com.ixvibex.mynuxeacademy.wrapper;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.PlayListItem;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

public abstract class PlayListItemWrappers
{
  public final static class PlayItemWrapper
      extends SmartRecyclerViewWrapper<PlayListItem>
  {
    public PlayItemWrapper(PlayListItem businessObject)
    {
      super(businessObject, WrapperType.PlayItemWrapper.ordinal(), R.layout.grey_list_item);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, PlayListItem businessObject)
    {
      return new PlayItemAttributes(view);
    }

    private final static class PlayItemAttributes
        extends SmartRecyclerAttributes<PlayListItem>
    {

      private final TextView title;

      private final TextView subTitle;

      private final ImageView image;

      /**
       * Captured once from the inflated layout so the reset can restore the original title colours
       * after a greyed bind.
       */
      private final ColorStateList titleColors;

      public PlayItemAttributes(View itemView)
      {
        super(itemView);
        this.title = (TextView) itemView.findViewById(com.talvovel.droid4me.R.id.title);
        this.subTitle = (TextView) itemView.findViewById(R.id.subTitle);
        this.image = (ImageView) itemView.findViewById(com.talvovel.droid4me.R.id.image);
        this.titleColors = title.getTextColors();
      }

      @Override
      public void onBusinessObjectUpdated(final PlayListItem businessObject, boolean wholeListChanged)
      {
        super.onBusinessObjectUpdated(businessObject, wholeListChanged);

        // A null object leaves the row as the previous bind set it.
        if (businessObject == null)
        {
          return;
        }

        title.setText(businessObject.title);
        image.setImageDrawable(ContextCompat.getDrawable(context, businessObject.image));
        // Every item starts from the row's own look: shown, no subtitle, no grey.
        itemView.setVisibility(View.VISIBLE);
        subTitle.setVisibility(View.GONE);
        title.setTextColor(titleColors);
        image.clearColorFilter();

        // The type must not be null: a null type fails this equals test and then makes the switch
        // throw NullPointerException.
        if (PlayListItem.Type.Default.equals(businessObject.type))
        {
          itemView.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              Bundle bundle = new Bundle();
              bundle.putSerializable("businessObject", businessObject);

              // Each Default item chooses its target screen through its own fragmentClass.
              onFragmentSelected(context, businessObject.fragmentClass, bundle);
            }
          });
        }
        else
        {
          // Quiz rows broadcast clickedOnQuizAction. Already-played rows are greyed, show the
          // subtitle and have no listener. Unavailable rows are hidden.
          switch (businessObject.type)
          {
            // The quiz broadcast carries no extras; the receiver only learns that a quiz row was
            // tapped.
            case Quiz:
              itemView.setOnClickListener(new View.OnClickListener()
              {
                @Override
                public void onClick(View view)
                {
                  final Intent intent = new Intent("clickedOnQuizAction");
                  LocalBroadcastManager.getInstance(context)
                      .sendBroadcast(intent);
                }
              });
              break;
            case QuizAlreadyPlayed:
              subTitle.setText(businessObject.subTitle);
              subTitle.setVisibility(View.VISIBLE);
              // Clears any listener left by a Default or Quiz bind on this recycled view, so
              // greyed rows do nothing when tapped.
              itemView.setOnClickListener(null);
              title.setTextColor(ContextCompat.getColor(context, R.color.light_grey));
              subTitle.setTextColor(ContextCompat.getColor(context, R.color.light_grey));
              // The grey tint is removed again by clearColorFilter in the reset at the top of the
              // next bind.
              image.setColorFilter(context.getResources().getColor(R.color.light_grey));
              break;
            case QuizNotAvailable:
              // The row is hidden but keeps its adapter position; the reset above shows it again
              // when it is reused.
              itemView.setVisibility(View.GONE);
              break;
          }
        }
      }

      /**
       * Sends only the fragment class under "extras_fragment" through the local broadcast manager.
       */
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
