// Stand-in for the Godot engine: marks a plugin method that GDScript may call by name.
package org.godotengine.godot.plugin

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UsedByGodot
