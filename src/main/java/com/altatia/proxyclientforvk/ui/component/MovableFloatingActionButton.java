/*
 * Lets the button be dragged around inside its parent and remembers where it was dropped. On down,
 * onTouchEvent records the offset between finger and button. On move, it shifts the button once
 * the finger passes the touch slop, clamped to the parent. On up, it either saves the position
 * through PreferenceHelper or performs a click. onLayout puts the button back at the saved
 * position once, after its first layout.
 */
package com.altatia.proxyclientforvk.ui.component;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.altatia.proxyclientforvk.model.FloatingButtonCoordinates;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

/**
 * A floating button the user can drag inside its parent. A touch that does not move is a click.
 * The place is saved under the button's id name and taken again on the next start.
 */
public class MovableFloatingActionButton extends FloatingActionButton {
    private float downRawX;
    private float downRawY;
    /**
     * Offset from the finger's raw screen position to the button's position at down, so the point
     * under the finger stays fixed while dragging. For example, a button at x 100 with the finger
     * down at raw 150 gives dX -50, and a move to raw 200 puts the button at 150.
     */
    private float dX;
    private float dY;
    /**
     * Set once a move passes the slop and cleared only on the next down, so coming back near the
     * start point still counts as a drag.
     */
    private boolean dragging;
    /**
     * Limits the restore in onLayout to the first layout of this instance, so later layouts keep
     * the place the user dragged to.
     */
    private boolean placeRestored = false;

    public MovableFloatingActionButton(Context context) {
        super(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private String getKey() {
        // getResourceEntryName throws for an id with no resource name, so the button needs an id
        // from resources; buttons with different ids keep separate places.
        return getResources().getResourceEntryName(getId());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!placeRestored) {
            placeRestored = true;
            FloatingButtonCoordinates coordinates = PreferenceHelper.getInstance().getCoordinatesForButton(getKey());
            // Null means nothing was saved, and the layout's own place stays.
            if (coordinates != null) {
                setX(coordinates.getX());
                setY(coordinates.getY());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                dX = getX() - downRawX;
                dY = getY() - downRawY;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Distances use raw screen coordinates per axis, so the button's own movement does
                // not change the measure.
                if (Math.abs(event.getRawX() - downRawX) > slop || Math.abs(event.getRawY() - downRawY) > slop)
                    dragging = true;
                if (dragging) {
                    View parent = (View) getParent();
                    // x is clamped to 0 through parent width minus button width, keeping the whole
                    // button inside; for example, a parent of 360 and a button of 56 cap x at 304.
                    setX(Math.max(0, Math.min(parent.getWidth() - getWidth(), event.getRawX() + dX)));
                    setY(Math.max(0, Math.min(parent.getHeight() - getHeight(), event.getRawY() + dY)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Only a drag saves the place; a touch that never passed the slop becomes a click.
                // Returning true on down is what delivers these later events.
                if (dragging)
                    PreferenceHelper.getInstance().saveCoordinatesForButton(getKey(), new FloatingButtonCoordinates(getX(), getY()));
                else
                    performClick();
                return true;
        }
        // Other actions, such as cancel, go to the base class and neither save nor click.
        return super.onTouchEvent(event);
    }
}
