package com.lorvotix.mobile1c.ui.operation

/** Тип содержимого по умолчанию: null для всех фото. */
internal object NullPhotoContentType : (Any) -> Any? {
    /**
     * All photos share one null content type, so item compositions are interchangeable.
     */
    override fun invoke(item: Any): Any? = null
}
