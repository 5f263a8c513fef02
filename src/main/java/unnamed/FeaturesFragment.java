/*
 * Loads store products on a background HandlerThread and shows them through FeatureAdapter. The
 * host activity, if it implements FeatureHost, supplies the JSON stream. FeatureParser parses it,
 * FeatureFilter drops items by installed packages, and the host may post-process the list, all on
 * the worker thread; only the final setItems is posted to the main thread. Package install and
 * removal broadcasts trigger a debounced reload. Taps toast for purchased items, let the host
 * handle them, or open a store page for type 1 products.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayer.R;

import java.io.InputStream;
import java.util.ArrayList;

public class FeaturesFragment extends Fragment implements FeatureAdapter.OnItemClickListener {
	/**
	 * Optional for the activity; without it loadTask loads nothing and taps fall back to the
	 * built-in handling.
	 */
	public interface FeatureHost {
		/**
		 * Returns the JSON feed stream; returning null skips that load.
		 */
		InputStream createLooper();
		/**
		 * Receives the fromCache flag, which every shown call passes as false.
		 */
		ArrayList<StoreProduct> processFeatures(ArrayList<StoreProduct> features, boolean allFeatures);
		/**
		 * Returning true means the host handled the tap and stops further handling.
		 */
		boolean onFeatureClick(StoreProduct frontmostFeature);
	}

	private BroadcastReceiver packageReceiver = null;
	private HandlerThread workerThread = null;
	private Handler workerHandler = null;
	private Handler mainHandler = null;
	
	private RecyclerView recyclerView = null;
	private FeatureAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The worker thread lives from onCreate to onDestroy, so loads can run only between them.
		workerThread = new HandlerThread(FeaturesFragment.class.getSimpleName());
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
		// Created on the main thread, so posted results run on the UI thread.
		mainHandler = new Handler();
	}

	@Override
	public void onDestroy() {
		Activity activity = getActivity();
		// Unregistered on the application context because it was registered there.
		if (activity != null && packageReceiver != null) {
			activity.getApplicationContext().unregisterReceiver(packageReceiver);
			packageReceiver = null;
		}

		// Pending and delayed loads are removed before quitting, so none run after the fragment is
		// destroyed.
		workerHandler.removeCallbacksAndMessages(null);
		workerThread.quit();

		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.store_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

		Context context = recyclerView.getContext().getApplicationContext();
		recyclerView.addItemDecoration(new GridSpacingItemDecoration(context, context.getResources().getDimensionPixelSize(R.dimen.grid_horizontal_spacing)));
		recyclerView.setHasFixedSize(false);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		adapter = new FeatureAdapter(this);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Context context = getActivity().getApplicationContext();
		// onCreate must have created workerHandler by now; this starts the first load.
		workerHandler.post(loadTask);

		// watch for app installs/uninstalls

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");

		// The null check keeps one registration even if onActivityCreated runs again for the same
		// instance.
		if (packageReceiver == null) {
			packageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					scheduleReload();
				}
			};
			context.registerReceiver(packageReceiver, intentFilter);
		}
	}

	/**
	 * Debounces reloads: each call cancels the pending load and starts a fresh 200 ms delay, so
	 * for example three broadcasts 50 ms apart cause one load. It does nothing until the adapter
	 * exists.
	 */
	public void scheduleReload() {
		if (workerHandler != null && adapter != null) {
			workerHandler.removeCallbacks(loadTask);
			workerHandler.postDelayed(loadTask, 200);
		}
	}

	@Override
	public void onItemClick(StoreProduct product) {
		Activity activity = getActivity();
		if (activity == null) return;

		// Purchased products stop here and never reach the host.
		if (product.mPurchased) {
			Toast toast = Toast.makeText(activity, R.string.already_purchased_product, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		if (activity instanceof FeatureHost) {
			if (((FeatureHost) activity).onFeatureClick(product)) return;
		}

		if (product.mType == 1) {
			// launch Play Store for these
			Uri uri = null;
			// The first campaign URL wins; otherwise a market URI is built from the package name,
			// and with neither, nothing opens.
			if (product.mGaCampaignUrls != null && product.mGaCampaignUrls.size() > 0) {
				uri = Uri.parse(product.mGaCampaignUrls.get(0));
			} else if (product.mPackageName != null) {
				uri = Uri.parse(String.format("market://details?id=%s", product.mPackageName));
			}

			if (uri != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
						.setData(uri);
				// A failed launch, such as no app to handle the URI, is logged instead of thrown.
				try {
					activity.startActivity(intent);
				} catch (Exception e) {
					Log.e(FeaturesFragment.class.getSimpleName(), "error launching Play Store", e);
				}
			}
		}
	}

	/**
	 * Runs on the worker thread; a detached fragment, a missing host, a null stream or a null
	 * parse result all leave the current list as it is.
	 */
	Runnable loadTask = new Runnable() {
		@Override
		public void run() {
			Activity activity = getActivity();
			if (activity == null) return;

			Context context = activity.getApplicationContext();

			ArrayList<StoreProduct> features = null;
			if (activity instanceof FeatureHost) {
				InputStream inputStream = ((FeatureHost) activity).createLooper();
				if (inputStream != null) {
					features = FeatureParser.parseStream(inputStream);
				}
			}
			if (features != null) {
				deliverFeatures(context, features, false);
			}
		}
	};

	/**
	 * Filtering and host processing run on the calling worker thread; only the adapter update is
	 * posted to the main handler, where the adapter is checked for null before use.
	 */
	private void deliverFeatures(Context context, ArrayList<StoreProduct> features, boolean fromCache) {
		features = FeatureFilter.filterFeatures(context, features);

		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof FeatureHost) {
			features = ((FeatureHost) activity).processFeatures(features, fromCache);
		}

		final ArrayList<StoreProduct> finalFeatures = features;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.setItems(finalFeatures);
				}
			}
		});
	}
}
