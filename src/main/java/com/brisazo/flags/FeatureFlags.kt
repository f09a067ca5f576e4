package com.brisazo.flags

import android.content.Context

/**
 * Flag accessors with fixed values: every flag is off and the label is empty.
 */
abstract class FeatureFlags {

    companion object {
        /**
         * Takes the context only to match the call shape; nothing is read from it, so calling it
         * more than once or never changes no flag.
         */
        @JvmStatic fun init(context: Context) {
            // Nothing to set up.
        }

        /**
         * Every accessor returns a constant, so callers can never see a flag turn on at runtime.
         */
        @JvmStatic fun isFlagA(): Boolean = false
        @JvmStatic fun isFlagB(): Boolean = false
        @JvmStatic fun isFlagC(): Boolean = false
        @JvmStatic fun isFlagD(): Boolean = false
        @JvmStatic fun isFlagE(): Boolean = false
        @JvmStatic fun isFlagF(): Boolean = false
        @JvmStatic fun isFlagG(): Boolean = false
        @JvmStatic fun isFlagH(): Boolean = false
        @JvmStatic fun isFlagI(): Boolean = false
        @JvmStatic fun isFlagJ(): Boolean = false
        @JvmStatic fun isFlagK(): Boolean = false
        @JvmStatic fun isFlagL(): Boolean = false
        @JvmStatic fun isFlagM(): Boolean = false
        @JvmStatic fun isFlagN(): Boolean = false
        @JvmStatic fun isFlagO(): Boolean = false
        @JvmStatic fun isFlagP(): Boolean = false
        @JvmStatic fun isFlagQ(): Boolean = false
        @JvmStatic fun isFlagR(): Boolean = false
        @JvmStatic fun isFlagS(): Boolean = false

        /**
         * Callers get an empty string, never null.
         */
        @JvmStatic fun getLabel(): String = ""
    }
}
