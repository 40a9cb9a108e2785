/*
 * Audience choices with numeric values starting at 1, not the ordinal.
 */
package com.brarora.model;

public enum Audience {
    Anyone(1),
    Follower(2);

    public int value;

    Audience(int value) {
        this.value = value;
    }
}
