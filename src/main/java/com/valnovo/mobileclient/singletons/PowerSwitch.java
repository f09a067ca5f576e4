/*
 * Contract to set and read a powered state and to enable a switch.
 */
package com.valnovo.mobileclient.singletons;

public interface PowerSwitch {
    void setPowered(boolean powered);
    boolean isPowered();
    void setEnabled(boolean enabled);
}
