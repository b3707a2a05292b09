/*
 * A mutable 2D vector of doubles. set, add, scale, normalize and rotate change it in place, while
 * length and dot return float results.
 */
package com.dorberia.library;

public class Vector2f {
    public double x;
    public double y;

    static public Vector2f one()
    {
        return new Vector2f(1, 1);
    }

    static public Vector2f zero()
    {
        return new Vector2f(0, 0);
    }

    static public Vector2f make(double x, double y)
    {
        return new Vector2f(x, y);
    }

    /**
     * Copies the components, so later changes to v do not affect this vector.
     */
    public Vector2f(Vector2f v) {
        x = v.x;
        y = v.y;
    }

    public Vector2f(double args_x, double args_y)
    {
        x = args_x;
        y = args_y;
    }

    public Vector2f()
    {
       this(0, 0);
    }

    public void set(Vector2f v)
    {
        x = v.x;
        y = v.y;
    }

    public void set(double args_x, double args_y)
    {
        x = args_x;
        y = args_y;
    }

    public void add(Vector2f v)
    {
        x += v.x;
        y += v.y;
    }

    public void scale(double s)
    {
        x = x * s;
        y = y * s;
    }

    public float length()
    {
        return (float)Math.sqrt(x * x + y * y);
    }

    public void normalize()
    {
       // A zero vector has length 0, which makes the factor infinite and turns both components
       // into NaN.
       scale(1.0f / length());
    }

    public float dot(Vector2f v)
    {
        return (float)(x * v.x + y * v.y);
    }

    public void rotate(float theta)
    {
        // theta is in radians; rotating (1, 0) by π/2 gives approximately (0, 1).
        double c = Math.cos(theta);
        double s = Math.sin(theta);
        // Temporaries are needed because yt uses the original x.
        double xt = x * c - y * s;
        double yt = x * s + y * c;
        x = xt;
        y = yt;
    }
}
