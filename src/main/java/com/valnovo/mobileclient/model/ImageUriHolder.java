/*
 * Serializable contract for items carrying an image URI string and a counter of send attempts.
 */
package com.valnovo.mobileclient.model;

import java.io.Serializable;

public interface ImageUriHolder extends Serializable {
    String getImageUriString();

    int getTryToSendCount();

    void incrementTryToSendCount();

    void setImageUriString(String imageUri);
}
