/*
 * Builds and wires the application's services in one place; the constructor simply calls init.
 * Creation order matters because services are passed into one another: UserDataManager feeds
 * TestPreorderService, TestPreorderService feeds PreorderService, and PreorderService feeds
 * GallezaCollectionsService. The HTTP-side services receive the given event bus. Only the user
 * data manager, the bucket and the local preorder service are exposed through getters.
 */
package ru.galleza.application.services;

import com.squareup.otto.Bus;

import ru.galleza.application.services.http.ApiFeedbackService;
import ru.galleza.application.services.http.HttpGooglePlacesService;
import ru.galleza.application.services.http.GallezaCollectionsService;
import ru.galleza.application.services.http.PreorderService;
import ru.galleza.application.services.http.UserInteractionDataService;
import ru.galleza.application.services.http.VndService;

public class ServiceCollector {

    private UserInteractionDataService dataService;
    private PreorderService preorderService;
    private TestPreorderService preorderServiceLocal;
    private UserDataManager userDataManager;
    private HttpGooglePlacesService httpGooglePlacesService;
    private GallezaCollectionsService storageService;
    private ApiFeedbackService feedbackService;
    private VndService vndService;
    private TestBucketService bucketService;

    public ServiceCollector(Bus eventBus)
    {
        init(eventBus);
    }

    /**
     * Each call replaces every service with a new instance. The bucket and local preorder services
     * register themselves on GallezaApp's bus in their constructors rather than on eventBus.
     */
    public void init(Bus eventBus)
    {
        userDataManager = new UserDataManager();

        bucketService = new TestBucketService();
        preorderServiceLocal = new TestPreorderService(userDataManager);

        dataService = new UserInteractionDataService(eventBus);
        // Needs the local preorder store created above, so that line must run first.
        preorderService = new PreorderService(eventBus, preorderServiceLocal);
        feedbackService = new ApiFeedbackService(eventBus);
        storageService = new GallezaCollectionsService(eventBus, preorderService);
        vndService = new VndService(eventBus);
        httpGooglePlacesService = new HttpGooglePlacesService(eventBus);
    }

    public UserDataManager getUserDataManager()
    {
        return userDataManager;
    }

    public TestBucketService getBucketService()
    {
        return bucketService;
    }

    public TestPreorderService getPreorderServiceLocal()
    {
        return preorderServiceLocal;
    }
}
