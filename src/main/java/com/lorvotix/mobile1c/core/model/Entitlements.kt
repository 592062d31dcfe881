/*
 * Carries license state: its type, active and available modules, a management flag and operation
 * features.
 */
package com.lorvotix.mobile1c.core.model

/**
 * Without arguments it yields "START" with no modules and management off.
 */
data class Entitlements(
    val licenseType: String = "START",
    val activeModules: List<String> = emptyList(),
    val availableModules: List<AvailableModule> = emptyList(),
    val canManageLicense: Boolean = false,
    val features: OperationFeatures = OperationFeatures()
)
