package com.lanmetra.thechurchapp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.facebook.react.ReactHostStandIn

/**
 * Bridge into the React Native runtime: starts the JS app module for a main screen and hands
 * commands and events to JS.
 */
class ReactPlatformBridge {

    companion object {
        private const val TAG = "ReactPlatformBridge"

        // Name the JS app module is registered under.
        const val APP_MODULE_NAME = "TheChurchApp"

        // Event through which the JS common module receives commands (the bundle's "name" says
        // which, e.g. "sentry" with "error" and "appKey").
        const val COMMON_MODULE_COMMAND_EVENT = "commonModuleCommand"

        /**
         * Starts the JS app module for the activity's content. The bundle is its initial
         * properties: appKey, rootAppKey, screenshotAppKey and the first moduleCommand (for
         * example {name: "app_launch"}).
         */
        fun startModule(activity: Activity, bundle: Bundle) {
            Log.d(TAG, "startModule for ${activity.javaClass.simpleName}, appKey ${bundle.getString("appKey")}")
            // Every main screen starts this same module; screens differ only by the bundle.
            ReactHostStandIn.startApplication(APP_MODULE_NAME, bundle)
        }

        /**
         * Sends a command to the JS common module.
         */
        @JvmStatic
        fun dispatchCommonModuleCommand(bundle: Bundle) {
            // All common-module commands share one event; JS tells them apart by the bundle's
            // "name".
            ReactHostStandIn.emit(COMMON_MODULE_COMMAND_EVENT, bundle)
        }

        /**
         * Emits an event to JS listeners.
         */
        fun sendEvent(context: Context, eventName: String, params: Any?) {
            ReactHostStandIn.emit(eventName, params)
        }
    }
}
