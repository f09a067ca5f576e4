/*
 * Describes one call to the server: a function name, a call type and ordered arguments, which make
 * up the encrypted request line, plus contexts and local data that stay on the device. Callers
 * chain setters, and the request is stored by Java serialization as Base64 text. getSocketRequest
 * rebuilds it and takes the driver id, creation time and offline flag from the stored record.
 * Predicates such as getCallPriority, isObsolete and isLocalSession read the call type, contexts,
 * arguments and stored record id; getAsBytes gives the bytes to write.
 */
package com.valnovo.mobileclient.data;

import android.location.Location;
import android.util.Base64;
import android.util.Log;

import com.brisazo.data.entity.QueuedRequest;
import com.brisazo.util.TimeFormatter;
import com.orm.SugarRecord;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.StoreForwardRecord;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.service.OfflineSocketResponse;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.TripleDesCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One call of a server-side procedure, built by chained setters and queued by RequestDispatcher.
 * <p>
 * On the socket a request is one line: the Base64 of the DESede/CBC/PKCS5 encryption (see
 * TripleDesCipher) of a plaintext laid out like the reply SocketResponse parses, every field in
 * single quotes and separated by commas:
 * {@code 'GW','1','<function name>','<call type>','<argument 0>',...,'<argument n>'}.
 * A single quote inside a value is doubled. A null argument is sent as an empty value. Argument
 * names only serve the lookups below and are not sent.
 * <p>
 * The data fields (data to data4) are local state carried to the response handler; they are never
 * sent.
 */
public class SocketRequest implements Serializable {

    /**
     * Part of the stored form: changing it makes requests stored earlier unreadable, and
     * fromBase64 then returns null.
     */
    private static final long serialVersionUID = 1L;

    private static final String TAG = SocketRequest.class.getName();

    private static final String GATEWAY = "GW";

    private static final String VERSION = "1";

    /**
     * isLocalSession checks whether the SESSION_ID argument begins with this text.
     */
    private static final String LOCAL_SESSION_PREFIX = "Local session";

    private static final String LOGOUT_CONTEXT = "LOGOUT_CONTEXT";

    private static final String PRIORITY_CONTEXT = "PRIORITY_CONTEXT";

    /**
     * Kind of server call. Cursor procedures answer with rows, functions with one value, plain
     * procedures with nothing; the binary kinds carry a Base64 file down or up.
     */
    public enum CallType {
        STORED_PROCEDURE,
        STORED_PROCEDURE_WITH_CURSOR,
        FUNCTION,
        BINARY_DOWNLOAD,
        BINARY_FILE_2
    }

    /**
     * A null name marks a positional argument, which name lookups never find.
     */
    private static class Argument implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String name;
        private String value;

        Argument(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Defaults to a plain procedure; the constant's name is sent as it is, so renaming a constant
     * changes the text sent.
     */
    private CallType callType = CallType.STORED_PROCEDURE;
    private String functionName;
    private final List<Argument> arguments = new ArrayList<>();
    /**
     * Keeps insertion order without duplicates, so getOperationContext joins contexts in the order
     * they were added.
     */
    private final Set<String> operationContexts = new LinkedHashSet<>();

    private Serializable data;
    private Serializable data2;
    private Serializable data3;
    private Serializable data4;
    /**
     * Class of the record whose id was stored by setSugarIdAsData, or null.
     */
    private String sugarClassName;

    /**
     * Random per instance; being a field, it survives serialization, so a rebuilt request keeps
     * its identity.
     */
    private String fingerprint = newFingerprint();
    /**
     * Replaced by the stored record's creation time when the request is rebuilt from the queue.
     */
    private long timestamp = System.currentTimeMillis();
    /**
     * driverId and dispatchedOffline are set only from a stored record; a new request has 0 and
     * false.
     */
    private long driverId;
    private boolean dispatchedOffline;

    public SocketRequest setCallType(CallType callType) {
        this.callType = callType;
        return this;
    }

    public SocketRequest setFunctionName(String functionName) {
        this.functionName = functionName;
        return this;
    }

    public String getFunctionName() {
        return functionName;
    }

    // --- arguments

    /**
     * Appends a positional argument.
     */
    public SocketRequest addArgument(Object value) {
        return addArgument(value, null);
    }

    /**
     * Adds a named argument. When an argument of that name is already present its value is
     * replaced in place, so its position stays the same.
     */
    public SocketRequest addArgument(Object value, String name) {
        // Example: addArgument(true, "A") and then addArgument(5, "A") leave one argument A at its
        // first position with the value "5"; unnamed arguments never collide.
        String text = format(value);
        Argument existing = findArgument(name);
        if (existing != null) {
            existing.value = text;
        } else {
            // A blank name is stored as null, so the argument becomes positional.
            arguments.add(new Argument(isBlank(name) ? null : name, text));
        }
        return this;
    }

    /**
     * Appends a text argument cut to at most limit characters.
     */
    public SocketRequest addArgumentWithLimit(String value, int limit) {
        // A null value passes through and is sent empty; a negative limit makes substring throw.
        if (value != null && value.length() > limit) {
            value = value.substring(0, limit);
        }
        return addArgument(value);
    }

    /**
     * Appends a time as a UTC date and time.
     */
    public SocketRequest addArgumentDateUTC(long timestamp) {
        return addArgumentDateUTC(timestamp, null);
    }

    public SocketRequest addArgumentDateUTC(long timestamp, String name) {
        // The formatter's text is stored, so from here on the argument is a string.
        return addArgument(TimeFormatter.INSTANCE.getDateTimeFormat().formatMillis(timestamp), name);
    }

    public SocketRequest addArgumentCurrentDateUTC() {
        return addArgumentDateUTC(System.currentTimeMillis());
    }

    /**
     * Appends the latitude of the current location, the given text when there is none.
     */
    public SocketRequest addArgumentCurrentLat(String noLocation) {
        Location location = GpsLocationService.getCurrentLocation();
        // A present location goes out via String.valueOf of the double, for example "48.5".
        return addArgument(location != null ? (Object) location.getLatitude() : noLocation);
    }

    public SocketRequest addArgumentCurrentLon(String noLocation) {
        Location location = GpsLocationService.getCurrentLocation();
        return addArgument(location != null ? (Object) location.getLongitude() : noLocation);
    }

    /**
     * Value of the positional argument at index (0 is the first), null when there is none.
     */
    public String getArgumentByIndex(int index) {
        // The index counts every argument, named ones included, in the order they were added.
        if (index < 0 || index >= arguments.size()) {
            return null;
        }
        return arguments.get(index).value;
    }

    public String getArgumentByNameNullable(String name) {
        Argument argument = findArgument(name);
        return argument != null ? argument.value : null;
    }

    /**
     * Value of the named argument, an empty string when it is absent.
     */
    public String getArgumentByNameNotNull(String name) {
        String value = getArgumentByNameNullable(name);
        // An argument that is present with an empty value also gives empty text, so the two cases
        // look the same here.
        return value != null ? value : "";
    }

    /**
     * Sets the value of the named argument; nothing happens when there is no such argument.
     */
    public SocketRequest replaceArgumentByName(String name, Object value) {
        Argument argument = findArgument(name);
        if (argument != null) {
            // Unlike addArgument, an absent name adds nothing.
            argument.value = format(value);
        }
        return this;
    }

    private Argument findArgument(String name) {
        // Blank names never match, so positional arguments cannot be found by name.
        if (isBlank(name)) {
            return null;
        }
        for (Argument argument : arguments) {
            if (name.equals(argument.name)) {
                return argument;
            }
        }
        return null;
    }

    /**
     * null becomes empty text and booleans become 1 or 0; everything else uses String.valueOf, so
     * 2.5 gives "2.5".
     */
    private static String format(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        } else {
            return String.valueOf(value);
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    // --- operation context

    /**
     * Replaces the operation context. A comma-separated text sets several contexts at once, as
     * getOperationContext gives them.
     */
    public SocketRequest setOperationContext(String operationContext) {
        // Example: " A, ,B,A" keeps A and B, trimmed, in that order and without the duplicate.
        operationContexts.clear();
        if (operationContext != null) {
            for (String context : operationContext.split(",")) {
                if (!isBlank(context)) {
                    operationContexts.add(context.trim());
                }
            }
        }
        return this;
    }

    /**
     * Sets the context and keeps the contexts of the call this one follows from (such as the
     * logout context of a logout in progress) next to it.
     */
    public SocketRequest setOperationContext(String operationContext, String inheritedContext) {
        // The inherited text is parsed first and replaces everything, so the new context comes
        // after the inherited ones; a comma inside operationContext is not split here.
        setOperationContext(inheritedContext);
        if (!isBlank(operationContext)) {
            operationContexts.add(operationContext.trim());
        }
        return this;
    }

    /**
     * Takes over the contexts of the request this one follows from.
     */
    public SocketRequest setOperationContext(SocketRequest origin) {
        operationContexts.clear();
        if (origin != null) {
            // Copies the origin's contexts, so later changes to either request do not affect the
            // other.
            operationContexts.addAll(origin.operationContexts);
        }
        return this;
    }

    public void clearOperationContext() {
        operationContexts.clear();
    }

    /**
     * The contexts joined by commas, null when there is none.
     */
    public String getOperationContext() {
        if (operationContexts.isEmpty()) {
            return null;
        }
        // Joined without spaces, so passing this text back to setOperationContext gives the same
        // set.
        StringBuilder sb = new StringBuilder();
        for (String context : operationContexts) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(context);
        }
        return sb.toString();
    }

    public boolean haveOperationContext(String operationContext) {
        // An exact, case-sensitive match against one stored context.
        return operationContexts.contains(operationContext);
    }

    /**
     * True when any of the given contexts is set.
     */
    public boolean haveOperationContext(Collection<String> contexts) {
        if (contexts == null) {
            return false;
        }
        for (String context : contexts) {
            if (operationContexts.contains(context)) {
                return true;
            }
        }
        return false;
    }

    // --- local data

    public SocketRequest setData(Serializable data) {
        this.data = data;
        return this;
    }

    public SocketRequest setData2(Serializable data2) {
        this.data2 = data2;
        return this;
    }

    public SocketRequest setData3(Serializable data3) {
        this.data3 = data3;
        return this;
    }

    public SocketRequest setData4(Serializable data4) {
        this.data4 = data4;
        return this;
    }

    public Serializable getData() {
        return data;
    }

    public Serializable getData2() {
        return data2;
    }

    public Serializable getData3() {
        return data3;
    }

    public Serializable getData4() {
        return data4;
    }

    /**
     * The data as the given type, null when it is of another type.
     */
    public <T> T getData(Class<T> type) {
        // null data gives null for any type.
        return type.isInstance(data) ? type.cast(data) : null;
    }

    public Long getLongData() {
        return toLong(data);
    }

    public Long getLongData2() {
        return toLong(data2);
    }

    /**
     * Numbers are truncated to long and text is parsed as a decimal long; anything else, including
     * unparsable text and null, gives null. Example: 3.9 gives 3, "12" gives 12 and "x" gives
     * null.
     */
    private static Long toLong(Serializable value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Stores the id of the record the request is about, so the response handler can load it again.
     */
    public SocketRequest setSugarIdAsData(SugarRecord record) {
        // The id replaces any earlier data, and a null record clears both the data and the class
        // name.
        data = record != null ? record.getId() : null;
        sugarClassName = record != null ? record.getClass().getName() : null;
        return this;
    }

    public SocketRequest setSugarIdAsData2(SugarRecord record) {
        // Only the id is stored, with no class name, so isObsolete ignores data2.
        data2 = record != null ? record.getId() : null;
        return this;
    }

    /**
     * Loads the record whose id is the data, null when there is no id or no such record.
     */
    public <T> T getSugarData(Class<T> type) {
        return findRecord(type, getLongData());
    }

    public <T> T getSugarData2(Class<T> type) {
        return findRecord(type, getLongData2());
    }

    private static <T> T findRecord(Class<T> type, Long id) {
        if (id == null) {
            return null;
        }
        // Loads by id on every call, so the caller sees the record as it is now, not as it was
        // when the request was built.
        return SugarRecord.findById(type, id);
    }

    // --- queue state

    public String getFingerprint() {
        return fingerprint;
    }

    /**
     * Gives the request a new identity, so it can be queued again next to the stored one.
     */
    public void generateNewFingerPrint() {
        // A copy stored earlier keeps the old value, since it was serialized with it.
        fingerprint = newFingerprint();
    }

    private static String newFingerprint() {
        return UUID.randomUUID().toString();
    }

    /**
     * Creation time; once queued, the time the request was stored.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public long getDriverId() {
        return driverId;
    }

    public Driver getDriver() {
        // 0 means no driver was recorded, and no lookup is made then.
        return driverId == 0 ? null : DriverSession2.getDriverByLegacyId(driverId);
    }

    /**
     * True when the listeners already got the offline response for this request.
     */
    public boolean wasDispatchedOffline() {
        return dispatchedOffline;
    }

    /**
     * Lower values are sent first: priority context calls before the rest.
     */
    public Integer getCallPriority() {
        // Returns only 0 or 1.
        return haveOperationContext(PRIORITY_CONTEXT) ? 0 : 1;
    }

    /**
     * Downloads that are not part of the logout are of no use once the driver has logged out.
     */
    public boolean shoudntBeCalledAfterLogout() {
        // Plain procedures, functions and binary calls never match this check.
        return callType == CallType.STORED_PROCEDURE_WITH_CURSOR && !haveOperationContext(LOGOUT_CONTEXT);
    }

    /**
     * A call that is not a download and is not about a stored record of its driver may go out in
     * another driver's session.
     */
    public boolean getCouldUseAnotherDriver() {
        // A call that stored a record id through setSugarIdAsData stays bound to its driver, even
        // when it is not a cursor call.
        return callType != CallType.STORED_PROCEDURE_WITH_CURSOR && sugarClassName == null;
    }

    /**
     * True when the record this request is about has been deleted meanwhile.
     */
    public boolean isObsolete() {
        // Without a stored class or id the request is never obsolete; a class that cannot be
        // loaded also counts as still needed.
        if (sugarClassName == null || getLongData() == null) {
            return false;
        }
        try {
            return findRecord(Class.forName(sugarClassName), getLongData()) == null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Binary transfers carry whole files and are not broadcast with their response.
     */
    public boolean shouldBeBroadcast() {
        return callType != CallType.BINARY_DOWNLOAD && callType != CallType.BINARY_FILE_2;
    }

    /**
     * True for a call in an offline session, which never goes to the server.
     */
    public boolean isLocalSession() {
        // An absent SESSION_ID reads as empty text and so is never local.
        return getArgumentByNameNotNull("SESSION_ID").startsWith(LOCAL_SESSION_PREFIX);
    }

    /**
     * The response listeners get when the server cannot be reached.
     */
    public SocketResponse getOfflineResponse() {
        SocketResponse response = new OfflineSocketResponse();
        // The offline response is filled from this request's own fields.
        response.updateFrom(this);
        return response;
    }

    // --- wire and storage forms

    /**
     * The plaintext line described in the class comment.
     */
    String toPlainText() {
        StringBuilder sb = new StringBuilder();
        // Example: function F, the default type, and the arguments A'B and null give
        // 'GW','1','F','STORED_PROCEDURE','A''B',''.
        appendField(sb, GATEWAY);
        appendField(sb, VERSION);
        appendField(sb, functionName);
        appendField(sb, callType.name());
        for (Argument argument : arguments) {
            appendField(sb, argument.value);
        }
        return sb.toString();
    }

    private static void appendField(StringBuilder sb, String value) {
        // The first field gets no leading comma, and a null function name is sent as an empty
        // field.
        if (sb.length() > 0) {
            sb.append(',');
        }
        sb.append('\'').append(value == null ? "" : value.replace("'", "''")).append('\'');
    }

    /**
     * The encrypted request line, ended by a newline, as written to the socket.
     */
    public byte[] getAsBytes() {
        String encrypted = TripleDesCipher.create().encrypt(toPlainText());
        // The newline ends the line the socket reader waits for.
        return (encrypted + "\n").getBytes(StandardCharsets.UTF_8);
    }

    public String serializeToBase64() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole object goes in, data fields included, so each data value must itself be
            // serializable; otherwise writeObject throws and null is returned.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e(TAG, "Cannot serialize request " + functionName, e);
            return null;
        }
    }

    private static SocketRequest fromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            // Any failure, whether bad Base64, an incompatible class or a failed cast, ends in
            // null.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(base64, Base64.NO_WRAP)));
            try {
                return (SocketRequest) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot read a stored request", e);
            return null;
        }
    }

    /**
     * Rebuilds a queued request; null when the stored data cannot be read.
     */
    public static SocketRequest getSocketRequest(QueuedRequest record) {
        if (record == null) {
            return null;
        }
        SocketRequest request = fromBase64(record.getRequest());
        if (request != null) {
            // These three come from the record, not from the serialized bytes, so the record's
            // values override what the object held when it was stored.
            request.driverId = record.getDriverId();
            request.timestamp = record.getCreateTimestamp();
            request.dispatchedOffline = record.isDispatchedOffline();
        }
        return request;
    }

    public static SocketRequest getSocketRequest(StoreForwardRecord record) {
        if (record == null) {
            return null;
        }
        SocketRequest request = fromBase64(record.getRequestAsBase64());
        if (request != null) {
            // Here nullable record fields leave the deserialized values in place when absent, and
            // a null offline flag counts as false.
            if (record.getDriverId() != null) {
                request.driverId = record.getDriverId();
            }
            if (record.getCreateTimestamp() != null) {
                request.timestamp = record.getCreateTimestamp();
            }
            request.dispatchedOffline = Boolean.TRUE.equals(record.getWasDispatchedOffline());
        }
        return request;
    }
}
