/*
 * Persists one action line of a stop, such as quantity, price, description, serial and comments,
 * parsed from a positional string row. Actions are looked up by stop id, either all of them or
 * only those whose hidden flag is false.
 */
package com.valnovo.mobileclient.domain.dispatch;

import android.database.SQLException;

import com.valnovo.mobileclient.model.Dispatchable;
import com.valnovo.mobileclient.utils.ListValues;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * The action id serves as the unique id, and stopId links the action to its stop for the lookups
 * below.
 */
public class StopAction extends Dispatchable {

    private int stopId;
    private int actionId;

    private int quantity;
    private double price;
    private String description;
    private String serial;
    private String comments;
    private String action;

    private boolean hidden;

    /**
     * Reads the action id from position 19 and the stop id from position 1. The detail fields come
     * from 21 to 26, and the hidden flag comes from 36.
     */
    public StopAction(List<String> values) {
        this.actionId = ListValues.getInt(values, 19);
        this.stopId = ListValues.getInt(values, 1);

        this.quantity = ListValues.getInt(values, 21);
        // The price is read as a decimal, so any fraction in the source text is kept.
        this.price = ListValues.getDouble(values, 22);
        this.description = ListValues.getString(values, 23);
        this.comments = ListValues.getString(values, 24);
        this.action = ListValues.getString(values, 25);
        this.serial = ListValues.getString(values, 26);

        this.hidden = ListValues.getBoolean(values, 36);
    }

    public StopAction() {
    }

    @Override
    public int getUniqueId() {
        return this.actionId;
    }

    /**
     * Includes hidden actions; returns an empty list on an SQL error.
     */
    public static List<StopAction> getStopActions(int stopId) {
        try {
            return Select.from(StopAction.class)
                    .where(Condition.prop("stop_id").eq(stopId))
                    .list();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Matches rows whose hidden column holds "0", the same text form Route uses to compare its
     * assigned flag. This method is package-private, unlike getStopActions.
     */
    static List<StopAction> getVisibleStopActions(int stopId) {
        try {
            return Select.from(StopAction.class)
                    .where(Condition.prop("stop_id").eq(stopId),
                            Condition.prop("hidden").eq("0"))
                    .list();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public int getStopId() {
        return stopId;
    }

    public int getActionId() {
        return actionId;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getSerial() {
        return serial;
    }

    public String getComments() {
        return comments;
    }

    public String getAction() {
        return action;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setStopId(int stopId) {
        this.stopId = stopId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
