package unnamed;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import java.util.Iterator;

public final class ToolbarMenuCallback implements MenuChangeCallback, MenuItemCallback {
    public final Toolbar toolbar;

    public ToolbarMenuCallback(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public boolean onItemSelected(MenuModel menu, MenuItem menuItem) {
        // Never handles a selection. Returning false lets other handlers process the item.
        return false;
    }

    @Override
    public void onMenuChanged(MenuModel menu) {
        Toolbar toolbar = this.toolbar;
        MenuViewPresenter presenter = toolbar.a.t;
        // When no presenter menu is showing and toolbar.G.b has at least one element, only
        // handleProviders runs and the listener below is skipped.
        if (presenter == null || !presenter.isShowing()) {
            Iterator<?> iterator = toolbar.G.b.iterator();
            if (iterator.hasNext()) {
                iterator.next();
                MenuProviderSupport.handleProviders();
                return;
            }
        }
        MenuUpdateListener listener = toolbar.O;
        if (listener != null) {
            listener.onMenuUpdated(menu);
        }
    }
}
