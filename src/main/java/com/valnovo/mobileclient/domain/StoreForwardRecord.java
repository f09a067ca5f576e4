/*
 * Persists a queued outbound request as a deprecated Sugar ORM row and turns it back into a
 * QueuedRequest through getRecentInstance, which passes every stored field to EntityFactory.
 * Identity is the fingerprint alone: equals and hashCode ignore the record id and all other
 * fields, so two rows with the same fingerprint count as the same request. toString gives a
 * one-line summary for logs, with timestamps formatted by DateUtils.
 */
package com.valnovo.mobileclient.domain;

import com.brisazo.data.RecentInstanceSource;
import com.brisazo.data.entity.EntityFactory;
import com.brisazo.data.entity.QueuedRequest;
import com.brisazo.util.DateUtils;
import com.orm.SugarRecord;

import java.io.Serializable;

@Deprecated
public class StoreForwardRecord extends SugarRecord implements RecentInstanceSource, Serializable
{
    private static final long serialVersionUID = -5729590347064369935L;

    private static final String TAG = StoreForwardRecord.class.getName();

    Long createTimestamp;
    Long dischargeAfterTimestamp;
    String requestAsBase64;
    String fingerprint;
    Integer priority;
    String functionName;
    Long driverId;
    /**
     * Defaults to false, so a new record hands a non-null flag to getRecentInstance until it is
     * set otherwise.
     */
    Boolean wasDispatchedOffline = false;
    private int deferCounter;
    private boolean afterLogout;

    public StoreForwardRecord()
    {
        super();
    }


    @Override
    public QueuedRequest getRecentInstance()
    {
        // The ten fields are passed by position, so adding or reordering a stored field means
        // changing this call as well; boxed fields that were never set go through as null.
        return EntityFactory.create(createTimestamp, dischargeAfterTimestamp, requestAsBase64, fingerprint, priority, functionName, driverId, wasDispatchedOffline, deferCounter, afterLogout);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoreForwardRecord that = (StoreForwardRecord) o;
        // Two records that both lack a fingerprint compare equal.
        return fingerprint != null ? fingerprint.equals(that.fingerprint) : that.fingerprint == null;
    }

    @Override
    public int hashCode()
    {
        // Agrees with equals by hashing only the fingerprint, with 0 for a missing one.
        return fingerprint != null ? fingerprint.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        // Leaves out the base64 request body and shows both timestamps formatted, or the text null
        // when unset.
        return "SNF Record{" + "id=" + getId()+", functionName='" + functionName + '\'' + ", dschrg=" + formatDate(this.dischargeAfterTimestamp) + ", createTimestamp=" + formatDate(createTimestamp) + ", priority=" + priority + ", driverId=" + driverId + ", fingerprint='" + fingerprint + '\'' + '}';
    }

    
    /**
     * Returns null for a missing timestamp, so DateUtils is never called with nothing and toString
     * prints null.
     */
    private String formatDate (Long time)
    {
        return time==null ? null : DateUtils.formatTimestamp(time);
    }

    public Long getCreateTimestamp()
    {
        return createTimestamp;
    }

    public Long getDischargeAfterTimestamp()
    {
        return dischargeAfterTimestamp;
    }

    public String getRequestAsBase64()
    {
        return requestAsBase64;
    }

    public String getFingerprint()
    {
        return fingerprint;
    }

    public Integer getPriority()
    {
        return priority;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public Long getDriverId()
    {
        return driverId;
    }

    public Boolean getWasDispatchedOffline()
    {
        return wasDispatchedOffline;
    }

    public int getDeferCounter()
    {
        return deferCounter;
    }

    public boolean isAfterLogout()
    {
        return afterLogout;
    }

    public void setCreateTimestamp(Long createTimestamp)
    {
        this.createTimestamp = createTimestamp;
    }

    public void setDischargeAfterTimestamp(Long dischargeAfterTimestamp)
    {
        this.dischargeAfterTimestamp = dischargeAfterTimestamp;
    }

    public void setRequestAsBase64(String requestAsBase64)
    {
        this.requestAsBase64 = requestAsBase64;
    }

    public void setFingerprint(String fingerprint)
    {
        this.fingerprint = fingerprint;
    }

    public void setPriority(Integer priority)
    {
        this.priority = priority;
    }

    public void setFunctionName(String functionName)
    {
        this.functionName = functionName;
    }

    public void setWasDispatchedOffline(Boolean wasDispatchedOffline)
    {
        this.wasDispatchedOffline = wasDispatchedOffline;
    }

    public void setAfterLogout(boolean afterLogout)
    {
        this.afterLogout = afterLogout;
    }

}
