/*
 * Pairs a model Item with a flag for whether it already existed.
 */
package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.Item

data class CreatedItem(
    val item: Item,
    val alreadyExisted: Boolean,
)
