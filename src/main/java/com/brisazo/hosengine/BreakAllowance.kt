package com.brisazo.hosengine

/**
 * @param leftTo30minBreak - time left till drive time will
 * reach the limit when break period can be allowed
 * @param leftTo10minBreak - time left till drive time will
 * reach the limit when break period can be allowed
 */
class BreakAllowance(val leftTo30minBreak: Long, val leftTo10minBreak: Long)
