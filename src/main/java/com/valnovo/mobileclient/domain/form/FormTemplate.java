/*
 * Maps one stored form template row for a driver, persisted through SugarRecord. parseResponse
 * builds an unsaved instance from a positional list of response strings and records each flagged
 * form type as a "#n#" marker in type; driverId and completed keep their defaults, so driverId
 * must be set before the driver queries can match the row. The static queries read stored rows by
 * driver and type markers, by form id, by newest timestamp, or only check whether any exist.
 * getItems hands the stored form text to FormParser together with a stop event and route.
 */
package com.valnovo.mobileclient.domain.form;

import android.database.SQLException;

import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.FormParser;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormTemplate extends SugarRecord implements Serializable
{
    /**
     * Fixed indices into the response list; form type flags are read at the further positions
     * given by each FormType.
     */
    private static final int RESPONSE_ARGUMENT_ID_POSITION = 0;
    private static final int RESPONSE_ARGUMENT_NAME_POSITION = 1;
    private static final int RESPONSE_ARGUMENT_COMPANY_ID_POSITION = 2;
    private static final int RESPONSE_ARGUMENT_DELETED_POSITION = 3;
    private static final int RESPONSE_ARGUMENT_FORM_POSITION = 4;


        private static final long serialVersionUID = -9155506045145839744L;

    private int formId;
    private String name;
    private String companyId;
    private boolean deleted;
    private long timestamp;
    private boolean completed;
    private long driverId;
    /**
     * Concatenated "#n#" markers, one per form type flagged in the response; empty when none is
     * flagged.
     */
    private String type;
    private String form;



    public static FormTemplate parseResponse(List<String> response, long timestamp) {
        FormTemplate ft = new FormTemplate();

        // A non-numeric id throws NumberFormatException, and a list shorter than five entries
        // throws IndexOutOfBoundsException.
        ft.formId = Integer.parseInt(response.get(RESPONSE_ARGUMENT_ID_POSITION));
        ft.name = response.get(RESPONSE_ARGUMENT_NAME_POSITION);
        ft.companyId = response.get(RESPONSE_ARGUMENT_COMPANY_ID_POSITION);
        // Only the exact string "1" marks the template deleted; any other value, including null,
        // gives false.
        ft.deleted= "1".equals(response.get(RESPONSE_ARGUMENT_DELETED_POSITION));
        ft.form = response.get(RESPONSE_ARGUMENT_FORM_POSITION);
        ft.timestamp = timestamp;

        StringBuilder typeString = new StringBuilder();
        for (FormType type : FormType.values()) {
            // The size check skips a type whose position lies past the end of the list instead of
            // throwing. For example, "1" at positions 5 and 7 gives "#5##7#".
            if (response.size() > type.getPosition() && "1".equals(response.get(type.getPosition()))) {
                typeString.append("#").append(type.getPosition()).append("#");
            }
        }
        ft.type = typeString.toString();

        return ft;
    }


    public static List<FormTemplate> getByType(Long driverId, FormType type)
    {
        return getByType(driverId, type, null);
    }


    public static List<FormTemplate> getByType(Long driverId, FormType type, FormType type2)
    {
        // A null driver returns an empty list without touching the database.
        if (driverId == null) {
            return new ArrayList<>();
        }

        try {
            List<FormTemplate> result = Select.from(FormTemplate.class)
                    .where(Condition.prop("driver_id").eq(driverId), Condition.prop("deleted").eq((Object) "0"), Condition.prop("type").like(type.getTag())).list();
            // The second query excludes rows that also match the first type's tag, so a template
            // carrying both markers is added only once, from the first query.
            if (type2 != null) {
                result.addAll(Select.from(FormTemplate.class)
                        .where(Condition.prop("driver_id").eq(driverId), Condition.prop("deleted").eq((Object) "0"), Condition.prop("type").like(type2.getTag()), Condition.prop("type").notLike(type.getTag())).list());
            }

            return result;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }


    /**
     * Returns a list rather than one template, since more than one row may share the driver and
     * form id.
     */
    public static List<FormTemplate> getById(long driverId, int formId)
    {
        try {
            return Select.from(FormTemplate.class)
                    .where(Condition.prop("driver_id").eq(driverId),
                            Condition.prop("form_id").eq(formId)).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }


    public List<FormItemFilled> getItems(StopEvent se, Route route)
    {
        // The form text is parsed again on every call with the given stop event and route; nothing
        // is cached.
        return new FormParser(se, route).parseForm(this.form);
    }


    /**
     * Returns the timestamp of the first row in descending timestamp order, or 0 when no templates are
     * stored, so a caller that passes it on receives everything.
     */
    public static Long getLastFormRequestTimestamp()
    {
        List<FormTemplate> formTemplates = Select.from(FormTemplate.class)
                .orderBy("timestamp DESC").list();
        if (ClientUtils.isNotEmpty(formTemplates)) {
            return formTemplates.get(0).timestamp;
        } else {
            return 0L;
        }
    }

    /**
     * Checks whenever form templates for the given driver are installed.
     *
     * @param driver Driver to check within
     * @return true if there are forms stored for that driver. False otherwise
     */
    public static boolean thereAreFormTemplates(Driver driver)
    {
        try {
            // Any failure, including a null driver, is caught below and reported as no templates.
            return Select.from(FormTemplate.class)
                    .where(Condition.prop("driver_id").eq(driver.getId())).count() != 0;
        } catch (Exception e) {
            return false;
        }
    }


    // Getters and Setters
    public int getFormId() {
        return formId;
    }

    public String getName() {
        return name;
    }

    public String getCompanyId() {
        return companyId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCompleted() {
        return completed;
    }

    public long getDriverId() {
        return driverId;
    }

    public String getType() {
        return type;
    }

    public String getForm() {
        return form;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setForm(String form) {
        this.form = form;
    }

}
