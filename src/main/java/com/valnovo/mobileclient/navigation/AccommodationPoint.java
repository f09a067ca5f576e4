/*
 * Extends a navigation point with a name, address details and navigation progress, all held as
 * plain fields behind getters and setters.
 */
package com.valnovo.mobileclient.navigation;

public class AccommodationPoint extends NavigationPoint{
    /**
     * Kept separately from the name field in NavigationPoint, so the overridden getName and
     * setName read and write only this copy.
     */
    private String name;
    private AddressInfo addressInfo;
    private NavigationInfo navigationInfo;

    @Override
    public String getName(){
        return this.name;
    }

    public AddressInfo getAddressInfo(){
        return this.addressInfo;
    }

    public NavigationInfo getNavigationInfo(){
        return this.navigationInfo;
    }

    @Override
    public void setName(String name){
        this.name = name;
    }

    public void setAddressInfo(final AddressInfo addressInfo){
        this.addressInfo = addressInfo;
    }

    public void setNavigationInfo(final NavigationInfo navigationInfo){
        this.navigationInfo = navigationInfo;
    }
}
