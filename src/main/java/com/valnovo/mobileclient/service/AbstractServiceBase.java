/*
 * Package-private abstract layer that adds no members to DriverTimerService.
 */
package com.valnovo.mobileclient.service;

abstract class AbstractServiceBase extends DriverTimerService {
    
}
