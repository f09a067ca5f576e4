/*
 * Supplies a driver's day-start offset in minutes, terminal time zone, ruleset id and server duty
 * type.
 */
package com.brisazo.hosengine.api

import com.brisazo.hosengine.DutyType
import java.util.TimeZone

interface DriverTimeContext {
    fun getMidnightOffset(): Int
    fun getTerminalTimeZone(): TimeZone?
    fun getCurrentRuleSetId(): Int?
    fun getDutyTypeFromServer(): DutyType?
}
