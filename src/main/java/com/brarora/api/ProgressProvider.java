package com.brarora.api;

/**
 * A row holder with an action area behind it: a swiped row settles open at this width.
 */
public interface ProgressProvider {

    float getActionWidth();
}
