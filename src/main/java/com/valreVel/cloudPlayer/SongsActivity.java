/*
 * Hosts the song list in a single fragment and changes navigation when started as a pick intent.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;

import unnamed.BasePlayerActivity;
import unnamed.SongListFragment;
import unnamed.hd;
import unnamed.hmj;

public final class SongsActivity
  extends BasePlayerActivity
  implements SearchView.OnQueryTextListener
{
  private static final String FRAGMENT_TAG;
  public static final Companion FACTORY;
  
  static
  {
    FRAGMENT_TAG = "SongsFragment";
    Companion localCompanion = new Companion(null);
    FACTORY = localCompanion;
  }
  
  @Override
  protected boolean allowsBackNavigation()
  {
    // Back navigation is turned off while picking.
    boolean bool = isPickIntent();
    return !bool;
  }
  
  @Override
  protected int getNavigationItemId()
  {
    boolean bool = isPickIntent();
    // 0 while picking, so no navigation item is reported.
    return bool ? 0 : 2131296644;
  }
  
  @Override
  protected int getTitleResId()
  {
    return 2131755747;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Added only on first creation; a restored activity already holds the fragment under
    // FRAGMENT_TAG.
    if (savedInstanceState == null)
    {
      FragmentManager localFragmentManager = getSupportFragmentManager();
      hd localhd = localFragmentManager.a();
      SongListFragment localSongListFragment = new SongListFragment();
      String str = FRAGMENT_TAG;
      localhd.a(2131296549, localSongListFragment, str);
      localhd.d();
    }
  }
  
  /**
   * Shared through FACTORY; the public constructor ignores its argument and delegates to the
   * private one.
   */
  public static final class Companion
  {
    private Companion() {}

    public Companion(hmj marker)
    {
      this();
    }
  }
}
