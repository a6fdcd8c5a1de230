// Stand-in for the recyclerview helper library: the view holder of a row, bound to its business object.
package com.talvovel.recyclerview.attributes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SmartRecyclerAttributes<BO>
    extends RecyclerView.ViewHolder
{

  /**
   * The context of the row's view: the adapter's.
   */
  protected final Context context;

  public SmartRecyclerAttributes(View itemView)
  {
    super(itemView);
    context = itemView.getContext();
  }

  /**
   * Called on every bind of the row, by default through {@link #update}.
   */
  public void onBusinessObjectUpdated(BO businessObject, boolean isSelected)
  {
  }

  /**
   * Called by the adapter on every bind of the row.
   *
   * @param isSelected whether the row is the adapter's selected one
   */
  public void update(BO businessObject, boolean isSelected)
  {
    onBusinessObjectUpdated(businessObject, isSelected);
  }

}
