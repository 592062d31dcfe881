package com.lorvotix.mobile1c.core.backend

/** Причина (списания, возврата) из 1С. */
data class Reason(val id: String, val name: String)
