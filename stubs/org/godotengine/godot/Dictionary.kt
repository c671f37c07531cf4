// Stand-in for the Godot engine: the Dictionary that carries a GDScript Dictionary to and from Java.
package org.godotengine.godot

class Dictionary : HashMap<String, Any?>()
