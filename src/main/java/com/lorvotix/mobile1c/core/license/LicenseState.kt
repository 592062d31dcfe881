/*
 * Immutable license snapshot that LicenseManager publishes through its StateFlow; getters derive
 * write permission and entitlements from status and payload.
 */
package com.lorvotix.mobile1c.core.license

import com.lorvotix.mobile1c.core.model.Entitlements

data class LicenseState(
    val status: Status = Status.NONE,
    val payload: ActivationPayload? = null,
    val reason: String? = null,
    /** True, если обнаружен откат системных часов. */
    val timeTampered: Boolean = false,
    val updatesUntil: String? = null,
    val updatesExpired: Boolean = false,
) {
    val readOnly: Boolean get() = false
    val canWrite: Boolean get() = status == Status.ACTIVE
    val entitlements: Entitlements get() = payload?.let {
        // Plan wins unless it is blank, so a plan of " " falls back to licenseType; with no
        // payload, default Entitlements are returned.
        Entitlements(licenseType = it.plan.ifBlank { it.licenseType }, activeModules = it.modules)
    } ?: Entitlements()

    enum class Status { NONE, ACTIVE, INVALID }
}
