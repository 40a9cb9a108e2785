/*
 * Keeps a running total of vertical scroll toward the hiding or showing direction, flips
 * controlsVisible once the total passes the threshold, and resets the total.
 */
package com.brarora.swipe;

import android.support.v7.widget.RecyclerView;

/**
 * Calls onHide after scrolling down and onShow after scrolling up by more than 20 pixels.
 */
public abstract class HideOnScrollListener extends RecyclerView.OnScrollListener {

    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // The threshold is checked before this event's dy is added. For example, while visible, dy
        // 15 then 10 brings the total to 25, and onHide fires on the next event.
        if (scrolledDistance > 20 && controlsVisible) {
            onHide();
            controlsVisible = false;
            scrolledDistance = 0;
        } else if (scrolledDistance < -20 && !controlsVisible) {
            onShow();
            controlsVisible = true;
            scrolledDistance = 0;
        }

        // Movement against the pending direction is ignored, not subtracted.
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
            scrolledDistance += dy;
        }
    }

    public abstract void onHide();

    public abstract void onShow();
}
