/*
 * The four outcomes a LineResult can report for a line.
 */
package com.lorvotix.mobile1c.core.backend

enum class LineStatus {
    ACCEPTED, REJECTED, WARNING, NEEDS_REVIEW;
}
