// Stand-in for the navigation app's remote API (com.sygic.sdk.remoteapi), which no registry serves:
// the error a remote call reports when the navigation app cannot answer it.
package com.sygic.sdk.remoteapi.exception;

public class GeneralException extends Exception {

    public GeneralException(String message) {
        super(message);
    }
}
