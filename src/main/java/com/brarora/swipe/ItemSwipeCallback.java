/*
 * Drives swipe-to-reveal for comment and talk rows. Only swipes toward START are allowed, and
 * onChildDraw moves just the row's foreground view by dX instead of the whole row. It stops at the
 * width of the action container behind that view, so the actions show through. onSwiped does
 * nothing, so a swiped row stays in the list.
 */
package com.brarora.swipe;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.brarora.adapter.CommentAdapter;
import com.brarora.adapter.TalkAdapter;
import com.brarora.adapter.TalkAdapter2;
import com.brarora.adapter.TalkAdapter3;
import com.brarora.adapter.TalkAdapter4;
import com.brarora.adapter.TalkAdapter5;
import com.brarora.adapter.TalkAdapter6;

public class ItemSwipeCallback extends TalkActionListener.SwipeListener {

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag is allowed up and down; the only swipe flag is START, which is leftward in
        // left-to-right layouts.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Every move is reported as accepted, but no adapter data is reordered here.
        return true;
    }

    /**
     * The item is not removed or changed when a swipe completes.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

    }


    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The superclass drawing runs only for a purely vertical offset, as during an up/down
        // drag; during a horizontal swipe it is skipped, and only the foreground view below moves.
        if (dY != 0 && dX == 0)
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        // Each branch clamps the leftward offset to the action container's width. With a container
        // 200 px wide, dX -350 becomes -200, while -120 is used as is. A positive dX passes
        // unchanged. The clamped value only sets translationX; ItemTouchHelper keeps its own dX.
        if (viewHolder instanceof CommentAdapter.CommentViewHolder) {
            CommentAdapter.CommentViewHolder commentViewHolder = (CommentAdapter.CommentViewHolder) viewHolder;
            if (dX < -commentViewHolder.actionContainer.getWidth()) {
                dX = -commentViewHolder.actionContainer.getWidth();
                commentViewHolder.mainLayout.setTranslationX(dX);
            } else {
                commentViewHolder.mainLayout.setTranslationX(dX);
            }
        } else if (viewHolder instanceof TalkAdapter4.TalkViewHolder) {
            // Rows from TalkAdapter4, TalkAdapter2, TalkAdapter6, TalkAdapter and TalkAdapter3
            // slide their detailContainer, while TalkAdapter5 slides detailView and comment rows
            // slide mainLayout.
            TalkAdapter4.TalkViewHolder talkViewHolder = (TalkAdapter4.TalkViewHolder) viewHolder;
            if (dX < -talkViewHolder.actionContainer.getWidth()) {
                dX = -talkViewHolder.actionContainer.getWidth();
                talkViewHolder.detailContainer.setTranslationX(dX);
            } else {
                talkViewHolder.detailContainer.setTranslationX(dX);
            }
        } else if (viewHolder instanceof TalkAdapter5.TalkViewHolder) {
            TalkAdapter5.TalkViewHolder talkViewHolder = (TalkAdapter5.TalkViewHolder) viewHolder;
            if (dX < -talkViewHolder.actionContainer.getWidth()) {
                dX = -talkViewHolder.actionContainer.getWidth();
                talkViewHolder.detailView.setTranslationX(dX);
            } else {
                talkViewHolder.detailView.setTranslationX(dX);
            }
        } else if (viewHolder instanceof TalkAdapter2.TalkViewHolder) {
            TalkAdapter2.TalkViewHolder talkViewHolder = (TalkAdapter2.TalkViewHolder) viewHolder;
            if (dX < -talkViewHolder.actionContainer.getWidth()) {
                dX = -talkViewHolder.actionContainer.getWidth();
                talkViewHolder.detailContainer.setTranslationX(dX);
            } else {
                talkViewHolder.detailContainer.setTranslationX(dX);
            }
        } else if (viewHolder instanceof TalkAdapter6.TalkViewHolder) {
            TalkAdapter6.TalkViewHolder talkViewHolder = (TalkAdapter6.TalkViewHolder) viewHolder;
            if (dX < -talkViewHolder.actionContainer.getWidth()) {
                dX = -talkViewHolder.actionContainer.getWidth();
                talkViewHolder.detailContainer.setTranslationX(dX);
            } else {
                talkViewHolder.detailContainer.setTranslationX(dX);
            }

        } else if (viewHolder instanceof TalkAdapter.TalkViewHolder) {
            TalkAdapter.TalkViewHolder talkViewHolder = (TalkAdapter.TalkViewHolder) viewHolder;
            if (dX < -talkViewHolder.actionContainer.getWidth()) {
                dX = -talkViewHolder.actionContainer.getWidth();
                talkViewHolder.detailContainer.setTranslationX(dX);
            } else {
                talkViewHolder.detailContainer.setTranslationX(dX);
            }
        } else if (viewHolder instanceof TalkAdapter3.TalkViewHolder) {
            TalkAdapter3.TalkViewHolder talkViewHolder = (TalkAdapter3.TalkViewHolder) viewHolder;
            if (dX < -talkViewHolder.actionContainer.getWidth()) {
                dX = -talkViewHolder.actionContainer.getWidth();
                talkViewHolder.detailContainer.setTranslationX(dX);
            } else {
                talkViewHolder.detailContainer.setTranslationX(dX);
            }
        }
    }


    /**
     * Cleanup is left to the superclass; this class sets foreground translation only in
     * onChildDraw.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        super.clearView(recyclerView, viewHolder);
    }

}
