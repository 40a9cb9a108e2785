package com.brarora.swipe;

/**
 * Receives item callbacks as a list position paired with a model id.
 */
public interface ItemActionListener {

    public void onItemMoved(int fromPosition, String modelId, int toPosition);

    public void onItemSelected(int position, String modelId);
}
