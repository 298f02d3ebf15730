/*
 * Table that maps barcode strings to part ids, one part per code.
 */
package ru.talterix.parts.data.db

import androidx.room.Entity
import androidx.room.Index

@Entity(tableName = "barcodes", primaryKeys = ["code"],
    indices = [Index("code"), Index("partId")])
data class BarcodeLocal(val code: String, val partId: Int)
