// The start: a host example that does Godot's part, under Robolectric. It reads the plugin class
// from the Godot v2 plugin entry in src/main/AndroidManifest.xml, creates the plugin with the Godot
// stand-in on an Activity, then calls the plugin's @UsedByGodot methods by name, one JSON array a
// line of the calls file named by -Dcalls (the method name, then its arguments), and prints each
// call, each emitted signal and the Android log.
package com.weldario.godot_taptap.host

import android.app.Activity
import android.os.Looper
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList

/** Godot's part: loads the plugin, calls its methods by name and collects the signals it emits. */
class GodotHost(activity: Activity?, private val print: (String) -> Unit = {}) {
    val godot = Godot(activity)
    // Class.forName needs the manifest's class on the test classpath, and that class needs a
    // public constructor taking one Godot; if either is missing, building the host throws.
    val plugin = Class.forName(pluginClassName()).getConstructor(Godot::class.java).newInstance(godot) as GodotPlugin
    // A CopyOnWriteArrayList lets the listener append from other threads while signal() scans on
    // the test thread, and each scan works on a snapshot.
    val signals = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    init {
        // The first listener argument is ignored. Signals are kept in arrival order and echoed in
        // a form such as signal onAdLoaded(7) for the arguments ["7"].
        godot.signalListener = { _, name, args ->
            signals.add(name to args)
            print("signal $name${args.joinToString(", ", "(", ")")}")
        }
    }

    /** Calls a @UsedByGodot method as Godot does, private ones included, then runs the main looper. */
    fun call(name: String, vararg args: Any?): Any? {
        // Methods are matched only by name, argument count and annotation, and declaredMethods
        // leaves out inherited methods. If two overloads have the same count, whichever
        // declaredMethods lists first is used.
        val method = plugin.javaClass.declaredMethods.firstOrNull {
            it.name == name && it.parameterCount == args.size && it.isAnnotationPresent(UsedByGodot::class.java)
        } ?: throw NoSuchMethodException("No @UsedByGodot method $name with ${args.size} arguments")
        method.isAccessible = true
        // Only primitive numeric parameters are converted. An Integer parsed from a calls line
        // becomes 1.0 for a double parameter, and 2.9 becomes 2 for an int parameter. Null and
        // non-numbers pass through unchanged, so a wrong type fails inside invoke.
        val converted = args.mapIndexed { index, arg ->
            when (method.parameterTypes[index]) {
                Int::class.javaPrimitiveType -> (arg as? Number)?.toInt() ?: arg
                Long::class.javaPrimitiveType -> (arg as? Number)?.toLong() ?: arg
                Float::class.javaPrimitiveType -> (arg as? Number)?.toFloat() ?: arg
                Double::class.javaPrimitiveType -> (arg as? Number)?.toDouble() ?: arg
                else -> arg
            }
        }
        try {
            return method.invoke(plugin, *converted.toTypedArray())
        } catch (error: InvocationTargetException) {
            // The reflection wrapper is unwrapped, so callers and the error lines see the plugin's
            // own exception.
            throw error.cause ?: error
        } finally {
            // The main looper is drained even when the call throws. Work the plugin posted to the
            // main thread then runs, and its signals are in place before the caller looks.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The arguments of the last signal of this name, waiting briefly for background threads. */
    fun signal(name: String, timeoutMillis: Long = 2000): List<Any?>? {
        // Any earlier signal of the same name satisfies this check at once, even one left by a
        // previous call. With a timeout of 0 it checks at least once and reports whether the
        // signal is already there.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            signals.lastOrNull { it.first == name }?.let { return it.second }
            if (System.currentTimeMillis() > end) return null
            Thread.sleep(10)
        }
    }

    companion object {
        /** A host on a new Robolectric Activity. */
        fun started(print: (String) -> Unit = {}) =
            GodotHost(Robolectric.buildActivity(Activity::class.java).setup().get(), print)

        /**
         * This captures android:value from the first meta-data whose android:name starts with
         * org.godotengine.plugin.v2. The name must come first, with only whitespace before the
         * value and double quotes around both, as in android:name="org.godotengine.plugin.v2.X"
         * android:value="a.B" giving a.B.
         */
        private val entry = Regex("""android:name="org\.godotengine\.plugin\.v2\.[^"]+"\s+android:value="([^"]+)"""")

        fun pluginClassName(): String =
            entry.find(File("src/main/AndroidManifest.xml").readText())?.groupValues?.get(1)
                ?: error("No Godot v2 plugin entry in src/main/AndroidManifest.xml")
    }
}

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        // The calls file comes from the calls system property, and error() ends the run at once
        // when it is missing; a relative name resolves against the working directory, the same
        // base that pluginClassName uses for the manifest.
        val calls = File(System.getProperty("calls") ?: error("Name a calls file with -Dcalls=FILE"))
        // Output from android.util.Log goes to standard output, interleaved with the call and
        // signal lines.
        ShadowLog.stream = System.out
        val host = GodotHost.started { println(it) }
        println("plugin ${host.plugin.getPluginName()}")
        // Each non-blank line is one call: ["initialize","client","token","CN",false] calls
        // initialize with four arguments. An exception on one line is printed and the next line
        // still runs.
        calls.readLines().filter { it.isNotBlank() }.forEach { line ->
            try {
                val array = JSONArray(line)
                // Argument types come from org.json: whole numbers arrive as Integer or Long, and
                // a JSON null arrives as JSONObject.NULL rather than null.
                val args = (1 until array.length()).map { array.get(it) }
                val result = host.call(array.getString(0), *args.toTypedArray())
                println("call $line -> $result")
            } catch (error: Throwable) {
                println("error $line: $error")
            }
            // The pause lets background threads post their results before the looper is drained,
            // so their signals print under this call's line.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A last wait and drain picks up callbacks that are still pending when the file ends.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
