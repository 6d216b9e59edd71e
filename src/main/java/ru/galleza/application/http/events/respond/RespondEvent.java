package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;

/**
 * Событие, посылаемое в ответ на какое-либо сооблщение - нужно для идентификации событий данных в обработчикеам,
 * а обработчике надо использовать requestCode, приходящий с запросами, для идентификации запросов.
 */
public class RespondEvent {
    protected RequestEvent requestEvent;
    private boolean loadedFromCache;

    public boolean isLoadedFromCache() {
        return loadedFromCache;
    }

    public RequestEvent getRequestEvent() {
        return requestEvent;
    }

    /**
     * Answers built with this constructor count as not loaded from cache.
     */
    public RespondEvent(RequestEvent requestEvent) {
        this(requestEvent, false);
    }

    public RespondEvent(RequestEvent requestEvent, boolean loadedFromCache) {
        this.requestEvent = requestEvent;
        this.loadedFromCache = loadedFromCache;
    }

    /**
     * Needs a non-null request event; a null one throws NullPointerException here.
     */
    public long getRequestCode() {
        return requestEvent.getRequestCode();
    }
}
