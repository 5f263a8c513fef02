/*
 * Podcasts screen with two pager tabs, the subscribed podcast list and a category list. It also
 * lets the user subscribe by typed or pasted URL, or by importing an OPML file. It gathers the ids
 * of downloaded, unlistened episodes; these drive the empty view and make up the play queue in
 * onPostSetup. The steps run as posted messages handled in handleBaseMessage: 4097 checks for
 * subscriptions and posts 4098 to show the categories tab; 4101 reloads episodes and posts 4102 to
 * refresh the empty view; 4100 imports OPML and posts 4099 to show the subscriptions tab. A
 * ContentObserver on the subscribed-podcasts URI posts 4101 on every change. It is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valreVel.providers.NGPodcastStore;
import com.google.android.material.tabs.TabLayout;
import com.rometools.opml.feed.opml.Opml;
import com.rometools.opml.feed.opml.Outline;
import com.rometools.rome.io.WireFeedInput;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.AdapterBase;
import unnamed.AlertDialogFragment;
import unnamed.ContentUtils;
import unnamed.FragmentPagerAdapterBase;
import unnamed.IoUtils;
import unnamed.PodcastEpisodesFragment;
import unnamed.PodcastListFragment;
import unnamed.PodcastProviderUtil;
import unnamed.SubscribeActivity;

public class PodcastsActivity
extends SubscribeActivity
implements SearchView.OnQueryTextListener {
   private TabLayout tabLayout = null;
   private ViewPager viewPager = null;
   /**
    * time of the last submitted search in System.currentTimeMillis units; it starts at 0, so
    * isFullscreen is true until a search is made.
    */
   private long lastQueryTime = 0L;
   // ids of downloaded, unlistened episodes across all subscribed podcasts
   private ArrayList<Object> unlistenedEpisodes = new ArrayList<>();
   // reloads the unlistened episodes whenever the subscriptions change
   private ContentObserver storeObserver = new ContentObserver(null) {
      @Override
      public void onChange(boolean selfChange, Uri changedUri) {
         // any change triggers a full reload; arg1 1 is passed on to 4102 so updateEmptyView uses
         // the floating button show/hide branch rather than a plain visibility switch.
         PodcastsActivity.this.postMessage(4101, (Object)null, 1);
      }
   };

   /**
    * rebuilds the list from scratch, first reading subscribed podcasts with
    * UnlistenedDownloadedCount above 0 in case-insensitive title order. Each podcast's episodes
    * that have a Location and Unlistened=1 are then appended in that podcast's own sort order, so
    * the list is grouped by podcast. Example: podcasts A then B with episodes [5,3] and [9] give
    * [5,3,9]. A null or empty result leaves the list empty.
    */
   private void loadUnlistenedEpisodes(Message message) {
      Context context = this.getApplicationContext();
      this.unlistenedEpisodes.clear();
      ArrayList<Long> podcastIds = ContentUtils.getLongs(context, NGPodcastStore.Podcasts.getSubscribedPodcastsUri(), "_id", "UnlistenedDownloadedCount> 0", (String[])null, "FullTitle COLLATE NOCASE");
      if(podcastIds != null && podcastIds.size() > 0) {
         Iterator<Long> iterator = podcastIds.iterator();

         while(iterator.hasNext()) {
            Long podcastId = iterator.next();
            String sortOrder = PodcastEpisodesFragment.getSortOrder(context, podcastId.longValue());
            ArrayList<Long> episodeIds = ContentUtils.getLongs(context, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), "_id", "(Location IS NOT NULL) AND (Unlistened=1)", (String[])null, sortOrder);
            if(episodeIds != null && episodeIds.size() > 0) {
               this.unlistenedEpisodes.addAll(episodeIds);
            }
         }
      }

      // 4102 is posted even when nothing was found, and arg1 is passed through unchanged so the
      // caller's choice of display path survives.
      this.postMessage(4102, (Object)null, message.arg1);
   }

   /**
    * with arg1 1, an empty list hides the floating button and a non-empty one shows it. Any other arg1 sets
    * visibility to 8 (View.GONE) when empty and 0 (View.VISIBLE) when there are episodes.
    */
   private void updateEmptyView(Message message) {
      if(message.arg1 == 1) {
         if(this.unlistenedEpisodes.size() == 0) {
            this.floatingButton.hide();
         } else {
            this.floatingButton.show();
         }

      } else {
         int visibility;
         if(this.unlistenedEpisodes.size() == 0) {
            visibility = 8;
         } else {
            visibility = 0;
         }

         this.floatingButton.setVisibility(visibility);
      }
   }

   /**
    * parses the picked document with Rome's WireFeedInput and subscribes to each outline's xmlUrl.
    * Only the outlines returned by getOutlines() are read; their children are not visited.
    */
   private void importOpml(Context context, Uri uri) {
      InputStream stream;
      try {
         stream = context.getContentResolver().openInputStream(uri);
      } catch (Exception e) {
         Log.e("PodcastsActivity", "error opening opml stream", e);
         this.showToast(2131755372);
         return;
      }

      InputStreamReader reader = null;
      try {
         reader = new InputStreamReader(stream);
         // a document that Rome parses as some other feed type fails the cast to Opml and is
         // reported by the catch below like any parse error.
         Iterator<Outline> outlines = ((Opml)(new WireFeedInput()).build(reader)).getOutlines().iterator();
         int subscribedCount = 0;

         while(outlines.hasNext()) {
            String xmlUrl = outlines.next().getXmlUrl();
            if(!TextUtils.isEmpty(xmlUrl)) {
               String[] selectionArgs = new String[]{xmlUrl};
               // a feed is treated as already subscribed when exactly one subscribed row has that
               // FeedUrl. Example: urls [a, "", b] with a subscribed call subscribeUrl only for b,
               // so subscribedCount is 1.
               int matches = ContentUtils.countMatches(context, NGPodcastStore.Podcasts.getSubscribedPodcastsUri(), "FeedUrl=?", selectionArgs);
               if(matches == 1) {
                  Log.d("PodcastsActivity", "already subscribed to: " + xmlUrl);
               } else {
                  this.subscribeUrl(xmlUrl);
                  ++subscribedCount;
               }
            }
         }

         // if nothing new was subscribed, an informational message is shown; otherwise 4099 moves
         // the pager to the subscriptions tab.
         if(subscribedCount == 0) {
            this.showToast(2131755483);
         } else {
            this.postMessage(4099, (Object)null, false);
         }
      } catch (Exception e) {
         Log.e("PodcastsActivity", "error parsing opml stream", e);
         this.showToast(2131755484);
      } finally {
         // the reader is closed before the stream, and both run even after a parse failure; reader
         // can still be null here.
         IoUtils.closeQuietly(reader);
         IoUtils.closeQuietly(stream);
      }
   }

   /**
    * clip items are scanned in order until the first one with a Uri, or with text that passes
    * urlValidator. A Uri is taken without validation. The dialog checks its input with the same
    * validator, and SubscribeUrlDialog.onPositiveClick does the subscribing.
    */
   private void showSubscribeUrlDialog() {
      ClipboardManager clipboard = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
      // prefill with a uri or valid url from the clipboard, if any
      String clipText = null;
      if(clipboard != null && clipboard.hasPrimaryClip()) {
         ClipData clip = clipboard.getPrimaryClip();
         int itemCount = clip.getItemCount();
         for(int i = 0; i < itemCount; i++) {
            ClipData.Item item = clip.getItemAt(i);
            Uri clipUri = item.getUri();
            if(clipUri != null) {
               clipText = clipUri.toString();
               break;
            }

            CharSequence text = item.getText();
            if(text != null) {
               String candidate = text.toString();
               if(AlertDialogFragment.urlValidator.isValid(candidate)) {
                  clipText = candidate;
                  break;
               }
            }
         }
      }

      AlertDialogFragment dialog = new PodcastsActivity.SubscribeUrlDialog();
      dialog.setTitleId(2131755796).setCustomViewId(2131492947).setPositiveTextId(2131755794).setNegativeTextId(2131755158).setTextValidator(AlertDialogFragment.urlValidator);
      if(clipText != null) {
         dialog.setText(clipText);
      }

      dialog.show(this.getSupportFragmentManager(), "SubscribeUrlDialog");
   }

   @Override
   public int getNavigationItemId() {
      return 2131296670;
   }

   @Override
   public int getLayoutResId() {
      return 2131492899;
   }

   @Override
   public int getTitleResId() {
      return 2131755647;
   }

   /**
    * handles 4097 through 4102 and reports them handled; any other what value goes to the
    * superclass, whose result is returned.
    */
   @Override
   public boolean handleBaseMessage(Message message) {
      Context context = this.getApplicationContext();
      boolean handled;
      switch(message.what) {
      case 4097:
         // no subscriptions yet: switch to the categories tab
         if(0 == ContentUtils.countMatches(context, NGPodcastStore.Podcasts.getSubscribedPodcastsUri(), (String)null, (String[])null)) {
            this.postMessage(4098, (Object)null, false);
         }
         break;
      case 4098:
         // index 1 is CategoryFragment and index 0 the podcast list, matching
         // PodcastsPagerAdapter.getItem.
         this.viewPager.setCurrentItem(1);
         break;
      case 4099:
         this.viewPager.setCurrentItem(0);
         break;
      case 4100:
         // obj is the Uri posted from onActivityResult.
         Uri uri = (Uri)message.obj;
         this.importOpml(context, uri);
         break;
      case 4101:
         this.loadUnlistenedEpisodes(message);
         break;
      case 4102:
         this.updateEmptyView(message);
         break;
      default:
         handled = super.handleBaseMessage(message);
         return handled;
      }

      handled = true;
      return handled;
   }

   /**
    * returns false for 2000 ms after a search is submitted and true otherwise; e.g. a query at
    * t=10000 gives false at t=11500 and true at t=12001.
    */
   @Override
   public boolean isFullscreen() {
      long now = System.currentTimeMillis();
      long lastQuery = this.lastQueryTime;
      boolean result;
      if(now - lastQuery > 2000L) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      this.getMenuInflater().inflate(2131558426, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId == 2131296580) {
         // pick an OPML file to import
         Intent intent = new Intent("android.intent.action.GET_CONTENT");
         intent.addCategory("android.intent.category.OPENABLE");
         intent.setType("*/*");
         // request code 8394 lets onActivityResult route the chosen document into the OPML import.
         this.startActivityForResult(intent, 8394);
      } else if(itemId == 2131296594) {
         this.showSubscribeUrlDialog();
      } else {
         return super.onOptionsItemSelected(item);
      }

      return true;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // -1 is Activity.RESULT_OK; a cancelled pick does nothing, and other request codes go to the
      // superclass.
      if(requestCode == 8394) {
         if(resultCode == -1) {
            Uri uri = data.getData();
            if(uri == null) {
               Log.e("PodcastsActivity", "opml pick returned null uri");
            } else {
               // the import runs later as message 4100 through handleBaseMessage instead of inside
               // this callback.
               this.postMessage(4100, uri, true);
            }
         }
      } else {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Context context = this.getApplicationContext();
      this.tabLayout = (TabLayout)this.findViewById(2131296330);
      this.viewPager = (ViewPager)this.findViewById(2131296558);
      this.tabLayout.setupWithViewPager(this.viewPager);
      // listener added to the pager; when episodes exist, position 0 shows the floating button and any
      // other position hides it. With no episodes the button is left as updateEmptyView set it.
      this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
         @Override
         public void onPageSelected(int position) {
            if(PodcastsActivity.this.unlistenedEpisodes.size() != 0) {
               if(position == 0) {
                  PodcastsActivity.this.floatingButton.show();
               } else {
                  PodcastsActivity.this.floatingButton.hide();
               }
            }

         }
      });
      PodcastsActivity.PodcastsPagerAdapter adapter = new PodcastsActivity.PodcastsPagerAdapter(context, this.getSupportFragmentManager());
      this.viewPager.setAdapter(adapter);
      // posts the first subscription check and episode load; the observer registered next then
      // triggers a reload on each later store change.
      this.postMessage(4097);
      this.postMessage(4101);
      // notifyForDescendants is false, so only notifications for this exact URI reach the
      // observer.
      this.getContentResolver().registerContentObserver(NGPodcastStore.Podcasts.getSubscribedPodcastsUri(), false, this.storeObserver);
   }

   @Override
   public void onDestroy() {
      // pairs with the registration in onCreate so the observer stops posting reloads once the
      // activity is destroyed.
      this.getContentResolver().unregisterContentObserver(this.storeObserver);
      super.onDestroy();
   }

   @Override
   public void onPostSetup() {
      // all collected episode ids are appended in list order as NGPodcastStore.Domain items; an
      // empty list plays nothing.
      if(this.unlistenedEpisodes.size() != 0) {
         ArrayPlayQueue queue = new ArrayPlayQueue();
         queue.append(this.unlistenedEpisodes, NGPodcastStore.Domain.class);
         this.setPlayQueue(queue, true);
      }
   }

   @Override
   public boolean onQueryTextSubmit(String query) {
      // the timestamp is set first so isFullscreen turns false; the query is then handed to
      // PodcastDirectoryActivity in the SearchQuery extra.
      this.lastQueryTime = System.currentTimeMillis();
      super.onQueryTextSubmit(query);
      Context context = this.getApplicationContext();
      Intent intent = new Intent(context, PodcastDirectoryActivity.class);
      intent.putExtra("SearchQuery", query);
      this.startActivity(intent);
      return true;
   }

   @Override
   public void onResume() {
      super.onResume();
      this.refreshMenuState();
   }

   /**
    * shows CategoryInfo items, each with its icon and title resources, and forwards row clicks to
    * the listener given at construction.
    */
   public static class CategoryAdapter
   extends AdapterBase {
      private CategoryAdapter.OnCategoryClickListener listener = null;

      public CategoryAdapter(CategoryAdapter.OnCategoryClickListener listener) {
         this.listener = listener;
      }

      public PodcastsActivity.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
         View view = LayoutInflater.from(parent.getContext()).inflate(2131493010, parent, false);
         final PodcastsActivity.ItemViewHolder holder = new PodcastsActivity.ItemViewHolder(view);
         holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
               if(CategoryAdapter.this.listener != null) {
                  // the position is read at click time, not when the holder is created, because
                  // the holder is reused for other rows.
                  int position = holder.getAdapterPosition();
                  CategoryAdapter.this.listener.onCategoryClick((PodcastProviderUtil.CategoryInfo)CategoryAdapter.this.getItem(position));
               }

            }
         });
         return holder;
      }

      public void bindItem(PodcastsActivity.ItemViewHolder holder, int position) {
         PodcastProviderUtil.CategoryInfo category = (PodcastProviderUtil.CategoryInfo)this.getItem(position);
         holder.icon.setImageResource(category.iconRes);
         holder.title.setText(category.titleRes);
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         this.bindItem((PodcastsActivity.ItemViewHolder)holder, position);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         return this.createItemViewHolder(parent, viewType);
      }

      public interface OnCategoryClickListener {
         void onCategoryClick(PodcastProviderUtil.CategoryInfo category);
      }
   }

   /**
    * lists the fixed categories from PodcastProviderUtil; a click opens PodcastDirectoryActivity
    * with the category's genreId in the CategoryId extra.
    */
   public static class CategoryFragment
   extends Fragment
   implements PodcastsActivity.CategoryAdapter.OnCategoryClickListener {
      private RecyclerView recyclerView = null;

      @Override
      public void onCategoryClick(PodcastProviderUtil.CategoryInfo category) {
         Activity activity = this.getActivity();
         // getActivity() is null when the fragment is detached, and the click is then ignored.
         if(activity != null) {
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, PodcastDirectoryActivity.class);
            intent.putExtra("CategoryId", category.genreId);
            activity.startActivity(intent);
         }

      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View view = inflater.inflate(2131493071, container, false);
         this.recyclerView = (RecyclerView)view.findViewById(2131296749);
         return view;
      }

      @Override
      public void onViewCreated(View view, Bundle savedInstanceState) {
         // relies on onCreateView having already set recyclerView.
         Context context = this.recyclerView.getContext().getApplicationContext();
         this.recyclerView.setHasFixedSize(true);
         LinearLayoutManager layoutManager = new LinearLayoutManager(context);
         this.recyclerView.setLayoutManager(layoutManager);
         PodcastsActivity.CategoryAdapter adapter = new PodcastsActivity.CategoryAdapter(this);
         adapter.setItems(PodcastProviderUtil.getCategories());
         this.recyclerView.setAdapter(adapter);
      }
   }

   /**
    * looks up its icon and title views once, so binding does not search the view tree again.
    */
   public static class ItemViewHolder
   extends RecyclerView.ViewHolder {
      protected final ImageView icon;
      protected final TextView title;

      public ItemViewHolder(View view) {
         super(view);
         this.icon = (ImageView)view.findViewById(com.zendesk.sdk.R.id.image);
         this.title = (TextView)view.findViewById(com.zendesk.sdk.R.id.line1);
      }
   }

   /**
    * always two pages: 0 is the subscribed podcast list and 1 the categories. Any other position
    * throws in getItem and gives a null title.
    */
   public static class PodcastsPagerAdapter
   extends FragmentPagerAdapterBase {
      private Context context = null;

      public PodcastsPagerAdapter(Context context, FragmentManager fragmentManager) {
         super(fragmentManager);
         this.context = context;
      }

      @Override
      public int getCount() {
         return 2;
      }

      @Override
      public Fragment getItem(int position) {
         Fragment fragment;
         switch(position) {
         case 0:
            fragment = PodcastListFragment.newInstance();
            break;
         case 1:
            fragment = new PodcastsActivity.CategoryFragment();
            break;
         default:
            throw new IllegalStateException("invalid pager position");
         }

         return fragment;
      }

      @Override
      public CharSequence getPageTitle(int position) {
         CharSequence title;
         switch(position) {
         case 0:
            title = this.context.getString(2131755556);
            break;
         case 1:
            title = this.context.getString(2131755277);
            break;
         default:
            title = null;
         }

         return title;
      }
   }

   public static class SubscribeUrlDialog
   extends AlertDialogFragment {
      @Override
      public void onPositiveClick() {
         // the cast requires the host to be a SubscribeActivity, as PodcastsActivity is; a null
         // activity means the entered URL is dropped.
         SubscribeActivity activity = (SubscribeActivity)this.getActivity();
         if(activity != null) {
            String url = this.getMainInputText();
            activity.subscribeUrl(url);
         }
      }
   }
}
