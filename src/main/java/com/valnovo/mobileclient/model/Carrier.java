/*
 * Serializable pair of a name and an id string, built either empty and filled through setters or
 * all at once through the two-argument constructor.
 */
package com.valnovo.mobileclient.model;

import java.io.Serializable;

public class Carrier implements Serializable {
    private String name;
    private String Id;

    public Carrier(){

    }

    public Carrier(String name, String Id){
        this.name = name;
        this.Id = Id;
    }

    public String getName(){
        return name;
    }

    public String getId(){
        return Id;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setId(String mnc){
        this.Id = mnc;
    }
}
