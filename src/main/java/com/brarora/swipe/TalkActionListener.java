/*
 * Implements a start-side swipe-to-reveal for RecyclerView rows by handling the touches itself
 * instead of using ItemTouchHelper's gestures. It works as an item touch listener, an item
 * decoration and a child attach listener at once, and attachToRecyclerView registers all three
 * roles on one list. A touch-down records the row under the finger, and a mostly horizontal move
 * past the touch slop makes that row the selected one and claims the gesture. Later moves change
 * the offset dX, and release animates it open or shut through settle. Rows being closed wait in
 * toClose until the next onDraw resets them through SwipeListener.
 */
package com.brarora.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.helper.ItemTouchUIUtil;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.brarora.api.ProgressProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets a row be swiped toward the start to reveal its action container. On release the row stays
 * open at the width its ProgressProvider reports if it was dragged past half of it, otherwise it
 * closes. Only one row is open at a time.
 */
public class TalkActionListener extends RecyclerView.ItemDecoration
        implements RecyclerView.OnItemTouchListener, RecyclerView.OnChildAttachStateChangeListener {

    /**
     * Decides which rows may swipe and draws their offset; the API of ItemTouchHelper.Callback.
     */
    public abstract static class SwipeListener {

        // Moves the view itself; on Lollipop and later it also raises it while it is touched.
        private static final ItemTouchUIUtil swipeUi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new SwipeUiImpls.ElevationSwipeUi() : new SwipeUiImpls.DefaultSwipeUi();

        /**
         * Packs the flags exactly as ItemTouchHelper does, which is the layout canSwipeStart
         * unpacks with its shift and mask.
         */
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        /**
         * Asked each time a row that is not already open tries to start a swipe; only its swipe
         * part, START or LEFT, is checked here.
         */
        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        /**
         * Called once a row has finished settling open, with ItemTouchHelper.START; a row that
         * settles closed does not get this call.
         */
        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        /**
         * Called from onDraw on every frame for the selected row at offset dX, and once at zero
         * offset for each row being closed.
         */
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            swipeUi.onDraw(c, recyclerView, viewHolder.itemView, dX, dY, actionState, isCurrentlyActive);
        }

        /**
         * Follows the zero-offset draw of a closing row, so the row view's translation, and its
         * elevation where raised, are undone.
         */
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            swipeUi.clearView(viewHolder.itemView);
        }
    }

    private final SwipeListener callback;
    private RecyclerView recyclerView;
    /**
     * Device-scaled distance in pixels a finger must travel before a move counts as a swipe or a
     * scroll; read from the list's context on attach.
     */
    private int touchSlop;

    // The row under the current touch, the row swiped or held open, and rows to reset on the
    // next draw.
    private RecyclerView.ViewHolder touched;
    private RecyclerView.ViewHolder selected;
    private final List<RecyclerView.ViewHolder> toClose = new ArrayList<>();

    /**
     * startDx holds the offset the row had when the swipe began, so dragging an open row carries
     * on from where it is open; dX is always between minus the list width and zero.
     */
    private float initialX, initialY, startDx, dX;
    /**
     * ignoreGesture marks a gesture handed to vertical scrolling and is cleared on the next
     * touch-down; swiping lasts from the start of a swipe until release.
     */
    private boolean swiping, ignoreGesture;
    /**
     * The only animator allowed to change dX; replacing it or setting it to null makes the
     * callbacks of any older animator return at once.
     */
    private ValueAnimator settleAnimator;

    public TalkActionListener(SwipeListener callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        // Attaching to the same list again does nothing, so the three listeners are never
        // registered twice; a different list first has them removed from the old one, and null
        // just detaches.
        if (this.recyclerView == recyclerView) return;
        if (this.recyclerView != null) {
            this.recyclerView.removeItemDecoration(this);
            this.recyclerView.removeOnItemTouchListener(this);
            this.recyclerView.removeOnChildAttachStateChangeListener(this);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
            recyclerView.addItemDecoration(this);
            recyclerView.addOnItemTouchListener(this);
            recyclerView.addOnChildAttachStateChangeListener(this);
        }
    }

    /**
     * Called by the adapters on touch-down of a row; touching another row closes the open one.
     */
    public void onItemTouched(RecyclerView.ViewHolder viewHolder) {
        // Set to null when the touch lands between rows, and later moves then do nothing.
        touched = viewHolder;
        // The swiping check keeps a row that is being dragged from being closed by another
        // touch-down.
        if (selected != null && selected != viewHolder && !swiping) closeSelected();
    }

    /**
     * Closes the open row, for example before its action deletes it.
     */
    public void onActionClicked() {
        closeSelected();
    }

    private void closeSelected() {
        // Dropped first so that a settle still running can neither move the row nor report it as
        // swiped after it closes.
        settleAnimator = null;
        if (selected != null) {
            // The reset happens in the next onDraw, where the callback gets a Canvas; invalidate
            // makes that draw come.
            toClose.add(selected);
            selected = null;
            swiping = false;
            recyclerView.invalidate();
        }
    }

    private boolean canSwipeStart(RecyclerView.ViewHolder viewHolder) {
        // ItemTouchHelper keeps swipe directions in bits 8 to 15 of the movement flags, so the
        // shift and mask pull out just those, and START or LEFT among them allows this swipe.
        int swipeFlags = (callback.getMovementFlags(recyclerView, viewHolder) >> 8) & 0xFF;
        return (swipeFlags & (ItemTouchHelper.START | ItemTouchHelper.LEFT)) != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returns true only at the move that starts a swipe; after that RecyclerView sends the
        // rest of the gesture to onTouchEvent.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialX = e.getX();
                initialY = e.getY();
                ignoreGesture = false;
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                onItemTouched(child == null ? null : rv.getChildViewHolder(child));
                break;
            case MotionEvent.ACTION_MOVE:
                if (ignoreGesture || touched == null) break;
                float dx = e.getX() - initialX;
                float dy = e.getY() - initialY;
                // A gesture that turns vertical first belongs to the list's scrolling.
                if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)
                        || rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // From here on every move in this gesture is skipped until the next
                    // touch-down.
                    ignoreGesture = true;
                } else if (Math.abs(dx) > touchSlop && (touched == selected || canSwipeStart(touched))) {
                    // Choosing another row closes the previous one first, and the new row starts
                    // from offset zero.
                    if (selected != touched) {
                        closeSelected();
                        selected = touched;
                        dX = 0;
                    }
                    // Takes over from a settle still running, so the finger moves on from the
                    // current dX.
                    settleAnimator = null;
                    startDx = dX;
                    // Rebasing at this point keeps the slop distance from making the row jump.
                    // Example: touch-down at 1000 and swipe start at 950 with startDx 0; the next
                    // move, at 900, gives dX = 0 + 900 - 950 = -50.
                    initialX = e.getX();
                    swiping = true;
                    // Stops ancestor views from taking over the rest of this gesture.
                    if (rv.getParent() != null) rv.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (selected == null) return;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Clamped to the range from minus the list width to zero. Example: with width
                // 1080, startDx -200 and the finger 300 left of initialX, dX is -500; dragging
                // right past the start gives 0.
                dX = Math.max(-rv.getWidth(), Math.min(0, startDx + e.getX() - initialX));
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                // Rows that are not a ProgressProvider get width 0 and always settle closed.
                float width = selected instanceof ProgressProvider ? ((ProgressProvider) selected).getActionWidth() : 0;
                // Opens only past half the width. Example: with width 300, a dX of -160 gives 160
                // > 150 and the row settles at -300; a dX of -140 settles at 0.
                settle(width > 0 && -dX > width / 2 ? -width : 0);
                break;
        }
    }

    /**
     * Animates the selected row to targetDx; a row that ends closed is reset and let go.
     */
    private void settle(float targetDx) {
        final ValueAnimator animator = ValueAnimator.ofFloat(dX, targetDx);
        // Runs for half of ItemTouchHelper's default swipe animation time.
        animator.setDuration(ItemTouchHelper.Callback.DEFAULT_SWIPE_ANIMATION_DURATION / 2);
        animator.addUpdateListener(animation -> {
            if (settleAnimator != animator) return;
            dX = (float) animation.getAnimatedValue();
            recyclerView.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (settleAnimator != animator) return;
                settleAnimator = null;
                // Ending at zero hands the row to closeSelected; ending open leaves selected set
                // and tells the callback.
                if (targetDx == 0) closeSelected();
                else callback.onSwiped(selected, ItemTouchHelper.START);
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Each queued row is drawn once at zero offset as inactive, then cleared, so its view
        // loses the swipe translation.
        for (RecyclerView.ViewHolder holder : toClose) {
            callback.onChildDraw(c, parent, holder, 0, 0, ItemTouchHelper.ACTION_STATE_SWIPE, false);
            callback.clearView(parent, holder);
        }
        toClose.clear();
        // The selected row is redrawn at dX on every draw, and the invalidate calls elsewhere keep
        // these draws coming.
        if (selected != null) {
            callback.onChildDraw(c, parent, selected, dX, 0, ItemTouchHelper.ACTION_STATE_SWIPE, swiping);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Attaching needs no action; only detaching matters to the open row.
     */
    @Override
    public void onChildViewAttachedToWindow(View view) {

    }

    /**
     * A recycled row must not come back open under other data.
     */
    @Override
    public void onChildViewDetachedFromWindow(View view) {
        // Dropping touched keeps later moves of this gesture from swiping a view that has left the
        // list.
        if (touched != null && touched.itemView == view) touched = null;
        // closeSelected queues the row, so the next draw resets its translation before it can be
        // bound again.
        if (selected != null && selected.itemView == view) closeSelected();
    }
}
