/*
 * Room type converters that turn a WheelMeasurement list into a Gson JSON string and back.
 */
package com.jaltaren.align.data

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Converters {
    private val gson = Gson()

    @TypeConverter
    fun fromJson(json: String): List<WheelMeasurement> = gson.fromJson(json, object : TypeToken<List<WheelMeasurement>>() {}.type)

    @TypeConverter
    fun toJson(list: List<WheelMeasurement>): String = gson.toJson(list)
}
