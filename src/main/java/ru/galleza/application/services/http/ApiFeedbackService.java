/*
 * Sends feedback questions. buildUrl takes the feedback host from resources and puts it in the
 * static serverAddr, the base constructor builds the adapter and registers on the bus, and the
 * Retrofit interface is then created from that adapter. Each OnSendFeedbackEvent triggers
 * sendQuestion with the event's arguments. The raw response body is read into a string and posted
 * as QuestionSentEvent.
 */
package ru.galleza.application.services.http;

import android.content.res.Resources;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.client.Response;
import retrofit.mime.TypedInput;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.services.http.events.request.OnSendFeedbackEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.services.http.events.respond.QuestionSentEvent;
import ru.galleza.application.services.http.retrofit.IRetrofitFeedbackService;

public class ApiFeedbackService extends AbstractApiDataService {

    private final IRetrofitFeedbackService service;

    public ApiFeedbackService(Bus bus) {
        super(bus);
        // Relies on restAdapter already built by the superclass constructor against the feedback
        // address.
        service = restAdapter.create(IRetrofitFeedbackService.class);
    }

    @Override
    protected void buildUrl() {
        Resources res = GallezaApp.getContext().getResources();
        serverAddr = ApiHosts.host(res.getString(R.string.feedback_url));
    }

    @Subscribe
    public void sendFeedBack(final OnSendFeedbackEvent onSendFeedbackEvent) {
        service.sendQuestion(onSendFeedbackEvent.getArguments(),new ApiCallback<Response>(onSendFeedbackEvent) {
            @Override
            public void handleDataSet(Response response, RequestEvent initial) {
                String resp = convertToString(response);
                QuestionSentEvent questionSentEvent = new QuestionSentEvent(initial,resp);
                // Posts on this service's own eventBus field, the bus given to the constructor.
                ApiFeedbackService.this.eventBus.post(questionSentEvent);
            }
        });
    }

    public String convertToString(Response res) {
        TypedInput in = res.getBody();

        // With no body the status code is returned as text, so 204 gives "204".
        if (in == null)
            return res.getStatus() + "";

        try {

            BufferedReader r = new BufferedReader(new InputStreamReader(in.in()));

            StringBuilder total = new StringBuilder();

            String line;
            // Lines are joined without separators, so a body "a\nb" becomes "ab". A read failure
            // returns an empty string.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            return total.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

}
