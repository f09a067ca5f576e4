/*
 * Tracks a dialog's progress as a pending count against a total, held in AtomicIntegers so
 * increments from several threads are not lost, together with a ProgressType and a context string.
 */
package com.valnovo.mobileclient.fragment.dialog;

import com.valnovo.mobileclient.utils.ProgressType;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class for monitoring progress steps of a dialog.
 */
public class DialogProgressState implements Serializable {
    private final AtomicInteger pendingCount = new AtomicInteger();
    private final AtomicInteger totalCount = new AtomicInteger();
    private ProgressType type;
    private String progressContext = "";

    public DialogProgressState(ProgressType type, String progressContext) {
        this.type = type;
        this.progressContext = progressContext;
    }

    public int getPendingCount() {
        return pendingCount.get();
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount.set(pendingCount);
    }

    public int getTotalCount() {
        return totalCount.get();
    }

    public void setTotalCount(int totalCount) {
        this.totalCount.set(totalCount);
    }

    /**
     * NaN while no total is set; otherwise pending divided by total, so 3 of 4 gives 0.75.
     */
    public double getFraction() {
        if (totalCount.get() == 0)
            return Double.NaN;
        return pendingCount.doubleValue() / totalCount.get();
    }

    public int getPercent() {
        // The cast truncates toward zero, so 0.756 gives 75, and the NaN case becomes 0.
        return (int)(getFraction() * 100);
    }

    public int incrementPending() {
        return pendingCount.incrementAndGet();
    }

    public boolean isComplete() {
        // Never complete while the total is 0; a pending count above the total still counts as
        // complete.
        return totalCount.get() > 0 && pendingCount.get() >= totalCount.get();
    }
    public boolean hasTotal() {
        return totalCount.get() > 0;
    }
    public int getTypeId() {
        return type.getPromptResource();
    }

    public String getProgressContext() {
        return this.progressContext;
    }

    public ProgressType getType() {
        return type;
    }
}
