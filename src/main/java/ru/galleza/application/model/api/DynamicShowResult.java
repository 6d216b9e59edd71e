package ru.galleza.application.model.api;

/**
 * A missing key leaves the flag false.
 */
public class DynamicShowResult
{
    /** Результат запроса. Отображать динамику или нет */
    public boolean isShowDynamic;
}
