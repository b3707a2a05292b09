/*
 * A mutable pair of int coordinates; make is shorthand for the constructor.
 */
package com.dorberia.library;

public class Vector2i {
    public int x;
    public int y;

    static public Vector2i make(int x, int y)
    {
        return new Vector2i(x, y);
    }

    public Vector2i(int args_x, int args_y)
    {
        x = args_x;
        y = args_y;
    }
}
