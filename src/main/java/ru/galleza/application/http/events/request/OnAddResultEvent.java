/*
 * Token-based request that builds a string argument map from the birthdate, surname, an optional
 * firstname and the token, and records inz through the inherited setInzId. The constructor fills
 * the map once, and getArguments returns that same map.
 */
package ru.galleza.application.http.events.request;

import java.util.HashMap;
import java.util.Map;

public class OnAddResultEvent extends TokenBasedEvent {

    private String birthdate;
    private String surname;
    private String firstname;

    private Map<String, String> arguments = new HashMap<String, String>();

    public OnAddResultEvent(long requestCode, String token, String birthdate, String surname, String firstname, String inz) {
        super(requestCode, token);

        this.birthdate = birthdate;
        this.surname = surname;
        this.firstname = firstname;

        setInzId(inz);

        initArgs();
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getSurname() {
        return surname;
    }

    protected void initArgs() {
        arguments.put("birthdate", birthdate);
        // The surname is sent under the key lastname.
        arguments.put("lastname", surname);
        // firstname is left out when it is null, empty or whitespace only. For example, "  " trims
        // to empty, so no firstname key is added.
        if (firstname != null && !firstname.trim().isEmpty()) {
            arguments.put("firstname", firstname);
        }
        // token is the field inherited from TokenBasedEvent.
        arguments.put("token", token);
    }

    public Map<String, String> getArguments() {
        return arguments;
    }
}
