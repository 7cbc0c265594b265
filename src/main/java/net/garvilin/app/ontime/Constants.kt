/*
 * Compile-time settings shared across the app: a staging switch, numeric ids, server address
 * parts, serial file names and Adjust tokens. USE_STAGING picks between paired staging and
 * production values through the computed getters apiRoot and serialFile, so changing it switches
 * both together.
 */
package net.garvilin.app.ontime

class Constants {
    companion object {
        //-------------------------------------------------------------------------------
        // production
        const val USE_STAGING = false
        //-------------------------------------------------------------------------------
        const val APPLICATION_ID = 1
        /**
         * DEVICE_ID has the same value as APPLICATION_ID, 1.
         */
        const val DEVICE_ID = APPLICATION_ID
        const val DEFAULT_RATE = 5
        const val OPTION_BLANK = -1

        // application server
        const val STAGING_PORT = 25442     // staging
        const val PRODUCTION_PORT = 25443   // production
        const val API_BASE = "https://app.service.example"
        /**
         * Recomputed on each read: with USE_STAGING false it yields API_BASE followed by ":25443".
         */
        val apiRoot get() = "$API_BASE${if (USE_STAGING) ":$STAGING_PORT" else ":$PRODUCTION_PORT"}"

        // server serial file name
        const val STAGING_SERIAL_FILE = "stg-8eb672a5c83ffa807af004547655c31a"
        const val PRODUCTION_SERIAL_FILE = "8eb672a5c83ffa807af004547655c31a"
        /**
         * Resolved the same way as apiRoot, so it always matches the chosen server.
         */
        val serialFile get() = if (USE_STAGING) STAGING_SERIAL_FILE else PRODUCTION_SERIAL_FILE

        // Application Name
        const val APPLICATION_NAME = "ontime"

        // Adjust tokens
        const val ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN"
        /**
         * Event tokens for AdjustEvent; ADJUST_REGISTER_ID is the one that adjustSendRegisterEvent
         * sends.
         */
        const val ADJUST_REGISTER_ID = "zdrgel"
        const val ADJUST_PURCHASE_COUNT = "lrkvwj"
        const val ADJUST_PURCHASE_NUMBER = "lc88y4"
        /**
         * Each value is an Adjust event token of the kind adjustSendPurchaseEvent takes as its
         * amount argument.
         */
        val adjustAmountMap: Map<String, String> =
            mapOf(
                "48.onti" to "3be2gj",
                "96.onti" to "ichbi3",
                "140.onti" to "wxjmwa",
                "300.onti" to "4c3sie",
                "500.onti" to "uuv6fz",
                "980.onti" to "qienp8",
                "1500.onti" to "8o3786",
                "2000.onti" to "a48dju",
                "3000.onti" to "piidxd",
                "4000.onti" to "rz11fk",
                "4800.onti" to "yhhjk5",
            )
    }
}
