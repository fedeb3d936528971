/*
 * A time span with a check for unset, reversed or overlong values.
 */
package com.velriren;

public class Segment
{
    public double begin;
    public double end;
    public long   durationUs;

    public boolean valid()
    {
        // The negation also rejects NaN.
        if (begin == -1 || durationUs > 100000000L || !(begin <= end))
        {
            return false;
        }
        return true;
    }
}
