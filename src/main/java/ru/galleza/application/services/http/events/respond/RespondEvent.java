/*
 * The base type of every response event here except OnLoyaltySavedEvent. It keeps a reference to
 * the RequestEvent that caused the response and a flag saying whether the data came from a cache.
 * Subclasses add their own payload and can reach requestEvent directly, because the field is
 * protected.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class RespondEvent
{
    private boolean loadedFromCache;

    public boolean isLoadedFromCache() {
        return loadedFromCache;
    }

    protected RequestEvent requestEvent;

    public RequestEvent getRequestEvent() {
        return requestEvent;
    }

    /**
     * Most subclasses use this constructor, so loadedFromCache is false unless a subclass calls
     * the two-argument form.
     */
    public RespondEvent(RequestEvent requestEvent)
    {
        this(requestEvent, false);
    }

    public RespondEvent(RequestEvent requestEvent, boolean loadedFromCache)
    {
        this.requestEvent = requestEvent;
        this.loadedFromCache = loadedFromCache;
    }

    /**
     * Delegates to the stored request each time it is called. A response built with a null request
     * therefore throws NullPointerException here.
     */
    public long getRequestCode() {
        return requestEvent.getRequestCode();
    }
}
