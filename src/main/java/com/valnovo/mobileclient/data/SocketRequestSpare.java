/*
 * Serializable holder of a request's operation, call type, parameters, payload, metadata,
 * attachment, name, UUID, creation time and timeout. It has only package-private getters; no
 * constructor or setter in this class assigns the fields.
 */
package com.valnovo.mobileclient.data;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

public class SocketRequestSpare implements Serializable {

    private String operation;
    private SocketRequest.CallType callType;
    private Map<String, String> parameters;
    private Serializable payload;
    private Serializable metadata;
    private Serializable attachment;
    private String requestName;

    String getOperation() {
        return operation;
    }

    SocketRequest.CallType getCallType() {
        return callType;
    }

    Map<String, String> getParameters() {
        return parameters;
    }

    Serializable getPayload() {
        return payload;
    }

    Serializable getAttachment() {
        return attachment;
    }

    Serializable getMetadata() {
        return metadata;
    }

    String getRequestName() {
        return requestName;
    }

    UUID getUuid() {
        return uuid;
    }

    private UUID uuid;

    long getCreatedAt() {
        return createdAt;
    }

    long getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Both are 0 unless set from outside this class.
     */
    private long createdAt;
    private long timeoutMs;


}
