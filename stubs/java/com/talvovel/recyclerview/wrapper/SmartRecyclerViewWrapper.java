// Stand-in for the recyclerview helper library: the row of a business object in a SmartRecyclerAdapter, with
// its view type and layout.
package com.talvovel.recyclerview.wrapper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class SmartRecyclerViewWrapper<BO>
{

  private final BO businessObject;

  private final int type;

  private final int layoutResourceId;

  public SmartRecyclerViewWrapper(BO businessObject, int type, int layoutResourceId)
  {
    this.businessObject = businessObject;
    this.type = type;
    this.layoutResourceId = layoutResourceId;
  }

  /**
   * @return the SmartRecyclerAttributes holding the views of a new row
   */
  protected abstract Object extractNewViewAttributes(Context context, View view, BO businessObject);

  public BO getBusinessObject()
  {
    return businessObject;
  }

  public int getType()
  {
    return type;
  }

  /**
   * Inflates the layout with the given context and makes the view holder of the row.
   */
  public RecyclerView.ViewHolder newViewHolder(Context context, ViewGroup parent)
  {
    final View view = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
    return (RecyclerView.ViewHolder) extractNewViewAttributes(context, view, businessObject);
  }

}
