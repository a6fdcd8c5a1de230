// Stand-in for the droid4me framework: a ListView adapter over business-object wrappers, each inflating,
// binding and handling the clicks of its row.
package com.talvovel.droid4me.framework;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

public final class SmartAdapters
{

  public enum ObjectEvent
  {
    Clicked
  }

  /**
   * The row of a business object in a {@link SmartListAdapter}.
   */
  public abstract static class BusinessViewWrapper<BO>
  {

    final BO businessObject;

    protected BusinessViewWrapper(BO businessObject)
    {
      this.businessObject = businessObject;
    }

    abstract int getType();

    abstract View getView(Context context, View convertView, ViewGroup parent, int position);

    abstract void onClicked(Context context, View view, int position);

  }

  /**
   * A row inflated from a layout, whose view attributes are kept in the view's tag.
   */
  public abstract static class SimpleBusinessViewWrapper<BO>
      extends BusinessViewWrapper<BO>
  {

    private final int type;

    private final int layoutResourceId;

    public SimpleBusinessViewWrapper(BO businessObject, int type, int layoutResourceId)
    {
      super(businessObject);
      this.type = type;
      this.layoutResourceId = layoutResourceId;
    }

    protected abstract Object extractNewViewAttributes(Context context, View view, BO businessObject);

    protected abstract void updateView(Context context, Object viewAttributes, View view, BO businessObject, int position);

    /**
     * By default, starts the activity of {@link #computeIntent}, if any.
     *
     * @return true when the event has been handled
     */
    public boolean onObjectEvent(Context context, Object viewAttributes, View view, BO businessObject,
        ObjectEvent objectEvent, int position)
    {
      final Intent intent = computeIntent(context, viewAttributes, view, businessObject, objectEvent, position);
      if (intent == null)
      {
        return false;
      }
      context.startActivity(intent);
      return true;
    }

    /**
     * @return the intent of the activity to start on the event, or null
     */
    public Intent computeIntent(Context context, Object viewAttributes, View view, BO businessObject,
        ObjectEvent objectEvent, int position)
    {
      return null;
    }

    @Override
    int getType()
    {
      return type;
    }

    @Override
    View getView(Context context, View convertView, ViewGroup parent, int position)
    {
      final View view;
      if (convertView == null)
      {
        view = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
        view.setTag(extractNewViewAttributes(context, view, businessObject));
      }
      else
      {
        view = convertView;
      }
      updateView(context, view.getTag(), view, businessObject, position);
      return view;
    }

    @Override
    void onClicked(Context context, View view, int position)
    {
      onObjectEvent(context, view.getTag(), view, businessObject, ObjectEvent.Clicked, position);
    }

  }

  /**
   * Rows are inflated with the adapter's context, so their views belong to the activity.
   */
  public static class SmartListAdapter<V extends AbsListView>
      extends BaseAdapter
  {

    private final Context context;

    private final int viewTypeCount;

    private List<? extends BusinessViewWrapper<?>> wrappers = Collections.emptyList();

    public SmartListAdapter(Context context, int viewTypeCount)
    {
      this.context = context;
      this.viewTypeCount = viewTypeCount;
    }

    /**
     * Makes this the adapter of the list, whose row clicks go to the wrappers.
     */
    public void setAdapter(V listView)
    {
      listView.setAdapter(this);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          wrappers.get(position).onClicked(context, view, position);
        }
      });
    }

    /**
     * Keeps the list itself: it may be changed afterwards, followed by a notifyDataSetChanged().
     */
    public void setWrappers(List<? extends BusinessViewWrapper<?>> wrappers)
    {
      this.wrappers = wrappers == null ? Collections.<BusinessViewWrapper<?>>emptyList() : wrappers;
      notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
      return wrappers.size();
    }

    @Override
    public Object getItem(int position)
    {
      return wrappers.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public int getViewTypeCount()
    {
      return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position)
    {
      return wrappers.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      return wrappers.get(position).getView(context, convertView, parent, position);
    }

  }

}
