/*
 * Loads the user's rank and the store catalogue, flattens them into one list of row wrappers and
 * shows that list in a RecyclerView. onRetrieveDisplayObjectsCustom binds the views and creates
 * the adapter. onRetrieveBusinessObjects fills the shared wrappers list. onFulfillDisplayObjects
 * then hands that list to the adapter, so both must already exist at that step.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Rank;
import com.ixvibex.mynuxeacademy.bo.Store;
import com.ixvibex.mynuxeacademy.wrapper.StoreWrappers;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used to display a store<br/>
 * A list is displayed with the products of the store.<br/><br/>
 * An item is composed from :<br/>
 * StoreHeaderDataWrapper : Displays the rank of the user<br/>
 * StoreCategoryDataWrapper : Displays a group of products<br/>
 * StoreProductDataWrapper : Displays a product.
 *
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_store)
public final class StoreFragment
    extends NuxeAcademyFragment
{

  private TextView title;

  private RecyclerView recyclerView;

  private TextView emptyView;

  private SmartRecyclerAdapter adapter;

  /**
   * List of items
   */
  private final List<SmartRecyclerViewWrapper<?>> wrappers = new ArrayList<>();

  /**
   * Rank of the user.
   */
  private Rank rank;

  /**
   * Data sent by the webservice
   */
  private Store store;

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();
    try {
      // Cleared first so that a reload rebuilds the list instead of appending a second copy of
      // every row.
      wrappers.clear();
      // Both calls pass the stored language, region and user id, each null when the preference is
      // absent, plus a null last argument.
      rank = NuxeAcademyServices.getInstance().getRanks(getPreferences().getString("language", null), getPreferences().getString("region", null), getPreferences().getString("id", null), null);
      store = NuxeAcademyServices.getInstance().getStore(getPreferences().getString("language", null), getPreferences().getString("region", null), getPreferences().getString("id", null), null);

      // Add a header built from the rank data of the user
      wrappers.add(new StoreWrappers.StoreHeaderDataWrapper(rank.data));

      // Rows follow the order header, then each category followed by its own products; for example
      // two categories holding two and one products give 1 + 1 + 2 + 1 + 1 = 6 rows.
      for (Store.Data category : store.dataList) {
        wrappers.add(new StoreWrappers.StoreCategoryDataWrapper(category));
        for (Store.Data.Product product : category.productList) {
          wrappers.add(new StoreWrappers.StoreProductDataWrapper(product));
        }
      }
    } catch (Exception exception) {
      if (log.isErrorEnabled()) {
        log.error("Error during the call of rank");
      }
      // Any failure, including a null response that breaks on rank.data or store.dataList, reaches
      // the caller as BusinessObjectUnavailableException.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    title.setText(getString(R.string.menu_store));
    adapter.setWrappers(wrappers);
    recyclerView.setAdapter(adapter);
    // The empty view follows the category count, not the row count, because the header row is
    // present even when there are no categories.
    if (store.dataList.size() > 0) {
      emptyView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    title = view.findViewById(R.id.fragmentTitle);
    emptyView = view.findViewById(R.id.emptyView);
    recyclerView = view.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    // The adapter is created here, once per view, and only receives its rows later in
    // onFulfillDisplayObjects.
    adapter = new SmartRecyclerAdapter(getContext());
  }

}
