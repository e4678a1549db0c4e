/*
 * Stores played audios in a single SQLite table keyed by uuid. insertAudio maps an AudioData's
 * fields onto COLUMNS by position, allAudios reads every row back in the same column order, and
 * deleteAllAudio empties the table. A version upgrade drops and recreates the table, which loses
 * any stored rows.
 */
package com.belvalio.mediaplayer.helpers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.belvalio.mediaplayer.model.AudioData

private const val DATABASE_NAME = "mediaplayer.db"
private const val DATABASE_VERSION = 1
private const val TABLE_AUDIO = "audio"
/**
 * The order here must match the field list in insertAudio and the constructor arguments in
 * allAudios, because both go by index.
 */
private val COLUMNS = arrayOf("uuid", "url", "state", "duration", "position", "date")

/**
 * The history of audios played, kept until fetchPlaylist reads it.
 */
class DBHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_AUDIO (uuid TEXT PRIMARY KEY, url TEXT, state TEXT, duration TEXT, position TEXT, date TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_AUDIO")
        onCreate(db)
    }

    fun audioExist(uuid: String): Boolean {
        // Only checks whether a row exists; moveToFirst is false on an empty cursor.
        readableDatabase.rawQuery("SELECT 1 FROM $TABLE_AUDIO WHERE uuid = ?", arrayOf(uuid)).use {
            return it.moveToFirst()
        }
    }

    fun insertAudio(audio: AudioData?) {
        val values = ContentValues()
        // A null audio throws here. A second insert with the same uuid breaks the primary key, and
        // SQLiteDatabase.insert then returns -1 and leaves the existing row unchanged.
        with(audio!!) {
            listOf(uuid, url, state, duration, position, date).forEachIndexed { i, value -> values.put(COLUMNS[i], value) }
        }
        writableDatabase.insert(TABLE_AUDIO, null, values)
    }

    val allAudios: ArrayList<AudioData>
        get() {
            val audios = ArrayList<AudioData>()
            // There is no ORDER BY, so rows come back in whatever order SQLite scans the table.
            readableDatabase.query(TABLE_AUDIO, COLUMNS, null, null, null, null, null).use {
                while (it.moveToNext()) {
                    audios.add(AudioData(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5)))
                }
            }
            return audios
        }

    fun deleteAllAudio() {
        writableDatabase.delete(TABLE_AUDIO, null, null)
    }
}
