/*
 * Mutable snapshot of route progress: an absolute arrival time and the remaining distance as a
 * long, filled by a provider and handed to GetNavigationInfoCallback.
 */
package com.valnovo.mobileclient.navigation;

import java.util.Date;

public class NavigationInfo {

    /**
     * Absolute arrival time; SygicNavigation derives it as the current time plus the remaining
     * time reported by the service.
     */
    private Date eta;

    /**
     * Stays 0 when the no-argument constructor is used and no setter is called.
     */
    private long remainingDistance;


    public NavigationInfo() {
    }


    public NavigationInfo(final Date eta, final long remainingDistance) {
        this.eta = eta;
        this.remainingDistance = remainingDistance;
    }


    /**
     * @return the eta
     */
    public Date getEta() {
        return eta;
    }


    /**
     * @return the remainingDistance
     */
    public long getRemainingDistance() {
        return remainingDistance;
    }


    /**
     * @param eta the eta to set
     */
    public void setEta(final Date eta) {
        this.eta = eta;
    }


    /**
     * @param remainingDistance the remainingDistance to set
     */
    public void setRemainingDistance(final long remainingDistance) {
        this.remainingDistance = remainingDistance;
    }


    @Override
    public String toString() {
        // Prints eta through Date.toString, or "null" when it is unset.
        return "NavigationInfo(eta=" + this.getEta() + ", remainingDistance=" + this.getRemainingDistance() + ")";
    }
}
