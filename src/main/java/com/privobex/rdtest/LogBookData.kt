package com.privobex.rdtest

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

/**
 * One saved run, stored as plain JSON text so that Storage.prepareBundle can write it verbatim.
 */
@Serializable
data class LogBookData(
        val driverInfos: List<DriverInfo>,
        val beepingInfos: List<BeepingInfo>,
        val activationInfo: ActivationInfo?
) {
    fun toJson(): ByteArray {
        return json.stringify(serializer(), this).toByteArray()
    }

    companion object {
        private val json = Json(JsonConfiguration.Stable)

        fun fromJson(data: ByteArray): LogBookData {
            return json.parse(serializer(), data.decodeToString())
        }
    }
}
