/*
 * Stores OpStatus and OpKind as enum names; valueOf throws if a stored name matches no constant.
 */
package ru.talterix.parts.data.db

import androidx.room.TypeConverter

class Converters {
    @TypeConverter fun fromStatus(v: OpStatus) = v.name
    @TypeConverter fun toStatus(v: String) = OpStatus.valueOf(v)
    @TypeConverter fun fromKind(v: OpKind) = v.name
    @TypeConverter fun toKind(v: String) = OpKind.valueOf(v)
}
