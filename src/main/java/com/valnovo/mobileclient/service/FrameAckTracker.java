/*
 * Tracks which numbered frames out of an expected count have arrived and reports the gaps,
 * counting how often each gap is reported and failing when one stays missing too long.
 */
package com.valnovo.mobileclient.service;

import com.valnovo.mobileclient.exceptions.TimeoutException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

final class FrameAckTracker {

    private final Set<Integer> receivedFrames = new LinkedHashSet<Integer>();

    /**
     * Times each frame number has been reported missing; entries stay even after the frame
     * arrives.
     */
    private final Map<Integer, AtomicInteger> retryCounts = new LinkedHashMap<Integer, AtomicInteger>();

    private Integer frameCount;

    private String description;

    void markReceived(Integer frameNumber) {
        this.receivedFrames.add(frameNumber);
    }

    /**
     * Returns frames 1..frameCount not yet received, e.g. count 3 with {1,3} gives {2}; empty
     * until a count is set and a frame has arrived. Each call counts as a retry, so the fourth
     * call still finding a frame missing reaches 4 > 3 and throws.
     */
    Set<Integer> getMissingFrames() {
        if (this.receivedFrames.isEmpty() || this.frameCount == null) {
            return Collections.emptySet();
        }

        Set<Integer> missingFrames = new LinkedHashSet<Integer>();

        for (int i = 1; i <= this.frameCount.intValue(); ++i) {
            if (!this.receivedFrames.contains(i)) {
                missingFrames.add(i);

                if (this.retryCounts.containsKey(i)) {
                    int retries = this.retryCounts.get(i).incrementAndGet();
                    if (retries > 3) {
                        throw new TimeoutException("Retry policy exhausted for frame " + i);
                    }
                } else {
                    this.retryCounts.put(i, new AtomicInteger(1));
                }
            }
        }

        return missingFrames;
    }

    public Integer getFrameCount() {
        return frameCount;
    }

    public String getDescription() {
        return description;
    }

    public void setFrameCount(Integer frameCount) {
        this.frameCount = frameCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
