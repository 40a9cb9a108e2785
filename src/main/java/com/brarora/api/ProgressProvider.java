package com.brarora.api;

/**
 * Supplies a progress value on request, for example while a file is uploading.
 */
public interface ProgressProvider {

    float getProgress();
}
