/*
 * Token-based request whose argument map identifies a patient by birthdate, surname and an
 * optional first name. The map is built once in the constructor; inzId is held separately and
 * never enters it, so setInzId does not change getArguments.
 */
package ru.galleza.application.services.http.events.request;

import java.util.HashMap;
import java.util.Map;

public class OnAddResultEvent extends TokenBasedEvent {

  private String inzId;
  private Map<String, String> arguments = new HashMap<>();

  private String birthdate;
  private String surname;
  private String firstname;

  public OnAddResultEvent(long requestId, String token, String birthdate, String surname, String firstname, String inzId) {
    super(requestId, token);

    this.birthdate = birthdate;
    this.surname = surname;
    this.firstname = firstname;
    setInzId(inzId);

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
    // A null or blank first name is left out entirely; for example "  " trims to empty and adds no
    // key.
    if (firstname != null && !firstname.trim().isEmpty()) {
      arguments.put("firstname", firstname);
    }
    // token comes from TokenBasedEvent and is already set, because the super constructor runs
    // before this method.
    arguments.put("token", token);
  }

  @Override
  public Map<String, String> getArguments() {
    return arguments;
  }

  public String getInzId() {
    return inzId;
  }

  public void setInzId(String inzId) {
    this.inzId = inzId;
  }
}
