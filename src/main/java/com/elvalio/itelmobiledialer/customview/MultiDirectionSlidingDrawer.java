/*
 * Places a handle child and a content child from one openness value, from 0 closed to 1 open, that
 * sets how far the handle has moved off the drawer's edge, with the content laid against the
 * handle on the edge side. Every change of openness passes through setOpenness, which clamps it,
 * shows the content only above 0 and requests a layout in which onLayout turns openness into
 * pixels. A touch that begins on the handle is intercepted and tracked, and the lift or cancel
 * animates to an end. The opened flag and the listeners change only in settle, when an animation
 * runs to its end.
 */
package com.elvalio.itelmobiledialer.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A drawer whose content slides in from one edge of this view, pulled by a handle. The edge is
 * android:gravity (top, bottom, left or right; bottom when unset), and the two children are named
 * by android:handle and android:content, as for the platform SlidingDrawer. A tap on the handle
 * toggles the drawer; dragging the handle moves the content, which then settles open or closed.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {
    // obtainStyledAttributes needs the attribute ids in ascending order.
    private static final int[] ATTRS = {android.R.attr.gravity, android.R.attr.handle,
            android.R.attr.content};

    /**
     * Keeps only the gravity bits, so a combined value such as top|left matches none of the four
     * edges and takes the horizontal branches, where it acts as left.
     */
    private final int edge;
    private final int handleId;
    private final int contentId;
    private final int touchSlop;
    private View handle;
    private View content;
    // 0 is closed, 1 is open.
    private float openness;
    /**
     * Last settled state; during a drag or animation openness may disagree with it.
     */
    private boolean opened;
    /**
     * True from a down inside the handle until up or cancel; while it is false, onTouchEvent
     * consumes nothing.
     */
    private boolean tracking;
    private boolean moved;
    /**
     * Finger coordinate along the drawer's axis and openness at the down, so a drag applies
     * relative to where it began.
     */
    private float downPosition;
    private float downOpenness;
    private ValueAnimator animator;
    private OnDrawerOpenListener openListener;
    private OnDrawerCloseListener closeListener;

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        edge = a.getInt(0, Gravity.BOTTOM) & (Gravity.VERTICAL_GRAVITY_MASK | Gravity.HORIZONTAL_GRAVITY_MASK);
        handleId = a.getResourceId(1, 0);
        contentId = a.getResourceId(2, 0);
        a.recycle();
        if (handleId == 0 || contentId == 0) {
            throw new IllegalArgumentException("android:handle and android:content are required");
        }
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        openListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        closeListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void animateOpen() {
        animateTo(true);
    }

    public void animateClose() {
        animateTo(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewById(handleId);
        content = findViewById(contentId);
        if (handle == null || content == null) {
            throw new IllegalArgumentException("the handle and content children must exist");
        }
        // Openness starts at 0, so the content begins hidden to match.
        content.setVisibility(View.INVISIBLE);
    }

    private boolean isVertical() {
        return edge == Gravity.TOP || edge == Gravity.BOTTOM;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        if (isVertical()) {
            // Growing to fit the handle keeps the content's share from going negative; the content
            // takes exactly what the handle leaves, for example 800 - 60 = 740 tall.
            height = Math.max(height, handle.getMeasuredHeight());
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - handle.getMeasuredHeight(), MeasureSpec.EXACTLY));
        } else {
            width = Math.max(width, handle.getMeasuredWidth());
            content.measure(MeasureSpec.makeMeasureSpec(width - handle.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int hw = handle.getMeasuredWidth();
        int hh = handle.getMeasuredHeight();
        int cw = content.getMeasuredWidth();
        int ch = content.getMeasuredHeight();
        // With a bottom edge, height 800 and handle 60, travel is 740; at openness 0.5 the offset
        // is 370, the handle top 370 and the content top 430. Fully open puts the handle at 0 and
        // the content at 60 to 800; closed puts the handle at 740 and the content from 800.
        int offset = Math.round(openness * travel());
        if (isVertical()) {
            int handleTop = edge == Gravity.BOTTOM ? height - hh - offset : offset;
            int contentTop = edge == Gravity.BOTTOM ? handleTop + hh : handleTop - ch;
            handle.layout((width - hw) / 2, handleTop, (width + hw) / 2, handleTop + hh);
            content.layout(0, contentTop, cw, contentTop + ch);
        } else {
            int handleLeft = edge == Gravity.RIGHT ? width - hw - offset : offset;
            int contentLeft = edge == Gravity.RIGHT ? handleLeft + hw : handleLeft - cw;
            handle.layout(handleLeft, (height - hh) / 2, handleLeft + hw, (height + hh) / 2);
            content.layout(contentLeft, 0, contentLeft + cw, ch);
        }
    }

    /** How far the handle moves between closed and open, in pixels. */
    private int travel() {
        // Uses the laid-out size, so it is not positive before the first layout; onTouchEvent
        // checks this before dividing by it.
        return isVertical() ? getHeight() - handle.getMeasuredHeight()
                : getWidth() - handle.getMeasuredWidth();
    }

    private void setOpenness(float value) {
        openness = Math.max(0f, Math.min(1f, value));
        content.setVisibility(openness > 0f ? View.VISIBLE : View.INVISIBLE);
        requestLayout();
    }

    private void animateTo(final boolean open) {
        if (animator != null) {
            // Listeners are removed before cancelling so the old animation's end cannot settle the
            // drawer at its own target.
            animator.removeAllListeners();
            animator.cancel();
        }
        final float target = open ? 1f : 0f;
        animator = ValueAnimator.ofFloat(openness, target);
        // Time scales with the distance left: 0.3 to open takes 175 ms, and an animation already
        // at its target still ends and settles.
        animator.setDuration((long) (250 * Math.abs(target - openness)));
        animator.addUpdateListener(a -> setOpenness((Float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                settle(open);
            }
        });
        animator.start();
    }

    /** Fixes the drawer open or closed and tells the listener when the state changed. */
    private void settle(boolean open) {
        setOpenness(open ? 1f : 0f);
        // Settling into the state already held calls no listener.
        if (opened == open) {
            return;
        }
        opened = open;
        if (open && openListener != null) {
            openListener.onDrawerOpened();
        } else if (!open && closeListener != null) {
            closeListener.onDrawerClosed();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Both the event and the handle's bounds are in this view's coordinates, so this tests
            // whether the down lands on the handle.
            tracking = x >= handle.getLeft() && x < handle.getRight()
                    && y >= handle.getTop() && y < handle.getBottom();
            if (tracking) {
                moved = false;
                downPosition = isVertical() ? event.getY() : event.getX();
                downOpenness = openness;
                // Grabbing the handle mid-animation stops it where it is, and the drag continues
                // from that openness.
                if (animator != null) {
                    animator.removeAllListeners();
                    animator.cancel();
                }
            }
        }
        return tracking;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!tracking) {
            return false;
        }
        float delta = (isVertical() ? event.getY() : event.getX()) - downPosition;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(delta) > touchSlop) {
                    moved = true;
                }
                if (moved && travel() > 0) {
                    // Moving away from the drawer's edge opens it.
                    boolean awayIsNegative = edge == Gravity.BOTTOM || edge == Gravity.RIGHT;
                    setOpenness(downOpenness + (awayIsNegative ? -delta : delta) / travel());
                }
                break;
            case MotionEvent.ACTION_UP:
                tracking = false;
                // A drag settles to the nearer end, opening past half; a tap that never moved
                // toggles the settled state.
                animateTo(moved ? openness > 0.5f : !opened);
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                // A cancelled gesture only settles to the nearer end and never toggles.
                animateTo(openness > 0.5f);
                break;
            default:
                break;
        }
        return true;
    }
}
