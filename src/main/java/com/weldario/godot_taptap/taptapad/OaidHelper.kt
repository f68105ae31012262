package com.weldario.godot_taptap.taptapad

import android.content.Context
import android.util.Log

import java.lang.reflect.Proxy

/**
 * Optional OAID fetcher: uses the MSA OAID SDK through Java reflection whenever it is present in
 * the host app. This plugin keeps no compile-time dependency on MSA; if the host app does not
 * include it, fetch() reports an empty string and leaves getOaid() empty.
 */
internal object OaidHelper {
    private const val TAG = "OaidHelper"

    /**
     * Set only when a non-blank OAID has been read.
     */
    @Volatile
    private var cachedOaid: String = ""

    /**
     * Stays false after an unsupported or failed fetch, so the next fetch call tries again.
     */
    @Volatile
    private var fetched: Boolean = false

    /// Checked once at runtime: true when the MSA SDK classes are resolvable in the host APK's
    /// classpath, false when they are not; null until checked.
    @Volatile
    private var available: Boolean? = null

    /**
     * The first answer is stored in available and reused. All three classes must resolve, and any
     * Throwable, including linkage errors, counts as absent.
     */
    private fun isMsaAvailable(): Boolean {
        available?.let { return it }
        return try {
            Class.forName("com.bun.miitmdid.core.MdidSdkHelper")
            Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener")
            Class.forName("com.bun.miitmdid.interfaces.IdSupplier")
            true
        } catch (_: Throwable) {
            Log.i(
                TAG,
                "MSA OAID SDK not present at runtime; OAID will be handled by TapADN itself."
            )
            false
        }.also { available = it }
    }

    /**
     * Start fetching OAID on a background thread. onResult fires with the OAID once it is read,
     * or with an empty string when MSA is missing. After a successful fetch, later calls return
     * the cached value through onResult.
     */
    fun fetch(context: Context, onResult: ((String) -> Unit)? = null) {
        // Once fetched, onResult runs synchronously on the caller's thread with the cached value.
        if (fetched) {
            onResult?.invoke(cachedOaid)
            return
        }
        if (!isMsaAvailable()) {
            // Without MSA there is no OAID to report.
            onResult?.invoke("")
            return
        }
        // The background thread keeps only the application context, not the context that was
        // passed in.
        val appContext = context.applicationContext
        // Run on a background thread so we do not block the caller.
        Thread {
            try {
                // Some MSA versions expect JLibrary.InitEntry(Context) before InitSdk; it is
                // called by reflection and skipped when missing.
                try {
                    Class.forName("com.bun.miitmdid.core.JLibrary")
                        .getMethod("InitEntry", Context::class.java)
                        .invoke(null, appContext)
                } catch (_: Throwable) {
                    // Not present in every MSA version.
                }

                val helperClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper")
                val listenerClass =
                    Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener")
                val idSupplierClass =
                    Class.forName("com.bun.miitmdid.interfaces.IdSupplier")
                // The proxy acts only on onSupport with two arguments, and every method call
                // returns null.
                val listener =
                    Proxy.newProxyInstance(
                        OaidHelper::class.java.classLoader,
                        arrayOf(listenerClass)
                    ) { _, method, args ->
                        if (method?.name == "onSupport" && args?.size == 2) {
                            val supported = (args[0] as? Boolean) ?: false
                            val idSupplier = args[1]
                            try {
                                // When the OAID is unsupported or blank, onResult is never called.
                                // When it is called, it runs on whichever thread MSA calls
                                // onSupport from.
                                if (supported && idSupplier != null) {
                                    val oaid = (idSupplierClass.getMethod("getOAID")
                                        .invoke(idSupplier) as? String).orEmpty()
                                    if (oaid.isNotBlank()) {
                                        cachedOaid = oaid
                                        fetched = true
                                        onResult?.invoke(oaid)
                                    }
                                }
                            } catch (t: Throwable) {
                                Log.w(TAG, "OAID callback error", t)
                            } finally {
                                // Release the supplier whether or not the OAID was read.
                                try {
                                    // A null supplier makes this call throw, and that exception is
                                    // swallowed.
                                    idSupplierClass.getMethod("shutDown").invoke(idSupplier)
                                } catch (_: Throwable) {
                                }
                            }
                        }
                        null
                    }
                // InitSdk takes (Context, Boolean) or (Context, Int) depending on the MSA
                // version; try both and log a non-zero result.
                var resultCode = -1
                // If the boolean form is missing, the int form is tried. If that is missing too,
                // its exception reaches the outer catch and resultCode stays -1.
                try {
                    val booleanForm =
                        helperClass.getMethod(
                            "InitSdk",
                            Context::class.java,
                            Boolean::class.javaPrimitiveType,
                            listenerClass
                        )
                    // A non-Int return value is treated as -1.
                    resultCode = (booleanForm.invoke(null, appContext, true, listener) as? Int) ?: -1
                } catch (_: NoSuchMethodException) {
                    val intForm =
                        helperClass.getMethod(
                            "InitSdk",
                            Context::class.java,
                            Int::class.javaPrimitiveType,
                            listenerClass
                        )
                    resultCode = (intForm.invoke(null, appContext, 1, listener) as? Int) ?: -1
                } catch (t: Throwable) {
                    Log.w(TAG, "OAID InitSdk invoke failed", t)
                }
                // Only a result of 0 is silent; every other code is logged.
                when (resultCode) {
                    0 -> {}
                    else -> Log.w(
                        TAG,
                        "MdidSdkHelper.InitSdk returned code=$resultCode (0=ok, 1008611=no supplierconfig)"
                    )
                }
            } catch (t: Throwable) {
                Log.w(TAG, "OAID fetch failed", t)
            }
        }.start()
    }

    /**
     * Returns "" until a non-blank OAID has been fetched.
     */
    fun getOaid(): String = cachedOaid
}
