/*
 * Collects the doctor-appointment form through setters and turns it into a URL-encoded key=value
 * body, passing 1402 to the RequestEvent constructor. Setters only store fields. The first call to
 * getBody or getArguments runs initArgs, which copies each set field into the arguments map under
 * its form key and adds fixed entries. getBody then joins the entries with & and encodes each
 * value in UTF-8. Set every field before either call, because the map is filled only while it is
 * empty and later setter calls do not reach it.
 */
package ru.galleza.application.http.events.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.galleza.application.model.TestPrice;

/**
 * Создает по данным из формы "записи к доктору" строку аргументов для запроса данных отправляемых пользователем
 */
public class SendDoctorRequestEvent extends RequestEvent {

    /**
     * Keys under which initArgs stores each form value; getBody writes keys as they are, without
     * encoding.
     */
    private static final String PHONE = "ORDER_PROP_22";
    private static final String SECOND_NAME = "ORDER_PROP_19";
    private static final String IS_MOBILE = "IS_MOBILE";
    private static final String FIRST_NAME = "ORDER_PROP_18";
    private static final String LAST_NAME = "ORDER_PROP_7";
    private static final String REQUEST_DATE = "ORDER_PROP_17";
    private static final String CITY = "ORDER_PROP_25";
    private static final String DISTRICT = "ORDER_PROP_21";
    private static final String ADDRESS = "ORDER_PROP_5";
    private static final String BIRTHDAY = "ORDER_PROP_26";
    private static final String EMAIL = "ORDER_PROP_6";
    private static final String COMMENTS = "ORDER_PROP_23";
    private static final String RESULT_TO_EMAIL = "ORDER_PROP_24";
    private static final String ORDER_PRICE = "ORDER_PRICE";
    /**
     * Format for one numbered key per chosen test: position 0 gives ORDER_ITEMS[0], position 1
     * gives ORDER_ITEMS[1].
     */
    private static final String ORDER_ITEMS = "ORDER_ITEMS[%d]";
    public static final String GALLEZA_RU_REGION = "GALLEZA_RU_REGION";
    private String comments;
    private String phone;
    private String firstName;
    private String secondName;
    private String lastName;
    private Date requestDate;
    private String cityId;
    private String cityName;
    private String district;
    private String address;
    private Date birthdate;
    private String email;
    /**
     * When true, initArgs adds RESULT_TO_EMAIL=Y; when false the key is left out, not sent as
     * another value.
     */
    private boolean emailFlag;
    private ArrayList<TestPrice> tests;

    public SendDoctorRequestEvent() {
        super(1402L);
    }


    private int price;

    /**
     * Filled by initArgs; being empty is the only sign that it has not run yet.
     */
    private Map<String, String> arguments = new HashMap<>();

    /**
     * Puts each non-null field under its key, so unset fields are left out of the body rather than
     * sent empty. The entries from IS_MOBILE on are added without a condition, so the map is never
     * empty once this has run.
     */
    protected void initArgs() {
        // The city is sent only when both id and name are set; id 12 and name Moscow give {12}
        // Moscow, which getBody encodes as %7B12%7D+Moscow.
        if (cityName != null && cityId != null) {
            StringBuilder sb = new StringBuilder("");
            sb.append("{");
            sb.append(cityId);
            sb.append("}");
            sb.append(" ");
            sb.append(cityName);
            arguments.put(CITY, sb.toString());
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
            String bd = new SimpleDateFormat("dd.MM.yyyy").format(birthdate);
            arguments.put(BIRTHDAY, bd);
        }
        if (requestDate != null) {
            String d = new SimpleDateFormat("dd.MM.yyyy").format(requestDate);
            arguments.put(REQUEST_DATE, d);
        }
        if (phone != null) {
            arguments.put(PHONE, phone);
        }
        if (email != null) {
            arguments.put(EMAIL, email);
        }
        if (emailFlag) {
            arguments.put(RESULT_TO_EMAIL, "Y");
        }

        arguments.put(IS_MOBILE, "1");

        if (comments != null) {
            arguments.put(COMMENTS, comments);
        }
        // Each test sends its id under a key numbered by list position, so three tests give
        // ORDER_ITEMS[0] to ORDER_ITEMS[2]; a null or empty list adds no item keys.
        if (tests != null && tests.size() > 0) {
            for (int i = 0; i < tests.size(); i++) {
                TestPrice t = tests.get(i);
                arguments.put(String.format(ORDER_ITEMS, i), String.valueOf(t.id));
            }
        }
        arguments.put("PERSON_TYPE", "1");
        arguments.put("SKIP_THIRD_STEP", "Y");
        arguments.put("SKIP_SECOND_STEP", "N");
        // Sent as 0 whatever tests are chosen.
        arguments.put(ORDER_PRICE, "0");
        arguments.put("CurrentStep", "3");
        arguments.put("ORDER_WEIGHT", "0");

        arguments.put("SKIP_FIRST_STEP", "Y");
        arguments.put("SKIP_FORTH_STEP", "Y");

    }

    /**
     * Runs initArgs only if the map is still empty. HashMap has no defined order, so parameter
     * order in the result can vary. The & is added only when another entry follows, so there is no
     * trailing separator.
     */
    public String getBody() {
        if (arguments.size() == 0) {
            initArgs();
        }

        StringBuilder sb = new StringBuilder("");
        Iterator<Map.Entry<String, String>> it = arguments.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(encodeValue(entry.getValue()));
            if (it.hasNext()) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    /**
     * Spaces become + and reserved characters become percent escapes. Every Java platform must
     * support UTF-8, so the checked exception is wrapped rather than declared.
     */
    private static String encodeValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the map itself, not a copy, so changes a caller makes show up in later getBody
     * output.
     */
    public Map<String, String> getArguments() {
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

    public void setTests(ArrayList<TestPrice> tests) {
        this.tests = tests;
    }

    public String getCityId() {
        return cityId;
    }
}
