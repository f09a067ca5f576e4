/*
 * Keeps text-only lookup tables in a local SQLite file; they are replaced wholesale and read back
 * by column or by LIKE match. onCreate builds nothing, so a table exists only after replaceTable
 * drops it, recreates it with every column typed TEXT, and inserts comma-split rows in one
 * transaction. Table and column names go into the SQL text directly, while row values and the LIKE
 * pattern are bound as arguments. getColumnValues and replaceTable close the database when done,
 * whereas findRowsByLike leaves it open.
 */
package com.valnovo.mobileclient.singletons

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.valnovo.mobileclient.utils.ClientUtils

class AutoFillDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    private val tag: String = javaClass.name


    override fun onCreate(db: SQLiteDatabase) {
    }

    /**
     * onCreate is empty, so an upgrade leaves existing tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /**
     * Columns ["name","code"] give "CREATE TABLE IF NOT EXISTS t (name TEXT, code TEXT);".
     */
    private fun createTable(database: SQLiteDatabase, tableName: String, columns: ArrayList<String>) {
        val columnsLength = StringBuilder()
        for (value in columns) {
            if (columnsLength.isNotEmpty()) columnsLength.append(", ")
            columnsLength.append(value)
            columnsLength.append(" TEXT")
        }
        val sql = "CREATE TABLE IF NOT EXISTS $tableName ($columnsLength);"
        Log.d(tag, sql)
        database.execSQL(sql)
    }

    // Each record is a comma-separated row; its values become one bound tuple
    private fun insertRecords(database: SQLiteDatabase, tableName: String, records: ArrayList<String>) {
        for (value in records) {
            // "A,B,,C" splits into four fields, empty one included, giving four placeholders; a
            // field count that differs from the table's column count makes execSQL throw, and a
            // value cannot contain a comma.
            val fields = value.split(",")
            val placeholders = fields.joinToString(",") { "?" }
            val sql = "INSERT INTO $tableName VALUES ($placeholders);"
            Log.d(tag, sql)
            database.execSQL(sql, fields.toTypedArray<Any>())
        }
    }

    private fun dropTable(database: SQLiteDatabase, tableName: String) {
        val sql = "DROP TABLE IF EXISTS $tableName"
        database.execSQL(sql)
    }

    /**
     * Returns the column's values row by row in cursor order, with duplicates kept; gives an empty
     * list when the table has no rows.
     */
    fun getColumnValues(tableName: String, columnName: String): ArrayList<String> {
        val database = this.readableDatabase
        val allValues = ArrayList<String>()
        if (database.isOpen) {
            database.rawQuery("SELECT * FROM $tableName", null).use { response ->
                if (response.moveToFirst()) {
                    do {
                        // getColumnIndex returns -1 for an unknown column, making getString throw; the
                        // cursor is closed in every case.
                        val itemValue = response.getString(response.getColumnIndex(columnName))
                        // Values that fail isNotBlank are skipped rather than stored.
                        if (ClientUtils.isNotBlank(itemValue)) {
                            allValues.add(itemValue)
                        }
                    } while (response.moveToNext())
                }
            }
        }
        database.close()
        return allValues
    }

    /**
     * Reads only the first matching row and maps each column name to its string value; the pattern
     * is bound as given, so callers add wildcards such as %. With no match, the map is empty.
     */
    fun findRowsByLike(tableName: String, likeCondition: Pair<String, String>): HashMap<String, String> {
        val results = HashMap<String, String>()
        val database = this.readableDatabase
        if (database.isOpen) {
            val response = database.rawQuery("SELECT * FROM $tableName WHERE ${likeCondition.first} LIKE ?;", arrayOf(likeCondition.second))
            if (response.moveToFirst()) {
                (0..(response.columnCount - 1)).forEach {
                    val columnName = response.getColumnName(it)
                    val columnValue = response.getString(it)
                    results[columnName] = columnValue
                }
            }
            response.close()
        }
        return results
    }

    fun replaceTable(tableName: String, columns: ArrayList<String>, records: ArrayList<String>) {
        val database = this.readableDatabase
        if (database.isOpen) {
            // If any step throws, endTransaction runs without setTransactionSuccessful and rolls
            // back, so the previous table and its rows stay in place.
            database.beginTransaction()
            try {
                dropTable(database, tableName)
                createTable(database, tableName, columns)
                insertRecords(database, tableName, records)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
        database.close()
    }


    companion object {
        /**
         * Raising this runs onUpgrade, which currently changes nothing.
         */
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "FW_AUTO_FILL_DATABASE.db"
    }
}
