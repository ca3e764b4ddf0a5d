package com.valrobex.wangzhelibao.utils.sql

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 搜索历史记录
 *
 * Keeps each user name's search keywords in a local SQLite file. A keyword is stored once per
 * user; adding it again moves it to the newest place. Every add or delete tells the listener.
 */
class RecordsDao(context: Context, private val username: String) {

    private val helper = RecordsOpenHelper(context.applicationContext)
    private var notifyDataChanged: NotifyDataChanged? = null

    interface NotifyDataChanged {
        fun notifyDataChanged()
    }

    fun setNotifyDataChanged(notifyDataChanged: NotifyDataChanged) {
        this.notifyDataChanged = notifyDataChanged
    }

    /**
     * The old row is deleted and a new one inserted in one transaction, so the keyword gets the
     * newest id.
     */
    fun addRecords(keyword: String) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE, "$COLUMN_USERNAME = ? AND $COLUMN_KEYWORD = ?", arrayOf(username, keyword))
            val values = ContentValues()
            values.put(COLUMN_USERNAME, username)
            values.put(COLUMN_KEYWORD, keyword)
            db.insert(TABLE, null, values)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        notifyDataChanged?.notifyDataChanged()
    }

    /**
     * Newest first, at most number keywords. SQLiteDatabase serialises access itself, so this can
     * run on a worker thread.
     */
    fun getRecordsByNumber(number: Int): MutableList<String> {
        val list = mutableListOf<String>()
        val cursor = helper.readableDatabase.query(
            TABLE, arrayOf(COLUMN_KEYWORD), "$COLUMN_USERNAME = ?", arrayOf(username),
            null, null, "$COLUMN_ID DESC", number.toString()
        )
        cursor.use {
            while (it.moveToNext()) {
                list.add(it.getString(0))
            }
        }
        return list
    }

    fun deleteRecord(keyword: String) {
        helper.writableDatabase.delete(TABLE, "$COLUMN_USERNAME = ? AND $COLUMN_KEYWORD = ?", arrayOf(username, keyword))
        notifyDataChanged?.notifyDataChanged()
    }

    fun deleteUsernameAllRecords() {
        helper.writableDatabase.delete(TABLE, "$COLUMN_USERNAME = ?", arrayOf(username))
        notifyDataChanged?.notifyDataChanged()
    }

    private class RecordsOpenHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE ($COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "$COLUMN_USERNAME TEXT NOT NULL, $COLUMN_KEYWORD TEXT NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    companion object {
        private const val DB_NAME = "search_records.db"
        private const val DB_VERSION = 1
        private const val TABLE = "records"
        private const val COLUMN_ID = "_id"
        private const val COLUMN_USERNAME = "username"
        private const val COLUMN_KEYWORD = "keyword"
    }
}
