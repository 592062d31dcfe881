package com.lorvotix.mobile1c.ui.operation

import com.lorvotix.mobile1c.core.model.BaseDocument

/**
 * With onlyMine, unassigned documents stay visible; assignee and login compare trimmed and
 * case-insensitive.
 */
fun documentVisibleFor(doc: BaseDocument, login: String?, onlyMine: Boolean): Boolean =
    !onlyMine || (doc.assignedTo?.trim().orEmpty()
        .let { assigned -> assigned.isEmpty() || assigned.equals(login?.trim().orEmpty(), ignoreCase = true) })

fun matchesDocumentFilter(doc: BaseDocument, filter: String): Boolean {
    // A blank filter matches every document.
    val f = filter.trim().lowercase()
    return f.isEmpty() ||
        (doc.partner ?: "").lowercase().contains(f) ||
        doc.number.lowercase().contains(f)
}
