package com.lorvotix.mobile1c.core.backend

/**
 * Источник импорта мастер-данных с бэка.
 */
interface MasterDataImporter {
    /**
     * The outcome comes back as a Result; success carries the info of the imported data.
     */
    fun import(bytes: ByteArray): Result<MasterDataInfo>
    /**
     * Nullable return, so callers must handle the absence of info.
     */
    fun currentInfo(): MasterDataInfo?
}
