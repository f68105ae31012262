// Stand-in for the Godot engine, the host program that loads this plugin: it only holds the
// host's Activity and hands emitted signals to the listener that the host set.
package org.godotengine.godot

import android.app.Activity

class Godot(val activity: Activity?) {
    /** Receives the plugin name, the signal name and the signal's arguments. */
    var signalListener: ((pluginName: String, signalName: String, args: List<Any?>) -> Unit)? = null
}
