/*
 * Shows a form for sending a question (name, email, city, caption, category, question text), fills
 * name and email from the stored profile and login and the city from saved settings, then posts
 * the form over the fragment's event bus. The city comes back from a separate picker activity
 * through onActivityResult, and the category from a popup list that maps each row position to a
 * numeric id held in iCategory, where -1 means none chosen. A Send click copies the field text
 * into the s-fields, and sendQuestion checks connectivity and runs checkForm before sendForm posts
 * an OnSendFeedbackEvent. The subscribed result and error handlers clear the busy state later.
 * hasConnection and formValid, set in sendQuestion, are what let onQuestionSent report a response
 * only for an attempt that passed both checks.
 */
package ru.galleza.application.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.app.activities.CityPickActivity;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.OnSendFeedbackEvent;
import ru.galleza.application.services.http.events.respond.OnUserProfileSaved;
import ru.galleza.application.services.http.events.respond.QuestionSentEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.Settings;

import rx.functions.Action1;

public class SendQuestionFragment extends AbstractAppFragment {

    /**
     * Request code for the city picker; onActivityResult accepts a result only when it carries
     * this code together with RESULT_OK.
     */
    public final static int ONLY_SELECT_CITY_REQUEST_CODE = 2;
    private EditText txtName, txtEmail, txtCity, txtCaption, txtCategory, txtQuestion;
    private Button btnSend;
    private Context context;
    /**
     * Snapshot of the form text taken on each Send click, so checkForm and sendForm read the same
     * values; sName and sEmail are also filled from the profile before any click.
     */
    private String sName, sEmail, sCity, sCaption, sQuestion;
    /**
     * Id of the chosen category, or -1 for none; checkForm rejects any negative value and sendForm
     * sends it as a decimal string.
     */
    private int iCategory;
    /**
     * Written by sendQuestion and read later in onQuestionSent, which only shows a result message
     * when both are true for the latest attempt.
     */
    private boolean hasConnection, formValid;
    /**
     * Built on the first category open and reused by later opens; dismissed in onDestroyView.
     */
    private PopupWindow popupWindow;
    private RelativeLayout myLayout;
    private ProgressBar pbRequest;
    /**
     * Parallel to the label list built in showCategoriesWindow: index i holds the id of the label
     * shown at row i.
     */
    private ArrayList<Integer> arrCategoryId;
    private Settings settings;
    private String responseString;

    public static Fragment newInstance() {
        return new SendQuestionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold every id looked up below; each cast assumes the view has that type.
        View myView = inflater.inflate(R.layout.fourthfragment, container, false);

        txtName = (EditText) myView.findViewById(R.id.name);
        txtEmail = (EditText) myView.findViewById(R.id.email);
        txtCity = (EditText) myView.findViewById(R.id.city);
        txtCaption = (EditText) myView.findViewById(R.id.caption);
        txtCategory = (EditText) myView.findViewById(R.id.category);
        txtQuestion = (EditText) myView.findViewById(R.id.question);
        pbRequest = (ProgressBar) myView.findViewById(R.id.progressBar);
        btnSend = (Button) myView.findViewById(R.id.send);
        Button btnCall = (Button) myView.findViewById(R.id.call);

        myLayout = (RelativeLayout) myView.findViewById(R.id.main_container1);

        pbRequest.setVisibility(View.GONE);
        // Kept for Toasts and string lookups in later callbacks; getUserProfile reads it, so it is
        // set before that call.
        context = getActivity();
        // Runs after txtName and txtEmail are found because it writes into them.
        getUserProfile();
        setCityName();
        // Each new view starts with no category, matching the empty category field.
        iCategory = -1;


        // Both a click and gaining focus open the city picker; the chosen name returns through
        // onActivityResult under ONLY_SELECT_CITY_REQUEST_CODE.
        txtCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CityPickActivity.class);
                intent.putExtra("Purpose", "Only choose");
                startActivityForResult(intent, ONLY_SELECT_CITY_REQUEST_CODE);
            }
        });
        txtCity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent intent = new Intent(getActivity(), CityPickActivity.class);
                    intent.putExtra("Purpose", "Only choose");
                    startActivityForResult(intent, ONLY_SELECT_CITY_REQUEST_CODE);
                }
            }
        });
        // As with the city field, a click or gaining focus opens the category list; both paths go
        // through showCategoriesAsDropDown and its delay.
        txtCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btnCategory) {
                showCategoriesAsDropDown(inflater);
            }
        });
        txtCategory.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View btnCategory, boolean hasFocus) {
                if (hasFocus) {
                    showCategoriesAsDropDown(inflater);
                }
            }
        });
        // The text is copied here rather than in sendQuestion, so validation and the request both
        // see the values as they were at this click. Afterwards focus is cleared and the soft
        // keyboard is hidden using the button's window token.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sName = txtName.getText().toString();
                sEmail = txtEmail.getText().toString();
                sCity = txtCity.getText().toString();
                sCaption = txtCaption.getText().toString();
                sQuestion = txtQuestion.getText().toString();
                sendQuestion();
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        // Casts the host to BaseActivity, so the fragment needs that activity type; the call
        // button is shown only when canCallPhone returns true and is hidden otherwise.
        final BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity.canCallPhone()) {
            btnCall.setVisibility(View.VISIBLE);
            btnCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String phone = getString(R.string.question_phone);
                    // The permission request returns an rx observable; the number is dialled only
                    // when it emits true. ACTION_CALL places the call directly, then a long Toast
                    // shows the dialing text followed by the number and an analytics event is
                    // logged.
                    baseActivity.requestCallPhonePermission().subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean isGranted) {
                            if (isGranted) {
                                Intent intent = new Intent(Intent.ACTION_CALL,
                                        Uri.parse("tel:" +
                                                phone));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                Toast.makeText(context, context.getString(R.string.dialing) + phone, Toast.LENGTH_LONG).show();
                                Analytics.logDoctorCall();
                            }
                        }
                    });
                }
            });
        } else {
            btnCall.setVisibility(View.GONE);
        }
        return myView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Writes the picked name into the field; a cancelled pick or another request code leaves
        // the field as it was.
        if (requestCode == ONLY_SELECT_CITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            txtCity.setText(data.getStringExtra("City name"));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the popup anchored to txtCategory when that view is torn down.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void showMessage(String sMessage) {
        Toast.makeText(context, sMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * bLong picks LENGTH_LONG; the one-argument version above always uses LENGTH_SHORT.
     */
    private void showMessage(String sMessage, boolean bLong) {
        Toast.makeText(context, sMessage, bLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    private void setCityName() {
        // Reads the saved city name through a fresh Settings instance.
        String cityName = (new Settings(getActivity())).getCityName();
        txtCity.setText(cityName);
    }

    /**
     * Appends to both lists together, so a label's position in arrList is always the index of its
     * id in arrCategoryId.
     */
    private void addCategory(ArrayList<String> arrList, int iNum, String sCategory) {
        arrCategoryId.add(iNum);
        arrList.add(sCategory);
    }

    /**
     * Builds a new popup as wide as the category field, as tall as its content, and focusable. A
     * background drawable is set along with setOutsideTouchable, which on older Android versions
     * is needed for a tap outside to dismiss the popup.
     */
    private void showCategoriesWindow(LayoutInflater inflater) {
        View popupView = inflater.inflate(R.layout.category_list, null);
        popupWindow = new PopupWindow(
                popupView, txtCategory.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);

        // The popup is shown first and its list is filled below in the same call.
        popupWindow.showAsDropDown(txtCategory, 0, 0);

        final ArrayList<String> arrList = new ArrayList<>();
        // Rebuilt on each build, so ids always match the label list made in this call.
        arrCategoryId = new ArrayList<>();

        // Call order is display order, and the second argument is the id that gets sent. The ids
        // are not sorted: rows 0 to 3 carry ids 1, 3, 4, 5 and row 4 carries id 12.
        addCategory(arrList, 1, context.getString(R.string.category_01));
        addCategory(arrList, 3, context.getString(R.string.category_03));
        addCategory(arrList, 4, context.getString(R.string.category_04));
        addCategory(arrList, 5, context.getString(R.string.category_05));
        addCategory(arrList, 12, context.getString(R.string.category_12));
        addCategory(arrList, 13, context.getString(R.string.category_13));
        addCategory(arrList, 14, context.getString(R.string.category_14));
        addCategory(arrList, 15, context.getString(R.string.category_15));
        addCategory(arrList, 16, context.getString(R.string.category_16));
        addCategory(arrList, 17, context.getString(R.string.category_17));
        addCategory(arrList, 18, context.getString(R.string.category_18));
        addCategory(arrList, 19, context.getString(R.string.category_19));
        addCategory(arrList, 20, context.getString(R.string.category_20));
        addCategory(arrList, 21, context.getString(R.string.category_21));

        // Continuing the count, rows 0 to 13 hold ids 1, 3, 4, 5 and 12 through 21, so this entry
        // with id 6 is row 14.
        addCategory(arrList, 6, context.getString(R.string.category_06));
        addCategory(arrList, 22, context.getString(R.string.category_22));
        addCategory(arrList, 23, context.getString(R.string.category_23));
        addCategory(arrList, 24, context.getString(R.string.category_24));
        addCategory(arrList, 25, context.getString(R.string.category_25));

        addCategory(arrList, 7, context.getString(R.string.category_07));
        addCategory(arrList, 26, context.getString(R.string.category_26));
        addCategory(arrList, 27, context.getString(R.string.category_27));
        addCategory(arrList, 28, context.getString(R.string.category_28));
        addCategory(arrList, 29, context.getString(R.string.category_29));
        addCategory(arrList, 30, context.getString(R.string.category_30));
        addCategory(arrList, 31, context.getString(R.string.category_31));
        addCategory(arrList, 32, context.getString(R.string.category_32));
        addCategory(arrList, 33, context.getString(R.string.category_33));
        addCategory(arrList, 34, context.getString(R.string.category_34));
        addCategory(arrList, 35, context.getString(R.string.category_35));

        addCategory(arrList, 8, context.getString(R.string.category_08));
        addCategory(arrList, 36, context.getString(R.string.category_36));
        addCategory(arrList, 37, context.getString(R.string.category_37));
        addCategory(arrList, 38, context.getString(R.string.category_38));
        addCategory(arrList, 39, context.getString(R.string.category_39));

        addCategory(arrList, 9, context.getString(R.string.category_09));
        addCategory(arrList, 40, context.getString(R.string.category_40));
        addCategory(arrList, 41, context.getString(R.string.category_41));

        addCategory(arrList, 10, context.getString(R.string.category_10));
        addCategory(arrList, 45, context.getString(R.string.category_45));
        addCategory(arrList, 46, context.getString(R.string.category_46));
        addCategory(arrList, 47, context.getString(R.string.category_47));
        addCategory(arrList, 48, context.getString(R.string.category_48));
        addCategory(arrList, 49, context.getString(R.string.category_49));
        addCategory(arrList, 50, context.getString(R.string.category_50));
        addCategory(arrList, 51, context.getString(R.string.category_51));
        addCategory(arrList, 52, context.getString(R.string.category_52));
        addCategory(arrList, 53, context.getString(R.string.category_53));
        addCategory(arrList, 54, context.getString(R.string.category_54));
        addCategory(arrList, 60, context.getString(R.string.category_60));
        addCategory(arrList, 61, context.getString(R.string.category_61));

        addCategory(arrList, 57, context.getString(R.string.category_57));
        addCategory(arrList, 58, context.getString(R.string.category_58));
        addCategory(arrList, 59, context.getString(R.string.category_59));

        // Each label is drawn into R.id.textView inside category_list_item.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context, R.layout.category_list_item, R.id.textView, arrList
        );

        ListView listView = (ListView) popupView.findViewById(R.id.listView);
        // Assign adapter to ListView
        listView.setAdapter(adapter);
        // The tapped position indexes both lists. For example, row 14 shows category_06 and sets
        // iCategory to 6. The label is trimmed before it goes into the field, and the popup is
        // then dismissed.
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String sCategory = arrList.get(position);
                txtCategory.setText(sCategory.trim());
                iCategory = arrCategoryId.get(position);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * The first open builds the window after a 100 ms delay. Later opens show the existing window
     * again after the same delay, only when it is not already showing, so a second tap while it is
     * open does nothing. Handler() binds to the calling thread's looper, which here is the UI
     * thread of the listeners.
     */
    private void showCategoriesAsDropDown(final LayoutInflater inflater) {
        if (popupWindow == null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCategoriesWindow(inflater);
                }
            }, 100);
        } else if (!popupWindow.isShowing()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAsDropDown(txtCategory, 0, 0);
                }
            }, 100);
        }
    }

    /**
     * Only clears the busy state so the user can press Send again; no message is shown for this
     * error.
     */
    @Subscribe
    public void onRetrofitError(RetrofitErrorEvent event) {
        pbRequest.setVisibility(View.GONE);
        btnSend.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Same recovery as onRetrofitError: hides the progress bar and re-enables Send.
     */
    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent event) {
        pbRequest.setVisibility(View.GONE);
        btnSend.setEnabled(true);
    }

    /**
     * The busy state is set first. Each branch that does not send restores it at once, and a sent
     * request is restored by one of the subscribed handlers. Connectivity is checked before
     * validation, so an offline user sees only the no-connection Toast.
     */
    protected void sendQuestion() {
        pbRequest.setVisibility(View.VISIBLE);
        btnSend.setEnabled(false);
        hasConnection = Common.isConnectedToInternet(context);
        if (hasConnection) {
            formValid = checkForm();
            if (formValid) {
                sendForm();
            } else {
                pbRequest.setVisibility(View.GONE);
                btnSend.setEnabled(true);
            }
        } else {
            Toast.makeText(context, context.getString(R.string.cannot_send_question) + context.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            pbRequest.setVisibility(View.GONE);
            btnSend.setEnabled(true);
        }
        myLayout.requestFocus(); // remove focus from any EditText
    }

    @Subscribe
    public void onQuestionSent(QuestionSentEvent event) {
        pbRequest.setVisibility(View.GONE);
        btnSend.setEnabled(true);
        if (hasConnection && formValid) {
            responseString = event.getResponse();
            if (responseString == null) {
                showMessage(context.getString(R.string.question_is_not_sent) + context.getString(R.string.check_connection_or_try_again), true);
            } else if (responseString.startsWith("<h1>") || responseString.startsWith("200")) {
                showMessage(context.getString(R.string.question_has_been_sent), true);
                txtCaption.setText("");
                txtCategory.setText("");
                iCategory = -1;
                txtQuestion.setText("");
                Analytics.logDoctorAskQuestion();
            } else {
                showMessage(context.getString(R.string.question_is_not_sent) + context.getString(R.string.try_again), true);
            }
        }
    }

    /**
     * Checks run in a fixed order: name, email present, email format, city, caption, category,
     * question. The first failure shows its Toast and the rest are skipped, so an empty name with
     * a bad email reports only the name. Whitespace-only text counts as empty, and the checks use
     * trimmed copies while the s-fields stay as typed.
     */
    private boolean checkForm() {
        boolean bRet = false;
        if (sName.trim().length() == 0) {
            showMessage(context.getString(R.string.enter_your_name));
        } else {
            String email = sEmail.trim();
            if (email.length() == 0) {
                showMessage(context.getString(R.string.enter_your_email));
            } else {
                if (!Common.isValidEmailAddress(email)) {
                    showMessage(context.getString(R.string.email_is_incorrect));
                } else {
                    if (sCity.trim().length() == 0) {
                        showMessage(context.getString(R.string.enter_your_city));
                    } else {
                        if (sCaption.trim().length() == 0) {
                            showMessage(context.getString(R.string.enter_question_caption));
                        } else {
                            if (iCategory < 0) {
                                showMessage(context.getString(R.string.enter_question_category));
                            } else {
                                if (sQuestion.trim().length() == 0) {
                                    showMessage(context.getString(R.string.enter_question));
                                } else {
                                    bRet = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return bRet;
    }

    /**
     * The keys are the form field names of the receiving server, and each value is a string; the
     * category goes out as String.valueOf(iCategory), for example "6". The request is wrapped in
     * OnSendFeedbackEvent and posted on the bus, and the outcome reaches this fragment through its
     * subscribed QuestionSentEvent and error handlers.
     */
    private void sendForm() {

        Map<String, String> argsMap = new HashMap<>();
        argsMap.put("tdomf_key_1", "YOUR_TDOMF_KEY");
        argsMap.put("tdomf_form_id", "1");
        argsMap.put("redirect", "/?page_id=47#tdomf_form1");
        argsMap.put("PHONE_ID", "01");
        argsMap.put("whoami_name", sName);
        argsMap.put("whoami_email", sEmail);
        argsMap.put("customfields-tf-1-tf", sCity);
        argsMap.put("content-title-tf", sCaption);
        argsMap.put("categories", String.valueOf(iCategory));
        argsMap.put("content-text-ta", sQuestion);
        argsMap.put("q1captcha", "15");

        OnSendFeedbackEvent eventRequest = new OnSendFeedbackEvent(5L);
        eventRequest.setArguments(argsMap);

        eventBus.post(eventRequest);

    }

    /**
     * The name is built as first + " " + last when the first name is non-empty, and as the last
     * name alone otherwise: first "X", last "Y" gives "X Y", and an empty first gives "Y". The
     * login is used as the email only when it contains '@'. A null value leaves its field
     * untouched.
     */
    protected void getUserProfile() {
        // Kept in a field; this method creates the instance that is reused here.
        settings = new Settings(context);
        ProfileInfo profile = settings.getUserProfile();
        if (profile != null) {
            sName = profile.getFirstName();
            if (sName != null && !sName.isEmpty()) {
                sName = sName + " " + profile.getLastName();
            } else {
                sName = profile.getLastName();
            }
        }
        String login = userDataManager.getLogin();
        if (login != null && login.contains("@")) {
            sEmail = login;
        }
        if (sName != null) {
            txtName.setText(sName);
        }
        if (sEmail != null) {
            txtEmail.setText(sEmail);
        }
    }

    @Subscribe
    public void onUserProfileLoaded(OnUserProfileSaved event) {
        ProfileInfo profile = event.getProfile();
        if (profile != null) {
            sName = profile.getFirstName();
            if (sName != null && !sName.isEmpty()) {
                sName = sName + " " + profile.getLastName();
            } else {
                sName = profile.getLastName();
            }
        }
        String login = userDataManager.getLogin();
        if (login != null && login.contains("@")) {
            sEmail = login;
        }
        if (sName != null) {
            txtName.setText(sName);
        }
        if (sEmail != null) {
            txtEmail.setText(sEmail);
        }
    }

}
