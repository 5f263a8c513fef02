/*
 * Folder browser screen. On a fresh start it adds a root FoldersFragment into R.id.content.
 * showFolder replaces the content with a fragment for one folder and pushes the change on the back
 * stack, so Back returns to the previous level.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.Locale;

import unnamed.BasePlayerActivity;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.FolderItem;
import unnamed.FoldersFragment;
import androidx.fragment.app.FragmentTransaction;

public final class FoldersActivity extends BasePlayerActivity {
    private static String TAG = "FoldersActivity";
    private static String FRAGMENT_TAG = "FoldersFragment";

    public static final Companion Companion = new Companion(null);

    @Override
    public int getNavigationItemId() {
        return 2131296666;
    }

    @Override
    public int getTitleResId() {
        return R.string.folders;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a fresh start. After recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            // add the foldersFragment
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            final FoldersFragment fragment = new FoldersFragment();
            final Context appContext = getApplicationContext();
            final String title = appContext.getString(getTitleResId());
            fragment.setTitle(title);
            final FragmentTransaction newTransaction = transaction.add(R.id.content, fragment, FRAGMENT_TAG);
            newTransaction.commit();
        }
    }

    /**
     * The new fragment gets the folder's id and uses the folder's name as its title.
     */
    public final void showFolder(FolderItem folder) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final FoldersFragment fragment = new FoldersFragment();
        fragment.setFolderId(folder.getId());
        fragment.setTitle(folder.getFolder().getName());
        final Fragment instance = fragment;
        Locale locale = Locale.US;
        String format = FRAGMENT_TAG;
        Object[] objArr = new Object[2];
        objArr[0] = format;
        objArr[1] = Long.valueOf(folder.getId());
        // The tag combines the base tag and the folder id, e.g. "FoldersFragment-42" for id 42.
        // Locale.US keeps the digits ASCII.
        String formattedTag = String.format(locale, "%s-%d", Arrays.copyOf(objArr, objArr.length));
        transaction.replace(R.id.content, instance, formattedTag);
        // A null name gives an unnamed back stack entry; pressing Back pops this replace and shows
        // the previous folder.
        transaction.addToBackStack((String) null);
        try {
            // commit throws IllegalStateException once the activity state has been saved. In that
            // case the navigation is dropped and only logged.
            transaction.commit();
        } catch (IllegalStateException e) {
            Log.e(TAG, "commit error", e);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
