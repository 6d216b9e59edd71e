/*
 * Sets the base address for the services built on this class: buildUrl writes one fixed HTTPS host
 * into the shared serverAddr before each adapter is built.
 */
package ru.galleza.application.http;

import com.squareup.otto.Bus;

public abstract class AbstractApiGallezaService extends AbstractApiDataService {
    private static final boolean TEST_SERVER = false;

    public AbstractApiGallezaService(Bus eBus, boolean needFileLogging) {
        super(eBus, needFileLogging);
    }

    public AbstractApiGallezaService(Bus eBus) {
        super(eBus);
    }

    @Override
    protected void buildUrl() {
        serverAddr = "https://lk.medlab.example";
    }
}
