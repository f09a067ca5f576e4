/*
 * Drives a flow through a subclass-supplied set of enum stages. reset() loads the pending set,
 * proceedToNextStage hands the head stage to a ProceedCallback once, and
 * markStageCompletedInContext removes finished stages. After a completion it either continues on a
 * resumed SessionActivity or posts a local broadcast so a receiver can call proceedToNextStage
 * later. When the pending set empties while proceeding, onAllStagesCompleted resets everything.
 * The pending and started sets are guarded by one lock, while the proceeding, broadcast-pending
 * and logout-pending flags are plain fields; completions only advance the flow after beginProceed
 * has set proceeding.
 */
package com.valnovo.mobileclient.controllers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.activity.SessionActivity;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.session.DriverSession;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DurationFormat;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract "stage controller": walks a driver through a set of required stages
 */
public abstract class StageController<T extends Enum> {
    private static final String TAG = "com.valnovo.mobileclient.controllers.a";

    /**
     * May be null until assignDriverId is called; it is logged and sent as the broadcast extra.
     */
    private Long driverId;
    private DriverSession session;

    /**
     * Guards pendingStages and startedStages in the synchronized methods; the boolean flags are
     * read and written outside it.
     */
    private final Object lock = new Object();

    /**
     * Invoked by proceedToNextStage with the session's driver and the stage to run.
     */
    public interface ProceedCallback<T> {
        void makeProceed(Driver driver, T stage);
    }

    /**
     * Set only by beginProceed and cleared only by reset; while false, completed stages neither
     * continue the flow nor finish it.
     */
    private boolean proceeding;

    /**
     * Records of start of this calling flow - used for profiling
     */
    private long proceedStartTime;

    /**
     * The head returned by getNextStage is the first element of this set's iterator, so stage
     * order depends on the set type loadRequiredStages returns.
     */
    private Set<T> pendingStages;

    /**
     * Stages whose proceed call was already started
     */
    private Set<T> startedStages = new HashSet<>();

    /**
     * True from broadcastProceedRequest until proceedToNextStage or clearBroadcastPending runs;
     * while set, resumeIfNeeded reports the broadcast as lost.
     */
    private boolean broadcastPending = false;

    /**
     * Set by markLogoutCompleted and cleared at the start of proceedToNextStage.
     */
    private boolean logoutPending = false;


    /**
     * reset() runs here, so the subclass's loadRequiredStages and onReset execute before the
     * subclass constructor body and must not depend on subclass fields.
     */
    public StageController(Long driverId, DriverSession session) {
        this.driverId = driverId;
        this.session = session;
        reset();
    }

    /**
     * Allowed only when the controller was built with a null driver id; any second assignment
     * throws.
     */
    public void assignDriverId(Long driverId) {
        if (this.driverId != null) {
            throw new IllegalStateException("attempt to assign loginController to driverId" + driverId
                    + "but controller was already assigned to" + this.driverId);
        }
        this.driverId = driverId;
    }

    /**
     * Reloads the required stages, clears proceeding and the started set, then calls onReset, all
     * while holding the lock.
     */
    public void reset() {
        synchronized (lock) {
            pendingStages = loadRequiredStages();
            proceeding = false;
            startedStages.clear();
            onReset();
        }
    }

    /**
     * Hook for subclasses; runs while the lock is held.
     */
    protected void onReset() {

    }

    abstract protected String getFlowName();

    /**
     * @return the stages required by this flow
     */
    abstract protected Set<T> loadRequiredStages();

    abstract protected String getIntentAction();

    /**
     * Called from markStageCompletedInContext when the completing activity is resumed, so the flow
     * continues inline instead of through the broadcast.
     */
    abstract public void onProceedRequired(SessionActivity sessionActivity);


    /**
     * @return true if a lost proceed broadcast or a pending logout requires resuming
     */
    public boolean resumeIfNeeded() {
        // Only logs and reports; the caller decides how to resume. A pending broadcast takes
        // precedence over a pending logout.
        boolean result = false;
        if (isBroadcastPending()) {
            logMessage("We have lost " + getFlowName() + "  proceed broadcast! Resuming... (proceed?" + proceeding + ")");
            result = true;
        } else if (isLogoutPending()) {
            logMessage("Proceed of " + getFlowName() + "  is needed! Resuming... (proceed?" + proceeding + ")");
            result = true;
        }
        return result;
    }


    /**
     * Returns null when no stages are pending.
     */
    public T getNextStage() {
        synchronized (lock) {
            if (pendingStages != null && !pendingStages.isEmpty()) {
                return pendingStages.iterator().next();
            }
            return null;
        }
    }

    public void addPendingStage(T stage) {
        synchronized (lock) {
            pendingStages.add(stage);
        }
    }

    /**
     * Returns false for an empty set or an absent stage; the caller then skips continuation but
     * still runs the completion check.
     */
    private boolean removePendingStage(T stage) {
        synchronized (lock) {
            if (ClientUtils.isNotEmpty(pendingStages)) {
                return pendingStages.remove(stage);
            } else
                return false;
        }
    }


    public void markStarted(T stage) {
        synchronized (lock) {
            startedStages.add(stage);
        }
    }

    public void clearBroadcastPending() {
        broadcastPending = false;
    }

    public boolean isBroadcastPending() {
        return broadcastPending;
    }

    public boolean hasStarted(T stage) {
        synchronized (lock) {
            return startedStages.contains(stage);
        }
    }

    /**
     * Same as markStageCompletedInContext with no context.
     */
    public void markStageCompleted(T stage) {
        markStageCompletedInContext(null, stage);
    }

    public void markStageCompletedInContext(Context context, T stage) {
        {

            // The head is captured before removal to tell whether the completed stage was the
            // current one. Example: pending {A, B}, proceeding, completing A gives prevStage A,
            // leaves {B}, and continues with B; completing B instead leaves prevStage A, so it
            // only logs.
            T prevStage = getNextStage();
            if (removePendingStage(stage)) {
                if (proceeding && getNextStage() != null && stage.equals(prevStage)) {
                    // If we active during the call, then continue on, otherwise request on broadcast received

                    logMessage("Driver: " + driverId + " markStageCompleted: Required "
                            + getFlowName() + " stage marked as complete: " + stage + "(" + formatElapsed() + ")");
                    logMessage("Driver: " + driverId + " markStageCompleted: " + "stageQue: " + this.pendingStages);

                    // Continue proceed right here, if we are on active activity, or send intent and proceed on it
                    Context appCompatActivity = FragmentHostActivity.findAppCompatContext(context);

                    // Inline continuation needs a SessionActivity that is resumed; otherwise the
                    // broadcast lets a receiver proceed later.
                    if (appCompatActivity instanceof SessionActivity) {
                        SessionActivity sessionActivity = (SessionActivity) appCompatActivity;

                        if (sessionActivity.isResumed()) {
                            // proceed right here
                            onProceedRequired(sessionActivity);
                        } else {
                            // proceed in broadcast receiver
                            broadcastProceedRequest();
                            Log.e(TAG, "We tried to proceed with login on not visible activity");
                        }
                    } else {
                        // no session activity, so proceed through the broadcast
                        broadcastProceedRequest();
                    }
                    // Stages remain, so the completion check below is skipped.
                    return;
                } else {
                    logMessage("Required " + getFlowName() + " stage marked as complete: " + stage + " but it wasn't next stage");
                }
            }
        }

        // Reached when the stage was not removed, was not the head, proceeding is off, or it was
        // the last stage; the flow finishes only when the set is empty and proceeding is on.
        synchronized (lock) {
            if (pendingStages == null || pendingStages.isEmpty()) {
                if (proceeding) {
                    logMessage("All required " + getFlowName() + " stages marked as complete,");
                    onAllStagesCompleted();
                } else {
                    logMessage("All required " + getFlowName() + " stages marked as complete, but " + getFlowName() + " is not in proceed");
                }
            }
        }
    }

    /**
     * Marks a logout stage as complete without proceeding to the next stage
     *
     * @param stage
     */
    public void markLogoutCompleted(T stage) {
        // The stage is removed and logoutPending is set, but nothing proceeds; resumeIfNeeded will
        // then report true until proceedToNextStage clears the flag.
        if (removePendingStage(stage)) {
            logoutPending = true;
            logMessage("Driver: " + driverId + " markStageCompleted: Required logout stage marked as complete: "
                    + stage + " but without proceeding (" + formatElapsed() + ")");
        }
    }

    /**
     * Time since recordProceedStart, with "0s" as the fallback text from the formatter.
     */
    private String formatElapsed() {
        return DurationFormat.formatShortDurationOrFallback(System.currentTimeMillis() - proceedStartTime, "0s");
    }

    /**
     * Proceed stage call is going now
     */
    public void beginProceed() {
        proceeding = true;
    }

    /**
     * @param stages
     * @return true if proceeding and one of these stages is the next stage
     */
    @SafeVarargs
    public final boolean isCurrentStage(T... stages) {
        // False when not proceeding or when no stages are passed; the head is re-read for each
        // candidate.
        boolean res = false;
        if (proceeding) {
            for (T stage : stages) {
                if (stage.equals(getNextStage())) {
                    res = true;
                    break;
                }

            }
        }
        return res;
    }

    @SafeVarargs
    public final boolean isAnyStagePending(T... stages) {
        boolean res = false;
        // Unlike isStagePending, this also requires proceeding to be on.
        if (proceeding) {
            for (T stage : stages) {
                if (pendingStages.contains(stage)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Checks membership regardless of whether the flow is proceeding.
     */
    public boolean isStagePending(T stage) {
        return pendingStages.contains(stage);
    }

    public void logMessage(String message) {
        LogSupport.getLogger(LogSupport.Instance.LOGIN).log(message);
    }

    /**
     * Marks the broadcast as pending before sending so resumeIfNeeded can detect it if it is never
     * handled; the driver id travels under the "WHOSE" extra.
     */
    private void broadcastProceedRequest() {
        broadcastPending = true;
        Intent intent = new Intent();
        intent.setAction(getIntentAction());
        intent.putExtra("WHOSE", driverId);
        LocalBroadcastManager.getInstance(FieldWarriorApplication.getAppContext()).sendBroadcast(intent);
    }

    public void recordProceedStart() {
        proceedStartTime = System.currentTimeMillis();
    }

    /**
     * reset() clears proceeding, so a finished flow must be begun again with beginProceed.
     */
    public void onAllStagesCompleted() {
        logMessage(getFlowName() + " of DriverId = " + getDriverId() + " completed");
        reset();
    }

    /**
     * Clears both pending flags first, then either finishes the flow if nothing is left and
     * proceeding is on, or starts the head stage.
     */
    public void proceedToNextStage(com.valnovo.mobileclient.controllers.StageController.ProceedCallback<T> callback) {
        clearBroadcastPending();
        setLogoutPending(false);
        T stage = getNextStage();
        if (stage == null) {
            if (isProceeding()) {
                onAllStagesCompleted();
            }
        } else {

            // A stage is started at most once until reset; a repeated call for the same head only
            // logs.
            if (!hasStarted(stage)) {
                markStarted(stage);
                logMessage("Attempting to " + getFlowName() + " with next required stage: " + stage);
                recordProceedStart();
                callback.makeProceed(session.getDriver(), stage);
            } else {
                logMessage("Ignoring next required " + getFlowName() + " stage: " + stage + " because it already started before");
            }
        }
    }

    public Long getDriverId() {
        return driverId;
    }

    public boolean isProceeding() {
        return proceeding;
    }

    public boolean isLogoutPending() {
        return logoutPending;
    }

    public void setLogoutPending(boolean logoutPending) {
        this.logoutPending = logoutPending;
    }
}
