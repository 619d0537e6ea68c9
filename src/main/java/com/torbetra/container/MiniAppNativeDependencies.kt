/*
 * Holds the single package provider installed by the app and turns its output into the package
 * list for each mini-app runtime. installReactPackageProvider must run once and before
 * createRuntimePackages; the first createRuntimePackages call freezes the object, so any later
 * install fails. Packages owned by the runtime are dropped, two named framework packages pass
 * through unchanged, and every other package is wrapped by viewOnlyPackage. Both entry points lock
 * on the object, so an install and a package build never interleave.
 */
package com.torbetra.container

import com.facebook.react.ReactPackage
import com.facebook.react.ViewManagerOnDemandReactPackage

/** The package provider is installed by the consuming application. */
object MiniAppNativeDependencies {
    private var packageProvider: (() -> List<ReactPackage>)? = null
    private var frozen = false
    /**
     * Matched by exact class name; packages listed here keep their full form instead of going
     * through viewOnlyPackage.
     */
    private val frameworkRuntimePackageClassNames =
        setOf(
            "com.swmansion.gesturehandler.RNGestureHandlerPackage",
            "com.rennevik.KeyboardControllerPackage",
        )

    @JvmStatic
    fun installReactPackageProvider(provider: () -> List<ReactPackage>) {
        synchronized(this) {
            check(!frozen) { "Mini-app native dependencies are frozen after the first Runtime is created" }
            check(packageProvider == null) { "Mini-app ReactPackage provider has already been installed" }
            packageProvider = provider
        }
    }

    internal fun createRuntimePackages(): List<ReactPackage> =
        synchronized(this) {
            // Freezing happens before the provider check, so even a call that fails for lack of a
            // provider blocks every later install.
            frozen = true
            val provider = checkNotNull(packageProvider) {
                "MiniAppNativeDependencies.installReactPackageProvider must be called before opening a mini app"
            }
            // The provider runs on every call, so each runtime gets whatever instances the
            // provider builds that time.
            provider()
                .filterNot(::isRuntimeOwnedPackage)
                .map { reactPackage ->
                    if (frameworkRuntimePackageClassNames.contains(reactPackage.javaClass.name)) {
                        reactPackage
                    } else {
                        viewOnlyPackage(reactPackage)
                    }
                }
        }

    /**
     * Matches the main shell package, the script manager package and any class under
     * com.torbetra.container, which includes MiniAppRuntimePackage itself.
     */
    private fun isRuntimeOwnedPackage(rp: ReactPackage): Boolean {
        val name = rp.javaClass.name
        return name == "com.facebook.react.shell.MainReactPackage" ||
            name == "com.callstack.repack.ScriptManagerPackage" ||
            name.startsWith("com.torbetra.container.")
    }

    // Wraps a package in a view-only variant, lazily when the package supports on-demand view managers.
    private fun viewOnlyPackage(rp: ReactPackage): ReactPackage =
        if (rp is ViewManagerOnDemandReactPackage) {
            LazyViewOnlyReactPackage(rp, rp)
        } else {
            EagerViewOnlyReactPackage(rp)
        }

}
