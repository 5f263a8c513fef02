/*
 * Shows store products as cards in a RecyclerView and reports taps to an OnItemClickListener. Each
 * card is inflated and wired for clicks once in createItemHolder. bindItem then fills the card for
 * whichever product is at the position, so every visible part is set explicitly on each bind. The
 * parts are the title, the HTML description, a price or sale label, the buy button, an icon loaded
 * through Picasso, the purchased badge and an optional dark icon tint.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayer.App;
import com.zendesk.sdk.R;

public class FeatureAdapter extends AdapterBase {
	/**
	 * Receives the product whose card or buy button was tapped.
	 */
	public interface OnItemClickListener {
		void onItemClick(StoreProduct product);
	}

	/**
	 * Finds each child view once per inflated card, so binding a recycled card needs no further
	 * lookups.
	 */
	public static class FeatureViewHolder extends RecyclerView.ViewHolder {
		protected final TextView title;
		protected final TextView priceLabel;
		protected final View buyButton;
		protected final TextView description;
		protected final ImageView icon;
		protected final View purchasedBadge;

		public FeatureViewHolder(View view) {
			super(view);

			title = view.findViewById(R.id.title);
			priceLabel = view.findViewById(R.id.price);
			buyButton = view.findViewById(R.id.buy_button);
			description = view.findViewById(R.id.description);
			icon = view.findViewById(R.id.icon);
			purchasedBadge = view.findViewById(R.id.purchased_badge);

			// Alpha 200 of 255 leaves the badge background slightly see-through; backgrounds that
			// are not ColorDrawable are left as they are.
			Drawable bg = purchasedBadge.getBackground();
			if (bg instanceof ColorDrawable) {
				((ColorDrawable) bg).setAlpha(200);
			}
		}
	}

	/**
	 * May be null; the click handler checks it before calling, so taps are then ignored.
	 */
	private OnItemClickListener listener = null;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((FeatureViewHolder)holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}

	public FeatureAdapter(OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Every position gets the same value, and that value is a layout resource id that
	 * createItemHolder inflates directly.
	 */
	@Override
	public int getItemViewType(int position) {
		StoreProduct product = (StoreProduct) getItem(position);
		return R.layout.store_item_other;
    }

	/**
	 * viewType is used as the layout id; attachToRoot is false because the RecyclerView attaches
	 * the view itself.
	 */
	public FeatureViewHolder createItemHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		final FeatureViewHolder holder = new FeatureViewHolder(v);

		// One listener serves both the card and its buy button, and it looks the product up by the
		// holder's position at tap time, so a recycled holder reports its current item rather than
		// the one it was first bound to.
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreProduct product = (StoreProduct) getItem(holder.getPosition());
				if (listener != null) {
					listener.onItemClick(product);
				}
			}
		};

		v.setOnClickListener(clickListener);
		holder.buyButton.setOnClickListener(clickListener);

		return holder;
	}

	/**
	 * Sets the state of every part on each call, because holders are reused and would otherwise
	 * show values left from a previous product.
	 */
	public void bindItem(FeatureViewHolder holder, int pos) {
		final Context context = holder.itemView.getContext().getApplicationContext();
		StoreProduct product = (StoreProduct) getItem(pos);

		holder.title.setText(product.mName);
		// The short description is treated as HTML markup.
		holder.description.setText(Html.fromHtml(product.mShortDescription));
		// A null or empty readable price hides the label, and with it any sale text, even when the
		// product is on sale.
		if (TextUtils.isEmpty(product.mPriceReadable)) {
			holder.priceLabel.setVisibility(View.GONE);
		} else {
			holder.priceLabel.setVisibility(View.VISIBLE);

			// setting the background may reset the padding, so restore it afterwards
			int padLeft = holder.priceLabel.getPaddingLeft();
			int padTop = holder.priceLabel.getPaddingTop();
			int padRight = holder.priceLabel.getPaddingRight();
			int padBottom = holder.priceLabel.getPaddingBottom();
			if (product.mOnSale) {
				// On sale, the label shows the percent-off template instead of the price, with a
				// sale background.
				holder.priceLabel.setText(context.getString(R.string.store_sale_template, product.mPercentOff));
				holder.priceLabel.setBackgroundResource(R.drawable.price_bg_sale);
			} else {
				holder.priceLabel.setBackgroundResource(R.drawable.price_bg);
				holder.priceLabel.setText(product.mPriceReadable);
			}
			holder.priceLabel.setPadding(padLeft, padTop, padRight, padBottom);
		}
		// The buy button shows only for unpurchased type 2 products; for example, type 2 and not
		// purchased shows it, while type 0 or any purchased product hides it.
		holder.buyButton.setVisibility(!product.mPurchased && product.mType == 2 ? View.VISIBLE : View.GONE);

		// A non-null icon is loaded asynchronously, and the view is made visible again in case it
		// was hidden.
		if (product.mIcon != null) {
			holder.icon.setVisibility(View.VISIBLE);
			App.getPicasso(context)
				.load(product.mIcon)
				.into(holder.icon);
		} else {
			// Cancelling any pending load for this recycled ImageView stops an earlier product's
			// image from arriving after the bitmap is cleared.
			App.getPicasso(context).cancelRequest(holder.icon);
			holder.icon.setImageBitmap(null);
		}

		if (product.mPurchased) {
			// Type 2 products say purchased_product and all other types say purchased_app.
			TextView textView = (TextView)holder.purchasedBadge.findViewById(R.id.purchased_badge_text);
			textView.setText(product.mType == 2
				? R.string.purchased_product
				: R.string.purchased_app);
			holder.purchasedBadge.setVisibility(View.VISIBLE);
		} else {
			holder.purchasedBadge.setVisibility(View.GONE);
		}

		// Reset the icon tint
		holder.icon.clearColorFilter();

		// Only types 0 and 2 with one of these four product ids on a CardView can be tinted black,
		// and only when ColorUtils says the card colour is not dark; every other card keeps the
		// cleared filter from above.
		if ((product.mType == 0
					|| product.mType == 2)) {
			// Make sure the icon stays visible on light cards
			if (("chromecast".equals(product.mProductId)
						|| "loudness_normalization".equals(product.mProductId)
						|| "twistpass_monthly".equals(product.mProductId)
						|| "twistpass_mt".equals(product.mProductId))
					&& holder.itemView instanceof CardView) {
				if (!ColorUtils.isDarkColor(((CardView) holder.itemView).getCardBackgroundColor()
						.getDefaultColor())) {
					// use a dark tint on a light card background
					holder.icon.setColorFilter(Color.BLACK);
				}
			}
		}
	}
}
