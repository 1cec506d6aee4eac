/*
 * Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout), which no registry serves.
 * Only what GeofenceListHolder uses: SwipeListener, Status, getOpenStatus(), close() and
 * addSwipeListener().
 */
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout of two children: the first is the view beneath, the second the surface on top.
 * A horizontal drag slides the surface to the left, by at most the width of the view beneath.
 * Released past half of that it opens fully, otherwise it closes.
 */
public class SwipeLayout extends FrameLayout {

    public enum Status {
        Middle, Open, Close
    }

    /**
     * onStartOpen when the surface leaves the closed place, onStartClose when it leaves the open
     * place, onOpen and onClose when it arrives there; onUpdate on every move, onHandRelease when
     * the finger lets go of a drag.
     */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private static final long ANIMATION_DURATION = 200;

    private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
    private final int touchSlop;
    private ValueAnimator animator;
    private float animationTarget;
    private VelocityTracker velocityTracker;
    /** Whether the current gesture may still drag; close() during a drag ends it. */
    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastX;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public Status getOpenStatus() {
        float offset = getSurfaceView().getTranslationX();
        if (offset == 0) {
            return Status.Close;
        }
        return offset == -getOpenDistance() ? Status.Open : Status.Middle;
    }

    /**
     * Slides the surface back over the view beneath.
     */
    public void close() {
        tracking = false;
        dragging = false;
        slideTo(0);
    }

    private void open() {
        slideTo(-getOpenDistance());
    }

    private View getSurfaceView() {
        return getChildAt(1);
    }

    private int getOpenDistance() {
        return getChildAt(0).getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                return startDragIfHorizontal(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!dragging) {
                    startDragIfHorizontal(ev);
                }
                if (dragging) {
                    moveTo(getSurfaceView().getTranslationX() + ev.getX() - lastX);
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackVelocity(ev);
                if (dragging) {
                    dragging = false;
                    velocityTracker.computeCurrentVelocity(1000);
                    for (SwipeListener listener : listeners) {
                        listener.onHandRelease(this, velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                    }
                    if (-getSurfaceView().getTranslationX() > getOpenDistance() / 2f) {
                        open();
                    } else {
                        close();
                    }
                }
                tracking = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        tracking = true;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
        trackVelocity(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    /**
     * Starts a drag once the finger has gone further sideways than the touch slop and further
     * sideways than up or down; the parent (a scroll view) then keeps its hands off.
     */
    private boolean startDragIfHorizontal(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (tracking && !dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            lastX = ev.getX();
            if (animator != null) {
                animator.cancel();
            }
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    private void slideTo(float target) {
        if (animator != null) {
            if (animator.isRunning() && animationTarget == target) {
                // Already on its way there, e.g. close() called again by a listener it notified.
                return;
            }
            animator.cancel();
        }
        float from = getSurfaceView().getTranslationX();
        if (from == target) {
            return;
        }
        animationTarget = target;
        animator = ValueAnimator.ofFloat(from, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Puts the surface at the given offset (kept between fully open and closed) and tells the
     * listeners of every place it left or reached.
     */
    private void moveTo(float offset) {
        View surface = getSurfaceView();
        offset = Math.max(-getOpenDistance(), Math.min(0, offset));
        Status before = getOpenStatus();
        surface.setTranslationX(offset);
        Status after = getOpenStatus();
        for (SwipeListener listener : listeners) {
            listener.onUpdate(this, surface.getLeft() + (int) offset, surface.getTop());
        }
        if (before == after) {
            return;
        }
        for (SwipeListener listener : listeners) {
            if (before == Status.Close) {
                listener.onStartOpen(this);
            } else if (before == Status.Open) {
                listener.onStartClose(this);
            }
        }
        for (SwipeListener listener : listeners) {
            if (after == Status.Open) {
                listener.onOpen(this);
            } else if (after == Status.Close) {
                listener.onClose(this);
            }
        }
    }
}
