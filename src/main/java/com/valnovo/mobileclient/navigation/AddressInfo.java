package com.valnovo.mobileclient.navigation;

/**
 * The address part of an {@link AccommodationPoint}. Nothing reads its fields yet, so it holds none.
 */
public class AddressInfo {
}
