package ui;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Controller of the main screen's bottom tab bar (the BottomNavigationView bottom_tabbar in
 * main_activity). Each NavigationItem is a tab whose menu item id is its index; the selected tab's
 * fragment (its handler's getFragment()) is shown in content_container, the other tabs' fragments
 * stay added but hidden. Selecting a tab whose handler has no fragment opens that handler instead.
 */
public class BottomBarView {

    private static final String TAG_PREFIX = "tab_";

    private FragmentActivity activity;
    private BottomNavigationView bottomNavigationView;
    private final int containerId = R.id.content_container;
    private final List<NavigationItem> navigationItems = new ArrayList<>();
    /**
     * -1 until a tab is selected, and set back to -1 by setNavigationItems and destroy.
     */
    private int currentIndex = -1;

    public BottomBarView(FragmentActivity activity, View rootView) {
        this.activity = activity;
        this.bottomNavigationView = rootView.findViewById(R.id.bottom_tabbar);
        if (bottomNavigationView != null) {
            bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // Menu ids are tab indexes (see rebuildMenu), so the get below stays in range.
                    if (at(item.getItemId()) == null) {
                        // a handler without a screen of its own opens as a handler that is not a tab;
                        // the tab showing stays selected
                        NavigationItem tab = navigationItems.get(item.getItemId());
                        NavigationHandler.navigateOrShowError(tab != null ? tab.navigationHandler : null,
                                activity, R.string.error_content_is_unavailable, 0);
                        return false;
                    }
                    selectTab(item.getItemId());
                    return true;
                }
            });
        }
    }

    public BottomNavigationView getBottomNavigationView() {
        return bottomNavigationView;
    }

    /**
     * The selected tab's index, or -1 when no tab is selected.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public NavigationItem getCurrentNavigationItem() {
        if (currentIndex < 0 || currentIndex >= navigationItems.size()) {
            return null;
        }
        return navigationItems.get(currentIndex);
    }

    /**
     * The fragment of the tab at index, or null (no such tab, or its handler has no fragment).
     */
    public Fragment at(int index) {
        if (index < 0 || index >= navigationItems.size()) {
            return null;
        }
        NavigationItem item = navigationItems.get(index);
        NavigationHandler handler = (item != null) ? item.navigationHandler : null;
        return (handler != null) ? handler.getFragment() : null;
    }

    /**
     * Replaces the tabs and selects selectedIndex (the first tab when it is out of range). Tab
     * fragments of earlier items (or restored after recreation) are removed from the container.
     */
    public void setNavigationItems(List<NavigationItem> items, int selectedIndex) {
        if (activity == null) {
            return;
        }
        navigationItems.clear();
        if (items != null) {
            navigationItems.addAll(items);
        }
        // Reset so that the selectTab below never takes its early return for an index equal to the
        // old one.
        currentIndex = -1;
        rebuildMenu();

        // Fragments the new tabs use stay in the container. Any other fragment there, whether from
        // old tabs or restored after recreation, is removed.
        Set<Fragment> tabFragments = new HashSet<>();
        for (int i = 0; i < navigationItems.size(); i++) {
            Fragment fragment = at(i);
            if (fragment != null) {
                tabFragments.add(fragment);
            }
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment.getId() == containerId && !tabFragments.contains(fragment)) {
                transaction.remove(fragment);
            }
        }
        // Committed now, before selectTab reads isAdded and isHidden. Allowing state loss lets
        // this run after the state has been saved.
        transaction.commitNowAllowingStateLoss();

        // With no tabs, the menu stays empty and currentIndex stays -1.
        if (navigationItems.isEmpty()) {
            return;
        }
        selectTab((selectedIndex >= 0 && selectedIndex < navigationItems.size()) ? selectedIndex : 0);
    }

    /**
     * Shows the tab at index: its fragment is added (or shown again) and the others are hidden;
     * the bar's checked item and the activity's top bar follow.
     */
    public void selectTab(int index) {
        if (activity == null || index < 0 || index >= navigationItems.size()) {
            return;
        }
        Fragment selected = at(index);
        // Reselecting the current tab does nothing only when its fragment is already visible or it
        // has none. A hidden or removed fragment is shown again.
        if (index == currentIndex && (selected == null || (selected.isAdded() && !selected.isHidden()))) {
            return;
        }

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < navigationItems.size(); i++) {
            Fragment fragment = at(i);
            // Only added, visible fragments are hidden. A tab's fragment is first added when that
            // tab is selected.
            if (fragment != null && fragment != selected && fragment.isAdded() && !fragment.isHidden()) {
                transaction.hide(fragment);
            }
        }
        if (selected != null) {
            if (!selected.isAdded()) {
                // The tag is "tab_" plus the index, e.g. "tab_2" for the third tab.
                transaction.add(containerId, selected, TAG_PREFIX + index);
            } else {
                transaction.show(selected);
            }
        }
        // Committed at once, so currentIndex, the checked item and the top bar follow the fragment
        // actually shown.
        transaction.commitNowAllowingStateLoss();
        currentIndex = index;

        if (bottomNavigationView != null) {
            // The id equals the index. A tab beyond the bar's maximum has no menu item, so nothing
            // is checked for it.
            MenuItem menuItem = bottomNavigationView.getMenu().findItem(index);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).updateTopBarLayout();
        }
    }

    /**
     * Called when the main screen really goes away: the bar stops reporting selections and the
     * tabs are dropped.
     */
    public void destroy() {
        // The listener is cleared first so that a late selection cannot reach the dropped tabs.
        if (bottomNavigationView != null) {
            bottomNavigationView.setOnItemSelectedListener(null);
        }
        navigationItems.clear();
        currentIndex = -1;
        bottomNavigationView = null;
        // With the activity gone, setNavigationItems and selectTab return at once from now on.
        activity = null;
    }

    // One menu item per tab (as many as the bar can hold), id and order = tab index.
    private void rebuildMenu() {
        if (bottomNavigationView == null) {
            return;
        }
        Menu menu = bottomNavigationView.getMenu();
        menu.clear();
        // Tabs past getMaxItemCount get no menu item. For example, with 7 items and a maximum of
        // 5, tabs 5 and 6 can only be selected from code.
        int count = Math.min(navigationItems.size(), bottomNavigationView.getMaxItemCount());
        for (int i = 0; i < count; i++) {
            NavigationItem item = navigationItems.get(i);
            // A tab without a title keeps its slot but has no label.
            String title = (item != null && item.title != null) ? item.title : "";
            menu.add(Menu.NONE, i, i, title);
        }
    }
}
