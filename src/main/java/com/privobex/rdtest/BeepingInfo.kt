/*
 * Holds one beep-detection sample (time, amplitude, on/off flag) and writes it as a compact JSON
 * array `[ts, amplitude, 0 or 1]` instead of a keyed object. The companion object is the
 * serializer and accepts only JSON encoders and decoders.
 */
package com.privobex.rdtest

import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PrimitiveDescriptor
import kotlinx.serialization.PrimitiveKind
import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.Serializable
import kotlinx.serialization.Serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonInput
import kotlinx.serialization.json.JsonOutput
import kotlinx.serialization.json.JsonPrimitive

@Serializable(with = BeepingInfo.Companion::class)
data class BeepingInfo(
        val ts: Long,
        val amplitude: Float,
        val isActivated: Boolean
) {
    @Serializer(forClass = BeepingInfo::class)
    companion object : KSerializer<BeepingInfo> {
        override val descriptor: SerialDescriptor = PrimitiveDescriptor("BeepingInfo", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, obj: BeepingInfo) {
            // The cast throws ClassCastException if any non-JSON format calls this serializer;
            // deserialize has the same restriction.
            encoder as JsonOutput
            val array = JsonArray(listOf(
                    JsonPrimitive(obj.ts),
                    JsonPrimitive(obj.amplitude),
                    JsonPrimitive(if(obj.isActivated) 1 else 0)
            ))
            encoder.encodeJson(array)
        }

        override fun deserialize(decoder: Decoder): BeepingInfo {
            decoder as JsonInput
            val a = decoder.decodeJson() as JsonArray
            // Fields are read by position, so an array with fewer than three elements fails. Any
            // nonzero third element counts as activated.
            return BeepingInfo(a.getPrimitive(0).long, a.getPrimitive(1).float, a.getPrimitive(2).int != 0)
        }
    }
}
