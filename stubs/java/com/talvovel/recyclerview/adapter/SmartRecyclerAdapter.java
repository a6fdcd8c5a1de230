// Stand-in for the recyclerview helper library: a RecyclerView adapter over wrappers, each row inflated with the
// adapter's context and bound by its SmartRecyclerAttributes, with an optional selected row.
package com.talvovel.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

import java.util.Collections;
import java.util.List;

public class SmartRecyclerAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

  private final Context context;

  private List<? extends SmartRecyclerViewWrapper<?>> wrappers = Collections.emptyList();

  private int selectedPosition = -1;

  public SmartRecyclerAdapter(Context context)
  {
    this(context, false);
  }

  /**
   * @param hasStableIds when true, a row keeps its id (its wrapper's identity) whatever its position
   */
  public SmartRecyclerAdapter(Context context, boolean hasStableIds)
  {
    this.context = context;
    setHasStableIds(hasStableIds);
  }

  /**
   * Keeps the list itself: it may be changed afterwards, followed by a notification.
   */
  public void setWrappers(List<? extends SmartRecyclerViewWrapper<?>> wrappers)
  {
    this.wrappers = wrappers;
    notifyDataSetChanged();
  }

  /**
   * @param position -1 for none
   */
  public void setSelectedPositionItem(int position)
  {
    selectedPosition = position;
    notifyDataSetChanged();
  }

  /**
   * Replaces the wrapper at the index, in the list given to {@link #setWrappers}.
   */
  @SuppressWarnings("unchecked")
  public void set(int index, SmartRecyclerViewWrapper<?> wrapper)
  {
    ((List<SmartRecyclerViewWrapper<?>>) wrappers).set(index, wrapper);
  }

  @Override
  public int getItemCount()
  {
    return wrappers.size();
  }

  @Override
  public long getItemId(int position)
  {
    return System.identityHashCode(wrappers.get(position));
  }

  @Override
  public int getItemViewType(int position)
  {
    return wrappers.get(position).getType();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    for (final SmartRecyclerViewWrapper<?> wrapper : wrappers)
    {
      if (wrapper.getType() == viewType)
      {
        return wrapper.newViewHolder(context, parent);
      }
    }
    throw new IllegalStateException("No wrapper of type " + viewType);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
  {
    ((SmartRecyclerAttributes) viewHolder).update(wrappers.get(position).getBusinessObject(), position == selectedPosition);
  }

}
