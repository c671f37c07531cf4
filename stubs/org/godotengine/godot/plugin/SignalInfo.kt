// Stand-in for the Godot engine: a signal that a plugin declares, with the types of its arguments.
package org.godotengine.godot.plugin

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)
