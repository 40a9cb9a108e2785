/*
 * Holds three ItemTouchUIUtil ways of drawing a row while ItemTouchHelper drags or swipes it.
 * LegacySwipeUi hides the real view and paints a translated copy on the RecyclerView canvas.
 * DefaultSwipeUi moves the view itself through translation. ElevationSwipeUi builds on
 * DefaultSwipeUi and raises the active row above its siblings, saving its old elevation in a view
 * tag until clearView restores it.
 */
package com.brarora.swipe;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.helper.ItemTouchUIUtil;
import android.view.View;

import com.brarora.R;

class SwipeUiImpls {

    /**
     * onSelected makes the real view invisible so only the canvas copy is seen; clearView has to
     * run to make it visible again.
     */
    static class LegacySwipeUi implements ItemTouchUIUtil {
        @Override
        public void onDraw(Canvas c, RecyclerView recyclerView, View itemView,
                      float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // A swipe is painted in onDraw, beneath the other children, while a drag is painted in
            // onDrawOver so the dragged row appears above them.
            if (actionState != ItemTouchHelper.ACTION_STATE_DRAG) {
                drawView(c, recyclerView, itemView, dX, dY);
            }
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView recyclerView, View itemView,
                      float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                drawView(c, recyclerView, itemView, dX, dY);
            }
        }

        @Override
        public void onSelected(View view) {
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void clearView(View itemView) {
            itemView.setVisibility(View.VISIBLE);
        }

        private void drawView(Canvas c, RecyclerView parent,
                              View view, float dX, float dY) {
            // save and restore confine the translation to this one child, so later drawing on the
            // same canvas is not shifted.
            c.save();
            c.translate(dX, dY);
            parent.drawChild(c, view, 0);
            c.restore();
        }
    }

    /**
     * The view is moved by translation, so the RecyclerView draws it at the offset itself;
     * onDrawOver and onSelected therefore have nothing to do.
     */
    static class DefaultSwipeUi implements ItemTouchUIUtil {

        @Override
        public void onDraw(Canvas c, RecyclerView recyclerView, View itemView,
                      float dX, float dY, int actionState, boolean isCurrentlyActive) {
            ViewCompat.setTranslationX(itemView, dX);
            ViewCompat.setTranslationY(itemView, dY);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView recyclerView, View itemView,
                      float dX, float dY, int actionState, boolean isCurrentlyActive) {

        }

        @Override
        public void onSelected(View view) {

        }

        @Override
        public void clearView(View itemView) {
            // Both translations are reset to 0 so a recycled view does not reappear offset.
            ViewCompat.setTranslationX(itemView, 0f);
            ViewCompat.setTranslationY(itemView, 0f);
        }
    }

    static class ElevationSwipeUi extends DefaultSwipeUi {

        /**
         * Scans every child except itemView and returns the highest elevation, or 0 when there are
         * no other children or none is above 0. For example, siblings at 2 and 4 give 4, so the
         * active row gets 5.
         */
        private float findMaxElevation(RecyclerView recyclerView, View itemView) {
            final int childCount = recyclerView.getChildCount();
            float max = 0;
            for (int i = 0; i < childCount; i++) {
                final View child = recyclerView.getChildAt(i);
                if (child == itemView) {
                    continue;
                }
                final float elevation = ViewCompat.getElevation(child);
                if (elevation > max) {
                    max = elevation;
                }
            }
            return max;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView recyclerView, View itemView, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // This applies only while the user holds the row. The saved tag marks it as already
            // raised, so later frames of the same interaction skip this block and keep the first
            // saved value, which is stored as a boxed Float.
            if (isCurrentlyActive) {
                Object originalElevation = itemView.getTag(
                        R.id.item_touch_helper_previous_elevation
                );

                if (originalElevation == null) {
                    originalElevation = ViewCompat.getElevation(itemView);

                    final float newElevation = 1f + findMaxElevation(recyclerView, itemView);
                    ViewCompat.setElevation(itemView, newElevation);

                    itemView.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
                }
            }
            super.onDraw(c, recyclerView, itemView, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(View itemView) {
            final Object tag = itemView.getTag(R.id.item_touch_helper_previous_elevation);
            // Elevation is restored only when a Float was saved. The tag is cleared either way so
            // that the next interaction saves a fresh elevation.
            if (tag != null && tag instanceof Float) {
                ViewCompat.setElevation(itemView, (Float) tag);
            }
            itemView.setTag(R.id.item_touch_helper_previous_elevation, null);
            super.clearView(itemView);
        }
    }
}
