/*
 * An empty deprecated class with no fields or methods.
 */
package ru.galleza.application.utils;

@Deprecated
public class Distances {}
