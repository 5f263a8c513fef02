/*
 * Radio screen that browses a RadioTimeHelper directory in BrowseFragments and plays audio items.
 * Clicks from BrowseFragment take one of three paths. Audio items start playback, either directly
 * on a route that can take live audio or through message 7193. Other items post 7192, which opens
 * a new BrowseFragment for the item's URL. The "local" item first needs location permission, and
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

import com.valreVel.helpers.RadioTimeHelper;

import unnamed.AirPlayRouteProvider;
import unnamed.BasePlayerActivity;
import unnamed.BrowseFragment;
import unnamed.FragmentTransaction;
import unnamed.fq;
import unnamed.gd;
import unnamed.nb;

public class RadioActivity
   extends BasePlayerActivity
   implements BrowseFragment.BrowseItemListener, SearchView.c {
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
      // builds a BrowseFragment for the clicked item's URL and title text.
      case 7192:
         RadioTimeHelper.BrowseItem item = (RadioTimeHelper.BrowseItem)message.obj;
         FragmentTransaction transaction = this.getSupportFragmentManager().a();
         BrowseFragment fragment = new BrowseFragment();
         fragment.setBrowseSource(item.URL, item.text);
         transaction.b(2131296557, fragment, (String)null);
         transaction.a((String)null);

         try {
            // an IllegalStateException from transaction.d() is logged rather than escaping the
            // message handler.
            transaction.d();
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
      if(this.isAtTopLevel()) {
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
         nb.g route = this.mediaRouter.d();
         ComponentName providerName = route.b().c();
         boolean isAirPlay = providerName.equals(new ComponentName(context, AirPlayRouteProvider.class));
         boolean isCast = providerName.getClassName().endsWith(".CastMediaRouteProviderService");
         boolean canPlayOnRoute;
         // a route is usable when it advertises LIVE_AUDIO, or when its provider is the app's
         // AirPlayRouteProvider, or when the provider class name ends in
         // .CastMediaRouteProviderService.
         if(!route.a("android.media.intent.category.LIVE_AUDIO") && !isAirPlay && !isCast) {
            canPlayOnRoute = false;
         } else {
            canPlayOnRoute = true;
         }

         if(canPlayOnRoute) {
            this.setPlayQueue(queue, true);
         } else {
            // the selected route can't play live audio: stop it and play locally
            int state = this.mediaController.b().a();
            // when the state read from mediaController is 3, transportControls.b() is called
            // before mediaRouter.a(2).
            if(3 == state) {
               this.transportControls.b();
            }

            this.mediaRouter.a(2);
            // playback is queued as message 7193 rather than started here. The toast uses length 1
            // (LENGTH_LONG) and gravity 17 (CENTER).
            this.postMessage(7193, queue, false);
            Toast toast = Toast.makeText(this, 2131755165, 1);
            toast.setGravity(17, 0, 0);
            toast.show();
         }

         // logged for both playback paths.
         App.logEvent(context, "dt_radio_play");
      } else if(!"local".equals(item.key) || 0 == gd.b(this, "android.permission.ACCESS_FINE_LOCATION") && 0 == fq.b(this, "android.permission.ACCESS_COARSE_LOCATION")) {
         this.postMessage(7192, item, (long)super.requestDelay);
      } else {
         // kept until onRequestPermissionsResult sees request code 4349.
         this.pendingItem = item;
         String[] permissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
         fq.a(this, permissions, 4349);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.getApplicationContext();
      // adds the root BrowseFragment only on a fresh start; on recreation the support
      // FragmentManager restores its fragments from the saved state.
      if(null == savedInstanceState) {
         BrowseFragment fragment = new BrowseFragment();
         FragmentTransaction transaction = this.getSupportFragmentManager().a();
         transaction.a(2131296557, fragment, "RadioFragment");
         transaction.d();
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
