/*
 * Test kinds, each with a numeric code used in stored rows and a lower-case name used for text
 * lookup; four carry Gson names and UNKNOWN is the fallback.
 */
package ru.galleza.application.model;

import com.google.gson.annotations.SerializedName;

public enum TestType {
  @SerializedName("test") TEST(2, "test"),
  @SerializedName("profile") PROFILE(3, "profile"),
  @SerializedName("adding") ADDING(1, "adding"),
  @SerializedName("uzi") UZI(4, "uzi"),
  UNKNOWN(-1, "none");

  private int iType = 0;

  private String simpleName;

  TestType(int iType, String simpleName) {
    this.iType = iType;
    this.simpleName = simpleName;
  }

  public int getiType() {
    return iType;
  }

  /**
   * Case-insensitive match on the short name, e.g. "Profile" gives PROFILE and "none" gives
   * UNKNOWN; null or any unmatched text also returns UNKNOWN.
   */
  public static TestType getFromString(String name) {
    for (TestType type : TestType.class.getEnumConstants()) {
      if (type.simpleName.equalsIgnoreCase(name)) {
        return type;
      }
    }

    return UNKNOWN;
  }
}
