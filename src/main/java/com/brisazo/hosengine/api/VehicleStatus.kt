package com.brisazo.hosengine.api

interface VehicleStatus {
    fun getVehicleServerId(): Long
    /**
     * Epoch millisecond timestamp of the company's day start.
     */
    fun getCompanyMidnightTimestamp(): Long
    fun getOdometer(): Double
    fun getEngineHours(): Double
}
