/*
 * Holds one duty subtype for a driver as a Sugar ORM record, pairing a server id, a short status
 * code and a description, and maps the code to a DutyType. Instances come from a parsed string
 * list or from explicit values; the list path leaves the DutyType unset, and getStatus fills it in
 * on first call. Static helpers write the ids and descriptions of a driver's client and ELD
 * subtypes into shared preferences as #-delimited strings and read them back as lists, while
 * getAll loads every stored row.
 */
package com.valnovo.mobileclient.domain;

import android.content.SharedPreferences;
import android.database.SQLException;

import com.brisazo.hosengine.DutyType;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This is used for Driver's client side of duty subtypes.
 */
public class HosSubtype extends SugarRecord implements Serializable {
    private static final long serialVersionUID = 9092825239852955713L;

    public HosSubtype() {
    }

    /**
     * List of 3 elements. First is status second is id third is description
     */
    public HosSubtype(List<String> statuslist) {
        this.hosId = Integer.parseInt(statuslist.get(1));
        this.hosStatus = statuslist.get(0);
        this.description = statuslist.get(2);
    }

    @Override
    public Long getId() {
        return super.getId();
    }

    @Override
    public void setId(Long id) {
        super.setId(id);
    }

    public HosSubtype(int id, String status, String description) {
        this.hosId = id;
        this.hosStatus = status;
        this.description = description;
        // Codes D, S, OFF and ON map to driving, sleeper, off duty and on duty; any other code
        // leaves status null, and a null status string makes the switch throw
        // NullPointerException.
        switch (this.hosStatus) {
            case "D":
                setStatus(DutyType.DRIVING);
                break;

            case "S":
                setStatus(DutyType.SLEEPER);
                break;

            case "OFF":
                setStatus(DutyType.OFF_DUTY);
                break;

            case "ON":
                setStatus(DutyType.ON_DUTY);
                break;
        }
    }

    private int hosId;
    private String hosStatus;
    private String description;
    private DutyType status;

    public DutyType getStatus() {
        // Derives the DutyType lazily from hosStatus the same way the three-argument constructor
        // does, then keeps it so later calls skip the switch.
        if (this.status == null) {
            switch (this.hosStatus) {
                case "D":
                    setStatus(DutyType.DRIVING);
                    break;

                case "S":
                    setStatus(DutyType.SLEEPER);
                    break;

                case "OFF":
                    setStatus(DutyType.OFF_DUTY);
                    break;

                case "ON":
                    setStatus(DutyType.ON_DUTY);
                    break;
            }
        }
        return status;
    }

    @Override
    public String toString() {
        return "HOSSubtype{" +
                "id=" + getHosId() +
                ", hosStatus='" + hosStatus + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HosSubtype that = (HosSubtype) o;

        // Equality and hashCode use only the status field as currently set and the description;
        // hosId and hosStatus are ignored, so two rows with different ids but the same duty type
        // and text are equal.
        if (status != that.status) return false;
        return description != null ? description.equals(that.description) : that.description == null;

    }

    @Override
    public int hashCode() {
        int result = (status != null ? status.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }

    // Logic to store and read the statuses from shared preferences
    private static final String SUB_TYPES_FROM_LAST_SESSION_ID  = "SUB_TYPES_FROM_LAST_SESSION_ID";
    private static final String SUB_TYPES_FROM_LAST_SESSION_NAME  = "SUB_TYPES_FROM_LAST_SESSION_NAME";

    // # separated string to keep in preffs
    private static String listToIdString ( List<HosSubtype> list){
        StringBuilder builder = new StringBuilder();
        // Delimiters frame every entry: ids 3 and 7 give "#3#7#", and an empty list gives "#".
        builder.append("#");

        for (HosSubtype s : list) {
            builder.append(s.getHosId());
            builder.append("#");
        }
        return builder.toString();
    }

    // # separated string to keep in preffs
    private static String listToNameString ( List<HosSubtype> list){
        StringBuilder builder = new StringBuilder();
        builder.append("#");

        for (HosSubtype s : list) {
            builder.append(s.getDescription());
            builder.append("#");
        }
        return builder.toString();
    }

    public static boolean wereSubStatusesSavedBefore(){
        SharedPreferences prefs = SharedPrefs.instance.getPrefs();
        return  prefs.contains(SUB_TYPES_FROM_LAST_SESSION_ID);
    }



    public static List<Integer> getIdListFromSharedPreff (){
        List<Integer> newList = new LinkedList<>();
        SharedPreferences prefs = SharedPrefs.instance.getPrefs();

        // Splitting "#3#7#" yields "", "3" and "7" because Java drops trailing empty strings, and
        // the blank check skips the leading empty token; a missing key reads as "" and gives an
        // empty list, while a non-numeric token makes parseInt throw.
        String[] todelete = prefs.getString(SUB_TYPES_FROM_LAST_SESSION_ID, "").split("#");
        for (String s : todelete) {
            if (ClientUtils.isNotBlank(s) ){
                newList.add( Integer.parseInt(s));
            }
        }
        return newList;
    }

    public static List<String> getNameListFromSharedPreff (){
        List<String> newList = new LinkedList<>();
        SharedPreferences prefs = SharedPrefs.instance.getPrefs();
        String[] todelete=prefs.getString(SUB_TYPES_FROM_LAST_SESSION_NAME,"").split("#");
        for (String s : todelete) {
            if (ClientUtils.isNotBlank(s) ){
                newList.add( s);
            }
        }
        return newList;
    }

    public static void saveListInSharedPreff (Driver driver){
        if (driver == null) return;
        List<HosSubtype> all = new ArrayList<>();
        // Client subtypes come before ELD ones, and both strings are built from this one combined
        // list, so ids and names are written in the same order.
        all.addAll(driver.getHosSubtypesClient());
        all.addAll(driver.getHosSubtypesELD());

        String ids = HosSubtype.listToIdString(all);
        String names = HosSubtype.listToNameString(all);


        SharedPreferences prefs = SharedPrefs.instance.getPrefs();
        // Two separate edits, each applied asynchronously, so the id and name keys are committed
        // as independent writes.
        prefs.edit().putString(SUB_TYPES_FROM_LAST_SESSION_ID,ids).apply();
        prefs.edit().putString(SUB_TYPES_FROM_LAST_SESSION_NAME,names).apply();
    }

    public static List<HosSubtype> getAll(){
        try {
            // android.database.SQLException is unchecked; on failure the stack trace is printed
            // and an empty list is returned instead of propagating.
            return Select.from(HosSubtype.class).list();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public int getHosId() {
        return hosId;
    }

    public String getHosStatus() {
        return hosStatus;
    }

    public String getDescription() {
        return description;
    }

    public void setHosId(int hosId) {
        this.hosId = hosId;
    }

    public void setHosStatus(String hosStatus) {
        this.hosStatus = hosStatus;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(DutyType status) {
        this.status = status;
    }

}
