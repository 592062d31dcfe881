/*
 * Enum with exactly two constants, INVOICE and SNT, for telling incoming kinds apart.
 */
package com.lorvotix.mobile1c.core.backend

enum class IncomingKind { INVOICE, SNT }
