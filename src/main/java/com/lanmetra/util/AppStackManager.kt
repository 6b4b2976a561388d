/*
 * Keeps an ordered stack of ApplicationInstance objects, where index 0 is the base and the last
 * entry is the top, plus a current index into it and an optional snapshot used for backup and
 * restore. getCurrentInstance seeds an empty stack and clamps the index, and most other getters
 * call it. Some getters choose index 0 or index 1 depending on FeedApi.isAppUtility and container
 * status. setCurrentInstance, popInstancesUntil and removeCurrentInstance all trim the stack from
 * the top. clearCookiesAndData wipes cookies and web storage, then clears every instance's sap
 * token and auth sessions.
 */
package com.lanmetra.util

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.FeedApi
import java.lang.reflect.Type

internal open class AppStackManager {
    private val instances = ArrayList<ApplicationInstance>()
    private var backupInstances: ArrayList<ApplicationInstance>? = null
    /**
     * -1 means unset. getCurrentInstance resets any out-of-range value to the last index.
     */
    private var currentInstanceIndex = -1

    open fun getInstanceType(): Type? {
        return ApplicationInstance::class.java
    }

    open fun getRootOrSubInstance(): ApplicationInstance {
        val isAppUtility = FeedApi.isAppUtility()
        // This parses as (not utility AND not container) OR at most one instance. Example: a
        // utility app with 3 instances skips the root and returns instances[1].
        if (!isAppUtility && !this.getBaseInstance().isContainerApp() || instances.size <= 1) {
            return ApplicationInstance.getRootInstance()
        }
        return instances.get(1)
    }

    fun getCurrentInstance(): ApplicationInstance {
        // Seeding here means this getter never reads from an empty list.
        if (instances.size == 0) {
            instances.add(InstanceRegistry.factory.getOrCreate("APP_KEY_PLACEHOLDER"))
        }
        // Example: index 5 with 3 instances becomes 2, and index -1 also becomes 2.
        if (currentInstanceIndex < 0 || currentInstanceIndex > instances.size - 1) {
            currentInstanceIndex = instances.size - 1
        }
        return instances.get(currentInstanceIndex)
    }

    val selectedInstance: ApplicationInstance
        get() {
            val currentInstance = this.getCurrentInstance()
            // If StringUtil reports the current instance's sessions as empty, the base instance is
            // used instead.
            if (!StringUtil.isNotEmpty(currentInstance.getAuthManager()?.getSessions())) {
                return this.getBaseInstance()
            }
            return currentInstance
        }

    val displayInstance: ApplicationInstance
        get() = if (FeedApi.isAppUtility() && this.getInstanceCount() > 1) {
            instances.get(1)
        } else {
            ApplicationInstance.getCurrentInstance()
        }

    fun getRootOrUtilityInstance(): ApplicationInstance {
        val isAppUtility = FeedApi.isAppUtility()
        if (isAppUtility && instances.size > 1) return instances.get(1)
        return ApplicationInstance.getRootInstance()
    }

    fun getOrAddInstance(appKey: String): ApplicationInstance {
        val lastIndex = instances.size - 1

        // The search runs from the top down and ignores case, so the topmost match wins. A new
        // instance is appended without moving currentInstanceIndex.
        for (i in lastIndex downTo 0) {
            val instance = instances.get(i)
            if (instance.getAppKey().equals(appKey, ignoreCase = true)) {
                return instance
            }
        }

        // instance not found with provided app key, so add new one
        val instance = InstanceRegistry.factory.getOrCreate(appKey)
        instances.add(instance)
        return instance
    }

    fun hasInstance(appKey: String?): Boolean {
        if (appKey == null) return false

        for (instance in instances) {
            if (instance.getAppKey().equals(appKey, ignoreCase = true)) return true
        }

        return false
    }

    fun getInstanceCount(): Int {
        return instances.size
    }

    fun getPreviousInstance(): ApplicationInstance? {
        if (instances.size <= 1) return null

        // This is the entry just below the top, whatever currentInstanceIndex is.
        return instances.get(instances.size - 2)
    }

    fun getBaseInstance(): ApplicationInstance {
        // With 0 or 1 entries, this falls through to getCurrentInstance, which may seed the stack.
        if (instances.size > 1) return instances.get(0)
        return this.getCurrentInstance()
    }

    fun clearCookiesAndData() {
        val appInstances = this.instances

        val cookieMgr = CookieManager.getInstance()
        // Instance data is cleared inside the callback, so it runs only after cookie removal
        // finishes. The callback works on the live list captured above.
        cookieMgr.removeAllCookies { shouldResetServer ->
            clearInstanceData(
                appInstances,
                shouldResetServer
            )
        }
    }

    fun removeCurrentInstance(): ApplicationInstance? {
        var removedInstance: ApplicationInstance? = null

        // With index -1, nothing is removed and null is returned. Removing index 0 leaves -1,
        // which getCurrentInstance later clamps.
        if (currentInstanceIndex >= 0) {
            removedInstance = instances.get(currentInstanceIndex)
            Log.d("AppStackManager", "Removing instance " + removedInstance.getAppKey())

            instances.removeAt(currentInstanceIndex)
            --currentInstanceIndex
        }

        return removedInstance
    }

    fun popInstancesUntil(instance: ApplicationInstance) {
        if (this.getCurrentInstance() === instance) return

        // Each pass removes whatever getCurrentInstance currently returns, until the target is on
        // top.
        while (this.getCurrentInstance() !== instance) {
            this.removeCurrentInstance()
        }
    }

    fun clearBackup() {
        if (backupInstances != null) backupInstances!!.clear()
    }

    /**
     * Example: backup [A,B,C] and stack [A,D] pop down to [A], then become [A,B,C] with index 2.
     * Backup entry 0 is skipped because the base stays in place.
     */
    fun restoreBackup() {
        if (backupInstances != null) {
            if (backupInstances!!.size > 0) {
                // clear the current instance stack
                this.popInstancesUntil(this.getBaseInstance())

                // replace current instance stack with backup instances
                if (backupInstances!!.size > 1) {
                    var i = 1
                    val len = backupInstances!!.size
                    while (i < len) {
                        instances.add(backupInstances!!.get(i))
                        i++
                    }
                }

                currentInstanceIndex = instances.size - 1

                this.clearBackup()

                // After restoring, a utility app whose top is the root finishes the current
                // activity. Otherwise, a MainActivity in front is re-pointed to the new top.
                if (FeedApi.isAppUtility() && this.getCurrentInstance() === ApplicationInstance.getRootInstance()) {
                    TheChurchApp.getCurrentActivity().finish()
                } else if (TheChurchApp.getCurrentActivity() is MainActivity) {
                    val mainActivity = TheChurchApp.getCurrentActivity() as MainActivity
                    mainActivity.applyAppInstance(this.getCurrentInstance())
                }
            }
        }
    }

    fun backupInstances() {
        // An empty stack leaves any earlier snapshot untouched. Otherwise the snapshot becomes a
        // copy of the list's references.
        if (instances.size <= 0) return

        if (backupInstances == null)
            backupInstances = ArrayList<ApplicationInstance>()
        if (backupInstances != null) {
            backupInstances!!.clear()
        }
        for (instance in instances) {
            if (backupInstances != null) {
                backupInstances!!.add(instance)
            }
        }
    }

    fun setCurrentInstance(value: ApplicationInstance) {
        var instance: ApplicationInstance? = null

        // remove any references to the instance by looping backwards and
        // removing any subsequent instances that exist above it in the stack
        var i = instances.size - 1
        // Entries above the first identity match are removed. Example: [A,B,C] with B becomes
        // [A,B] and index 1. If no entry matches, every entry is removed, the index stays
        // unchanged and nothing is logged.
        while (i > -1) {
            instance = instances.get(i)
            if (instance === value) {
                currentInstanceIndex = i
                break
            }
            instances.removeAt(i)
            --i
            instance = null
        }

        if (instance != null) {
            Log.d(
                "AppStackManager",
                String.format(
                    "setCurrentInstance:: App Key: %s Is Sub App: %b",
                    instance.getAppKey(),
                    instance.getIsSubApp()
                )
            )
        }
    }

    companion object {
        /**
         * Deletes all WebStorage data, then nulls each instance's sap token and clears and
         * un-remembers every session. The isAfterSync value is not read.
         */
        private fun clearInstanceData(
            instances: ArrayList<ApplicationInstance>,
            isAfterSync: Boolean?
        ) {
            WebStorage.getInstance().deleteAllData()

            for (instance in instances) {
                instance.getAppUser().setSapToken(null)
                if (instance.getAuthManager() != null) {
                    if (instance.getAuthManager().getSessions() != null) {
                        for (session in instance.getAuthManager().getSessions()) {
                            session.clear()
                            session.setRemembered(false)
                        }
                    }
                }
            }
        }
    }
}
