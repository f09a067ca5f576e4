/*
 * Adds record status, suggestion markers, editor name and update batch id to duty events, and
 * builds an ELEventFinal from a server row of suggested changes. parseSuggestedChangeEvent reads
 * fixed positions of the row into a duty event with record status 3, the status that
 * findOriginalTransferred requires and that findSuggestedChange queries for. suggestedId holds the
 * negative marker values set through the named setters, and isSuggestedChanges reads them together
 * with the record status. findSuggestedChange caches its query result in a field that
 * clearSuggestion resets.
 */
package com.valnovo.mobileclient.logs;

import android.util.Log;

import com.brisazo.hosengine.DutyType;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.utils.ListValues;

import java.util.List;

public abstract class AbstractEventSuggestedChanges extends AbstractEventDuty {
    private static final String TAG = AbstractEventSuggestedChanges.class.getName();

    public static final int LOCAL_SERVER_SIDE_ID_SHIFT = -1000;
    public static final int NEW_FROM_INTELLIHUB = -42;
    public static final int HAVE_SUGGESTED = -43;
    public static final int TRANSFERRED_FROM_DRIVER = -44;
    public static final int TRANSFERRED_TO_CODRIVER = -45;

    /**
     * Defaults to 1; getRecordStatusString turns it into decimal text, for example 3 becomes "3".
     */
    protected int recordStatus = 1;
    protected long suggestedId;

    /**
     * Excluded from persistence by the ORM annotation, so it is only an in-memory cache for
     * findSuggestedChange.
     */
    @com.orm.dsl.Ignore private ELEventFinal suggestedChange;

    private String editorName = "";

    /**
     * Boxed, so it can stay null when no batch id has been set.
     */
    private Long updateBatchId;

    public String getRecordStatusString() {
        return "" + recordStatus;
    }

    public static ELEventFinal parseSuggestedChangeEvent( Driver driver, List < String > data ) {
        ELEventFinal event = new ELEventFinal();
        event.setDriver( driver );
        event.setEventType( 1 );
        event.setRecordStatus( 3 );
        event.setOrigin( ListValues.getInt( data, 14 ) );
        event.setServerId( ListValues.getLong( data, 15 ) );
        // When position 23 gives no value, the sequence id falls back to NEW_FROM_INTELLIHUB
        // (-42).
        event.setSequenceId( ListValues.getIntOrDefault( data, 23, NEW_FROM_INTELLIHUB ) );
        // Position 7 holds the server's duty value, converted through DutyType.fromServerValue.
        event.setDutyType( ListValues.getParsed( data, 7, DutyType::fromServerValue ) );
        event.setSubtypeId( ListValues.getInt( data, 17 ) );
        event.setSubtypeIdELD( ListValues.getInt( data, 20 ) );
        event.setTimestamp( ListValues.getDurationMillis( data, 1 ) );
        event.setRuleSetId( ListValues.getInt( data, 10 ) );
        event.setAnnotation( ListValues.getString( data, 11 ) );
        event.setCarrierId( ListValues.getString( data, 19 ) );
        event.setCarrierName( ListValues.getString( data, 4 ) );
        event.setExceptionsFromSocketCode( ListValues.getInt( data, 25 ) );
        event.setTransactionId( ListValues.getLong( data, 26 ) );
        event.setTrailerNumber( ListValues.getString( data, 24 ) );
        event.setCarId( ListValues.getInt( data, 12 ) );
        event.setCarName( ListValues.getString( data, 13 ) );
        event.setVin( ListValues.getString( data, 2 ) );
        // The city and state setters turn "NA" or "N/A" into empty strings.
        event.setCity( ListValues.getString( data, 5 ) );
        event.setState( ListValues.getString( data, 6 ) );
        // The coordinates must be set before setManualLocation: true then overwrites them with -1,
        // and false turns an incoming -1 into 0; reversing the order would lose the marker.
        event.setLat( ListValues.getDouble( data, 8 ) );
        event.setLon( ListValues.getDouble( data, 9 ) );
        event.setManualLocation( ListValues.getBoolean( data, 21 ) );
        event.setTotalVehicleMiles( ListValues.getDouble( data, 3 ) );
        event.setTotalEngineHours( ListValues.getDouble( data, 16 ) );
        event.setUpdateBatchId( ListValues.getLong( data, 0 ) );
        event.setEditorName( ListValues.getString( data, 22 ) );
        return event;
    }

    /**
     * @return original log item if this item is REQUESTED_CHANGE.
     * Returns null if this item is not REQUESTED_CHANGE.
     */
    public ELEventFinal findOriginalTransferred() {
        // Only requested-change rows (status 3) search; any other status logs an error and returns
        // null.
        if( recordStatus != 3 ) {
            Log.e( TAG, "Searching for original log for non REQUESTED log" );
            return null;
        }
        return EventLogQuery.findEventByServerId( getServerId() );
    }

    /**
     * @return original log item found by driver server id and server id.
     */
    public ELEventFinal findOriginal() {
        // The driver's server id is widened to long for the query.
        return EventLogQuery.findEventByServerOrLocalId( (long) getDriverServerId(), getServerId() );
    }

    public ELEventFinal findSuggestedChange() {
        // The query runs only while the cache is null, so a lookup that finds nothing is repeated
        // on every call.
        if( this.suggestedChange == null ) {
            this.suggestedChange = EventLogQuery.findByDriverServerIdAndServerId( getDriverServerId(), getServerId(), 3 );
        }
        return this.suggestedChange;
    }

    public boolean isSuggestedChanges() {
        // For example, status 1 with -43 is true, status 3 with -44 is false, and status 2 with
        // -42 is false.
        return ( recordStatus == 1 || recordStatus == 3 ) &&
               ( getSuggestedId() == NEW_FROM_INTELLIHUB || getSuggestedId() == HAVE_SUGGESTED );
    }

    public void setCreatedByIntelliHub() {
        setSuggestedId( NEW_FROM_INTELLIHUB );
    }

    public void setTransferredFromDriver() {
        setSuggestedId( TRANSFERRED_FROM_DRIVER );
    }

    public void setTransferredToCoDriver() {
        setSuggestedId( TRANSFERRED_TO_CODRIVER );
    }

    public boolean isCreatedByIntelliHub() {
        return this.suggestedId == NEW_FROM_INTELLIHUB;
    }

    public void clearSuggestion() {
        // Resets the marker to 0 and drops the cached row, so the next findSuggestedChange queries
        // again.
        setSuggestedId( 0 );
        this.suggestedChange = null;
    }

    public void setHaveSuggested() {
        setSuggestedId( HAVE_SUGGESTED );
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public long getSuggestedId() {
        return suggestedId;
    }

    public String getEditorName() {
        return editorName;
    }

    public Long getUpdateBatchId() {
        return updateBatchId;
    }

    public void setRecordStatus( int recordStatus ) {
        this.recordStatus = recordStatus;
    }

    public void setSuggestedId( long suggestedId ) {
        this.suggestedId = suggestedId;
    }

    public void setEditorName( String editorName ) {
        this.editorName = editorName;
    }

    public void setUpdateBatchId( Long updateBatchId ) {
        this.updateBatchId = updateBatchId;
    }
}
