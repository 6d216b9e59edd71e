/*
 * Builds the form body for a doctor-visit request. The caller creates the event with its fixed
 * request code, fills the fields through setters, then calls getBody or getArguments; the first of
 * these calls fills the argument map through initArgs, and every later call returns or serializes
 * that same map. initArgs always adds at least the mobile flag and the fixed step keys, so the map
 * is never empty afterwards and setter calls made after the first read do not reach it.
 */
package ru.galleza.application.services.http.events.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.galleza.application.model.TestPrice;
import ru.galleza.application.services.http.RequestCodesConstants;

/**
 * Собирает данные для post-запроса заявки на вызов врача.
 */
public class SendDoctorRequestEvent extends RequestEvent {

    public static final String GALLEZA_RU_REGION = "GALLEZA_RU_REGION";

    /**
     * Field keys sent in the form; each string is used only as a map key in initArgs.
     */
    private static final String CITY = "ORDER_PROP_25";
    private static final String DISTRICT = "ORDER_PROP_21";
    private static final String ADDRESS = "ORDER_PROP_5";
    private static final String FIRST_NAME = "ORDER_PROP_18";
    private static final String LAST_NAME = "ORDER_PROP_7";
    private static final String SECOND_NAME = "ORDER_PROP_19";
    private static final String BIRTHDAY = "ORDER_PROP_26";
    private static final String REQUEST_DATE = "ORDER_PROP_17";
    private static final String PHONE = "ORDER_PROP_22";
    private static final String EMAIL = "ORDER_PROP_6";
    private static final String IS_MOBILE = "IS_MOBILE";
    private static final String RESULT_TO_EMAIL = "ORDER_PROP_24";
    private static final String COMMENTS = "ORDER_PROP_23";
    private static final String ORDER_PRICE = "ORDER_PRICE";
    /**
     * Format pattern whose %d takes the zero-based index of a test, giving keys like
     * ORDER_ITEMS[0].
     */
    private static final String ORDER_ITEMS = "ORDER_ITEMS[%d]";

    private String cityName;
    private String cityId;
    private String district;
    private String address;
    private String firstName;
    private String lastName;
    private String secondName;
    private String phone;
    private String email;
    /**
     * When true, initArgs adds the result-to-email key with value Y; when false that key is left
     * out.
     */
    private boolean emailFlag;
    private String comments;

    private Date requestDate;
    private Date birthdate;

    /**
     * Filled lazily on first read; its emptiness is the only sign that initArgs has not yet run.
     */
    private Map<String, String> arguments = new HashMap<>();

    private ArrayList<TestPrice> tests;

    private int price;

    public SendDoctorRequestEvent() {
        super(RequestCodesConstants.SEND_DOCTOR_REQUEST);
    }

    protected void initArgs() {
        // The city is sent only when both name and id are set, as the id in braces followed by the
        // name: id 12 and name Town give {12} Town.
        if (cityName != null && cityId != null) {
            arguments.put(CITY, "{" + cityId + "} " + cityName);
        }

        if (district != null) {
            arguments.put(DISTRICT, district);
        }

        if (address != null) {
            arguments.put(ADDRESS, address);
        }

        if (lastName != null) {
            arguments.put(LAST_NAME, lastName);
        }

        if (firstName != null) {
            arguments.put(FIRST_NAME, firstName);
        }

        if (secondName != null) {
            arguments.put(SECOND_NAME, secondName);
        }

        if (birthdate != null) {
            // A new formatter on each call, with the pattern day.month.four-digit year, in the
            // default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            String date = dateFormat.format(birthdate);

            arguments.put(BIRTHDAY, date);
        }

        if (requestDate != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

            String date = dateFormat.format(requestDate);

            arguments.put(REQUEST_DATE, date);
        }

        if (phone != null) {
            arguments.put(PHONE, phone);
        }

        if (email != null) {
            // The email is URL-encoded here, so the map holds it in encoded form and getBody
            // writes it as stored.
            try {
                arguments.put(EMAIL, URLEncoder.encode(email, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the email key stays absent and the request goes on without
                // it.
                e.printStackTrace();
            }
        }

        if (emailFlag) {
            arguments.put(RESULT_TO_EMAIL, "Y");
        }

        // Added unconditionally, which keeps the map non-empty after the first initArgs run.
        arguments.put(IS_MOBILE, "1");

        if (comments != null) {
            arguments.put(COMMENTS, comments);
        }

        if (tests != null && tests.size() > 0) {
            for (int i = 0; i < tests.size(); i++) {
                TestPrice test = tests.get(i);

                // Each test adds one key by its list position: tests with ids 5 and 7 give
                // ORDER_ITEMS[0]=5 and ORDER_ITEMS[1]=7.
                arguments.put(String.format(ORDER_ITEMS, i), String.valueOf(test.id));
            }
        }

        // Fixed form values sent with every request; ORDER_PRICE is always 0 here.
        arguments.put("PERSON_TYPE", "1");
        arguments.put("SKIP_THIRD_STEP", "Y");
        arguments.put("SKIP_SECOND_STEP", "N");
        arguments.put(ORDER_PRICE, "0");
        arguments.put("CurrentStep", "3");
        arguments.put("ORDER_WEIGHT", "0");
        arguments.put("SKIP_FIRST_STEP", "Y");
        arguments.put("SKIP_FORTH_STEP", "Y");
    }

    /**
     * Joins the pairs as key=value separated by "&". HashMap gives no fixed key order. Values are
     * URL-encoded; the email is written as stored because it is already encoded.
     */
    public String getBody() {
        // Builds the map only when it is empty, so getBody and getArguments share one map.
        if (arguments.size() == 0) {
            initArgs();
        }

        StringBuilder stringBuilder = new StringBuilder("");

        Iterator<Map.Entry<String, String>> iterator = arguments.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            stringBuilder.append(entry.getKey());
            stringBuilder.append("=");
            String value = entry.getValue();
            // Keys are written without encoding, and every value except the email is encoded here,
            // so the city {12} Town becomes %7B12%7D+Town.
            if (!EMAIL.equals(entry.getKey())) {
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            stringBuilder.append(value);
            // не ставим & в конце последней строки
            if (iterator.hasNext()) {
                stringBuilder.append("&");
            }
        }

        return stringBuilder.toString();
    }

    public Map<String, String> getArguments() {
        // Same lazy fill as getBody; the returned map is the field itself, so callers that change
        // it also change later bodies.
        if (arguments.size() == 0) {
            initArgs();
        }

        return arguments;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailFlag(boolean emailFlag) {
        this.emailFlag = emailFlag;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setSecondName(String secondName) {
        this.secondName = secondName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    /**
     * Stores the list reference itself; initArgs reads it only on the first fill.
     */
    public void setTests(ArrayList<TestPrice> tests) {
        this.tests = tests;
    }

    public String getCityId() {
        return cityId;
    }
}
