package com.lorvotix.mobile1c.core.update

import kotlinx.serialization.Serializable

/** Diagnostic report built by [AppUpdateManager.report] and posted as JSON by sendReport. */
@Serializable
data class SupportReport(
    val deviceCode: String,
    val versionName: String,
    val versionCode: Long,
    val serverHost: String? = null,
    val scannerProfile: String,
    val scannerAction: String? = null,
    val logTail: List<String> = emptyList(),
)
