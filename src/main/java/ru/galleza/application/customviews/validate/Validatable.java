/*
 * Contract for views that check themselves, with a pluggable check and a failure signal.
 */
package ru.galleza.application.customviews.validate;

public interface Validatable {
    void signal();

    interface IOnValidate {
        boolean validate();
    }

    boolean validate();

    void setOnValidate(IOnValidate onValidate);
}
