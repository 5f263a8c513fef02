/*
 * Radio screen that browses a RadioTimeHelper directory in RadioListFragments and plays audio items.
 * Clicks from RadioListFragment take one of three paths. Audio items start playback, either directly
 * on a route that can take live audio or through message 7193. Other items post 7192, which opens
 * a new RadioListFragment for the item's URL. The "local" item first needs location permission, and
 * it waits in pendingItem until the request returns.
 */
package com.valreVel.cloudPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.media.MediaRouter;

import com.valreVel.helpers.RadioTimeHelper;

import unnamed.AirPlayRouteProvider;
import unnamed.BasePlayerActivity;
import unnamed.RadioListFragment;

public class RadioActivity
   extends BasePlayerActivity
   implements RadioListFragment.BrowseItemListener, SearchView.OnQueryTextListener {
   // item waiting for the location permission request to finish
   private RadioTimeHelper.BrowseItem pendingItem;

   @Override
   public int getNavigationItemId() {
      return 2131296672;
   }

   @Override
   public int getTitleResId() {
      return 2131755660;
   }

   @Override
   public boolean handleBaseMessage(Message message) {
      boolean handled;
      switch(message.what) {
      // builds a RadioListFragment for the clicked item's URL and title text.
      case 7192:
         RadioTimeHelper.BrowseItem item = (RadioTimeHelper.BrowseItem)message.obj;
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         RadioListFragment fragment = new RadioListFragment();
         fragment.setBrowseSource(item.URL, item.text);
         transaction.replace(2131296557, fragment, (String)null);
         transaction.addToBackStack((String)null);

         try {
            // an IllegalStateException from transaction.commit() is logged rather than escaping the
            // message handler.
            transaction.commit();
         } catch(IllegalStateException e) {
            Log.e("RadioActivity", "commit error", e);
         }
         break;
      case 7193:
         // obj is the queue posted by onBrowseItemClicked when it could not play on the current
         // route.
         PlayQueue queue = (PlayQueue)message.obj;
         this.setPlayQueue(queue, true);
         break;
      default:
         handled = super.handleBaseMessage(message);
         return handled;
      }

      handled = true;
      return handled;
   }

   @Override
   public void onBackStackChanged() {
      super.onBackStackChanged();
      // at top level the title is reset from getTitleResId; an id of 0 leaves it unchanged.
      if(this.isAtRootFragment()) {
         int titleResId = this.getTitleResId();
         if(titleResId != 0) {
            this.setTitle(titleResId);
         }
      }

   }

   @Override
   public void onBrowseItemClicked(RadioTimeHelper.BrowseItem item) {
      if(item.isAudio()) {
         Context context = this.getApplicationContext();
         RadioTimeHelper.RadioPlayQueue queue = new RadioTimeHelper.RadioPlayQueue(item.guide_id);
         MediaRouter.RouteInfo route = this.mediaRouter.getSelectedRoute();
         ComponentName providerName = route.getProvider().getComponentName();
         boolean isAirPlay = providerName.equals(new ComponentName(context, AirPlayRouteProvider.class));
         boolean isCast = providerName.getClassName().endsWith(".CastMediaRouteProviderService");
         boolean canPlayOnRoute;
         // a route is usable when it advertises LIVE_AUDIO, or when its provider is the app's
         // AirPlayRouteProvider, or when the provider class name ends in
         // .CastMediaRouteProviderService.
         if(!route.supportsControlCategory("android.media.intent.category.LIVE_AUDIO") && !isAirPlay && !isCast) {
            canPlayOnRoute = false;
         } else {
            canPlayOnRoute = true;
         }

         if(canPlayOnRoute) {
            this.setPlayQueue(queue, true);
         } else {
            // the selected route can't play live audio: stop it and play locally
            int state = this.mediaController.getPlaybackState().getState();
            // when the state read from mediaController is 3 (playing), playback is stopped
            // before the route is unselected.
            if(3 == state) {
               this.transportControls.stop();
            }

            this.mediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
            // playback is queued as message 7193 rather than started here. The toast uses length 1
            // (LENGTH_LONG) and gravity 17 (CENTER).
            this.postMessage(7193, queue, false);
            Toast toast = Toast.makeText(this, 2131755165, Toast.LENGTH_LONG);
            toast.setGravity(17, 0, 0);
            toast.show();
         }

         // logged for both playback paths.
         App.logEvent(context, "dt_radio_play");
      } else if(!"local".equals(item.key) || 0 == ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") && 0 == ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")) {
         this.postMessage(7192, item, (long)super.requestDelay);
      } else {
         // kept until onRequestPermissionsResult sees request code 4349.
         this.pendingItem = item;
         String[] permissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
         ActivityCompat.requestPermissions(this, permissions, 4349);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.getApplicationContext();
      // adds the root RadioListFragment only on a fresh start; on recreation the support
      // FragmentManager restores its fragments from the saved state.
      if(null == savedInstanceState) {
         RadioListFragment fragment = new RadioListFragment();
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         transaction.add(2131296557, fragment, "RadioFragment");
         transaction.commit();
      }

   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // the pending item is posted once and then cleared; grantResults is not consulted here.
      if(requestCode == 4349 && this.pendingItem != null) {
         this.postMessage(7192, this.pendingItem);
         this.pendingItem = null;
      }
   }
}
