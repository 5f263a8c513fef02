/*
 * Videos screen: a player activity that puts a single VideosFragment into its container on a fresh
 * start and turns off routing.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;

import androidx.appcompat.widget.SearchView;

import unnamed.BasePlayerActivity;
import androidx.fragment.app.FragmentTransaction;
import unnamed.VideosFragment;

public final class VideosActivity extends BasePlayerActivity implements SearchView.OnQueryTextListener {
   public static final VideosActivity.Companion Companion = new VideosActivity.Companion();
   /**
    * tag under which the VideosFragment is added.
    */
   private static String fragmentTag = "VideosFragment";

   @Override
   public int getNavigationItemId() {
      return 2131296677;
   }

   @Override
   public int getTitleResId() {
      return 2131755856;
   }

   @Override
   public boolean isRoutingEnabled() {
      // returning false turns off routing for this screen, unlike the radio screen.
      return false;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // the fragment is added only without saved state; after recreation the FragmentManager
      // restores the tagged one.
      if(savedInstanceState == null) {
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         transaction.add(2131296557, new VideosFragment(), fragmentTag);
         transaction.commit();
      }

   }

   public static final class Companion {
      /**
       * the private constructor leaves the static Companion field as the only instance.
       */
      private Companion() {
      }
   }
}
