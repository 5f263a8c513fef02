/*
 * Shows a menu resource as a fully expanded bottom sheet, either as a list with an optional bold
 * title row or as a grid. All settings live in the fragment's argument Bundle. The static
 * factories create that Bundle, and the chained setters add removed ids, checked ids, a title, an
 * icon id and an extra Bundle to it, so they must be called before the dialog is built.
 * onCreateDialog inflates the menu, applies the checks and removals, and hands the menu to
 * MenuAdapter. Tapping an item dismisses the sheet and reports the item to the hosting activity if
 * it implements MenuItemListener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zendesk.sdk.R;

import java.util.ArrayList;

public class MenuBottomSheetFragment extends BottomSheetDialogFragment implements MenuItem.OnMenuItemClickListener {
  public interface MenuItemListener {
    boolean onItemSelected(MenuBottomSheetFragment bottomSheetFragment, MenuItem item);
  }

  /**
   * In onCreateDialog, type 1 selects the list layout and type 2 the grid layout.
   */
  private static MenuBottomSheetFragment createInstance (final int menuId, int type) {
    final MenuBottomSheetFragment fragment = new MenuBottomSheetFragment();
    final Bundle args = new Bundle();

    args.putInt("MenuResId", menuId);
    args.putInt("MenuType", type);
    fragment.setArguments(args);

    return fragment;
  }

  public static MenuBottomSheetFragment newInstance (final int menuId) {
    return createInstance(menuId, 1);
  }

  public static MenuBottomSheetFragment newGridInstance (final int menuId, int spanCount) {
    final MenuBottomSheetFragment fragment = createInstance(menuId, 2);

    // getArguments is non-null because createInstance just set it. The grid adapter is built
    // without a title, so setTitle has no visible effect on grid sheets.
    fragment.getArguments().putInt("SpanCount", spanCount);

    return fragment;
  }

  /**
   * Adds the id once to the items removed before display and skips duplicates. It relies on the
   * arguments set by the factories.
   */
  public MenuBottomSheetFragment addRemovedItem (int id) {
    final Bundle args = getArguments();
    ArrayList<Integer> items = args.getIntegerArrayList("RemoveItems");

    if (items == null)
      items = new ArrayList<Integer>();
    if (!items.contains(id))
      items.add(id);
    args.putIntegerArrayList("RemoveItems", items);
    
    return this;
  }

  /**
   * Marks the id to be shown checked; like addRemovedItem, it ignores duplicates and returns this
   * for chaining.
   */
  public MenuBottomSheetFragment addCheckedItem (int id) {
    final Bundle args = getArguments();
    ArrayList<Integer> items = args.getIntegerArrayList("CheckedItems");

    if (items == null)
      items = new ArrayList<Integer>();
    if (!items.contains(id))
      items.add(id);
    args.putIntegerArrayList("CheckedItems", items);
    
    return this;
  }

  public MenuBottomSheetFragment setExtraBundle (final Bundle data) {
    getArguments().putBundle("Bundle", data);
    return this;
  }

  public MenuBottomSheetFragment setTitle (final String title) {
    getArguments().putString("Title", title);
    return this;
  }

  public MenuBottomSheetFragment setIconId(final int iconId) {
    getArguments().putInt("IconId", iconId);
    return this;
  }

  /**
   * Returns null when there are no arguments or no extra Bundle was set.
   */
  public Bundle getExtraBundle () {
    final Bundle args = getArguments();
    Bundle data = null;

    if (args != null) {
      data = args.getBundle("Bundle");
    }

    return data;
  }

  public int getMenuResId () {
    final Bundle args = getArguments();
    int menuId = 0;

    if (args != null) {
      menuId = args.getInt("MenuResId");
    }

    return menuId;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    final Context context = getContext();

    // Dialog content layout.
    dialog.setContentView(View.inflate(context, 2131492943, null));
    // When shown, the sheet is expanded with collapsing skipped and a zero peek height, so it
    // opens fully and a downward drag hides it instead of stopping at a peek.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
          Dialog dialog = (Dialog) dialogInterface;
          BottomSheetBehavior behavior = BottomSheetBehavior.from(dialog.findViewById(R.id.design_bottom_sheet));

          behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
          behavior.setSkipCollapsed(true);
          behavior.setPeekHeight(0);
        }
      });

    final Bundle args = getArguments();

    // Arguments are required, so a fragment not made by the factories fails here.
    if (args == null)
      throw new IllegalStateException("null args");

    final ArrayList<Integer> items = args.getIntegerArrayList("CheckedItems");
    final ArrayList<Integer> removeItems = args.getIntegerArrayList("RemoveItems");
    final int menuId = args.getInt("MenuResId");
    final int menuType = args.getInt("MenuType");
    // MenuBuilder supplies a concrete Menu for MenuInflater to fill from the resource id.
    final Menu menu = new MenuBuilder(context);

    final MenuInflater menuInflater = new MenuInflater(context);
    menuInflater.inflate(menuId, menu);

    // Apply check statuses.
    if (items != null) {
      for (Integer id: items) {
        MenuItem item = menu.findItem(id);

        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // Removal runs after checking, so an id that is both checked and removed is simply absent.
    if (removeItems != null) {
      for (Integer id : removeItems) {
        menu.removeItem(id);
      }
    }

    final String title = args.getString("Title");
    final int iconId = args.getInt("IconId", 0);

    // This lookup searches the content view set above, so setContentView must come first.
    final RecyclerView contentView = (RecyclerView) dialog.findViewById(R.id.mu_menu_list);
    contentView.setHasFixedSize(true);

    // Item layouts: 2131492926 for list rows, 2131492925 for grid cells.
    switch (menuType) {
      case 1: {
        contentView.setLayoutManager(new LinearLayoutManager(context));
        contentView.setAdapter(new MenuAdapter(title, iconId, menu, this, 2131492926));
        break;
      }
      case 2: {
        // The span count defaults to 2 when no SpanCount argument was stored.
        contentView.setLayoutManager(new GridLayoutManager(context, args.getInt("SpanCount", 2)));
        contentView.setAdapter(new MenuAdapter(menu, this, 2131492925));
        break;
      }
    }

    return dialog;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // The sheet is dismissed first, allowing state loss so that a click after state saving does
    // not throw, and only then is the item reported.
    dismissAllowingStateLoss();

    FragmentActivity activity = getActivity();

    if (activity instanceof MenuItemListener) {
      ((MenuItemListener) activity).onItemSelected(this, item);
    }

    // Returns true whether or not the activity handled the item.
    return true;
  }

  /**
   * Maps adapter positions to menu items. An optional title row at position 0 shifts every item
   * down by one, and both kinds of row inflate the same layoutResId.
   */
  public static class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
    private String title = null;
    private int iconId = 0;
    private Menu menu = null;
    private int layoutResId = 0;
    private MenuItem.OnMenuItemClickListener listener = null;

    @Override
    public void onBindViewHolder (final MenuViewHolder holder, int position) {
      bindHolder(holder, position);
    }

    @Override
    public MenuViewHolder onCreateViewHolder (final ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
    }

    public MenuAdapter (final String title, int iconId, final Menu menu, final MenuItem.OnMenuItemClickListener listener, int layoutResId) {
      this.title = title;
      this.iconId = iconId;
      this.menu = menu;
      this.listener = listener;
      this.layoutResId = layoutResId;
    }

    public MenuAdapter (final Menu menu, final MenuItem.OnMenuItemClickListener listener, int layoutResId) {
      this(null, 0, menu, listener, layoutResId);
    }

    @Override
    public int getItemCount () {
      // For example, a 4-item menu with a title gives 5 rows.
      return menu.size() + (title != null ? 1 : 0);
    }

    @Override
    public int getItemViewType (int position) {
      // View type 1 marks the title row and 0 marks a menu item.
      return (title != null && position == 0 ? 1 : 0);
    }

    public MenuViewHolder createHolder (final ViewGroup parent, int viewType) {
      final Context context = parent.getContext();
      final LayoutInflater inflater = LayoutInflater.from(context);
      final View view = inflater.inflate(layoutResId, parent, false);
      final MenuViewHolder holder = new MenuViewHolder(view);

      // Only item rows get a click listener; the title row gets a dimmed colour and a hidden
      // checkbox instead.
      if (viewType == 0) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (listener != null) {
              // The position is read at click time, so it follows the holder's current row; with a
              // title, position 3 maps to menu item 2.
              final int position = holder.getAdapterPosition();

              if (title != null && position == 0)
                return;

              final MenuItem item = menu.getItem(position - (title != null ? 1 : 0));
              listener.onMenuItemClick(item);
            }
          }
        });
      } else {
        // Dim the header title color.
        final int color = holder.title.getCurrentTextColor();
        // Alpha 140 of 255 keeps the original RGB at about 55% opacity.
        holder.title.setTextColor(Color.argb(140, Color.red(color), Color.green(color), Color.blue(color)));

        if (holder.checkbox != null)
          holder.checkbox.setVisibility(View.GONE);
      }

      return holder;
    }

    public void bindHolder (final MenuViewHolder holder, int position) {
      if (title != null && position == 0) {
        SpannableString str = new SpannableString(title);

        // The bold span covers the whole title.
        str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), 0);
        holder.title.setText(str);

        return;
      }

      final MenuItem item = menu.getItem(position - (title == null ? 0 : 1));

      // The icon and checkbox views may be absent from the row layout; each is shown only when the
      // item has an icon or is checkable.
      if (holder.icon != null) {
        Drawable drawable = item.getIcon();

        if (drawable != null) {
          holder.icon.setImageDrawable(drawable);
          holder.icon.setVisibility(View.VISIBLE);
        } else
          holder.icon.setVisibility(View.GONE);
      }

      if (holder.checkbox != null) {
        if (item.isCheckable()) {
          // The checkbox mirrors the item's checked state at bind time.
          holder.checkbox.setChecked(item.isChecked());
          holder.checkbox.setVisibility(View.VISIBLE);
        } else {
          holder.checkbox.setVisibility(View.GONE);
        }
      }

      holder.title.setText(item.getTitle());
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {
      public final ImageView icon;
      public final TextView title;
      public final CompoundButton checkbox;

      public MenuViewHolder (View itemView) {
        super(itemView);

        // findViewById returns null for views the layout lacks, which is why icon and checkbox are
        // null-checked.
        icon = (ImageView) itemView.findViewById(R.id.icon);
        title = (TextView) itemView.findViewById(com.zendesk.belvedere.R.id.title);
        checkbox = (CompoundButton) itemView.findViewById(R.id.checkbox);

        if (icon != null) {
          // Any background tint on the icon is cleared and reapplied to the image as a colour
          // filter, using the tint's default colour.
          final ColorStateList tintList = ViewCompat.getBackgroundTintList(icon);

          if (tintList != null) {
            ViewCompat.setBackgroundTintList(icon, null);
            icon.setColorFilter(tintList.getDefaultColor());
          }
        }
      }
    }
  }

}
