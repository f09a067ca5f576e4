package com.valnovo.mobileclient.singletons

/**
 * The name Kotlin callers use for the engine data cache.
 */
typealias EngineDataHolder = EngineDataCache
