package com.lorvotix.mobile1c.core.backend

import com.lorvotix.mobile1c.core.model.OperationType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Lenient serializer for a list of [OperationType] values.
 *
 * Names are matched against the enum case-insensitively; names the
 * [OperationType] enum doesn't model are dropped instead of failing the decode.
 */
object LenientOperationsSerializer : KSerializer<List<OperationType>> {

    private val delegate = ListSerializer(String.serializer())

    /**
     * Reuses the string-list descriptor, so the wire form is a plain array of names.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    /**
     * Input is uppercased before exact comparison, so only uppercase constant names can match;
     * duplicates and order survive.
     */
    override fun deserialize(decoder: Decoder): List<OperationType> =
        delegate.deserialize(decoder).mapNotNull { raw ->
            OperationType.entries.firstOrNull { it.name == raw.uppercase() }
        }

    override fun serialize(encoder: Encoder, value: List<OperationType>) {
        // Writes declared names unchanged, which deserialize accepts back.
        delegate.serialize(encoder, value.map { it.name })
    }
}
