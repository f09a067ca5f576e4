/*
 * Stores driver chat messages as Sugar ORM rows, covering messages the driver sends and messages
 * received from the server, with static queries scoped to a driver and car. Outgoing messages
 * start unsynchronized with the current time; incoming ones come from a seven-item string list,
 * start synchronized and unseen, and can be checked against the table by server id before saving.
 * The unread count, unread list and setAllSeen share one filter: same driver and car, type
 * RECEIVED, seen false. Column names in the queries are the snake_case forms of the fields, as
 * Sugar ORM maps them.
 */
package com.valnovo.mobileclient.domain;

import android.database.SQLException;
import android.util.Log;

import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ListValues;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessengerMessage extends SugarRecord implements Serializable {

    private static final String TAG = MessengerMessage.class.getName();

    /**
     * Source-retained annotation used both as a holder of int constants and as a marker on the int
     * field it constrains; it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Priority {
        int NORMAL = 0;
        int HIGH = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType {
        int RECEIVED = 1;
        int SEND = 2;
    }

    public MessengerMessage() {
    }

    /**
     * With a null driver the sender names, sender id, driverId and carId keep their defaults of
     * null and 0.
     */
    public MessengerMessage(Driver driver, String message, boolean highPriority) {
        this.messageType = MessageType.SEND;
        this.isSynchronized = false;
        this.body = message;
        this.dateTimestamp = System.currentTimeMillis();
        if (driver != null) {
            this.senderFirstName = driver.getFirstName();
            this.senderLastName = driver.getLastName();
            this.carId = driver.getCarId();
            this.driverId = driver.getId();
            this.senderId = driver.getLogin();
        }

        if (highPriority) {
            this.priority = Priority.HIGH;
        } else {
            this.priority = Priority.NORMAL;
        }
    }

    /**
     * List of 7 elements: [0] serverMessageId, [1] body, [2] datetime, [3] sender id,
     * [4] sender first name, [5] sender last name, [6] priority
     */
    public MessengerMessage(List<String> messagelist, Driver driver) {
        // Received messages are marked synchronized because they came from the server, and seen
        // starts false so they count as unread until setAllSeen runs.
        this.messageType = MessageType.RECEIVED;
        this.isSynchronized = true;
        this.seen = false;
        if (driver != null) {
            this.driverId = driver.getId();
            this.carId = driver.getCarId();
        } else {
            Log.e(TAG, "MessengerMessage: driver is null");
        }
        this.serverMessageId = ListValues.getInt(messagelist, 0);
        this.dateTimestamp = ListValues.getDateMillis(messagelist, 2);
        this.body = ListValues.getString(messagelist, 1);
        this.senderId = ListValues.getString(messagelist, 3);
        this.senderFirstName = ListValues.getString(messagelist, 4);
        this.senderLastName = ListValues.getString(messagelist, 5);
        this.priority = ListValues.getInt(messagelist, 6);
    }

    public boolean isInDatabase() {
        // Identifies a stored message by its owner driver and server id, so callers can skip
        // saving one already present; a query error reports false.
        try {
            return Select.from(MessengerMessage.class).where(
                    Condition.prop("driver_id").eq(driverId),
                    Condition.prop("server_message_id").eq(serverMessageId)
            ).count() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 both for a null driver and for a query error, so callers cannot tell an error from
     * having no unread messages.
     */
    public static long getUnReadMessagesNumber(Driver driver) {
        if (driver == null) {
            return 0;
        }
        try {
            return Select.from(MessengerMessage.class).where(
                    Condition.prop("driver_id").eq(driver.getId()),
                    Condition.prop("seen").eq("0"),
                    Condition.prop("message_type").eq(MessageType.RECEIVED),
                    Condition.prop("car_id").eq(driver.getCarId())
            ).count();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    // get list of all messages that were not seen
    public static List<MessengerMessage> getUnReadMessages(Driver driver) {
        if (driver == null) {
            return new ArrayList<>();
        }
        try {
            // Matches rows whose seen column holds 0, that is false, of type RECEIVED for this
            // driver and car; sent messages never count as unread.
            return Select.from(MessengerMessage.class).where(
                    Condition.prop("driver_id").eq(driver.getId()),
                    Condition.prop("seen").eq("0"),
                    Condition.prop("message_type").eq(MessageType.RECEIVED),
                    Condition.prop("car_id").eq(driver.getCarId())
            ).list();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static void setAllSeen(Driver driver) {
        if (driver == null) {
            return;
        }
        // Re-queries the unread rows, flips seen on each, then writes them all back in one
        // saveInTx transaction; an empty result saves nothing.
        List<MessengerMessage> list = getUnReadMessages(driver);

        Iterator<MessengerMessage> iterator = list.iterator();
        while (iterator.hasNext()) {
            iterator.next().seen = true;
        }
        SugarRecord.saveInTx(list);
    }

    public static List<MessengerMessage> getAll(Driver driver) {
        if (driver == null) {
            return new ArrayList<>();
        }
        try {
            // Sorted by date_timestamp ascending, oldest first, since SQL orders ascending by
            // default.
            return Select.from(MessengerMessage.class).where(
                    Condition.prop("driver_id").eq(driver.getId()),
                    Condition.prop("car_id").eq(driver.getCarId())
            ).orderBy("date_timestamp").list();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public String getUserName() {
        // Falls back in order: both names blank gives senderId, one blank gives the other, both
        // present gives "First Last"; for example first name "Ann" with a blank last name gives
        // "Ann".
        if (ClientUtils.isBlank(senderFirstName)
                && ClientUtils.isBlank(senderLastName)) {
            return senderId;
        }

        if (ClientUtils.isBlank(senderFirstName)) {
            return senderLastName;
        }

        if (ClientUtils.isBlank(senderLastName)) {
            return senderFirstName;
        }

        return senderFirstName + " " + senderLastName;
    }

    @MessageType
    private int messageType;
    private int serverMessageId;
    private String body;
    private long dateTimestamp;
    private String senderId;
    private String senderFirstName;
    private String senderLastName;
    private boolean isSynchronized;
    /**
     * Only received rows are read through the unread filters; the sending constructor leaves seen
     * at this false default.
     */
    private boolean seen = false;
    private long driverId;
    private long carId;
    @Priority
    private int priority;

    public int getMessageType() {
        return messageType;
    }

    public int getServerMessageId() {
        return serverMessageId;
    }

    public String getBody() {
        return body;
    }

    public long getDateTimestamp() {
        return dateTimestamp;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderFirstName() {
        return senderFirstName;
    }

    public String getSenderLastName() {
        return senderLastName;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public boolean isSeen() {
        return seen;
    }

    public long getDriverId() {
        return driverId;
    }

    public long getCarId() {
        return carId;
    }

    public int getPriority() {
        return priority;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setServerMessageId(int serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDateTimestamp(long dateTimestamp) {
        this.dateTimestamp = dateTimestamp;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setSenderFirstName(String senderFirstName) {
        this.senderFirstName = senderFirstName;
    }

    public void setSenderLastName(String senderLastName) {
        this.senderLastName = senderLastName;
    }

    public void setSynchronized(boolean aSynchronized) {
        isSynchronized = aSynchronized;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public void setCarId(long carId) {
        this.carId = carId;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
