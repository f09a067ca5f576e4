/*
 * Reports a vehicle's server id, company midnight time, odometer and engine hours.
 */
package com.brisazo.hosengine.api

interface VehicleStatus {
    val vehicleServerId: Long
    val companyMidnightTimestamp: Long
    val odometer: Double
    val engineHours: Double
}
