/*
 * Public mutable pair of int bounds; the constructor does not compare start with end.
 */
package ru.galleza.application.model;

public class NumericInterval
{

    public int start, end;

    public NumericInterval(int start, int end)
    {
        this.start = start;
        this.end = end;
    }
}
