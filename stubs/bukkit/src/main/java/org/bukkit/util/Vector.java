// Stand-in for the Bukkit API's Vector.
package org.bukkit.util;

/**
 * Without an equals method, two vectors with equal parts compare by identity here; Bukkit's Vector
 * compares components within a small epsilon.
 */
public class Vector {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public Vector normalize() {
        double length = length();
        x /= length;
        y /= length;
        z /= length;
        return this;
    }

    public Vector subtract(Vector other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    /** Angle to the other vector in radians. */
    public float angle(Vector other) {
        double dot = (x * other.x + y * other.y + z * other.z) / (length() * other.length());
        return (float) Math.acos(Math.max(-1.0, Math.min(1.0, dot)));
    }
}
