/*
 * Keeps an app-wide list of TurboModule package registrations, each pairing versioned capability
 * ids with the exact module names its provider must create. Registration checks ids against the
 * pattern and rejects any module name or capability already declared, so each appears once across
 * all registrations. createPackages takes a snapshot under the object lock and marks the registry
 * frozen. It then builds every package outside the lock, checks that each package reports exactly
 * its declared names and rejects two packages of the same class. The built-in registration is
 * added in init, before any caller can read capabilities or create packages.
 */
package com.torbetra.container

import android.content.Context
import com.facebook.react.BaseReactPackage

/**
 * Single, context-aware Runtime TurboModule registration point.
 *
 * Capabilities and module names are declared independently and each is checked for duplicates.
 */
object MiniAppRuntimeTurboModules {
    /** Requires a `@<version>` suffix so capability versions cannot be omitted. */
    private val CAPABILITY_ID = Regex("""[a-z][a-z0-9._-]*@[1-9][0-9]*""")
    /**
     * These names must equal the key set that MiniAppRuntimePackage reports, or createPackages
     * throws for the built-in registration.
     */
    private val BUILT_IN_MODULE_NAMES = setOf(
        "TorbeTraRuntimeSignals",
        "TorbeTraDevice",
        "TorbeTraHaptics",
        "TorbeTraArtifactResolver",
    )

    /**
     * Ties a provider to the names it promises, so createPackages can compare the promise with
     * what the built package reports.
     */
    private data class Registration(
        val capabilities: Set<String>,
        val moduleNames: Set<String>,
        val provider: MiniAppRuntimeTurboModulePackageProvider,
    )

    private val registrations = mutableListOf<Registration>()
    /**
     * Linked sets keep declaration order, so the snapshot from registeredCapabilities iterates in
     * registration order.
     */
    private val declaredCapabilities = linkedSetOf<String>()
    private val declaredModuleNames = linkedSetOf<String>()
    private var frozen = false

    init {
        registerInternal(
            capabilities = setOf("device.info@1", "haptics@1", "host.network@1"),
            moduleNames = BUILT_IN_MODULE_NAMES,
            provider = { MiniAppRuntimePackage() },
        )
    }

    /** Snapshot of every declared capability. */
    @Synchronized
    internal fun registeredCapabilities(): Set<String> = declaredCapabilities.toSet()

    /** Freezes the app-scoped registry and returns freshly constructed packages. */
    internal fun createPackages(applicationContext: Context): List<BaseReactPackage> {
        // Only the copy is taken under the lock; provider construction below runs without holding
        // it.
        val snapshot = synchronized(this) {
            frozen = true
            registrations.toList()
        }
        val materialized = snapshot.map { registration ->
            val reactPackage = registration.provider.create(applicationContext)
            // Only the map keys are compared; the module info values are not inspected.
            val createdNames = reactPackage.getReactModuleInfoProvider()
                .getReactModuleInfos()
                .keys
            // Set equality ignores order but catches both missing and extra names; e.g. declaring
            // {A, B} while the package reports {A} throws.
            if (createdNames != registration.moduleNames) {
                throw IllegalStateException(
                    "TurboModule provider declared ${registration.moduleNames} but created $createdNames"
                )
            }
            reactPackage
        }
        // Grouping by runtime class name rejects two registrations whose providers return the same
        // package class, even when their module names differ.
        materialized.groupBy { packageProvider -> packageProvider::class.java.name }
            .entries
            .firstOrNull { entry -> entry.value.size > 1 }
            ?.let { duplicate ->
                throw IllegalStateException("Duplicate mini-app Runtime TurboModule package: ${duplicate.key}")
            }
        return materialized
    }

    private fun registerInternal(
        capabilities: Set<String>,
        moduleNames: Set<String>,
        provider: MiniAppRuntimeTurboModulePackageProvider,
    ) {
        require(moduleNames.isNotEmpty()) {
            "A TurboModule registration must declare moduleNames"
        }
        // For example, "haptics@1" and "host.network@12" pass, while "haptics", "haptics@0" and
        // "Haptics@1" fail.
        capabilities.forEach { value ->
            require(CAPABILITY_ID.matches(value)) { "Invalid versioned capability id: $capabilities" }
        }
        // Checked across all earlier registrations, so no two providers can claim the same module
        // name.
        val duplicateModules = declaredModuleNames.intersect(moduleNames)
        require(duplicateModules.isEmpty()) {
            "Duplicate mini-app Runtime module names: $duplicateModules"
        }
        val duplicateCapabilities = declaredCapabilities.intersect(capabilities)
        require(duplicateCapabilities.isEmpty()) {
            "Duplicate mini-app Runtime capabilities: $duplicateCapabilities"
        }
        // State is changed only after every check passes, so a rejected registration leaves the
        // registry as it was.
        declaredModuleNames.addAll(moduleNames)
        declaredCapabilities.addAll(capabilities)
        registrations += Registration(capabilities, moduleNames, provider)
    }
}
