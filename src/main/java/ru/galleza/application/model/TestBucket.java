/*
 * Holds one shared selection of item ids and a catalogue of priced addings, and prices those
 * addings for a list of tests. On first use the instance registers on GallezaApp's bus and
 * requests the addings, and each OnAddingsEvent reply fills the catalogue. Changes to items notify
 * listeners registered per id, and a single bucket listener hears open and close. delete drops the
 * instance, so the next getInstance builds a new one and requests the addings again.
 */
package ru.galleza.application.model;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.services.http.events.request.GetAddingsEvent;
import ru.galleza.application.services.http.events.respond.OnAddingsEvent;

public class TestBucket {

    public interface IOnBucketListener {
        void onOpen();
        void onClose();
    }

    public interface IOnBucketItemListener {
        void onAdd();
        void onRemove();
    }

    private IOnBucketListener onBucketListener = null;

    private ArrayList<AddingItem> addingItems = new ArrayList<>();
    private static TestBucket instance = null;
    private Set<Integer> items = new HashSet<>();
    private HashMap<Integer, ArrayList<IOnBucketItemListener>> itemsListeners = new HashMap<>();
    private boolean opened = false;
    private TestBucket() {
        GallezaApp.getEventBus().register(this);
        GallezaApp.getEventBus().post(new GetAddingsEvent());
    }

    /**
     * Pairs an adding with a counter that calculateAddingPrice resets and refills on each call.
     */
    private class AddingItem {
        public TestPrice adding;
        public int uses = 0;
    }

    public void setOnBucketListener(IOnBucketListener ls) {
        onBucketListener = ls;
    }

    @Subscribe
    public void onAddings(OnAddingsEvent e) {
        // Each reply appends to the catalogue and does not replace earlier entries. A null list
        // adds nothing.
        if(e.getAddings() != null )
            for(TestPrice tp: e.getAddings() ) {
                AddingItem a = new AddingItem();
                a.adding = tp;
                addingItems.add(a);
            }
    }

    /**
     * Charges each adding's price once if any test lists its id. For example, tests with
     * serviceList "3,5" and "5", and addings 5 priced 200 and 7 priced 100, give 200. Adding 5 is
     * used twice, but only its first use counts, and adding 7 is never listed.
     */
    public int calculateAddingPrice(ArrayList<TestPrice> tests) {
        int sum = 0;
        for(AddingItem addingItem: addingItems) {addingItem.uses = 0;}
        for(TestPrice tp: tests) {
            if(tp.serviceList != null && !tp.serviceList.isEmpty()) {
                // Ids are compared as exact strings with no trimming, so "3, 5" yields " 5", which
                // matches no adding.
                String serviceIds[] = tp.serviceList.split(",");
                for (AddingItem addingItem : addingItems) {
                    boolean in = false;
                    for(String id: serviceIds) {
                        if(id.equals(String.valueOf(addingItem.adding.id))) {
                            in = true;
                            break;
                        }
                    }
                    if(in) {
                        addingItem.uses++;
                        if(addingItem.uses == 1 )
                            sum += addingItem.adding.price;
                    }
                }
            }
        }
        return sum;
    }

    /**
     * Returns each matched adding once per id, in the order first met: tests in order, then
     * catalogue order within a test.
     */
    public List<TestPrice> getUsedAddings(ArrayList<TestPrice> tests) {
        List<TestPrice> usedAddings  = new ArrayList<>();
        HashSet<Integer> idSet = new HashSet<>();
        for(TestPrice tp: tests) {
            if(tp.serviceList != null && !tp.serviceList.isEmpty()) {
                String serviceIds[] = tp.serviceList.split(",");
                for (AddingItem addingItem : addingItems) {
                    for(String id: serviceIds) {
                        if(id.equals(String.valueOf(addingItem.adding.id))) {
                            if(!idSet.contains(addingItem.adding.id))
                            {
                                usedAddings.add(addingItem.adding);
                                idSet.add(addingItem.adding.id);
                            }
                        }
                    }
                }
            }
        }
        return usedAddings;
    }

    public static TestBucket getInstance() {
        if(instance == null)
            instance = new TestBucket();
        return instance;
    }

    /**
     * Listeners for the id are notified even if the id was already present. removeItem likewise
     * notifies even when the id was absent.
     */
    public void addItem(Integer id) {
        items.add(id);
        notifyItemListenersAdd(id);

    }

    public void removeItem(Integer id) {
        items.remove(id);
        notifyItemListenersRemove(id);
    }

    /**
     * Returns the live set, so a caller's changes alter the bucket directly and notify no
     * listener.
     */
    public Set<Integer> getItems() {
        return items;
    }

    public void open() {
        opened = true;
        if(onBucketListener != null)
            onBucketListener.onOpen();
    }

    public boolean contained(Integer id) {
        return items.contains(id);
    }

    public boolean isOpenned() {return opened;}

    public void close() {
        opened = false;
        if(onBucketListener != null)
            onBucketListener.onClose();
        // clear also drops every per-id listener, so listeners must register again after close.
        clear();
    }

    public static void delete() {
        if(instance != null) {
            GallezaApp.getEventBus().unregister(instance);
            instance = null;
        }
    }

    public void clear() {
        itemsListeners.clear();
        items.clear();
    }

    public void removeOnItemListener(Integer id, IOnBucketItemListener l) {
        if(itemsListeners.containsKey(id)) {
            ArrayList<IOnBucketItemListener> ls = itemsListeners.get(id);
            // Removes only the first matching entry, so a listener added twice for an id stays
            // registered once.
            ls.remove(l);
        }
    }

    public void removeOnItemListener(Integer id) {
        if(itemsListeners.containsKey(id)) {
            itemsListeners.remove(id);
        }
    }

    public void addOnItemListener(Integer id, IOnBucketItemListener l) {
        if(itemsListeners.containsKey(id)) {
            ArrayList<IOnBucketItemListener> ls = itemsListeners.get(id);
            ls.add(l);
        } else {
            ArrayList<IOnBucketItemListener> ls = new ArrayList<>();
            ls.add(l);
            itemsListeners.put(id, ls);
        }
    }

    /**
     * The list is iterated directly, so a callback must not add or remove listeners for the same
     * id.
     */
    private void notifyItemListenersAdd(Integer id) {
        if(itemsListeners.containsKey(id)) {
            ArrayList<IOnBucketItemListener> ls = itemsListeners.get(id);
            for(IOnBucketItemListener i: ls) {
                i.onAdd();
            }
        }
    }

    private void notifyItemListenersRemove(Integer id) {
        if(itemsListeners.containsKey(id)) {
            ArrayList<IOnBucketItemListener> ls = itemsListeners.get(id);
            for(IOnBucketItemListener i: ls) {
                i.onRemove();
            }
        }
    }

}
