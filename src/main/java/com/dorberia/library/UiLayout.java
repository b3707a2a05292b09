/*
 * Bundles position, size, grid and alignment pairs with a ratio into one mutable layout record.
 * The make overloads fill omitted trailing arguments with 1 and all route into the five-argument
 * constructor, with a ratio of 0 unless it is given. The constructors without an alignment or
 * ratio chain the same way, so a bare layout is at (0, 0) with size, grid and alignment all 1.
 */
package com.dorberia.library;

public class UiLayout {
    public Vector2f pos = null;
    public Vector2f size = null;
    public Vector2f grid = null;
    public Vector2i align = null;
    public double ratio = 0.0;

    static public UiLayout make()
    {
        return make(0, 0, 1, 1, 1, 1, 1, 1);
    }

    static public UiLayout make(double x, double y, double w, double h)
    {
        return make(x, y, w, h, 1, 1, 1, 1);
    }

    static public UiLayout make(double x, double y, double w, double h, double gw, double gh)
    {
        return make(x, y, w, h, gw, gh, 1, 1);
    }

    static public UiLayout make(double x, double y, double w, double h, double gw, double gh, int ax)
    {
        return make(x, y, w, h, gw, gh, ax, 1);
    }

    static public UiLayout make(double x, double y, double w, double h, double gw, double gh, int ax, int ay)
    {
        // Creates new vector objects on each call, so layouts made here never share their pairs.
        return new UiLayout(Vector2f.make(x, y), Vector2f.make(w, h), Vector2f.make(gw, gh), Vector2i.make(ax, ay), 0);
    }

    static public UiLayout make(double x, double y, double w, double h, double gw, double gh, int ax, int ay, double ratio)
    {
        return new UiLayout(Vector2f.make(x, y), Vector2f.make(w, h), Vector2f.make(gw, gh), Vector2i.make(ax, ay), ratio);
    }

    /**
     * Stores the given objects without copying, so a vector passed in stays shared with the
     * caller.
     */
    public UiLayout(Vector2f vPos, Vector2f vSize, Vector2f vGrid, Vector2i vAlign, double r)
    {
        pos = vPos;
        size = vSize;
        grid = vGrid;
        align = vAlign;
        ratio = r;
    }

    public UiLayout(Vector2f vPos, Vector2f vSize, Vector2f vGrid)
    {
        this(vPos, vSize, vGrid, new Vector2i(1, 1), 0.0);
    }

    public UiLayout()
    {
        this(new Vector2f(0.0, 0.0), new Vector2f(1.0, 1.0), new Vector2f(1.0, 1.0));
    }
}
