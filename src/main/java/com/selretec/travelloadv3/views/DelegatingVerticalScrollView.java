package com.selretec.travelloadv3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * a scrollview that delegates touch events landing on the views in
 * delegateTouchEventsTo to those views
 */
public class DelegatingVerticalScrollView extends ScrollView {
    /**
     * Touches inside any listed view are also forwarded to it, offset into its coordinates.
     */
    public final List<View> delegateTouchEventsTo = new ArrayList<>();

    public DelegatingVerticalScrollView(Context context) {
        super(context);
        init();
    }

    public DelegatingVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DelegatingVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnTouchListener(new ClickDispatcher());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Call super so the view knows what's going on, but use a 'fake'
        // event so the current
        // event processing isn't cancelled.
        super.onInterceptTouchEvent(MotionEvent.obtain(event));

        // find view to delegate to
        for (View view : delegateTouchEventsTo) {
            if (view instanceof ViewGroup) {
                // check if view is touched
                if (isPointInsideView(event.getRawX(), event.getRawY(), view)) {
                    // delegate
                    ((ViewGroup) view).onInterceptTouchEvent(getOffsetMotionEvent(event, view));
                    // Not intercepting lets the touched child receive the rest of the gesture
                    // itself.
                    return false;
                }
            }
        }

        // Outside delegate views every gesture is taken by the scroll view.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // call super, so everything get's processed
        super.onTouchEvent(MotionEvent.obtain(event));

        // find view to delegate to
        for (View view : delegateTouchEventsTo) {
            // check if view is touched
            if (isPointInsideView(event.getRawX(), event.getRawY(), view)) {
                // delegate
                view.onTouchEvent(getOffsetMotionEvent(event, view));
                // Only the first listed view containing the point receives the event.
                break;
            }
        }

        return true;
    }

    private boolean isPointInsideView(float x, float y, View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        // point is inside view bounds
        return ((x > viewX && x < (viewX + view.getWidth())) && (y > viewY && y < (viewY + view
                .getHeight())));
    }

    private MotionEvent getOffsetMotionEvent(MotionEvent event, View view) {
        int deltaX = getScrollX() - view.getLeft();
        int deltaY = getScrollY() - view.getTop();

        // A negative coordinate is clamped to 1, so the delegate never sees a point left of or
        // above its origin.
        if ((event.getX() + deltaX) < 0) {
            deltaX = (int) (-event.getX() + 1);
        }
        if ((event.getY() + deltaY) < 0) {
            deltaY = (int) (-event.getY() + 1);
        }

        MotionEvent event2 = MotionEvent.obtain(event);
        event2.offsetLocation(deltaX, deltaY);
        return event2;
    }

    /**
     * Scrollviews don't seem to have any 'click' events. This class fixes that
     * by monitoring the differences in movements
     */
    private final class ClickDispatcher implements OnTouchListener {
        private float startX;
        private float startY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int ACTION = event.getAction();
            if (ACTION == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                startY = event.getY();
                dispatch(event);
            } else if (sameSpot(event)) {
                // Moves and ups are forwarded only while the pointer stays within touch slop of
                // the down position, which turns a stationary tap into a click on the child.
                dispatch(event);
            }
            return false;
        }

        private void dispatch(MotionEvent event) {
            // Requires exactly one child to exist; with none this throws.
            View child = getChildAt(0);
            MotionEvent offsetEvent = MotionEvent.obtain(event);
            offsetEvent.offsetLocation(getScrollX() - child.getLeft(), getScrollY() - child.getTop());
            child.dispatchTouchEvent(offsetEvent);
            offsetEvent.recycle();
        }

        private boolean sameSpot(MotionEvent event) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            return Math.abs(startX - event.getX()) <= slop && Math.abs(startY - event.getY()) <= slop;
        }
    }

}
