/*
 * Shows a RecyclerView of RadioTimeHelper.BrowseItem rows for one browse url or search filter,
 * loaded through a loader whose id comes from the url's hash code. onResume starts the loader and
 * schedules message 91000, which reveals the progress view after 300 ms unless onLoadFinished
 * removes it first. A local favorites broadcast and onDataChanged restart the same loader. For
 * hasTwistPass users, onActivityCreated keeps the stored favorite ids in step with a Firestore
 * collection. Item clicks are forwarded to the hosting activity.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.widget.FastScroller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RadioListFragment
  extends BaseFragment
  implements BrowseAdapter.OnItemClickListener, LoaderManager.LoaderCallbacks<List<RadioTimeHelper.BrowseItem>>
{
  private HeaderAdapter loadingAdapter = null;
  private RecyclerView recyclerView = null;
  private BrowseAdapter browseAdapter = null;
  private TextView emptyView = null;
  private View progressView = null;
  private LocalBroadcastManager broadcastManager = null;
  /**
   * Acts only when BrowseUrl is unset or is RadioFavorites; other browse pages ignore the
   * broadcast. The loader id is computed the same way as in onResume so the right loader is
   * restarted.
   */
  private BroadcastReceiver favoritesReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      if (!"com.valreVel.action.RADIO_FAVORITES_CHANGED".equals(paramIntent.getAction()))
        return;
      String str = RadioListFragment.this.getStringArg("BrowseUrl");
      if ((str == null) || (str.equals("RadioFavorites")))
      {
        LoaderManager localLoaderManager = RadioListFragment.this.getLoaderManager();
        int i;
        if (str == null)
          i = 1217626676;
        else
          i = str.hashCode();
        // While resumed, the list reloads now and the spinner is scheduled. Otherwise the loader
        // is destroyed, so the initLoader in the next onResume builds a fresh loader instead of
        // reusing stale cached items.
        if (RadioListFragment.this.isResumed())
        {
          RadioListFragment.this.sendEmptyMessageDelayed(91000, 300);
          localLoaderManager.restartLoader(i, null, RadioListFragment.this);
        }
        else
        {
          localLoaderManager.destroyLoader(i);
        }
      }
    }
  };

  /**
   * Stores the url and title as fragment arguments, so this must be called before the views and
   * the loader read them.
   */
  public void setBrowseSource(String paramString1, String paramString2)
  {
    putStringArg("BrowseUrl", paramString1);
    putStringArg("BrowseTitle", paramString2);
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    // The layout depends on shouldShowUpsell. Both layouts need the recycler, empty and progress
    // ids looked up below; the fast scroller may be absent.
    int i = shouldShowUpsell(paramLayoutInflater.getContext()) ? 2131493074 : 2131493071;
    View localView = paramLayoutInflater.inflate(i, paramViewGroup, false);
    this.recyclerView = ((RecyclerView)localView.findViewById(2131296749));
    this.emptyView = ((TextView)localView.findViewById(2131296551));
    this.progressView = localView.findViewById(16908301);
    this.emptyView.setText(2131755559);
    return localView;
  }

  @Override
  public void onViewCreated(View paramView, Bundle paramBundle)
  {
    super.onViewCreated(paramView, paramBundle);
    FastScroller localFastScroller = (FastScroller)paramView.findViewById(2131296490);
    if (localFastScroller != null)
      localFastScroller.setRecyclerView(this.recyclerView);
    Context localContext = this.recyclerView.getContext().getApplicationContext();
    this.recyclerView.setHasFixedSize(true);
    this.recyclerView.setLayoutManager(new LinearLayoutManager(localContext));
    this.browseAdapter = new BrowseAdapter(this);
    String str = getStringArg("BrowseUrl");
    // Only a set BrowseUrl without full access gets the HeaderAdapter wrapper around
    // browseAdapter. An unset url, or a user with full access, gets browseAdapter directly.
    int i = ((str != null) && (!PremiumUtils.hasFullAccess(localContext))) ? 1 : 0;
    if (i != 0)
    {
      this.loadingAdapter = new HeaderAdapter(localContext, localContext.getString(2131755052));
      this.loadingAdapter.setLayoutRes(Math.max(2131493009, 2131493011));
      this.loadingAdapter.setInterval(15);
      this.loadingAdapter.setMinimumItems(5);
      this.loadingAdapter.setMaximumInserts(3);
      this.loadingAdapter.setInnerAdapter(this.browseAdapter);
      this.recyclerView.setAdapter(this.loadingAdapter);
    }
    else
    {
      this.recyclerView.setAdapter(this.browseAdapter);
    }
  }

  @Override
  public void onActivityCreated(Bundle paramBundle)
  {
    super.onActivityCreated(paramBundle);
    Activity localActivity = getActivity();
    if (localActivity == null)
      return;
    Context localContext = localActivity.getApplicationContext();
    // The null check registers the receiver once per fragment instance; onDestroy unregisters it
    // and clears the manager.
    if (this.broadcastManager == null)
    {
      IntentFilter localIntentFilter = new IntentFilter();
      localIntentFilter.addAction("com.valreVel.action.RADIO_FAVORITES_CHANGED");
      this.broadcastManager = LocalBroadcastManager.getInstance(localContext);
      this.broadcastManager.registerReceiver(this.favoritesReceiver, localIntentFilter);
    }
    // Favorite sync runs only for hasTwistPass users who are signed in to Firebase, and it reads
    // or writes users/<uid>/stations.
    if (PremiumUtils.hasTwistPass(localContext))
    {
      FirebaseUser localFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
      if (localFirebaseUser != null)
      {
        if (!RadioTimeHelper.hasFavorites(localContext))
        {
          // no local favorites: pull the stored stations from the cloud
          FirebaseFirestore.getInstance().collection("users").document(localFirebaseUser.getUid()).collection("stations").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
          {
            @Override
            public void onComplete(Task<QuerySnapshot> paramAnonymousTask)
            {
              if (paramAnonymousTask.isSuccessful())
              {
                HashSet<String> localHashSet = new HashSet<>();
                QuerySnapshot localQuerySnapshot = paramAnonymousTask.getResult();
                if (localQuerySnapshot != null)
                {
                  List<DocumentSnapshot> localList = localQuerySnapshot.getDocuments();
                  if (localList != null)
                  {
                    for (DocumentSnapshot localDocumentSnapshot : localList)
                      localHashSet.add(localDocumentSnapshot.getId());
                  }
                }
                // Each stations document id becomes a favorite id. A failed query is only logged.
                // A successful one marks the favorites synced even when it returned no documents.
                RadioTimeHelper.saveFavoriteIds(localContext, localHashSet);
                AppPrefs.putBoolean(localContext, "RadioFavoritesSynced", true);
                // A reload is requested only when ids came back and this fragment has no
                // BrowseUrl; onDataChanged still skips it unless the fragment is resumed.
                if ((localHashSet.size() > 0) && (RadioListFragment.this.getStringArg("BrowseUrl") == null))
                  RadioListFragment.this.onDataChanged();
              }
              else
              {
                Log.e("RadioListFragment", "error getting favorites", paramAnonymousTask.getException());
              }
            }
          });
        }
        else if (!AppPrefs.getBoolean(localContext, "RadioFavoritesSynced", false))
        {
          // local favorites not yet synced: push them to the cloud
          Set<String> localSet = RadioTimeHelper.getFavoriteIds(localContext);
          // Each local id becomes a document with favorite set to true. The synced flag is set as
          // soon as the writes are issued, and each write's outcome is only logged. An empty local
          // set leaves the flag unset.
          if ((localSet != null) && (localSet.size() > 0))
          {
            CollectionReference localCollectionReference = FirebaseFirestore.getInstance().collection("users").document(localFirebaseUser.getUid()).collection("stations");
            HashMap<String, Object> localHashMap = new HashMap<>();
            localHashMap.put("favorite", Boolean.valueOf(true));
            for (String str2 : localSet)
            {
              localCollectionReference.document(str2).set(localHashMap).addOnCompleteListener(new OnCompleteListener<Void>()
              {
                @Override
                public void onComplete(Task<Void> paramAnonymousTask)
                {
                  if (!paramAnonymousTask.isSuccessful())
                    Log.e("RadioListFragment", "error pushing favorite", paramAnonymousTask.getException());
                }
              });
            }
            AppPrefs.putBoolean(localContext, "RadioFavoritesSynced", true);
          }
        }
      }
    }
    String str = getStringArg("BrowseTitle");
    if (str != null)
      localActivity.setTitle(str);
  }

  @Override
  public void onDestroyView()
  {
    // Scrolling is stopped and both adapter links are cut before the view fields are nulled.
    // onViewCreated builds new adapters for the next view.
    this.recyclerView.stopScroll();
    this.recyclerView.setAdapter(null);
    if (this.loadingAdapter != null)
      this.loadingAdapter.setInnerAdapter(null);
    this.recyclerView = null;
    this.progressView = null;
    this.emptyView = null;
    super.onDestroyView();
  }

  @Override
  public void onDestroy()
  {
    // Pairs with the one-time registration in onActivityCreated.
    if (this.broadcastManager != null)
    {
      this.broadcastManager.unregisterReceiver(this.favoritesReceiver);
      this.broadcastManager = null;
    }
    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // initLoader reuses a live loader with the same id, so returning to the page redelivers cached
    // items at once. For a BrowseUrl X the id is X.hashCode().
    sendEmptyMessageDelayed(91000, 300);
    String str = getStringArg("BrowseUrl");
    // fixed loader id when no browse url is set
    int i = (str == null) ? 1217626676 : str.hashCode();
    getLoaderManager().initLoader(i, null, this);
  }

  @Override
  protected void onDataChanged()
  {
    // Ignored while not resumed. Unlike the broadcast path, this reload does not schedule the
    // progress message.
    if (!isResumed())
      return;
    LoaderManager localLoaderManager = getLoaderManager();
    String str = getStringArg("BrowseUrl");
    int i;
    if (str == null)
      i = 1217626676;
    else
      i = str.hashCode();
    localLoaderManager.restartLoader(i, null, this);
  }

  @Override
  protected boolean handleFragmentMessage(Message paramMessage)
  {
    // Message 91000 is the delayed spinner request, and returning true marks it handled. Any other
    // what is reported unhandled with false.
    switch (paramMessage.what)
    {
    default:
      return false;
    case 91000:
    }
    this.progressView.setVisibility(View.VISIBLE);
    return true;
  }

  @Override
  public void onItemClick(RadioTimeHelper.BrowseItem paramBrowseItem)
  {
    FragmentActivity localActivity = getActivity();
    // Clicks are dropped unless the hosting activity implements BrowseItemListener.
    if (!(localActivity instanceof BrowseItemListener))
      return;
    ((BrowseItemListener)localActivity).onBrowseItemClicked(paramBrowseItem);
  }

  @Override
  public Loader<List<RadioTimeHelper.BrowseItem>> onCreateLoader(int paramInt, Bundle paramBundle)
  {
    // Returns null when detached. Otherwise the loader gets the fragment's filter as its search
    // category, which loadItems prefers over BrowseUrl.
    Activity localActivity = getActivity();
    if (localActivity == null)
      return null;
    Context localContext = localActivity.getApplicationContext();
    BrowseLoader localBrowseLoader = new BrowseLoader(localContext, getStringArg("BrowseUrl"), this.filter);
    return localBrowseLoader;
  }

  @Override
  public void onLoaderReset(Loader<List<RadioTimeHelper.BrowseItem>> paramLoader2)
  {
    // Empties the list when the loader is reset or destroyed, for example by the favorites
    // receiver while the fragment is paused.
    this.browseAdapter.clear();
  }

  @Override
  public void onLoadFinished(Loader<List<RadioTimeHelper.BrowseItem>> paramLoader2, List<RadioTimeHelper.BrowseItem> paramList)
  {
    // Cancels a spinner still pending from onResume or the receiver, then hides it. The empty view
    // shows only for a null list, which loadItems returns after an error: null gives 0 (VISIBLE),
    // and any list, even an empty one, gives 8 (GONE).
    this.handler.removeMessages(91000);
    this.progressView.setVisibility(View.GONE);
    TextView localTextView = this.emptyView;
    int i = (paramList == null) ? 0 : 8;
    localTextView.setVisibility(i);
    this.browseAdapter.setItems(paramList);
  }

  /**
   * Keeps the last delivered list in cachedItems so a restart can show it at once while deciding
   * whether to reload.
   */
  static class BrowseLoader extends BaseAsyncLoader
  {
    private List<RadioTimeHelper.BrowseItem> cachedItems = null;
    private String browseUrl = null;
    private String browseCategory = null;

    @Override
    public void deliverResult(Object paramObject)
    {
      // Every result passed here goes through setResultItems, so the reset and started checks
      // apply.
      setResultItems((List)paramObject);
    }

    @Override
    public Object loadInBackground()
    {
      return loadItems();
    }

    public BrowseLoader(Context paramContext, String paramString1, String paramString2)
    {
      super(paramContext);
      this.browseUrl = paramString1;
      this.browseCategory = paramString2;
    }

    @Override
    protected void onStartLoading()
    {
      // Cached items are shown first. A load is forced only when content changed since the last
      // start or nothing is cached: a first start loads, while a return with a cache and no change
      // just redelivers.
      if (this.cachedItems != null)
        setResultItems(this.cachedItems);
      if ((takeContentChanged()) || (this.cachedItems == null))
        forceLoad();
    }

    public List<RadioTimeHelper.BrowseItem> loadItems()
    {
      try
      {
        // A search category takes precedence over the browse url. Any exception is logged and
        // becomes a null result.
        if (this.browseCategory != null)
          return RadioTimeHelper.searchStations(getContext(), this.browseCategory);
        return RadioTimeHelper.browseStations(getContext(), this.browseUrl);
      }
      catch (Exception localException)
      {
        Log.e("RadioListFragment", "browse error", localException);
      }
      return null;
    }

    public void setResultItems(List<RadioTimeHelper.BrowseItem> paramList)
    {
      // After a reset the result is dropped. Otherwise it is cached and handed on only while
      // started, so a stopped loader keeps it for onStartLoading.
      if (isReset())
        return;
      this.cachedItems = paramList;
      if (isStarted())
        super.deliverResult(paramList);
    }

    @Override
    protected void onStopLoading()
    {
      cancelLoad();
    }

    @Override
    protected void onReset()
    {
      // Cancels any running load and drops the cache, so the next start loads from scratch.
      super.onReset();
      onStopLoading();
      this.cachedItems = null;
    }
  }

  /**
   * Implemented by activities that want browse item clicks, as onItemClick checks.
   */
  public static abstract interface BrowseItemListener
  {
    public abstract void onBrowseItemClicked(RadioTimeHelper.BrowseItem paramBrowseItem);
  }
}
