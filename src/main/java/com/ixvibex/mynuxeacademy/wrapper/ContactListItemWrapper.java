/*
 * Binds a ContactListItem to a grey list row with a title and a drawable. Tapping the row sends a
 * local broadcast whose action is the item's own onClickAction string, so each item chooses what a
 * tap triggers.
 */
package com.ixvibex.mynuxeacademy.wrapper;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.ContactListItem;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

public abstract class ContactListItemWrapper
{
  public final static class ContactItemWrapper
      extends SmartRecyclerViewWrapper<ContactListItem>
  {
    public ContactItemWrapper(ContactListItem businessObject)
    {
      // Uses the same view type and grey_list_item layout as PlayItemWrapper, so the recycler can
      // reuse rows between the two kinds.
      super(businessObject, WrapperType.PlayItemWrapper.ordinal(), R.layout.grey_list_item);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, ContactListItem businessObject)
    {
      return new ContactItemAttributes(view);
    }

    private final static class ContactItemAttributes
        extends SmartRecyclerAttributes<ContactListItem>
    {

      private final TextView title;

      private final ImageView image;

      public ContactItemAttributes(View itemView)
      {
        super(itemView);
        // The ids come from the droid4me library's R class, where grey_list_item's title and image
        // ids are declared.
        this.title = (TextView) itemView.findViewById(com.talvovel.droid4me.R.id.title);
        this.image = (ImageView) itemView.findViewById(com.talvovel.droid4me.R.id.image);
      }

      @Override
      public void onBusinessObjectUpdated(final ContactListItem businessObject, boolean wholeListChanged)
      {
        super.onBusinessObjectUpdated(businessObject, wholeListChanged);

        title.setText(businessObject.title);
        // The item's image is a drawable resource id, resolved through the row's context.
        image.setImageDrawable(ContextCompat.getDrawable(context, businessObject.image));
        // Set on every bind so a recycled row broadcasts the action of the item it now shows.
        itemView.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(businessObject.onClickAction));
          }
        });
      }
    }
  }
}
