/*
 * Renders diagnostic and malfunction log events as text rows in a date-sectioned list. The base
 * adapter handles sectioning, and this class supplies only the item row and its binding. Each
 * event gets a multi-line summary. For DM code 3 the adapter also looks up, among the current
 * driver's events, the event named by the transfer id and shows a longer detail block for it in a
 * second text view. Both builders use the same event-type name table and DM-code line, so those
 * fields print the same way in each block.
 */
package com.valnovo.mobileclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.TimeFormatter;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.logs.AbstractEventDM;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;

public class DmEventAdapter extends DateSectionAdapter<ELEventFinal> {

    public DmEventAdapter() {
        super(false, "DM EVENTS",  true);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, ELEventFinal elef) {
        // Every path through this block ends by setting the target view's visibility. Holders are
        // recycled, so a row last used for a code-3 event would otherwise keep showing a stale
        // target block.
        if (holder instanceof DmEventHolder) {
            DmEventHolder msgHolder = (DmEventHolder) holder;

            msgHolder.summaryView.setText(buildSummary(msgHolder.getContext(), elef));

            // DM code 3: show the event whose transfer id is referenced
            if (elef.getDMCode() == 3) {
                // The lookup covers only the current session driver's events; when no event
                // matches the transfer id, the target view is hidden rather than left empty.
                ELEventFinal target = AbstractEventDM.getTargetForTransferId(DriverSession2.getCurrentDriver(), elef.getTargetMissingTransferId());
                if (target != null) {
                    msgHolder.targetView.setVisibility(View.VISIBLE);
                    msgHolder.targetView.setText(buildDetails(msgHolder.getContext(), target));
                } else {
                    msgHolder.targetView.setVisibility(View.GONE);
                }
            } else {
                msgHolder.targetView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The id line joins local id, server id, transaction id and target transfer id with slashes.
     * buildDmCode either ends in its own newline or is empty, so the isCleared field always starts
     * on a fresh line. A record status line is appended only when the status differs from 1.
     */
    private String buildSummary(Context ctx, ELEventFinal elef) {
        return "id: [" + elef.getId() + "/" + elef.getServerId() + "/" + elef.getTransactionId() + "/" + elef.getTargetMissingTransferId() +
                "]\ndate: [" + TimeFormatter.DateFormatter2.format(elef.getTimestamp()) +
                "]\neventType: [" + elef.getEventType() + " / " + this.eventTypeName(elef.getEventType()) +
                "]\n" + this.buildDmCode(ctx, elef) + "isCleared: [" + this.clearedText(elef) + "]"
                + (elef.getRecordStatus() != 1 ? "\nrecord status: [" + elef.getRecordStatus() + "]" : "");
    }

    /**
     * Longer dump used for the referenced event. The second miles and hours values, marked (A),
     * come from the accumulated and elapsed getters.
     */
    private String buildDetails(Context ctx, ELEventFinal target) {
        return "id: [" + target.getId() + "/" + target.getServerId() + "/" + target.getTransactionId() + "/" + target.getTargetMissingTransferId() +
                "]\ndate: [" + TimeFormatter.DateFormatter2.format(target.getTimestamp()) +
                "]\neventType: [" + target.getEventType() + " / " + this.eventTypeName(target.getEventType()) +
                "]\n" + this.buildDmCode(ctx, target) +
                "driver: [" + target.getDriverName() +
                "]\nvehicle: [" + target.getCarName() +
                "]\nsequence: [" + target.getSeqIdAsHex() +
                "]\nmiles: [" + target.getTotalVehicleMilesString() + " / " + target.getAccumulatedVehicleMilesString() + "(A)" +
                "]\nhours: [" + target.getTotalEngineHoursString() + " / " + target.getElapsedEngineHoursString() + "(A)" +
                "]\nlat/lon: [" + target.getLatForPresentation() + " / " + target.getLonForPresentation() +
                "]\ncity/state: [" + target.getCity() + " / " + target.getState() +
                "]\nmissingField: " + DiagnosticService.getMissingFields(target);
    }

    /**
     * Only event type 7, listed as DIAGNOSTIC_OR_MALFUNCTION in the name table, gets a line. It
     * prints the code's symbol and its context-resolved name and keeps the trailing newline the
     * callers depend on.
     */
    private String buildDmCode(Context ctx, ELEventFinal elef) {
        if (elef.getEventType() == 7) {
            return  "dmCode: [" + AbstractEventDM.getDMCodeSymbol(elef.getDMCode()) + " / " + AbstractEventDM.getDMName(ctx, elef.getDMCode()) + "]\n";
        }
        return "";
    }

    /**
     * A non-zero cleared id is resolved to the clearing event, whose timestamp is shown as "on
     * <date>"; otherwise the literal text false is shown.
     */
    private String clearedText(ELEventFinal elef) {
        if (ClientUtils.isNotZero(elef.getClearedDMEventLocalId())) {
            return "on " + TimeFormatter.DateFormatter2.format(ELEventFinal.findByLocalId(elef.getClearedDMEventLocalId()).getTimestamp());
        }
        return "false";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 gets the DM row layout; every other view type is built by the superclass.
        switch (viewType) {
            case 1:
                return new DmEventHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_dm_overview_item, parent, false));
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * Types outside 1 to 7 map to an empty string, so an event of type 9 prints as "9 / ".
     */
    private String eventTypeName(int type) {
        switch (type) {
            case 1: return "DUTY_CHANGE";
            case 2: return "INTERMEDIATE";
            case 3: return "DUTY_CHANGE_WITH_INDICATION";
            case 4: return "CERTIFICATION";
            case 5: return "LOGIN_OR_LOGOUT";
            case 6: return "ENGINE_ACTION";
            case 7: return "DIAGNOSTIC_OR_MALFUNCTION";
            default: return "";
        }
    }

    /**
     * Holds both text views of a row and exposes the item view's context to the string builders.
     */
    protected class DmEventHolder extends RecyclerView.ViewHolder {

        final TextView summaryView;
        final TextView targetView;

        public DmEventHolder(View v) {
            super(v);
            summaryView = v.findViewById(R.id.dm_view);
            targetView = v.findViewById(R.id.dm_target_view);
        }

        public Context getContext() {
            return itemView.getContext();
        }
    }

}
