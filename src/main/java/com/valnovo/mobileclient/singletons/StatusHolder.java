/*
 * Holds one process-wide integer status, created eagerly and 0 until setStatus is called; reads
 * and writes have no synchronization.
 */
package com.valnovo.mobileclient.singletons;

public class StatusHolder {

    private static final StatusHolder instance = new StatusHolder();

    public static StatusHolder getInstance() {
        return instance;
    }

    private int status;

    private StatusHolder() {}

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
