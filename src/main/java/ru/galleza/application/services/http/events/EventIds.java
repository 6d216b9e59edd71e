/*
 * Holds two fixed integer event identifiers as public static constants.
 */
package ru.galleza.application.services.http.events;

public class EventIds {

  public static final int INIT_ORDER_FROM_BASKET = 50612;
  public static final int INIT_ORDER_ID = 290514;

}
