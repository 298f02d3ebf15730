/*
 * Manages the operation queue: it inserts operations, fetches PENDING ones oldest first, updates
 * them after sending, counts them by state, and retries, discards or purges rows by status.
 */
package ru.talterix.parts.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingOpDao {
    @Insert suspend fun insert(op: PendingOp): Long
    @Update suspend fun update(op: PendingOp)

    @Query("SELECT * FROM pending_ops WHERE status = 'PENDING' ORDER BY createdAt LIMIT :limit")
    suspend fun pending(limit: Int = 100): List<PendingOp>

    @Query("SELECT COUNT(*) FROM pending_ops WHERE status = 'PENDING'")
    fun pendingCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM pending_ops WHERE status = 'FAILED'")
    fun failedCount(): Flow<Int>

    @Query("SELECT * FROM pending_ops WHERE opId = :id")
    suspend fun byId(id: String): PendingOp?

    @Query("SELECT * FROM pending_ops ORDER BY createdAt DESC LIMIT :limit")
    fun recent(limit: Int = 200): Flow<List<PendingOp>>

    /**
     * Only FAILED rows go back to PENDING, with attempts reset; other ids are left as they are.
     */
    @Query("UPDATE pending_ops SET status = 'PENDING', attempts = 0, lastError = null WHERE status = 'FAILED' AND opId = :id")
    suspend fun retry(id: String)

    @Query("DELETE FROM pending_ops WHERE status = 'FAILED' AND opId = :id")
    suspend fun discardFailed(id: String)

    /**
     * Returns the number of deleted SENT rows; rows with a null sentAt never match.
     */
    @Query("DELETE FROM pending_ops WHERE status = 'SENT' AND sentAt < :before")
    suspend fun purgeSentBefore(before: Long): Int
}
