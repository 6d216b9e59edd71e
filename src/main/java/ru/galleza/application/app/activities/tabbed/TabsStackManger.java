/*
 * Keeps a separate list of fragments for each AppSection and shows one fragment at a time in the
 * R.id.simple_fragment container, normally the last entry of the current section's list. initStack
 * must run before the push, pop and switch methods, because they read the per-section map it
 * builds. Pushing appends and shows the new fragment, popping drops the top and shows the one
 * beneath, and switchToTab defers tabSwitch through Scheduller and a Handler. Each completed push,
 * pop or switch reports to the IStackChanged callback with its Mode. Transactions are committed
 * allowing state loss and are skipped once the activity is finishing or destroyed.
 */
package ru.galleza.application.app.activities.tabbed;

import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.utils.Scheduller;

public class TabsStackManger {
    /**
     * Only stored and read back through setFirstTabInSection and getFirstTabInSection; initStack
     * resets it to 0.
     */
    private int firstTab;
    private AppSection currentTab;
    private IStackChanged stackChangedCallback;
    /**
     * One list per section, with the last element being that section's visible fragment; it stays
     * null until initStack runs.
     */
    private Map<AppSection, List<Fragment>> myBackStack;
    private BaseActivity activity;
    private Scheduller scheduller;

    /**
     * Leaves the stack map null, so initStack has to be called before any stack operation.
     */
    public TabsStackManger(BaseActivity activity, IStackChanged stackChangedCallback) {
        this.activity = activity;
        this.stackChangedCallback = stackChangedCallback;
        scheduller = new Scheduller();
    }

    /**
     * Starts on Inzs with an empty list for every section; calling it again discards all existing
     * stacks.
     */
    public void initStack() {
        firstTab = 0;
        currentTab = AppSection.Inzs;
        myBackStack = new HashMap<AppSection, List<Fragment>>();
        for (AppSection section : AppSection.values()) {
            myBackStack.put(section, new ArrayList<Fragment>());
        }
    }

    public int getCurrentTabIndex() {
        return currentTab.getIndex();
    }

    /**
     * Only empties the lists, so the fragment on screen stays and no callback fires.
     */
    public void dropStackForAll() {
        if (myBackStack != null) {
            for (AppSection section : AppSection.values()) {
                dropStackFromTab(section);
            }
        }
    }

    public void dropStackFromTab(AppSection tab) {
        List<Fragment> stack = myBackStack.get(tab);
        if (stack == null) {
            return;
        }
        stack.clear();
    }

    public int getFirstTabInSection() {
        return firstTab;
    }

    public AppSection getCurrentSection() {
        return currentTab;
    }

    /**
     * Throws NullPointerException if called before initStack.
     */
    public int getCurrentSectionStackSize() {
        return myBackStack.get(currentTab).size();
    }

    /**
     * Changes only the section marker, without replacing the shown fragment or notifying the
     * callback.
     */
    public void setCurrentSection(AppSection newTab) {
        currentTab = newTab;
        //запоминаем последний выбраннай пользователем таб
        GallezaApp.getUserDataManager().setCurrentTab(currentTab);
    }

    public void setFirstTabInSection(int tab) {
        firstTab = tab;
    }

    public List<Fragment> getCurrentSectionStack() {
        return myBackStack.get(currentTab);
    }

    /**
     * The fragment is added to the current section's list before the transaction commits, so the
     * list and the container agree when the Push callback fires.
     */
    public void pushFragmentToTab(Fragment fragment) {

        if (isFinishedOrDestroyed()) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        myBackStack.get(currentTab).add(fragment);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.simple_fragment, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();
        // An IllegalStateException from popBackStack is swallowed so that the Push callback still
        // runs.
        try {
            fm.popBackStack();

        } catch (IllegalStateException e) {

        }
        stackChangedCallback.onStackChanged(IStackChanged.Mode.Push, currentTab, fragment);
    }

    /**
     * Keeps a section's root fragment: a stack of one is left untouched and false is returned.
     */
    public boolean popFragmentFromTab() {
        return popFragmentFromTab(false);
    }

    /**
     * Clears the whole current section and takes its root fragment out of the container, leaving
     * the container empty. It returns true with no callback when the stack is empty or missing,
     * and false if the activity is finishing. Any Throwable fires Pop with null and returns false,
     * even though the list has already been cleared.
     */
    public boolean popAllFromTabForced() {

        if (isFinishedOrDestroyed()) return false;

        List<Fragment> currStack = myBackStack.get(currentTab);
        if (currStack == null || currStack.size() == 0) {
            return true;
        }

        // The root is saved before clear() because it is still needed for the replace and remove
        // that follow.
        Fragment lastFragment = currStack.get(0);
        currStack.clear();
        try {

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            if (transaction != null) {
                transaction.replace(R.id.simple_fragment, lastFragment);
                transaction.remove(lastFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commitAllowingStateLoss();
            }
            activity.getSupportFragmentManager().popBackStack();

        } catch (Throwable ex) {
            stackChangedCallback.onStackChanged(IStackChanged.Mode.Pop, currentTab, null);
            return false;
        }
        stackChangedCallback.onStackChanged(IStackChanged.Mode.Pop, currentTab, null);
        return true;
    }

    /**
     * isDestroyed exists only from API 17, so older devices fall back to isFinishing alone.
     */
    private boolean isFinishedOrDestroyed() {

        boolean isFinishedOrDestroyed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // In version 17+(Jelly Bean) activity has a lifecycle state "destroyed"
            isFinishedOrDestroyed = activity.isFinishing() || activity.isDestroyed();
        } else {
            // In 16(Jelly Bean) activity doesn't have even method "isDestroyed"
            isFinishedOrDestroyed = activity.isFinishing();
        }
        return isFinishedOrDestroyed;
    }

    /**
     * Example: with [A,B,C], C is dropped, B is shown, Pop is reported with B, and the method
     * returns true. With [A] and ignoreTabSize false, nothing changes and it returns false. With
     * [A] and true, A is removed from the container, Pop is reported with null, and it returns
     * true. An empty stack returns false.
     */
    public boolean popFragmentFromTab(boolean ignoreTabSize) {

        if (isFinishedOrDestroyed()) return false;

        List<Fragment> currStack = myBackStack.get(currentTab);
        if (currStack.size() <= 1) {
            if (ignoreTabSize && currStack.size() == 1) {

                try {

                    Fragment rootInTab = currStack.get(0);
                    currStack.remove(0);

                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

                    if (transaction != null) {
                        transaction.remove(rootInTab);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.commitAllowingStateLoss();
                    }

                } catch (Exception ex) {
                    stackChangedCallback.onStackChanged(IStackChanged.Mode.Pop, currentTab, null);
                    return false;
                }

                stackChangedCallback.onStackChanged(IStackChanged.Mode.Pop, currentTab, null);
                return true;
            }

            return false;
        }

        // The fragment to show is read before the top entry is removed; the list holds at least
        // two entries here.
        Fragment previous = currStack.get(currStack.size() - 2);
        if (currStack.size() > 0) {
            currStack.remove(currStack.size() - 1);
        }

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.simple_fragment, previous);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();
        try {
            activity.getSupportFragmentManager().popBackStack();
        } catch (IllegalStateException e) {

        }
        stackChangedCallback.onStackChanged(IStackChanged.Mode.Pop, currentTab, previous);
        return true;
    }

    /**
     * The target is captured as final, and tabSwitch re-checks the activity state when it finally
     * runs. The Handler binds to the calling thread's Looper.
     */
    public void switchToTab(final AppSection tab) {

        final Handler handler = new Handler();
        // Switch after a short delay, posted back to this thread
        scheduller.schedulle(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tabSwitch(tab);
                    }
                });
            }
        }, 200);
    }

    /**
     * If the target section's list is empty, it returns without changing currentTab, saving
     * anything or notifying. Otherwise it shows the target's last fragment and leaves the old
     * section's list intact, so switching back restores that section's top. Example: Tests holds
     * [X,Y], so Y is shown, currentTab becomes Tests, and Switch is reported with Y.
     */
    public void tabSwitch(AppSection tab) {

        if (isFinishedOrDestroyed()) return;

        List<Fragment> list = myBackStack.get(tab);
        if (list.size() <= 0) {
            return;
        }
        Fragment lastFragment = list.get(list.size() - 1);

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.simple_fragment, lastFragment);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();
        try {
            activity.getSupportFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
        }
        // currentTab changes only after the transaction is committed, so an early return leaves
        // the previous section in place.
        currentTab = tab;

        //запоминаем последний выбраннай пользователем таб
        GallezaApp.getUserDataManager().setCurrentTab(currentTab);

        stackChangedCallback.onStackChanged(IStackChanged.Mode.Switch, currentTab, lastFragment);
    }

    /**
     * Keeps the first i entries of the current section; for example [A,B,C] with i=1 becomes [A].
     * An i outside 0..size throws IndexOutOfBoundsException. The stored list becomes a subList
     * view of the old list, and neither the screen nor the callback is touched.
     */
    public void cutStackToIndex(int i) {
        List<Fragment> list = myBackStack.get(currentTab);

        if (list != null) {
            list = list.subList(0, i);
            myBackStack.put(currentTab, list);
        }
    }
}
