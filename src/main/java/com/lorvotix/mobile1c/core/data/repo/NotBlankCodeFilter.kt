/*
 * A private stateless singleton predicate that accepts a code string only if it holds some
 * non-whitespace character.
 */
package com.lorvotix.mobile1c.core.data.repo

private object NotBlankCodeFilter : (String) -> Boolean {
    /**
     * Returns false for "" and for whitespace-only input such as "  ".
     */
    override fun invoke(code: String): Boolean = code.isNotBlank()
}
