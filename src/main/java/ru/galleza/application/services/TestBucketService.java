/*
 * Keeps a client-side bucket of integer item ids, per-item listeners called on add and remove, and
 * an open flag with a single listener. It subscribes on the app's bus to OnAddingsEvent and keeps
 * the latest list of extra fee items, called addings. calculateAddingPrice and getUsedAddings
 * match a list of prices against those addings through each price's comma-separated serviceList.
 * close notifies its listener and then clears both the items and the item listeners, so listeners
 * must be added again after reopening.
 */
package ru.galleza.application.services;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.model.TestPrice;
import ru.galleza.application.services.http.events.respond.OnAddingsEvent;

public class TestBucketService
{
    /**
     * Rebuilt on each OnAddingsEvent; every entry carries a uses counter that calculateAddingPrice
     * resets and refills on each call.
     */
    private List<AddingItem> addingItems;
    /**
     * Items id-s added to bucket
     */
    private Set<Integer> items;
    /**
     * Listeners for adding/removing from bucket. Item id is key. There may be several listeners for item
     */
    private HashMap<Integer, List<IOnBucketItemListener>> itemsListeners;
    /**
     * Listener for Opening/closing bucket
     */
    private IOnBucketListener onBucketListener = null;
    private boolean opened;

    public void setOnBucketListener(IOnBucketListener onBucketListener)
    {
        this.onBucketListener = onBucketListener;
    }

    /**
     * Registers on the app's bus so onAddings receives replies; until the first reply, the addings
     * list is empty and the adding price is 0.
     */
    TestBucketService() {
        addingItems = new ArrayList<>();
        items = new HashSet<>();
        itemsListeners = new HashMap<>();
        opened = false;
        GallezaApp.getEventBus().register(this);
    }

    /**
     * Each reply replaces the addings, so a repeated GetAddingsEvent does not count a fee twice.
     */
    @Subscribe
    public void onAddings(OnAddingsEvent evt) {
        // Cleared before the null check, so a reply with no addings leaves none rather than
        // keeping the old ones.
        addingItems.clear();
        if (evt.getAddings() != null) {
            for (TestPrice a : evt.getAddings()) {
                AddingItem i = new AddingItem();
                i.adding = a;
                addingItems.add(i);
            }
        }
    }

    /**
     * Charges each adding once, however many prices reference it. Example: addings id 5 at 100 and
     * id 7 at 50, with prices whose serviceList values are "5,7" and "5", give 100 + 50 = 150,
     * because the second use of 5 adds nothing. Ids match by exact string, so "5, 7" with a space
     * would not match 7.
     */
    public float calculateAddingPrice(ArrayList<TestPrice> prices) {
        float addPrice = 0;
        for (AddingItem a : addingItems) {
            // Resetting the counters stops uses left from an earlier call from suppressing the
            // charge this time.
            a.uses = 0;
        }
        for (TestPrice p : prices) {
            if ((p.serviceList != null) && (!p.serviceList.isEmpty())) {
                String[] serviceIds = p.serviceList.split(",");
                for (AddingItem a : addingItems) {
                    boolean contains = false;
                    for (int i = 0; i < serviceIds.length; i++) {
                        if (serviceIds[i].equals(String.valueOf(a.adding.id))) {
                            contains = true;
                            break;
                        }
                    }
                    if (contains) {
                        a.uses++;
                        // Only the first match adds the price; later matches just raise the count.
                        if (a.uses == 1) addPrice += a.adding.price;
                    }
                }
            }
        }
        return addPrice;
    }

    /**
     * Returns the addings referenced by any price, in first-seen order and de-duplicated by id
     * through usedIds; unlike calculateAddingPrice, it leaves the uses counters alone.
     */
    public List<TestPrice> getUsedAddings(ArrayList<TestPrice> prices) {
        List<TestPrice> addings = new ArrayList<>();
        Set<Integer> usedIds = new HashSet<>();
        for (TestPrice p : prices) {
            if ((p.serviceList != null) && (!p.serviceList.isEmpty())) {
                String[] serviceIds = p.serviceList.split(",");
                for (AddingItem a : addingItems) {
                    for (int i = 0; i < serviceIds.length; i++) {
                        if (serviceIds[i].equals(String.valueOf(a.adding.id))) {
                            if (!usedIds.contains(a.adding.id)) {
                                addings.add(a.adding);
                                usedIds.add(a.adding.id);
                            }
                            // One match is enough for this adding in this price, so the remaining
                            // ids are skipped.
                            break;
                        }
                    }
                }
            }
        }
        return addings;
    }

    /**
     * Listeners are notified even when the id was already present, because the Set.add result is
     * ignored.
     */
    public void addItem(Integer id)
    {
        items.add(id);
        notifyItemListenersAdd(id);
    }
    /**
     * Notifies listeners even when the id was not in the bucket.
     */
    public void removeItem(Integer id)
    {
        items.remove(id);
        notifyItemListenersRemove(id);
    }

    /**
     * Returns the live set, so changes made by callers affect the bucket directly.
     */
    public Set<Integer> getItems()
    {
        return items;
    }

    public boolean contained(Integer id)
    {
        return items.contains(id);
    }

    public void open()
    {
        opened = true;
        if (onBucketListener != null)
            onBucketListener.onOpen();
    }

    public boolean isOpenned()
    {
        return opened;
    }

    /**
     * onClose runs before clear, so the listener can still read the items.
     */
    public void close()
    {
        opened = false;
        if (onBucketListener != null)
            onBucketListener.onClose();

        clear();
    }

    /**
     * Drops the item listeners along with the items; the bucket listener and the addings stay.
     */
    public void clear()
    {
        itemsListeners.clear();
        items.clear();
    }

    /**
     * Removes one listener; the id keeps its possibly empty list.
     */
    public void removeOnItemListener(Integer id, IOnBucketItemListener listener)
    {
        if (itemsListeners.containsKey(id))
            itemsListeners.get(id).remove(listener);
    }

    public void removeOnItemListener(Integer id)
    {
        if (itemsListeners.containsKey(id))
            itemsListeners.remove(id);
    }

    /**
     * Registering the same listener twice for an id makes it fire twice on each add or remove.
     */
    public void addOnItemListener(Integer id, IOnBucketItemListener listener)
    {
        // There are listeners for this item. Add one more.
        if (itemsListeners.containsKey(id))
        {
            itemsListeners.get(id).add(listener);
        }
        // There are no listeners for this item. Create listener collection and add to it.
        else
        {
            List<IOnBucketItemListener> listeners = new ArrayList<>();
            listeners.add(listener);
            itemsListeners.put(id, listeners);
        }
    }

    private void notifyItemListenersAdd(Integer id)
    {
        if (itemsListeners.containsKey(id))
            for(IOnBucketItemListener listener : itemsListeners.get(id))
                listener.onAdd();
    }

    private void notifyItemListenersRemove(Integer id)
    {
        if (itemsListeners.containsKey(id))
            for(IOnBucketItemListener listener : itemsListeners.get(id))
                listener.onRemove();
    }

    public interface IOnBucketItemListener
    {
        void onAdd();

        void onRemove();
    }

    public interface IOnBucketListener
    {
        void onOpen();

        void onClose();
    }

    /**
     * Pairs an adding with its use count for the current calculation; it is non-static, so each
     * instance belongs to its service.
     */
    private class AddingItem {
        public TestPrice adding;
        public int uses;

        public AddingItem()
        {
            uses = 0;
        }
    }
}
