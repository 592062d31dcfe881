/*
 * Pairs an integer count with a path string as one result value, with equality and copy generated
 * by the data class.
 */
package com.lorvotix.mobile1c.core.data.repo

data class ExportResult(val count: Int, val path: String)
