/*
 * Holds one position and motion sample and writes it as a JSON array `[ts, lat, lon, speed,
 * bearing, distance]`, rounding each number to a fixed number of decimals. isExtrapolated is never
 * written, so every decoded instance has it set to false. The companion serializer works only with
 * JSON encoders and decoders.
 */
package com.privobex.rdtest

import com.privobex.app.utils.Coord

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

import kotlin.math.round

@Serializable(with = DriverInfo.Companion::class)
data class DriverInfo(
        val ts: Long,
        val position: Coord,
        val speedMps: Double,
        val bearingRad: Double,
        val isExtrapolated: Boolean,
        val distanceToPointM: Double
) {
    @Serializer(forClass = DriverInfo::class)
    companion object : KSerializer<DriverInfo> {
        override val descriptor: SerialDescriptor =
                PrimitiveDescriptor("DriverInfo", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, obj: DriverInfo) {
            encoder as JsonOutput
            // Coordinates keep 8 decimals, speed and bearing 2, and distance 3. For example, a
            // speed of 12.3456 m/s becomes 12.35.
            val array = JsonArray(listOf(
                    JsonPrimitive(obj.ts),
                    JsonPrimitive(round(obj.position.lat * 1e8) * 1e-8),
                    JsonPrimitive(round(obj.position.lon * 1e8) * 1e-8),
                    JsonPrimitive(round(obj.speedMps * 1e2) * 1e-2),
                    JsonPrimitive(round(obj.bearingRad * 1e2) * 1e-2),
                    JsonPrimitive(round(obj.distanceToPointM * 1e3) * 1e-3)
            ))
            encoder.encodeJson(array)
        }

        override fun deserialize(decoder: Decoder): DriverInfo {
            decoder as JsonInput
            val a = decoder.decodeJson() as JsonArray
            // Array indices do not follow constructor order: with isExtrapolated absent, element 5
            // is the distance. Arrays shorter than six elements fail.
            return DriverInfo(a.getPrimitive(0).long,
                    Coord(a.getPrimitive(1).double, a.getPrimitive(2).double),
                    a.getPrimitive(3).double,
                    a.getPrimitive(4).double,
                    false,
                    a.getPrimitive(5).double)
        }
    }
}
