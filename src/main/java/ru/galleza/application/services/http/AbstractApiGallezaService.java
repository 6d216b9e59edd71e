/*
 * Gives its subclasses one fixed server: buildUrl stores the result of ApiHosts.host for the base
 * address in the shared serverAddr before the adapter is built.
 */
package ru.galleza.application.services.http;

import com.squareup.otto.Bus;

public abstract class AbstractApiGallezaService extends AbstractApiDataService {

    public AbstractApiGallezaService(Bus bus, boolean dropLog) {
        super(bus, dropLog);
    }

    public AbstractApiGallezaService(Bus bus) {
        super(bus);
    }

    @Override
    protected void buildUrl() {
        serverAddr = ApiHosts.host("https://lk.medlab.example");
    }

}
