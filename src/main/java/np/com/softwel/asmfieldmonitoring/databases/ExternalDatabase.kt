/*
 * A SQLite helper that stores visit data in five tables: initial details, observations, question
 * answers, files (media kept inline as a BLOB) and events. Rows are linked by a shared uuid
 * column, and observation, question-answer and file rows also carry a subUuid that groups them.
 * onCreate builds the schema, onUpgrade migrates an older file based on its stored version, and
 * onOpen adjusts the journal mode on every open. Every public method gets the helper's database,
 * runs one statement or query and closes it, so no connection is held between calls. Callers pass
 * ContentValues in and get model lists back.
 */
package np.com.softwel.asmfieldmonitoring.databases

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import java.util.ArrayList
import np.com.softwel.asmfieldmonitoring.models.FileModel
import np.com.softwel.asmfieldmonitoring.models.InitialDetailsModel
import np.com.softwel.asmfieldmonitoring.models.ObservationsModel
import np.com.softwel.asmfieldmonitoring.models.QuestionAnswerModel

/**
 * No table exists until the first readableDatabase or writableDatabase call. That call makes
 * SQLiteOpenHelper run onCreate for a new file or onUpgrade for an older one, then onOpen.
 */
class ExternalDatabase(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, KEY_DATABASE_VERSION) {

    /**
     * Runs only when the file has no schema yet. The IF NOT EXISTS clauses let onUpgrade reuse
     * this method to rebuild only the tables it dropped, while existing tables keep their rows.
     * All five statements share one try, so if one fails the later ones are skipped and the error
     * is only printed.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        try {
            db?.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_INITIAL_DETAILS(id INTEGER PRIMARY KEY AUTOINCREMENT, dbName VARCHAR, uuid VARCHAR, username VARCHAR, projectId INTEGER NOT NULL DEFAULT 0, project VARCHAR, subProjectId INTEGER NOT NULL DEFAULT 0, subProject VARCHAR, visitDate VARCHAR)")
            db?.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_OBSERVATIONS(obsId INTEGER PRIMARY KEY AUTOINCREMENT, dbName VARCHAR, uuid VARCHAR, subUuid VARCHAR, projectId INTEGER NOT NULL DEFAULT 0, subProjectId INTEGER NOT NULL DEFAULT 0, category VARCHAR, componentId INTEGER NOT NULL DEFAULT 0, component VARCHAR, subcategoryId INTEGER NOT NULL DEFAULT 0, subCategory VARCHAR, observationNote VARCHAR, observationRating VARCHAR, latitude REAL, longitude REAL, elevation REAL, obsDate VARCHAR, location VARCHAR DEFAULT '')")
            // Numeric-looking fields such as target, achieved, maxPoint and pointScored are
            // declared VARCHAR with a default of 0. getQuestionAnswers reads them back as strings.
            db?.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_QUESTION_ANSWER(qaId INTEGER PRIMARY KEY AUTOINCREMENT, dbName VARCHAR, uuid VARCHAR, subUuid VARCHAR, subcategoryId INTEGER NOT NULL DEFAULT 0, questionId INTEGER NOT NULL DEFAULT 0, question VARCHAR, answer VARCHAR, target VARCHAR NOT NULL DEFAULT 0, achieved VARCHAR NOT NULL DEFAULT 0, unit VARCHAR, maxPoint VARCHAR NOT NULL DEFAULT 0, pointScored VARCHAR NOT NULL DEFAULT 0, remarks VARCHAR DEFAULT 'None', inputType VARCHAR, marking VARCHAR, remaining VARCHAR DEFAULT '0', rating VARCHAR DEFAULT '')")
            // File content is stored in the media column itself rather than as a path, so each
            // FileModel returned by getFile or getEventFile carries the full byte array.
            db?.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_FILE(fileId INTEGER PRIMARY KEY AUTOINCREMENT, dbName VARCHAR, uuid VARCHAR, subUuid VARCHAR, media BLOB, fileName VARCHAR, fileNote VARCHAR, fileType VARCHAR)")
            db?.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_EVENT(eventId INTEGER PRIMARY KEY AUTOINCREMENT, dbName VARCHAR, uuid VARCHAR, username VARCHAR, projectId INTEGER NOT NULL DEFAULT 0, project VARCHAR, subProjectId INTEGER NOT NULL DEFAULT 0, subProject VARCHAR, event VARCHAR, otherEvent VARCHAR, observationNote VARCHAR, latitude REAL, longitude REAL, elevation REAL, eventDate VARCHAR)")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On Android 9 (API 28) and later, write-ahead logging is switched off on every open, so the
     * file runs in a rollback-journal mode. On older versions the platform's default journal mode
     * is left unchanged.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            db.disableWriteAheadLogging()
        }
    }

    /**
     * Branches on the version stored in the file, which during onUpgrade is still the old one; the
     * helper writes the new version only after this returns. Kotlin's when does not fall through,
     * so each branch must list every change made since that version. Adding a column means
     * appending it to every earlier branch.
     */
    override fun onUpgrade(db: SQLiteDatabase?, old_version: Int, new_version: Int) {
        when (db!!.version) {
            // A version-1 file lacks every column added later and the event table, so this branch
            // adds all of them. For example, a file at version 3 skips this branch and runs only
            // the four statements under 3, then ends at version 6.
            1 -> {
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD target VARCHAR NOT NULL DEFAULT 0;")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD achieved VARCHAR NOT NULL DEFAULT 0;")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD unit VARCHAR;")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD maxPoint VARCHAR NOT NULL DEFAULT 0;")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD pointScored VARCHAR NOT NULL DEFAULT 0;")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD remarks VARCHAR;")
                // The event table is created here only because version-1 files predate it. Later
                // branches assume the table already exists.
                db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_EVENT(eventId INTEGER PRIMARY KEY AUTOINCREMENT, dbName VARCHAR, uuid VARCHAR, username VARCHAR, projectId INTEGER NOT NULL DEFAULT 0, project VARCHAR, subProjectId INTEGER NOT NULL DEFAULT 0, subProject VARCHAR, event VARCHAR, otherEvent VARCHAR, observationNote VARCHAR, latitude REAL, longitude REAL, elevation REAL, eventDate VARCHAR)")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD inputType VARCHAR;")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD marking VARCHAR;")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD remaining VARCHAR DEFAULT '0';")
                db.execSQL("ALTER TABLE $TABLE_OBSERVATIONS ADD location VARCHAR DEFAULT '';")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD rating VARCHAR DEFAULT '';")
            }
            2 -> {
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD inputType VARCHAR;")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD marking VARCHAR;")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD remaining VARCHAR DEFAULT '0';")
                db.execSQL("ALTER TABLE $TABLE_OBSERVATIONS ADD location VARCHAR DEFAULT '';")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD rating VARCHAR DEFAULT '';")
            }
            3 -> {
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD marking VARCHAR;")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD remaining VARCHAR DEFAULT '0';")
                db.execSQL("ALTER TABLE $TABLE_OBSERVATIONS ADD location VARCHAR DEFAULT '';")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD rating VARCHAR DEFAULT '';")
            }
            // Branches 4 and 5 run the same two statements, so files at either version gain the
            // location and rating columns.
            4 -> {
                db.execSQL("ALTER TABLE $TABLE_OBSERVATIONS ADD location VARCHAR DEFAULT '';")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD rating VARCHAR DEFAULT '';")
            }
            5 -> {
                db.execSQL("ALTER TABLE $TABLE_OBSERVATIONS ADD location VARCHAR DEFAULT '';")
                db.execSQL("ALTER TABLE $TABLE_QUESTION_ANSWER ADD rating VARCHAR DEFAULT '';")
            }
            // Drops the observation, question-answer and file tables, losing their rows, and
            // recreates them through onCreate. The initial-details and event tables keep their
            // data, because onCreate's IF NOT EXISTS skips tables that already exist.
            6 -> {
                db.execSQL("DROP TABLE IF EXISTS $TABLE_OBSERVATIONS")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_QUESTION_ANSWER")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_FILE")
                onCreate(db)
            }
            else -> onCreate(db)
        }
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. Checking for a
     * value above 0 turns that into a success flag.
     */
    fun insertDataInTable(cv: ContentValues?, table_name: String?) : Boolean {
        val db = writableDatabase
        val insert = db.insert(table_name, null, cv)
        db.close()
        return insert > 0
    }

    /**
     * Changes every row whose uuid equals the given value, not just one row. Returns true if at
     * least one row changed; an unknown uuid yields false.
     */
    fun updateDataTable(cv : ContentValues?, uuid: String, table_name: String) : Boolean {
        val db = writableDatabase
        val update = db.update(table_name, cv, "uuid=?", arrayOf(uuid))
        db.close()
        return update > 0
    }

    /**
     * The condition string goes into the UPDATE without bound arguments. The caller must therefore
     * supply a complete clause with literal values already quoted, for example "subUuid='a_3'".
     */
    fun updateDataTableWhere(cv : ContentValues?, wher_condn: String, table_name: String) : Boolean {
        val db = writableDatabase
        val update = db.update(table_name, cv, wher_condn, null)
        db.close()
        return update > 0
    }

    /**
     * Only the value is bound as an argument; the column name is pasted into the clause. If the
     * delete throws, the error is printed and the count stays 0, so the method returns false.
     */
    fun deleteData(where_column: String, where_val: String, table_name: String) : Boolean {
        var delete = 0L
        try {
            val db = writableDatabase
            delete = db.delete(table_name, "$where_column=?", arrayOf(where_val)).toLong()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // The handle is fetched again outside the try so the database is closed whether or not the
        // delete succeeded.
        val db = writableDatabase
        db.close()
        return delete > 0
    }

    /**
     * Removes every row in the table and resets its AUTOINCREMENT counter. Errors are printed
     * rather than thrown.
     */
    fun emptyTable(table_name: String) {
        try {
            val db = writableDatabase
            db.execSQL("delete from $table_name")
            // SQLite keeps the last AUTOINCREMENT value per table in sqlite_sequence. Deleting the
            // table's entry makes the next insert after emptying receive id 1 instead of
            // continuing from the old maximum.
            db.execSQL("delete from sqlite_sequence where name=?", arrayOf(table_name))
            db.close()
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inserts all rows in a single transaction, binding for each ContentValues only the columns
     * named in modelArray. A null entry binds null to every listed column. Every value is bound as
     * text, and SQLite's column affinity turns numeric text into numbers for INTEGER and REAL
     * columns.
     */
    fun insertBulkData(largeContentValues: Array<ContentValues?>, table_name: String?,
                       modelArray : Array<String>) : Boolean {
        val db = writableDatabase
        val helper = DatabaseUtils.InsertHelper(db, table_name)
        try {
            db.beginTransaction()
            for (cv in largeContentValues) {
                helper.prepareForInsert()
                for (sql in modelArray)
                    // getColumnIndex maps a column name to its position in the prepared insert.
                    // Each name in modelArray therefore has to be a real column of the target
                    // table.
                    helper.bind(helper.getColumnIndex(sql), cv?.getAsString(sql))
                helper.execute()
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) { e.printStackTrace()
            // Returning here still runs the finally block. Because setTransactionSuccessful was
            // not reached, endTransaction rolls back every row of the batch, not just the failing
            // one.
            return false
        } finally {
            helper.close()
            db.endTransaction()
        }
        return true
    }

    /**
     * Reads the subUuid of the newest row for the uuid, taken as the highest obsId, and returns
     * its numeric part. For example, "x_12" yields 12. It returns 0 when the uuid has no rows. The
     * query orders by obsId, so the table must have that column.
     */
    fun fetchLastId(table_name: String, uuid: String) : Int {
        var lastObsId = 0
        val db = readableDatabase
        val fetchCursor = db.rawQuery("SELECT subUuid from $table_name WHERE uuid=? order by obsId DESC limit 1", arrayOf(uuid))
        if (fetchCursor != null && fetchCursor.moveToFirst()) {
            val insert_sub_uuid = fetchCursor.getString(0)
            // subUuid has the form "<prefix>_<number>"
            val arr = insert_sub_uuid.split("_").toTypedArray()
            // A subUuid without an underscore makes arr[1] throw IndexOutOfBoundsException. A
            // non-numeric second part throws NumberFormatException.
            lastObsId = arr[1].toInt()
        }
        fetchCursor?.close()
        db.close()
        return lastObsId
    }

    /**
     * Returns the files of one subUuid and type, newest first by fileId, with each media BLOB
     * loaded into memory. An empty list means no match.
     */
    fun getFile(subUuid: String, file_type: String) : ArrayList<FileModel> {
        val itemList = ArrayList<FileModel>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_FILE WHERE subUuid=? AND fileType=? ORDER BY fileId DESC", arrayOf(subUuid, file_type))
        if (cursor.count != 0 && cursor.moveToFirst()) {
            do {
                val model = FileModel()
                model.fileId = cursor.getInt(cursor.getColumnIndexOrThrow("fileId"))
                model.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"))
                model.subUuid = cursor.getString(cursor.getColumnIndexOrThrow("subUuid"))
                model.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"))
                model.fileNote = cursor.getString(cursor.getColumnIndexOrThrow("fileNote"))
                model.fileType = cursor.getString(cursor.getColumnIndexOrThrow("fileType"))
                model.media = cursor.getBlob(cursor.getColumnIndexOrThrow("media"))
                itemList.add(model)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return itemList
    }

    /**
     * Filters on uuid rather than subUuid and never sets model.subUuid, so that field keeps
     * whatever FileModel starts with.
     */
    fun getEventFile(uuid: String, file_type: String) : ArrayList<FileModel> {
        val itemList = ArrayList<FileModel>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_FILE WHERE uuid=? AND fileType=? ORDER BY fileId DESC", arrayOf(uuid, file_type))
        if (cursor.count != 0 && cursor.moveToFirst()) {
            do {
                val model = FileModel()
                model.fileId = cursor.getInt(cursor.getColumnIndexOrThrow("fileId"))
                model.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"))
                model.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"))
                model.fileNote = cursor.getString(cursor.getColumnIndexOrThrow("fileNote"))
                model.fileType = cursor.getString(cursor.getColumnIndexOrThrow("fileType"))
                model.media = cursor.getBlob(cursor.getColumnIndexOrThrow("media"))
                itemList.add(model)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return itemList
    }

    /**
     * Returns every initial-details row, newest id first. The username column is stored but not
     * copied into the model.
     */
    fun getInitalDetails() : ArrayList<InitialDetailsModel> {
        val itemList = ArrayList<InitialDetailsModel>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_INITIAL_DETAILS ORDER BY id DESC", null)
        if (cursor.count != 0 && cursor.moveToFirst()) {
            do {
                val model = InitialDetailsModel()
                model.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
                model.dbName = cursor.getString(cursor.getColumnIndexOrThrow("dbName"))
                model.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"))
                model.project = cursor.getString(cursor.getColumnIndexOrThrow("project"))
                model.projectId = cursor.getInt(cursor.getColumnIndexOrThrow("projectId"))
                model.subProject = cursor.getString(cursor.getColumnIndexOrThrow("subProject"))
                model.subProjectId = cursor.getInt(cursor.getColumnIndexOrThrow("subProjectId"))
                model.visitDate = cursor.getString(cursor.getColumnIndexOrThrow("visitDate"))
                itemList.add(model)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return itemList
    }

    /**
     * Builds fully populated observation models for one subUuid, newest obsId first.
     */
    fun getObservationDetails(_subUuid: String) : ArrayList<ObservationsModel> {
        val itemList = ArrayList<ObservationsModel>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_OBSERVATIONS WHERE subUuid=? ORDER BY obsId DESC", arrayOf(_subUuid))
        if (cursor.count != 0 && cursor.moveToFirst()) {
            do {
                val model = ObservationsModel()
                model.obsId = cursor.getInt(cursor.getColumnIndexOrThrow("obsId"))
                model.dbName = cursor.getString(cursor.getColumnIndexOrThrow("dbName"))
                model.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"))
                model.subUuid = cursor.getString(cursor.getColumnIndexOrThrow("subUuid"))
                model.projectId = cursor.getInt(cursor.getColumnIndexOrThrow("projectId"))
                model.subProjectId = cursor.getInt(cursor.getColumnIndexOrThrow("subProjectId"))
                model.category = cursor.getString(cursor.getColumnIndexOrThrow("category"))
                model.componentId = cursor.getInt(cursor.getColumnIndexOrThrow("componentId"))
                model.component = cursor.getString(cursor.getColumnIndexOrThrow("component"))
                model.subcategoryId = cursor.getInt(cursor.getColumnIndexOrThrow("subcategoryId"))
                model.subCategory = cursor.getString(cursor.getColumnIndexOrThrow("subCategory"))
                model.observationNote = cursor.getString(cursor.getColumnIndexOrThrow("observationNote"))
                model.observationRating = cursor.getString(cursor.getColumnIndexOrThrow("observationRating"))
                model.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"))
                model.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))
                model.elevation = cursor.getDouble(cursor.getColumnIndexOrThrow("elevation"))
                model.obsDate = cursor.getString(cursor.getColumnIndexOrThrow("obsDate"))
                model.location = cursor.getString(cursor.getColumnIndexOrThrow("location"))
                itemList.add(model)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return itemList
    }

    /**
     * Lists all observations oldest first but fills only the ids, uuids and category fields.
     * Coordinates, notes, ratings and dates stay at the model's own defaults.
     */
    fun getObservationList() : ArrayList<ObservationsModel> {
        val itemList = ArrayList<ObservationsModel>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_OBSERVATIONS ORDER BY obsId ASC", null)
        if (cursor.count != 0 && cursor.moveToFirst()) {
            do {
                val model = ObservationsModel()
                model.obsId = cursor.getInt(cursor.getColumnIndexOrThrow("obsId"))
                model.dbName = cursor.getString(cursor.getColumnIndexOrThrow("dbName"))
                model.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"))
                model.subUuid = cursor.getString(cursor.getColumnIndexOrThrow("subUuid"))
                model.category = cursor.getString(cursor.getColumnIndexOrThrow("category"))
                model.component = cursor.getString(cursor.getColumnIndexOrThrow("component"))
                model.subCategory = cursor.getString(cursor.getColumnIndexOrThrow("subCategory"))
                itemList.add(model)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return itemList
    }

    /**
     * Returns the answers of one subUuid, newest qaId first. The remaining column is not read into
     * the model.
     */
    fun getQuestionAnswers(_subUuid: String) : ArrayList<QuestionAnswerModel> {
        val itemList = ArrayList<QuestionAnswerModel>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_QUESTION_ANSWER WHERE subUuid=? ORDER BY qaId DESC", arrayOf(_subUuid))
        if (cursor.count != 0 && cursor.moveToFirst()) {
            do {
                val model = QuestionAnswerModel()
                model.qaId = cursor.getInt(cursor.getColumnIndexOrThrow("qaId"))
                model.dbName = cursor.getString(cursor.getColumnIndexOrThrow("dbName"))
                model.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"))
                model.subUuid = cursor.getString(cursor.getColumnIndexOrThrow("subUuid"))
                model.subcategoryId = cursor.getInt(cursor.getColumnIndexOrThrow("subcategoryId"))
                model.questionId = cursor.getInt(cursor.getColumnIndexOrThrow("questionId"))
                model.question = cursor.getString(cursor.getColumnIndexOrThrow("question"))
                model.answer = cursor.getString(cursor.getColumnIndexOrThrow("answer"))
                model.target = cursor.getString(cursor.getColumnIndexOrThrow("target"))
                model.achieved = cursor.getString(cursor.getColumnIndexOrThrow("achieved"))
                model.unit = cursor.getString(cursor.getColumnIndexOrThrow("unit"))
                model.maxPoint = cursor.getString(cursor.getColumnIndexOrThrow("maxPoint"))
                model.pointScored = cursor.getString(cursor.getColumnIndexOrThrow("pointScored"))
                model.remarks = cursor.getString(cursor.getColumnIndexOrThrow("remarks"))
                model.inputType = cursor.getString(cursor.getColumnIndexOrThrow("inputType"))
                model.marking = cursor.getString(cursor.getColumnIndexOrThrow("marking"))
                model.rating = cursor.getString(cursor.getColumnIndexOrThrow("rating"))
                itemList.add(model)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return itemList
    }

    /**
     * queryNumEntries returns a Long count of all rows, which is narrowed to Int here.
     */
    fun getRowCount(table_name: String?) : Int {
        val db = readableDatabase
        val count = DatabaseUtils.queryNumEntries(db, table_name)
        db.close()
        return count.toInt()
    }

    /**
     * The condition is appended right after the table name, so it must contain its own WHERE
     * keyword. For example, "WHERE uuid='a'" becomes "SELECT COUNT (*) FROM t WHERE uuid='a'".
     * Returns true if any row matches.
     */
    fun getRowCountWhere(table_name: String, where_condn: String) : Boolean {
        val db = readableDatabase
        val count = DatabaseUtils.longForQuery(db, "SELECT COUNT (*) FROM $table_name $where_condn", arrayOf())
        db.close()
        return count > 0
    }

    companion object {
        const val DATABASE_NAME = "asm_external.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on older files. Each schema
         * change therefore needs this bump plus matching statements in onCreate and in every
         * onUpgrade branch.
         */
        private const val KEY_DATABASE_VERSION = 6

        const val TABLE_INITIAL_DETAILS = "tbl_initial_details"
        const val TABLE_OBSERVATIONS = "tbl_observations"
        const val TABLE_QUESTION_ANSWER = "tbl_question_answer"
        const val TABLE_FILE = "tbl_file"
        const val TABLE_EVENT = "tbl_event"
    }
}
