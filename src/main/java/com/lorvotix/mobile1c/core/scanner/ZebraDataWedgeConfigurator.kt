/*
 * Sends two DataWedge SET_CONFIG broadcasts that set up one profile bound to this app's package
 * for all of its activities. The first broadcast creates the profile if it is absent and enables
 * barcode scanner input. The second updates the same profile so that decoded data is sent as an
 * intent with the given action and the default category. No result is requested, so failures are
 * not seen here.
 */
package com.lorvotix.mobile1c.core.scanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

object ZebraDataWedgeConfigurator {
    private const val API_ACTION = "com.symbol.datawedge.api.ACTION"
    private const val SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG"
    private const val PROFILE_NAME = "LorvoTix Mobile1C"

    fun configure(context: Context, scanAction: String) {
        val appList = arrayOf<Parcelable>(
            Bundle().apply {
                putString("PACKAGE_NAME", context.packageName)
                putStringArray("ACTIVITY_LIST", arrayOf("*"))
            }
        )
        val base = Bundle().apply {
            putString("PROFILE_NAME", PROFILE_NAME)
            putString("PROFILE_ENABLED", "true")
            putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST")
            putParcelableArray("APP_LIST", appList)
        }
        // Bundle(base) copies the shared profile keys, so each message carries its own
        // PLUGIN_CONFIG.
        send(context, Bundle(base).apply {
            putBundle("PLUGIN_CONFIG", Bundle().apply {
                putString("PLUGIN_NAME", "BARCODE")
                putString("RESET_CONFIG", "true")
                putBundle("PARAM_LIST", Bundle().apply {
                    putString("scanner_selection", "auto")
                    putString("scanner_input_enabled", "true")
                })
            })
        })
        send(context, Bundle(base).apply {
            // UPDATE expects the profile that the first message creates, so the two sends must
            // stay in this order.
            putString("CONFIG_MODE", "UPDATE")
            putBundle("PLUGIN_CONFIG", Bundle().apply {
                putString("PLUGIN_NAME", "INTENT")
                putString("RESET_CONFIG", "true")
                putBundle("PARAM_LIST", Bundle().apply {
                    putString("intent_output_enabled", "true")
                    putString("intent_action", scanAction)
                    putString("intent_category", "android.intent.category.DEFAULT")
                    putString("intent_delivery", "2")
                })
            })
        })
    }

    private fun send(context: Context, config: Bundle) {
        context.sendBroadcast(Intent(API_ACTION).putExtra(SET_CONFIG, config))
    }
}
