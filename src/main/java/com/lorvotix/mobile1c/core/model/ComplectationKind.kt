package com.lorvotix.mobile1c.core.model

/** Направление документа «Комплектация». */
enum class ComplectationKind { ASSEMBLE, DISASSEMBLE }
