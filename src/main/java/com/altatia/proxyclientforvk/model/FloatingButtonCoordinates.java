package com.altatia.proxyclientforvk.model;

/**
 * Where a movable button was left, in its parent's coordinates.
 */
public class FloatingButtonCoordinates {
    private float x;
    private float y;

    public FloatingButtonCoordinates(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
