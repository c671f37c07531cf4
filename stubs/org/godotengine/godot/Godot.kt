// Stand-in for the Godot engine: holds the activity, loads the plugins that the manifest names,
// calls their methods by name as GDScript does, hands them activity and permission results and
// passes their signals to a listener.
package org.godotengine.godot

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class Godot(val activity: Activity?) {
    companion object {
        const val PLUGIN_PREFIX = "org.godotengine.plugin.v2."
    }

    val plugins = LinkedHashMap<String, GodotPlugin>()
    var signalListener: ((plugin: String, signal: String, args: Array<out Any>) -> Unit)? = null

    // finds each meta-data entry org.godotengine.plugin.v2.NAME = class and creates that plugin
    fun loadPlugins() {
        val act = activity ?: return
        val metaData = act.packageManager
            .getApplicationInfo(act.packageName, PackageManager.GET_META_DATA).metaData
        metaData?.keySet()?.filter { it.startsWith(PLUGIN_PREFIX) }?.forEach { key ->
            val plugin = Class.forName(metaData.getString(key)!!)
                .getConstructor(Godot::class.java).newInstance(this) as GodotPlugin
            plugin.registerSignals()
            plugins[plugin.getPluginName()] = plugin
        }
    }

    // a GDScript call on the singleton: a text argument for an int parameter is turned into an int
    fun callPlugin(singleton: String, method: String, vararg args: Any?): Any? {
        val plugin = plugins[singleton] ?: throw IllegalArgumentException("No singleton $singleton")
        val m = plugin.javaClass.methods.firstOrNull {
            it.name == method && it.parameterCount == args.size && it.isAnnotationPresent(UsedByGodot::class.java)
        } ?: throw IllegalArgumentException("No method $method with ${args.size} arguments in $singleton")
        val values = args.mapIndexed { i, arg ->
            if (m.parameterTypes[i] == Int::class.javaPrimitiveType) arg.toString().toInt() else arg
        }
        return m.invoke(plugin, *values.toTypedArray())
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        plugins.values.forEach { it.onMainActivityResult(requestCode, resultCode, data) }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        plugins.values.forEach { it.onMainRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    internal fun onSignal(plugin: String, signal: String, args: Array<out Any>) {
        signalListener?.invoke(plugin, signal, args)
    }
}
