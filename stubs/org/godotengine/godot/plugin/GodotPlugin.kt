// Stand-in for the Godot engine's plugin API: the base class a plugin extends, its signal
// declarations and the annotation that marks the methods GDScript may call.
package org.godotengine.godot.plugin

import android.app.Activity
import org.godotengine.godot.Godot

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UsedByGodot

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)

abstract class GodotPlugin(private val godot: Godot) {
    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo> = emptySet()

    protected val activity: Activity?
        get() = godot.activity

    /** Refuses a signal that getPluginSignals does not declare, or arguments that do not fit it. */
    protected fun emitSignal(signalName: String, vararg signalArgs: Any?) {
        // This stub always throws on an undeclared signal or arguments that do not fit, whereas
        // Godot's own emitSignal logs a warning and rethrows only in debug builds.
        val info = getPluginSignals().firstOrNull { it.name == signalName }
            ?: throw IllegalArgumentException("Signal $signalName is not declared")
        require(info.paramTypes.size == signalArgs.size) {
            "Signal $signalName takes ${info.paramTypes.size} arguments, got ${signalArgs.size}"
        }
        info.paramTypes.forEachIndexed { index, type ->
            require(type.isInstance(signalArgs[index])) {
                "Signal $signalName argument $index is not a ${type.simpleName}: ${signalArgs[index]}"
            }
        }
        godot.signalListener?.invoke(getPluginName(), signalName, signalArgs.toList())
    }
}
