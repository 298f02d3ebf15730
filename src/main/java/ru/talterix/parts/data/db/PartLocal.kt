/*
 * Cached catalog part keyed by id and indexed on mpn and name for lookups; setBalance and upserts
 * overwrite its balance.
 */
package ru.talterix.parts.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "parts", indices = [Index("mpn"), Index("name")])
data class PartLocal(
    @PrimaryKey val id: Int, val mpn: String?, val name: String,
    val manufacturer: String?, val pkg: String?, val unit: String,
    val minQty: Double, val storageNote: String?, val balance: Double,
)
