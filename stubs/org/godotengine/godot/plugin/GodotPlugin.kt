// Stand-in for the Godot engine: the base class of an Android plugin.
package org.godotengine.godot.plugin

import android.app.Activity
import android.content.Intent
import org.godotengine.godot.Godot

abstract class GodotPlugin(val godot: Godot) {
    private val registeredSignals = HashMap<String, SignalInfo>()

    val activity: Activity?
        get() = godot.activity

    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo?>? = emptySet()

    open fun onMainActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onMainRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {}

    // the engine keeps the declared signals when it registers the plugin
    internal fun registerSignals() {
        getPluginSignals()?.filterNotNull()?.forEach { registeredSignals[it.name] = it }
    }

    // as the engine does, a signal that was not declared, or that gets other arguments, is refused
    protected fun emitSignal(signalName: String, vararg signalArgs: Any) {
        val info = registeredSignals[signalName]
            ?: throw IllegalArgumentException("Signal $signalName is not registered for this plugin")
        require(info.paramTypes.size == signalArgs.size &&
            info.paramTypes.indices.all { info.paramTypes[it].isInstance(signalArgs[it]) }) {
            "Invalid arguments for signal $signalName"
        }
        godot.onSignal(getPluginName(), signalName, signalArgs)
    }
}
