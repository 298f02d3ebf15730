/*
 * Reads and writes the local catalog: it maps a barcode to a part id and an id to a part, searches
 * text, does bulk replacing upserts and updates balances.
 */
package ru.talterix.parts.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {
    @Query("SELECT partId FROM barcodes WHERE code = :code LIMIT 1")
    suspend fun partIdByCode(code: String): Int?

    @Query("SELECT * FROM parts WHERE id = :id")
    suspend fun part(id: Int): PartLocal?

    @Query("SELECT * FROM parts WHERE mpn LIKE :mpn OR mpn LIKE :mpnUpper LIMIT 1")
    suspend fun byMpn(mpn: String, mpnUpper: String): List<PartLocal>

    // Название кириллицей нельзя искать через upper(): SQLite не приводит к верхнему регистру
    // русские буквы. Поэтому передаём три варианта набранной строки (как записана / нижний / верхний)
    // и сравниваем их со всеми столбцами.
    @Query("""SELECT * FROM parts WHERE mpn LIKE :q OR mpn LIKE :qLower OR mpn LIKE :qUpper
              OR name LIKE :q OR name LIKE :qLower OR name LIKE :qUpper
              OR manufacturer LIKE :q OR manufacturer LIKE :qLower OR manufacturer LIKE :qUpper
              ORDER BY name LIMIT :limit""")
    /**
     * Callers supply the LIKE patterns and no wildcards are added here, so 'abc' matches only
     * whole values while '%abc%' matches substrings; results are capped at limit rows and sorted
     * by name.
     */
    suspend fun search(q: String, qLower: String, qUpper: String, limit: Int = 50): List<PartLocal>

    /**
     * The Flow emits again whenever the parts table changes.
     */
    @Query("SELECT COUNT(*) FROM parts") fun partCount(): Flow<Int>

    /**
     * REPLACE overwrites a part that has the same id, including its balance.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertParts(parts: List<PartLocal>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertBarcodes(codes: List<BarcodeLocal>)

    /**
     * Empties the whole barcodes table, whereas upsertBarcodes only replaces matching codes.
     */
    @Query("DELETE FROM barcodes") suspend fun clearBarcodes()

    @Query("UPDATE parts SET balance = :balance WHERE id = :id")
    suspend fun setBalance(id: Int, balance: Double)
}
