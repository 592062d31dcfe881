package com.lorvotix.mobile1c.ui.operation

/** Тип содержимого по умолчанию: null для всех строк документа. */
internal object NullLineContentType : (Any) -> Any? {
    /**
     * Every line reports the same null content type, so compositions are interchangeable.
     */
    override fun invoke(item: Any): Any? = null
}
