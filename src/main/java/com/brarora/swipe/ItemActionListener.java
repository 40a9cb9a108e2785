package com.brarora.swipe;

/**
 * Receives the option chosen in an ItemListDialogFragment: its position in the dialog's list and
 * its text, and the viewId the dialog was made with, if any (a talk row's adapter position, or a
 * tapped view's id).
 */
public interface ItemActionListener {

    public void onItemSelected(int position, String item, int viewId);

    public void onItemSelected(int position, String item);
}
