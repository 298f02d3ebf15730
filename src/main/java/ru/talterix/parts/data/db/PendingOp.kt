package ru.talterix.parts.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Операция в очереди на отправку. */
@Entity(tableName = "pending_ops")
data class PendingOp(
    @PrimaryKey val opId: String,
    val kind: OpKind,
    val qty: Double,

    val code: String? = null,
    val partId: Int? = null,
    val label: String,

    val newName: String? = null,
    val newManufacturer: String? = null,

    val reason: String? = null,
    val allowNegative: Boolean = false,

    val createdAt: Long,
    val status: OpStatus = OpStatus.PENDING,
    val attempts: Int = 0,
    val lastError: String? = null,
    val sentAt: Long? = null,
    val resultBalance: Double? = null,
)
