/*
 * Enumerates the five named states a draft can be in.
 */
package com.lorvotix.mobile1c.core.data.db

enum class DraftStatus {
    DRAFT,
    READY,
    SENDING,
    ACCEPTED,
    ERROR
}
