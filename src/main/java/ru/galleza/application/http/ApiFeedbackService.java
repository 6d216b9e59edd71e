/*
 * Sends feedback questions to a separate feedback server whose address comes from a string
 * resource. The constructor builds the adapter, then creates the Retrofit interface from it. An
 * OnSendFeedbackEvent on the bus triggers sendQuestion. The raw response body is read as text and
 * posted back as a QuestionSentEvent.
 */
package ru.galleza.application.http;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.client.Response;
import retrofit.mime.TypedInput;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.http.events.request.OnSendFeedbackEvent;
import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.http.events.respond.QuestionSentEvent;
import ru.galleza.application.http.retrofit.IRetrofitFeedbackService;

public class ApiFeedbackService extends AbstractApiDataService {
    private final IRetrofitFeedbackService service;

    public ApiFeedbackService(Bus eBus) {
        super(eBus);
        // The super constructor has already built an adapter pointing at the feedback address, so
        // the interface can only be created after super returns.
        service = restAdapter.create(IRetrofitFeedbackService.class);
    }


    @Override
    protected void buildUrl() {
        serverAddr = GallezaApp.getContext().getResources().getString(R.string.feedback_url);
    }

    @Subscribe
    public void sendFeedBack(final OnSendFeedbackEvent event){
        // The anonymous ApiCallback posts the start event now and the stop event on completion;
        // errors follow ApiCallback's handling.
        service.sendQuestion(event.getArguments(), new ApiCallback<Response>(event) {
            @Override
            public void handleDataSet(final Response dataSet, final RequestEvent initial) {
                String out = convertToString(dataSet);
                QuestionSentEvent event = new QuestionSentEvent(initial, out);
                ApiFeedbackService.this.eventBus.post(event);
            }


        });
    }

    /**
     * Joins the body's lines with no separators, so "a\nb" becomes "ab". On a read failure it
     * prints the error and returns an empty string.
     */
    public String convertToString(Response response){
        TypedInput body = response.getBody();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(body.in()));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            return out.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
