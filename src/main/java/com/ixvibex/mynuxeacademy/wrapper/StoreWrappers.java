/*
 * Binds the three kinds of store rows: a header showing the user's points as a clipped star gauge,
 * a category label, and a product tile. Each wrapper hands its WrapperType ordinal and layout to
 * the base class and builds a holder that looks up its views once. The holder's
 * onBusinessObjectUpdated fills them on each bind. Tapping a product packs it into a Bundle and
 * sends a local broadcast naming StoreProductDetailFragment, leaving a registered receiver to show
 * the detail screen.
 */
package com.ixvibex.mynuxeacademy.wrapper;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.NuxeAcademyApplication;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Rank;
import com.ixvibex.mynuxeacademy.bo.Store;
import com.ixvibex.mynuxeacademy.fragment.StoreProductDetailFragment;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.download.DownloadSpecs;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

public abstract class StoreWrappers
{

	public static final class StoreHeaderDataWrapper
			extends SmartRecyclerViewWrapper<Rank.Data>
	{

		public StoreHeaderDataWrapper(Rank.Data businessObject)
		{
			super(businessObject, WrapperType.StoreHeaderDataWrapper.ordinal(), R.layout.store_header_data_item);
		}

		@Override
		protected Object extractNewViewAttributes(Context context, View view, Rank.Data businessObject)
		{
			return new StoreHeaderDataAttributes(view);
		}

		private static final class StoreHeaderDataAttributes
				extends SmartRecyclerAttributes<Rank.Data>
		{

			private final ImageView imageStars;

			private final ClipDrawable maskDrawable;

			private final TextView starsText;

			public StoreHeaderDataAttributes(View view)
			{
				super(view);

				this.imageStars = (ImageView) view.findViewById(R.id.imageStars);
				// The drawable set on imageStars must be a ClipDrawable, or this cast throws when
				// the holder is built.
				this.maskDrawable = (ClipDrawable) imageStars.getDrawable();
				this.starsText = (TextView) view.findViewById(R.id.rankingText);
			}

			@Override
			public void onBusinessObjectUpdated(Rank.Data businessObject, boolean businessObjectChanged)
			{
				super.onBusinessObjectUpdated(businessObject, businessObjectChanged);

				this.maskDrawable.setLevel(10000);
				// ClipDrawable levels run from 0 (nothing shown) to 10000 (all shown), so the
				// gauge shows between 36% and 100% of the image: userPointsVsMax 0 gives 10000,
				// 0.5 gives 6800 and 1 gives 3600.
				this.maskDrawable.setLevel((int) (10000 - (6400 * businessObject.userPointsVsMax)));
				// The store_stars text marks its bold parts with "-_" and "_-". After formatting,
				// these are swapped for <b> and </b> so Html.fromHtml renders them bold.
				this.starsText.setText(Html.fromHtml(String.format(context.getString(R.string.store_stars), businessObject.userPoints).replace("-_", "<b>").replace("_-", "</b>")));
			}
		}
	}

	public static final class StoreCategoryDataWrapper
			extends SmartRecyclerViewWrapper<Store.Data>
	{

		public StoreCategoryDataWrapper(Store.Data businessObject)
		{
			super(businessObject, WrapperType.StoreCategoryDataWrapper.ordinal(), R.layout.store_category_data_item);
		}

		@Override
		protected Object extractNewViewAttributes(Context context, View view, Store.Data businessObject)
		{
			return new StoreCategoryDataAttributes(view);
		}

		private static final class StoreCategoryDataAttributes
				extends SmartRecyclerAttributes<Store.Data>
		{

			private final TextView category;

			public StoreCategoryDataAttributes(View view)
			{

				super(view);

				this.category = (TextView) view.findViewById(R.id.category);
			}

			@Override
			public void onBusinessObjectUpdated(final Store.Data businessObject, boolean businessObjectChanged)
			{
				super.onBusinessObjectUpdated(businessObject, businessObjectChanged);

				category.setText(businessObject.limite);
			}
		}
	}

	public static final class StoreProductDataWrapper
			extends SmartRecyclerViewWrapper<Store.Data.Product>
	{

		public StoreProductDataWrapper(Store.Data.Product businessObject)
		{
			super(businessObject, WrapperType.StoreProductDataWrapper.ordinal(), R.layout.store_product_data_item);
		}

		@Override
		protected Object extractNewViewAttributes(Context context, View view, Store.Data.Product businessObject)
		{
			return new StoreProductDataAttributes(view);
		}

		private static final class StoreProductDataAttributes
				extends SmartRecyclerAttributes<Store.Data.Product>
		{

			private final ImageView productImage;

			private final TextView productName;

			private final TextView productPrice;

			public StoreProductDataAttributes(View view)
			{
				super(view);

				this.productImage = (ImageView) view.findViewById(R.id.productImage);
				this.productName = (TextView) view.findViewById(R.id.productName);
				this.productPrice = (TextView) view.findViewById(R.id.productPrice);
			}

			@Override
			public void onBusinessObjectUpdated(final Store.Data.Product businessObject, boolean businessObjectChanged)
			{
				super.onBusinessObjectUpdated(businessObject, businessObjectChanged);

				// Loads the product image into productImage and shows the placeholder meanwhile.
				// The inherited context must implement Smartable, since its handler is passed to
				// the downloader.
				BitmapDownloader.getInstance().get(false, false, productImage, businessObject.image, new DownloadSpecs.TemporaryImageSpecs(R.drawable.store_product_placeholder), ((Smartable) context).getHandler(), NuxeAcademyApplication.CACHE_IMAGE_INSTRUCTIONS);
				productName.setText(businessObject.nom);
				productPrice.setText(String.format(context.getString(R.string.store_star_price), businessObject.etoiles));
				// The listener is set anew on every bind, so a reused row opens the product it
				// currently shows, captured through the final parameter.
				itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						final Bundle args = new Bundle();
						// The product travels under the "businessObject" key, so anything reading
						// these arguments must use that key.
						args.putSerializable("businessObject", businessObject);
						onFragmentSelected(context, StoreProductDetailFragment.class, args);
					}
				});
			}

			/**
			 * Wraps the fragment class and arguments in an Intent with action
			 * "onFragmentSelectedAction", under the keys "extras_fragment" and "extras_bundle". A
			 * receiver registered with the same LocalBroadcastManager for that action must read
			 * these keys.
			 */
			private void onFragmentSelected(Context context, Class<? extends Fragment> clazz,
				Bundle bundle)
			{

                        /* Sends a broadcast with the selected fragment and the specific bundle */

				final Intent intent = new Intent("onFragmentSelectedAction");
				intent.putExtra("extras_fragment", clazz);
				intent.putExtra("extras_bundle", bundle);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			}
		}
	}
}
