/*
 * Enumerates the marking systems a DocumentLine may reference.
 */
package com.lorvotix.mobile1c.core.model

enum class MarkingSystem {
    RU_CHESTNY_ZNAK, KZ_TANBA, EAEU, INTERNAL
}
