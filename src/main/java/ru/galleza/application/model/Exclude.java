/*
 * A member-less marker annotation for fields, retained at runtime so that reflection can detect
 * it.
 */
package ru.galleza.application.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Exclude {
}
