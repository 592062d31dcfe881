package com.lorvotix.mobile1c.core.data.repo

/**
 * Код маркировки уже отсканирован.
 */
class DuplicateMarkingCodeException :
    Exception("Этот код маркировки уже отсканирован")
