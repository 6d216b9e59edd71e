/*
 * Runs a form for ordering a home doctor visit: patient details, address, district, visit date and
 * a basket of tests, with live cost totals, and posts the finished order on the inherited event
 * bus. onCreateView binds the views and builds the district list and date pickers. onResume
 * restores a saved draft from the user data manager, fills gaps from the profile, reloads basket
 * tests and recalculates prices, and onStop writes the draft back. Replies arrive through the
 * subscriber methods: basket tests through onBucket, the send result through onSendRequest, and
 * failures through the error handlers, each of which closes the progress dialog and re-enables the
 * send button.
 */
package ru.galleza.application.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.kyleduo.switchbutton.SwitchButton;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.CallDoctorChooseAddressActivity;
import ru.galleza.application.app.activities.OrderHistoryActivity;
import ru.galleza.application.app.activities.RequestsConditionsActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.customviews.SpinnerHintAdpater;
import ru.galleza.application.customviews.validate.Validatable;
import ru.galleza.application.customviews.validate.ValidateEditText;
import ru.galleza.application.customviews.validate.ValidateTextView;
import ru.galleza.application.model.DoctorOrder;
import ru.galleza.application.model.OrderHistory;
import ru.galleza.application.model.TestPrice;
import ru.galleza.application.model.api.CityVndInfo;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.model.api.VndInfo;
import ru.galleza.application.services.TestBucketService;
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.NetworkUnavailableEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.GetAddingsEvent;
import ru.galleza.application.services.http.events.request.OnGetTestsEvent;
import ru.galleza.application.services.http.events.request.SendDoctorRequestEvent;
import ru.galleza.application.services.http.events.respond.AfterGetTestsEvent;
import ru.galleza.application.services.http.events.respond.AfterSendRequestEvent;
import ru.galleza.application.services.http.events.respond.OnUserProfileSaved;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.CopyStreamUtils;
import ru.galleza.application.utils.DateUtils;
import ru.galleza.application.utils.PricesUtil;
import ru.galleza.application.utils.Settings;

public class CallDoctorFragment extends AbstractAppFragment {
    public static final int YEAR_OFFSET = 20;
    /**
     * Number of months past the current month that the visit date picker allows, applied to
     * maxDate in onCreateView.
     */
    public static final int MAX_MONTH_NUMB = 3;
    private ValidateEditText firstName,
            lastName,
            secondName,
            birhdayDate,
            phone,
            street,
            driveDateText;
    private ValidateTextView districtSignal,
            complains,
            validateDriveDate;
    private EditText email,
            comments;
    private RelativeLayout mainLayout;
    private ImageView birthdayBtn;
    /**
     * Both dates stay null until picked or restored from a draft; validateDriveDate passes only
     * once driveDate is set, and both are sent and saved as they are.
     */
    private Date bithdate, driveDate;
    private TextView specialistDriveCost,
            totalTestCost,
            totalCost,
            city;
    private LinearLayout listOfBucketTest;
    private SwitchButton complainsAgreeBtn,
            emailAgreBtn;
    private View requestBtn;
    private EditText txtDay, txtMonth, txtYear, txtDriveDay, txtDriveMonth, txtDriveYear;
    /**
     * Null means no basket reply has been shown; the price methods treat null as zero cost, and
     * validate treats null or empty as having no tests.
     */
    private ArrayList<TestPrice> bucketTests = null;
    private SpinnerHintAdpater districtsAdapter;
    private AppCompatSpinner districts;
    /**
     * These flags mirror the two switches and are what validate, request and saveOrder read, not
     * the switch views.
     */
    private boolean complainsAgree = false,
            emailSends = false;
    private DoctorOrder order = null;
    /**
     * Set by loadVndInfo; only its first response entry is read, for districts, prices and the
     * city id.
     */
    private VndInfo vndInfo;
    private Settings settings;
    /**
     * Kept in fields so the reply and error handlers, and the success dialog's own button, can
     * close them later.
     */
    private AlertDialog progress;
    private AlertDialog success;
    private ImageView driveBtn;

    /**
     * Listeners and dialogs are stored so the same picker instances, with their date ranges, are
     * reused on every click or focus.
     */
    private CalendarDatePickerDialogFragment.OnDateSetListener bdDatePickerListener;
    private CalendarDatePickerDialogFragment bdDatePickerDialog;
    private CalendarDatePickerDialogFragment.OnDateSetListener driveDatePickerListener;
    private CalendarDatePickerDialogFragment driveDatePickerDialog;
    private static final String BIRTHDAYDATEPICKER = "BIRTHDAYDATEPICKER";
    private static final String DRIVEDATEPICKER = "DRIVEDATEPICKER";

    /**
     * Takes no arguments; each instance starts empty and gets its content from the saved draft in
     * onResume.
     */
    public static Fragment newInstance() {
        Fragment fragment = new CallDoctorFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both listeners place the picked day on Calendar.getInstance(), so the time of day is the
        // moment of picking. monthOfYear goes straight to Calendar.set, which counts months from
        // zero. They write views bound in onCreateView, which exist by the time a picker can be
        // shown.
        bdDatePickerListener = new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                bithdate = calendar.getTime();
                birhdayDate.setText(DateUtils.formatUserFriandly(bithdate));
            }
        };

        driveDatePickerListener = new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                driveDate = calendar.getTime();
                driveDateText.setText(DateUtils.formatUserFriandly(driveDate));
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.call_doctor_fr, container, false);
        listOfBucketTest = (LinearLayout) root.findViewById(R.id.list_of_tests);
        lastName = (ValidateEditText) root.findViewById(R.id.last_name);
        firstName = (ValidateEditText) root.findViewById(R.id.first_name);
        secondName = (ValidateEditText) root.findViewById(R.id.second_name);
        phone = (ValidateEditText) root.findViewById(R.id.phone);
        districtSignal = (ValidateTextView) root.findViewById(R.id.district_signal);
        email = (EditText) root.findViewById(R.id.email);
        comments = (EditText) root.findViewById(R.id.comments);
        street = (ValidateEditText) root.findViewById(R.id.street);
        birhdayDate = (ValidateEditText) root.findViewById(R.id.birthday_date);
        driveDateText = (ValidateEditText) root.findViewById(R.id.drive_date);
        validateDriveDate = (ValidateTextView) root.findViewById(R.id.signal_drive_date);

        complains = (ValidateTextView) root.findViewById(R.id.signal_conditions);
        mainLayout = (RelativeLayout) root.findViewById(R.id.main_container);
        districts = (AppCompatSpinner) root.findViewById(R.id.districts_list);
        totalCost = (TextView) root.findViewById(R.id.total_cost);
        specialistDriveCost = (TextView) root.findViewById(R.id.specialist_cost);
        totalTestCost = (TextView) root.findViewById(R.id.total_test_cost);
        city = (TextView) root.findViewById(R.id.city);
        complainsAgreeBtn = (SwitchButton) root.findViewById(R.id.aggre_conditions_btn);
        emailAgreBtn = (SwitchButton) root.findViewById(R.id.get_results_to_email);
        requestBtn = root.findViewById(R.id.request_btn);
        // complainsAgree follows the switch. Validating on check clears the conditions signal once
        // accepted; turning the switch off leaves the signal until the next validate pass.
        complainsAgreeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchButton, boolean b) {
                complainsAgree = b;

                if (complainsAgree)
                    complains.validate();
            }
        });
        // settings is created here and later read by buildCondition, loadVndInfo, initProfile and
        // request, so those only work after this view is created.
        settings = new Settings(getActivity());
        city.setText(settings.getCityName());

        // emailSends flips on every click instead of reading the switch, so it matches the switch
        // because loadOrder always sets the flag and the switch together with
        // setCheckedImmediately.
        emailAgreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emailSends)
                    emailSends = false;
                else
                    emailSends = true;
            }
        });

        root.findViewById(R.id.conditions_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The conditions page opens only once vndInfo is loaded, and its HTML text, not a
                // file path, is passed as the extra.
                if (vndInfo != null) {
                    Intent intent = new Intent(getActivity(), RequestsConditionsActivity.class);
                    intent.putExtra("conditions", buildCondition());
                    startActivity(intent);
                }
            }
        });

        root.findViewById(R.id.history_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), OrderHistoryActivity.class);
                startActivity(intent);
            }
        });

        // Shared by the map button and the street field. search_mode is true only when the street
        // field fires it, and a saved draft address is passed as the starting query.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CallDoctorChooseAddressActivity.class);
                intent.putExtra("search_mode", (view.getId() == R.id.street));
                DoctorOrder order = GallezaApp.getUserDataManager().getOrder();
                if (order != null)
                    intent.putExtra("default_search_value", order.getAddress());

                startActivity(intent);
            }
        };

        root.findViewById(R.id.map_btn).setOnClickListener(listener);
        // Returning true consumes every touch, so the street field never gets a cursor or keyboard
        // from touch; only the finger lift opens the address screen.
        street.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    listener.onClick(view);
                }
                return true;
            }
        });

        // Pushes the test catalogue onto the current tab's stack, and the cast requires
        // MainActivity as host. Tests added there reach this form when onResume calls
        // loadBucketItems.
        root.findViewById(R.id.choose_tests_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = ViewTestsAndPricesBaseFragment.newInstance(true);
                ((MainActivity) getActivity()).getTabsStackManager().pushFragmentToTab(fragment);
            }
        });

        // request validates and posts if it can; the keyboard is hidden in both cases.
        requestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                request();
                hideKeyboard(view);
            }
        });
        // Click and focus both open the same picker, so tapping the field, tapping its icon, or
        // moving focus into it all show the dialog.
        birhdayDate.setOnClickListener(onDateClick);
        birhdayDate.setOnFocusChangeListener(onDateFocusChange);
        birthdayBtn = (ImageView) root.findViewById(R.id.birthday_btn);
        birthdayBtn.setOnClickListener(onDateClick);

        driveDateText.setOnClickListener(onDateDriveClick);
        driveDateText.setOnFocusChangeListener(onDateDriveFocusChange);
        driveBtn = (ImageView) root.findViewById(R.id.drive_btn);
        driveBtn.setOnClickListener(onDateDriveClick);
        // Must run before onResume, because loadOrder looks up the saved district in the adapter
        // built here and calculateDrivePrice reads vndInfo.
        loadVndInfo();

        // minDay holds today. The birthday picker has no lower bound and today as its upper bound,
        // and opens on today's month and day one year back, so on day D of month M it opens at day
        // D of month M of the previous year.
        Calendar calendar = GregorianCalendar.getInstance();
        Calendar minDate = GregorianCalendar.getInstance();
        minDate.add(Calendar.YEAR, -1);
        int minYear = minDate.get(Calendar.YEAR);

        MonthAdapter.CalendarDay minDay = new MonthAdapter.CalendarDay(calendar);
        bdDatePickerDialog = new CalendarDatePickerDialogFragment()
                .setOnDateSetListener(bdDatePickerListener)
                .setFirstDayOfWeek(Calendar.MONDAY)
                .setPreselectedDate(minYear, calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))
                .setDateRange(null, minDay)
                .setThemeCustom(R.style.DatePickerDialogStyle);

        // The visit window runs from today to MAX_MONTH_NUMB months ahead on the same day.
        // maxMonth / 12 is zero for any month 0 to 11, and the year change comes from Calendar's
        // lenient month field: in month 10, 10 + 3 = 13 rolls over to month 1 of next year.
        Calendar maxDate = GregorianCalendar.getInstance();
        int maxMonth = maxDate.get(Calendar.MONTH);
        maxDate.set(Calendar.YEAR, maxDate.get(Calendar.YEAR) + maxMonth / 12);
        maxDate.set(Calendar.MONTH, maxMonth + MAX_MONTH_NUMB);

        MonthAdapter.CalendarDay maxDay = new MonthAdapter.CalendarDay(maxDate);

        driveDatePickerDialog = new CalendarDatePickerDialogFragment()
                .setOnDateSetListener(driveDatePickerListener)
                .setFirstDayOfWeek(Calendar.MONDAY)
                .setPreselectedDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))
                .setDateRange(minDay, maxDay)
                .setThemeCustom(R.style.DatePickerDialogStyle);

        // These three validators check state that no text view holds: a visit date picked, the
        // conditions accepted, and a spinner position past the hint at 0.
        validateDriveDate.setOnValidate(new Validatable.IOnValidate() {
            @Override
            public boolean validate() {
                return driveDate != null;
            }
        });

        complains.setOnValidate(new Validatable.IOnValidate() {
            @Override
            public boolean validate() {
                return complainsAgree;
            }
        });

        districtSignal.setOnValidate(new Validatable.IOnValidate() {
            @Override
            public boolean validate() {
                return districts.getSelectedItemPosition() > 0;
            }
        });

        // Run here as well as in onResume so profile values appear as soon as the view exists; it
        // only fills empty fields, so running it twice adds nothing.
        initProfile();
        return root;
    }

    /**
     * Reads the conditions HTML from assets: the city page first, the default page if the city
     * page fails to open, and an empty string if both fail or reading fails. For city id 7 it
     * tries vnd_pages/city_7.html, then vnd_pages/default.html, and decodes the bytes as UTF-8.
     */
    private String buildCondition() {
        String fileName = buildFName(settings.getCityId());
        String defFile = buildDefaultName();
        InputStream in = null;
        // Catching Throwable here sends any failure to open the city page, not only IOException,
        // to the default page.
        try {
            in = getActivity().getAssets().open(fileName);
        } catch (Throwable t) {
            try {
                in = getActivity().getAssets().open(defFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (in != null) {
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                CopyStreamUtils.copy(in, bo);
                bo.flush();
                byte[] bytes = bo.toByteArray();
                return new String(bytes, 0, bytes.length, Charset.forName("UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private String buildFName(int cityId) {
        return "vnd_pages/city_" + cityId + ".html";
    }

    private String buildDefaultName() {
        return "vnd_pages/default.html";
    }


    /**
     * Fills first and last name from the stored profile and the email from the login, each only
     * when its field is empty, so typed or draft values win. This is why onResume calls it after
     * loadOrder.
     */
    private void initProfile() {
        ProfileInfo user = settings.getUserProfile();
        if (user != null) {
            String name = user.getFirstName();
            String sName = user.getLastName();

            if (name != null && firstName.getText().toString().isEmpty())
                firstName.setText(name);

            if (sName != null && lastName.getText().toString().isEmpty())
                lastName.setText(sName);
        }

        String login = userDataManager.getLogin();
        // A login counts as an email only if it contains '@'; any other login leaves the email
        // field alone.
        if (login == null || !login.contains("@")) {
            login = null;
        }

        if (login != null && email.getText().toString().isEmpty())
            email.setText(login);
    }

    /**
     * Order matters: the draft first, then the profile fills gaps, then the basket reload, then
     * totals from what is known now. onBucket recalculates again once the tests arrive.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadOrder();
        initProfile();
        loadBucketItems();
        calculateAllPrices();
    }

    /**
     * A non-empty basket is sent as a request, and its tests come back through onBucket, which
     * redraws the list.
     */
    private void loadBucketItems() {
        TestBucketService bucket = GallezaApp.getBucketService();
        if (bucket.getItems() != null && bucket.getItems().size() > 0) {
            OnGetTestsEvent event = new OnGetTestsEvent(12, bucket.getItems().toArray());
            eventBus.post(event);
        } else {
            // With an empty bucket no event is posted and no onBucket follows, so the list is
            // cleared here. The extra fees (TBS addings) are loaded now, while no bucket query
            // runs beside this one: on the first open and after a send.
            bucketTests = null;
            listOfBucketTest.removeAllViews();
            eventBus.post(new GetAddingsEvent());
        }
    }

    /**
     * Builds the districts from the first city entry. Position 0 is an empty hint and position i
     * maps to prices.get(i - 1); every price lookup and district title in this fragment uses that
     * offset. If response is null or empty the adapter stays null, and calculateDrivePrice then
     * returns 0.
     */
    public void loadVndInfo() {
        vndInfo = settings.getVndInfo();
        if (vndInfo.response != null && vndInfo.response.size() > 0) {
            CityVndInfo info = vndInfo.response.get(0);
            ArrayList<SpinnerHintAdpater.SpinnerHintItem> districtsList = new ArrayList<>();
            districtsList.add(new SpinnerHintAdpater.SpinnerHintItem("", SpinnerHintAdpater.SpinnerHintItem.TYPE.HINT));

            for (CityVndInfo.DistrictInfo districtInfo : info.prices) {
                districtsList.add(new SpinnerHintAdpater.SpinnerHintItem(districtInfo.title, SpinnerHintAdpater.SpinnerHintItem.TYPE.NORMAL));
            }

            districtsAdapter = new SpinnerHintAdpater(getActivity(), R.layout.spinner_item, districtsList);
            districtsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            districts.setAdapter(districtsAdapter);
            if (info.prices.size() > 0) {
                // Shows the first district's price as a starting figure; calculateAllPrices
                // replaces it with the price of the selected district, or 0 for the hint.
                specialistDriveCost.setText(PricesUtil.convertPriceToStringWithCurrencies(info.prices.get(0).normalPrice));
            }

            // Every selection recomputes totals. Picking a real district revalidates the signal so
            // an earlier error clears; picking the hint leaves the signal as it was.
            districts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    calculateAllPrices();
                    if (i != 0)
                        districtSignal.validate();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Replaces both the row views and bucketTests with the reply, one row per test, and tags each
     * remove button with its test id so the shared handler below knows which test to drop.
     */
    @Subscribe
    public void onBucket(AfterGetTestsEvent event) {
        listOfBucketTest.removeAllViews();
        this.bucketTests = event.getTests();

        for (final TestPrice testPrice : bucketTests) {
            View item = getActivity().getLayoutInflater().inflate(R.layout.bucket_test_item_view, null, false);
            TextView title = (TextView) item.findViewById(R.id.title);
            TextView code = (TextView) item.findViewById(R.id.code);
            TextView price = (TextView) item.findViewById(R.id.price);

            item.findViewById(R.id.remove_btn).setTag(testPrice.id);
            item.findViewById(R.id.remove_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removal updates three places: the bucket service, so the test stays gone on
                    // the next onResume; the local list that the prices read; and the row view.
                    Integer tag = (Integer) view.getTag();
                    GallezaApp.getBucketService().removeItem(tag);

                    TestPrice findPrice = null;
                    for (TestPrice price : bucketTests) {
                        if (price.id == tag) {
                            findPrice = price;
                            break;
                        }
                    }
                    // The row is then removed by climbing two parents from the button to the row's
                    // root and taking it out of its own parent, which depends on the button
                    // sitting two levels deep in bucket_test_item_view.
                    if (findPrice != null) {
                        bucketTests.remove(findPrice);
                    }
                    ((ViewGroup) view.getParent().getParent().getParent()).removeView((View) view.getParent().getParent());

                    calculateAllPrices();
                }
            });
            title.setText(testPrice.title);
            code.setText(testPrice.pricecode);
            price.setText(PricesUtil.convertPriceToStringWithCurrencies(testPrice.price));

            listOfBucketTest.addView(item);
        }
        calculateAllPrices();
    }

    /**
     * The tests line includes the extra fees; the grand total adds the visit cost. With tests of
     * 500 and 300, fees of 100 and a district price of 1200, the lines read 900, 1200 and 2100.
     */
    private void calculateAllPrices() {
        totalTestCost.setText(PricesUtil.convertPriceToStringWithCurrencies(calculateTestsPrice() + calculateAddingPrice()));
        specialistDriveCost.setText(PricesUtil.convertPriceToStringWithCurrencies(calculateDrivePrice()));
        totalCost.setText(PricesUtil.convertPriceToStringWithCurrencies(calculateTotalPrice()));
    }

    /**
     * Records the order id in the local history, closes the progress dialog and shows the id. It
     * then resets the form: the basket is cleared and the draft set to null, so loadOrder blanks
     * the fields, loadBucketItems clears the list and requests the fees, and the totals are
     * recomputed.
     */
    @Subscribe
    public void onSendRequest(AfterSendRequestEvent event) {
        if (event.getResult() != null) {
            OrderHistory.getHistory(getActivity()).addItem(event.getResult().id).save(getActivity());
        }

        if (progress != null)
            progress.cancel();
        showSuccessDialog(event.getResult().id);
        requestBtn.setEnabled(true);
        GallezaApp.getBucketService().clear();

        GallezaApp.getUserDataManager().setOrder(null);
        loadOrder();
        loadBucketItems();
        calculateAllPrices();

    }

    /**
     * Hides the dialog's button and shows its progress bar, so there is no button to close it; the
     * reply and error handlers cancel it through the progress field.
     */
    private void showProgressDialog() {
        View titleView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_title_view, null, false);
        View bodyView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_content_view, null, false);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        TextView title = ((TextView) titleView.findViewById(R.id.title));
        title.setText(Common.getColoredHtmlString(R.string.call_doctor_send_progress, getContext()));
        bodyView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        bodyView.findViewById(R.id.btn).setVisibility(View.GONE);

        dialog.setCustomTitle(titleView);
        dialog.setView(bodyView);
        progress = dialog.create();
        progress.show();
    }

    /**
     * The dialog is stored in success so that the button listener, created before the dialog
     * exists, can cancel it.
     */
    private void showSuccessDialog(String number) {
        View titleView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_title_view, null, false);
        View bodyView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_content_view, null, false);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        TextView title = ((TextView) titleView.findViewById(R.id.title));
        title.setText(Common.getColoredHtmlString(R.string.send_doctor_request_successful, getContext()));
        TextView message = ((TextView) bodyView.findViewById(R.id.message));
        message.setText(buildMessage(number));
        ((TextView) bodyView.findViewById(R.id.description)).setText(Common.getColoredHtmlString(R.string.vnd_ok_descr, getContext()));
        bodyView.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                success.cancel();
            }
        });

        dialog.setCustomTitle(titleView);
        dialog.setView(bodyView);
        success = dialog.create();
        success.show();

    }

    /**
     * The bold span starts after the prefix and its added space and runs to the end, so only the
     * number is bold. A 12-character prefix plus the space puts the span at 13 through the end.
     */
    private SpannableString buildMessage(String number) {
        String format = GallezaApp.getContext().getResources().getString(R.string.you_order_vnd) + " ";
        SpannableString str = new SpannableString(format + number);
        str.setSpan(new StyleSpan(Typeface.BOLD), format.length(), str.length(), 0);
        return str;
    }


    /**
     * Adds test prices as floats; a null list gives 0.
     */
    private float calculateTestsPrice() {
        float sum = 0;

        if (bucketTests != null)
            for (TestPrice price : bucketTests) {
                sum = sum + price.price;
            }

        return sum;
    }

    /**
     * The bucket service works out the extra fees for the current tests; with no list the fee is
     * 0.
     */
    private float calculateAddingPrice() {
        if (bucketTests != null)
            return GallezaApp.getBucketService().calculateAddingPrice(bucketTests);
        return 0;
    }

    /**
     * Gives 0 with no adapter or with the hint selected. Otherwise it takes the price at position
     * minus 1, strips spaces, keeps the leading digits and parses them: "1 500.00" becomes
     * "1500.00", then "1500", then 1500. A price with no leading digit leaves an empty string,
     * which Integer.valueOf rejects with NumberFormatException.
     */
    private int calculateDrivePrice() {
        if (districtsAdapter == null || districts.getSelectedItemPosition() == 0) {
            return 0;
        } else {
            CityVndInfo info = vndInfo.response.get(0);
            if (info.prices.size() > districts.getSelectedItemPosition() - 1)
                return Integer.valueOf(
                        formatToDigit(
                                info.prices.get(
                                        districts.getSelectedItemPosition() - 1).normalPrice.replace(" ", "")));
        }
        return 0;
    }

    /**
     * Returns the part before the first non-digit, or the whole string when all of it is digits;
     * "250abc" gives "250".
     */
    private String formatToDigit(String str) {
        char[] chars = str.toCharArray();
        int cindex = str.length();

        for (int i = 0; i < chars.length; i++) {
            boolean digit = Character.isDigit(chars[i]);
            if (!digit) {
                cindex = i;
                break;
            }
        }
        return str.substring(0, cindex);
    }


    /**
     * The same three parts that calculateAllPrices shows, summed as float.
     */
    private float calculateTotalPrice() {
        return calculateTestsPrice() + calculateDrivePrice() + calculateAddingPrice();
    }

    /**
     * Every validator runs before any return, so all invalid fields show their error state at
     * once; after that, only the first failing check in the fixed order below gets a toast.
     * Declined conditions get their toast here and stop validation before the other checks.
     */
    private boolean validate() {
        //Validate checkBox --begin--
        complains.validate();
        if (!complainsAgree) {
            String error = getString(R.string.conditions_error);
            Toast.makeText(GallezaApp.getContext(), error, Toast.LENGTH_SHORT).show();
        }
        //Validate checkBox --end--
        boolean lastNameVal = lastName.validate(),
                firstName1 = firstName.validate(),
                secondNameVal = secondName.validate(),
                phoneVal = phone.validate(),
                districtVal = districtSignal.validate(),
                birthdayVal = birhdayDate.validate(),
                driveVal = driveDateText.validate(),
                streetVal = street.validate();

        Editable emailText = email.getText();
        boolean isEmailValid = true;
        // The email is checked only when sending results by email is switched on; then an empty
        // value, or one that does not match the Android email pattern, fails.
        if (emailSends && (TextUtils.isEmpty(emailText) || !Patterns.EMAIL_ADDRESS.matcher(emailText).matches())) {
            isEmailValid = false;
        }

        if (!complainsAgree)
            return false;

        if (!lastNameVal) {
            String error = getString(R.string.enter_surname);
            Toast.makeText(GallezaApp.getContext(), error, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!firstName1) {
            String error = getString(R.string.enter_name);
            Toast.makeText(GallezaApp.getContext(), error, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!secondNameVal) {
            String error = getString(R.string.enter_secondname);
            Toast.makeText(GallezaApp.getContext(), error, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!birthdayVal) {
            String error = getString(R.string.enter_birthday);
            Toast.makeText(GallezaApp.getContext(), error, Toast.LENGTH_SHORT).show();
            return false;
        }

        // An empty phone is checked before phoneVal so an empty field gets the enter-phone message
        // and a filled but rejected one gets the incorrect-phone message.
        if (phone.getText().toString().isEmpty()) {
            String error = getString(R.string.enter_phone);
            Toast.makeText(GallezaApp.getContext(), error, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!phoneVal) {
            String error = getString(R.string.register_phone_incorrect);
            Toast.makeText(GallezaApp.getContext(), error, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!streetVal) {
            String error = getString(R.string.enter_street);
            Toast.makeText(GallezaApp.getContext(), error, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!districtVal) {
            String error = getString(R.string.enter_district);
            Toast.makeText(GallezaApp.getContext(), error, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!driveVal) {
            String error = getString(R.string.enter_drive);
            Toast.makeText(GallezaApp.getContext(), error, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!isEmailValid) {
            String error = getString(R.string.enter_correct_email);
            Toast.makeText(GallezaApp.getContext(), error, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The basket is checked last. Passing this check guarantees request a non-null list to
        // copy.
        if (bucketTests == null || bucketTests.size() == 0) {
            String error = getString(R.string.tests_error);
            if (complainsAgree)
                Toast.makeText(GallezaApp.getContext(), error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    /**
     * Sends only after validate passes. The district title uses the same position-minus-1 lookup
     * as pricing. The tests sent are a copy of the basket plus the extra-fee items the bucket
     * service reports as used, so fees go to the server as lines of their own.
     */
    private void request() {
        if (validate()) {
            Analytics.logEvent("order_vnd");
            SendDoctorRequestEvent event = new SendDoctorRequestEvent();
            event.setAddress(street.getText().toString());
            event.setCityId(String.valueOf(vndInfo.response.get(0).cityVndId));
            event.setCityName(settings.getCityName());
            event.setPhone(phone.getText().toString());
            event.setFirstName(firstName.getText().toString());
            event.setSecondName(secondName.getText().toString());
            event.setLastName(lastName.getText().toString());
            event.setRequestDate(driveDate);

            if (districtsAdapter != null && districts.getSelectedItemPosition() != 0) {
                event.setDistrict(vndInfo.response.get(0).prices.get(districts.getSelectedItemPosition() - 1).title);
            }
            event.setComments(comments.getText().toString());
            ArrayList<TestPrice> cacl = new ArrayList<>(bucketTests);
            cacl.addAll(GallezaApp.getBucketService().getUsedAddings(bucketTests));
            event.setTests(cacl);
            event.setEmail(email.getText().toString());
            event.setEmailFlag(emailSends);
            event.setBirthdate(bithdate);

            // The button stays disabled while the request is in flight. The response, error and
            // network handlers enable it again.
            requestBtn.setEnabled(false);
            eventBus.post(event);
            showProgressDialog();
        }
        // Focus moves to the main container whether or not validation passed, taking it out of any
        // input field.
        mainLayout.requestFocus();
    }

    /**
     * Called from onStop, so leaving the screen, for the address chooser or the test catalogue,
     * keeps what was entered; loadOrder restores it on return. The district is stored as its title
     * and found again by title.
     */
    private void saveOrder() {
        DoctorOrder order = new DoctorOrder();
        order.setComments(comments.getText().toString());

        if (districtsAdapter != null && districts.getSelectedItemPosition() > 0 && vndInfo != null) {
            order.setDistrict(vndInfo.response.get(0).prices.get(districts.getSelectedItemPosition() - 1).title);
        }

        order.setFirstName(firstName.getText().toString());
        order.setSecondName(secondName.getText().toString());
        order.setLastName(lastName.getText().toString());
        order.setPhone(phone.getText().toString());
        order.setBirthdate(bithdate);
        order.setEmailFlag(emailSends);
        order.setEmail(email.getText().toString());
        order.setAddress(street.getText().toString());
        order.setCityName(city.getText().toString());
        order.setComplainFlag(complainsAgree);
        order.setRequestDate(driveDate);

        GallezaApp.getUserDataManager().setOrder(order);
    }

    /**
     * With no draft every field and both flags are cleared. With a draft, only non-null values
     * overwrite fields, so a field whose saved value is null keeps its current text; the flags and
     * switches are always set from the draft.
     */
    public void loadOrder() {
        this.order = GallezaApp.getUserDataManager().getOrder();

        if (order == null) {
            comments.setText("");
            email.setText("");
            phone.setText("");
            emailSends = false;
            emailAgreBtn.setCheckedImmediately(this.emailSends);
            complainsAgree = false;
            complainsAgreeBtn.setCheckedImmediately(complainsAgree);
            street.setText("");
            firstName.setText("");
            secondName.setText("");
            lastName.setText("");
            bithdate = null;
            birhdayDate.setText("");
            driveDate = null;
            driveDateText.setText("");

            return;
        }

        if (order.getComments() != null)
            this.comments.setText(order.getComments());
        if (order.getEmail() != null)
            this.email.setText(order.getEmail());
        if (order.getPhone() != null)
            this.phone.setText(order.getPhone());
        this.emailSends = order.isEmailFlag();
        emailAgreBtn.setCheckedImmediately(this.emailSends);
        complainsAgree = order.isComplainFlag();
        complainsAgreeBtn.setCheckedImmediately(complainsAgree);
        if (order.getDistrict() != null) {
            // The district is matched by title from index 1 to skip the hint. With no adapter the
            // spinner count is 0 and the loop does not run.
            for (int i = 1; i < districts.getCount(); i++) {
                if (districtsAdapter.getItem(i).toString().equals(order.getDistrict())) {
                    districts.setSelection(i);
                    break;
                }
            }
        }

        if (order.getAddress() != null)
            street.setText(order.getAddress());

        if (order.getFirstName() != null)
            firstName.setText(order.getFirstName());

        if (order.getSecondName() != null)
            secondName.setText(order.getSecondName());

        if (order.getLastName() != null)
            lastName.setText(order.getLastName());
        if (order.getBirthdate() != null) {
            bithdate = order.getBirthdate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bithdate);
            birhdayDate.setText(DateUtils.formatUserFriandly(bithdate));
        }

        if (order.getRequestDate() != null) {
            driveDate = order.getRequestDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(driveDate);
            driveDateText.setText(DateUtils.formatUserFriandly(driveDate));
        }
    }

    /**
     * Saving here, after super.onStop, runs each time the fragment stops, while its views still
     * hold the entered text.
     */
    @Override
    public void onStop() {
        super.onStop();
        saveOrder();
    }

    /**
     * Any request failure closes the progress dialog and re-enables the send button; only the
     * doctor request code also shows an error toast.
     */
    @Subscribe
    public void onRetrofitError(RetrofitErrorEvent event) {
        if (progress != null)
            progress.cancel();
        requestBtn.setEnabled(true);
        // SEND_DOCTOR_REQUEST: request code of the doctor request
        switch ((int) event.getRequestEvent().getRequestCode()) {
            case RequestCodesConstants.SEND_DOCTOR_REQUEST: {
                String errorMsg = getString(R.string.send_doctor_request_error);
                Toast.makeText(GallezaApp.getContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
            break;
        }
    }

    /**
     * A saved profile arriving later fills empty name and email fields through the same rules as
     * initProfile.
     */
    @Subscribe
    public void onUserProfileLoaded(OnUserProfileSaved event) {
        initProfile();
    }

    /**
     * API errors get the same handling as transport errors: dialog closed, button enabled, toast
     * only for the doctor request.
     */
    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent event) {
        if (progress != null)
            progress.cancel();
        requestBtn.setEnabled(true);

        switch ((int) event.getParentEvent().getRequestCode()) {
            case RequestCodesConstants.SEND_DOCTOR_REQUEST: {
                String errorMsg = getString(R.string.send_doctor_request_error);
                Toast.makeText(GallezaApp.getContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
            break;
        }
    }

    /**
     * No network closes the dialog and re-enables the button without a message of its own here.
     */
    @Subscribe
    public void onNetworkUnavailable(NetworkUnavailableEvent event) {
        if (progress != null)
            progress.cancel();
        requestBtn.setEnabled(true);
    }


    /**
     * The string tag names the picker in the activity's fragment manager when shown; the same
     * dialog instance is shown each time.
     */
    private View.OnClickListener onDateClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            bdDatePickerDialog.show(getActivity().getSupportFragmentManager(), BIRTHDAYDATEPICKER);
        }
    };

    private View.OnFocusChangeListener onDateFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (b)
                bdDatePickerDialog.show(getActivity().getSupportFragmentManager(), BIRTHDAYDATEPICKER);
        }
    };

    private View.OnClickListener onDateDriveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            driveDatePickerDialog.show(getActivity().getSupportFragmentManager(), DRIVEDATEPICKER);
        }
    };

    private View.OnFocusChangeListener onDateDriveFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (b)
                driveDatePickerDialog.show(getActivity().getSupportFragmentManager(), DRIVEDATEPICKER);
        }
    };

    /**
     * Clears focus from the focused view first, then hides the soft keyboard with the clicked
     * view's window token.
     */
    private void hideKeyboard(View view) {
        View v = getActivity().getCurrentFocus();
        if (v != null)
            v.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
