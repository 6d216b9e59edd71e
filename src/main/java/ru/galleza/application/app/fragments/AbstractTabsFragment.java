/*
 * Subclasses call initTabs from onCreateView with their tab views, and each view is tagged with
 * its index. A tap, or the first call, shows that tab: the other tabs are faded and the
 * container's child fragment is replaced with a new one from createTab.
 */
package ru.galleza.application.app.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the tab roots that switch child screens with a row of tab views: the shown tab is
 * highlighted and its screen replaces the one in the container.
 */
public abstract class AbstractTabsFragment extends AbstractAppFragment {

    private View[] tabs;
    private int current;

    /** Sets up the tab views, in order, and shows the current tab's screen. */
    protected void initTabs(View... tabViews) {
        tabs = tabViews;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View tab) {
                // The tag holds the index set in initTabs. onTabClicked runs only for taps, not
                // for the first display.
                showTab((Integer) tab.getTag());
                onTabClicked(current);
            }
        };
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTag(i);
            tabs[i].setOnClickListener(listener);
        }
        showTab(current);
    }

    protected abstract int getContainerId();

    protected abstract Fragment createTab(int index);

    /** Called after a tap has shown the tab. */
    protected void onTabClicked(int index) {
    }

    private void showTab(int index) {
        // A view rebuilt on the same instance reopens the last tab, while a new instance starts at
        // 0.
        current = index;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setAlpha(i == index ? 1f : 0.5f);
        }
        // Each switch builds a fresh child, so the tab's earlier state is not kept.
        // commitAllowingStateLoss still lets a tap switch tabs after the state has been saved.
        getChildFragmentManager().beginTransaction()
                .replace(getContainerId(), createTab(index))
                .commitAllowingStateLoss();
    }
}
