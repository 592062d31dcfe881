/*
 * Stores the strict plan control flag, replacing any earlier value under its key.
 */
package com.lorvotix.mobile1c.core.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyStrictPlanControl(enabled: Boolean) {
    this[SettingsStore.Keys.STRICT_PLAN_CONTROL] = enabled
}
