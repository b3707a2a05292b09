/*
 * A mutable int holder that lets a request pass its HTTP status back.
 */
package com.dorberia.library;

public class IntReference
{
    public int mValue;

    public IntReference(int value)
    {
        mValue = value;
    }
}
