/*
 * Lists the four states an operation result can report.
 */
package com.lorvotix.mobile1c.core.backend

enum class OperationStatus {
    POSTED, CREATED, PARTIAL, ERROR
}
