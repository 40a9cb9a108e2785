/*
 * Client platforms with values 1 to 3, each one above its ordinal.
 */
package com.brarora.model;

public enum Platform {
    Web(1),
    Android(2),
    iOS(3);

    public int value;

    Platform(int value) {
        this.value = value;
    }
}
