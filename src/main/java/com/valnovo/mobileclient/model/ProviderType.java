/*
 * Location provider kinds with integer codes, converted to and from lowercase provider names.
 */
package com.valnovo.mobileclient.model;

public enum ProviderType {
    NETWORK(1),
    GPS(2),
    LMU(3),
    ATRACK(4);

    private int type;

    ProviderType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static ProviderType fromString(String providerName) {
        if ("network".equalsIgnoreCase(providerName)) {
            return NETWORK;
        }
        if ("lmu".equalsIgnoreCase(providerName)) {
            return LMU;
        }
        if ("atrack".equalsIgnoreCase(providerName)) {
            return ATRACK;
        }
        // Matching ignores case; null, "gps" or any unknown name maps to GPS.
        return GPS;
    }

    public String getTypeName() {
        // Switches on the code, so NETWORK's code 1 reaches the default and yields "network", and
        // fromString(getTypeName()) returns the same constant.
        switch (type) {
        case 3:
            return "lmu";
        case 4:
            return "atrack";
        case 2:
            return "gps";
        default:
            return "network";
        }
    }
}
