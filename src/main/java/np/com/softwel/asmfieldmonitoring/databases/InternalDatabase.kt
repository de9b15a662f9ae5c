/*
 * Keeps a local SQLite store of project components and question rows. It offers generic lookups
 * that return distinct column values as string lists, and a query that builds QuestionAnswerModel
 * objects for one category, subcategory and component. Rows are loaded in bulk by insertData
 * inside one transaction and cleared by emptyTable. Each query or write opens a handle from the
 * helper and closes it at the end of its normal path rather than holding one between calls.
 * onCreate builds both tables, and onUpgrade adds columns or rebuilds according to the version
 * stored in the file.
 */
package np.com.softwel.asmfieldmonitoring.databases

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.util.Log
import java.util.ArrayList
import np.com.softwel.asmfieldmonitoring.models.QuestionAnswerModel

/**
 * The null factory argument makes SQLiteOpenHelper use its default cursor factory.
 */
class InternalDatabase(context: Context?) : SQLiteOpenHelper(
    context, DATABASE_NAME, null,
    KEY_DATABASE_VERSION
) {

    /**
     * Deletes every row and then removes the table's sqlite_sequence entry, so the next
     * AUTOINCREMENT id starts again at 1; any failure is printed and swallowed.
     */
    fun emptyTable(table_name: String) {
        try {
            val db = writableDatabase
            db.execSQL("delete from $table_name")
            db.execSQL("delete from sqlite_sequence where name='$table_name'") //reset ID
            db.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The category is bound as a parameter, each component appears once in ascending order, and an
     * unknown category gives an empty list.
     */
    fun getComponentFromCategory(category: String): ArrayList<String> {
        val array_list = ArrayList<String>()
        val db = readableDatabase
        val sql =
            "SELECT DISTINCT component FROM " + TABLE_EMP + " WHERE category = ? ORDER BY component ASC"
        val cursor = db.rawQuery(sql, arrayOf(category))
        if (cursor.moveToFirst()) {
            do {
                array_list.add(cursor.getString(cursor.getColumnIndexOrThrow("component")))
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return array_list
    }

    /**
     * where_condn is appended verbatim after the table name, so it must be a whole clause with its
     * own WHERE keyword, such as "WHERE category='A'", or empty; return_column must be one column
     * name, since its index is looked up by that exact text.
     */
    fun getDataWhere(return_column: String, table_name: String, where_condn: String): ArrayList<String> {
        val array_list = ArrayList<String>()
        val db = readableDatabase
        val sql = "SELECT DISTINCT $return_column FROM $table_name $where_condn"
        val cursor = db.rawQuery(sql, null)
        if (cursor.count != 0 && cursor.moveToFirst()) {
            do {
                array_list.add(cursor.getString(cursor.getColumnIndexOrThrow(return_column)))
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return array_list
    }

    /**
     * Each distinct pair becomes one "id--data" string, so id 7 with data Roads gives "7--Roads";
     * where_condn follows the same raw-clause rule as getDataWhere.
     */
    fun getIdAndData(return_column: String, return_column_id : String, table_name: String, where_condn: String): ArrayList<String> {
        val array_list = ArrayList<String>()
        val db = readableDatabase
        val sql = "SELECT DISTINCT $return_column, $return_column_id FROM $table_name $where_condn"
        val cursor = db.rawQuery(sql, null)
        if (cursor.count != 0 && cursor.moveToFirst()) {
            do {
                val id = cursor.getString(cursor.getColumnIndexOrThrow(return_column_id))
                val data = cursor.getString(cursor.getColumnIndexOrThrow(return_column))
                array_list.add("$id" + "--" + "$data")
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return array_list
    }

    /**
     * The loop overwrites return_data on each row, so the value from the last matching row wins,
     * and with no match the string "0" is returned.
     */
    @SuppressLint("Range")
    fun getIdWhere(
        table_name: String,
        where_column: String,
        where_value: String,
        return_column: String
    ): String {
        val db = readableDatabase
        var return_data = "0"
        val sql =
            "SELECT $return_column FROM $table_name WHERE $where_column=?"
        val cursor = db.rawQuery(sql, arrayOf(where_value))
        if (cursor.count != 0 && cursor.moveToFirst()) {
            do {
                return_data = cursor.getString(cursor.getColumnIndexOrThrow(return_column))
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return return_data
    }

    /**
     * Returns one model per matching row with a blank answer; qId is stored as VARCHAR, so ORDER
     * BY sorts it as text and "10" comes before "2".
     */
    fun getQuestions(category: String, subCategoryId: String, componentId: String): ArrayList<QuestionAnswerModel> {
        val questionList = ArrayList<QuestionAnswerModel>()
        val db = readableDatabase
        Log.d("getQuestions", "Executing query with category: $category, subCategoryId: $subCategoryId, componentId: $componentId")

        val cursor: Cursor =
            db.rawQuery(
                "SELECT subcategoryId, qId, question, componentId, component, target, unit, maxPoint, inputType, marking, remaining FROM $TABLE_EMP " +
                        "WHERE category=? AND subcategoryId=? AND componentId=? ORDER BY qId",
                arrayOf(category, subCategoryId, componentId)
            )


        if (cursor.count != 0) {
            // The break after the do-while makes this outer loop run at most once, and the inner
            // loop walks every row from the first.
            while (cursor.moveToFirst()) {
                do {
                    val objQA = QuestionAnswerModel()
                    // subcategoryId and qId are parsed with toInt, so a non-numeric value throws
                    // NumberFormatException.
                    val subCatId =  cursor.getString(cursor.getColumnIndexOrThrow("subcategoryId")).toInt()
                    objQA.subcategoryId = subCatId
                    val qId = cursor.getString(cursor.getColumnIndexOrThrow("qId")).toInt()
                    objQA.questionId = qId
                    objQA.question = cursor.getString(cursor.getColumnIndexOrThrow("question"))
                    objQA.answer = ""
                    objQA.target = cursor.getString(cursor.getColumnIndexOrThrow("target"))
                    objQA.unit = cursor.getString(cursor.getColumnIndexOrThrow("unit"))
                    objQA.maxPoint = cursor.getString(cursor.getColumnIndexOrThrow("maxPoint"))
                    objQA.inputType = cursor.getString(cursor.getColumnIndexOrThrow("inputType"))
                    // Rows with an empty inputType get the default "Textbox".
                    if (objQA.inputType == "") {
                        objQA.inputType = "Textbox"
                    }
                    objQA.marking = cursor.getString(cursor.getColumnIndexOrThrow("marking"))
                    objQA.remaining  = cursor.getString(cursor.getColumnIndexOrThrow("remaining"))
                    questionList.add(objQA)
                } while (cursor.moveToNext())
                break
            }
        }
        cursor.close()
        db.close()
        return questionList
    }


    fun getRowCount(table_name: String?): Int {
        val db = readableDatabase
        val count = DatabaseUtils.queryNumEntries(db, table_name).toInt()
        db.close()
        return count
    }

    /**
     * Adds one row per ContentValues, binding only the columns named in modelArray as strings, and
     * a null entry binds null to each of them. Every row goes into a single transaction, so if any
     * insert throws, endTransaction runs without setTransactionSuccessful and none are kept, while
     * the finally block still closes the helper and the database.
     */
    fun insertData(largeContentValues: Array<ContentValues?>, table_name: String?, modelArray: Array<String>) {
        val db = writableDatabase
        val insertHelper = DatabaseUtils.InsertHelper(db, table_name)
        try {
            db.beginTransaction()
            for (values in largeContentValues) {
                insertHelper.prepareForInsert()
                for (tag in modelArray) {
                    insertHelper.bind(insertHelper.getColumnIndex(tag), values?.getAsString(tag))
                }
                insertHelper.execute()
            }
            db.setTransactionSuccessful()
        } finally {
            insertHelper.close()
            db.endTransaction()
            db.close()
        }
    }

    /**
     * IF NOT EXISTS leaves existing tables untouched, and errors are printed rather than rethrown.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        try {
            db?.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_PROJECT_COMPONENT(pc_id INTEGER PRIMARY KEY AUTOINCREMENT, pgId VARCHAR, projectGroup VARCHAR, projectId VARCHAR, project VARCHAR, componentId VARCHAR, component VARCHAR)")
            db?.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_EMP(emp_id INTEGER PRIMARY KEY AUTOINCREMENT, projectId VARCHAR, category VARCHAR, componentId VARCHAR, component VARCHAR, subcategoryId VARCHAR, subCategory VARCHAR, qId VARCHAR, question VARCHAR, target VARCHAR NOT NULL DEFAULT 0, unit VARCHAR, maxPoint VARCHAR NOT NULL DEFAULT 0, inputType VARCHAR, marking VARCHAR, remaining VARCHAR DEFAULT '0')")
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // From Android P onward, write-ahead logging is turned off on every open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            db.disableWriteAheadLogging()
        }
    }

    /**
     * SQLiteOpenHelper only writes the new version after this returns, so db.version still holds
     * the old one. Each case adds just the tbl_emp columns that version lacks: a file at version 2
     * gets inputType, marking and remaining, and one at 4 gets only remaining.
     */
    override fun onUpgrade(db: SQLiteDatabase?, old_version: Int, new_version: Int) {
        when(db!!.version){
            1 -> {
                db.execSQL("ALTER TABLE $TABLE_EMP ADD target VARCHAR NOT NULL DEFAULT 0;")
                db.execSQL("ALTER TABLE $TABLE_EMP ADD unit VARCHAR;")
                db.execSQL("ALTER TABLE $TABLE_EMP ADD maxPoint VARCHAR NOT NULL DEFAULT 0;")
                db.execSQL("ALTER TABLE $TABLE_EMP ADD inputType VARCHAR;")
                db.execSQL("ALTER TABLE $TABLE_EMP ADD marking VARCHAR;")
                db.execSQL("ALTER TABLE $TABLE_EMP ADD remaining VARCHAR DEFAULT '0';")
            }
            2 -> {
                db.execSQL("ALTER TABLE $TABLE_EMP ADD inputType VARCHAR;")
                db.execSQL("ALTER TABLE $TABLE_EMP ADD marking VARCHAR;")
                db.execSQL("ALTER TABLE $TABLE_EMP ADD remaining VARCHAR DEFAULT '0';")
            }
            3 -> {
                db.execSQL("ALTER TABLE $TABLE_EMP ADD marking VARCHAR;")
                db.execSQL("ALTER TABLE $TABLE_EMP ADD remaining VARCHAR DEFAULT '0';")
            }
            4 -> {
                db.execSQL("ALTER TABLE $TABLE_EMP ADD remaining VARCHAR DEFAULT '0';")
            }
            // Version 5 drops both tables and recreates them empty, while any unlisted version
            // only runs onCreate, which keeps existing tables as they are.
            5 ->  {
                db.execSQL("DROP TABLE IF EXISTS $TABLE_PROJECT_COMPONENT")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_EMP")
                onCreate(db)
            }
            else -> onCreate(db)
        }
    }

    companion object {
        /**
         * SQLiteOpenHelper compares this with the stored version to decide whether onUpgrade runs.
         */
        private const val KEY_DATABASE_VERSION = 5
        const val DATABASE_NAME = "asm_internal.db"
        const val TABLE_PROJECT_COMPONENT = "tbl_project_component"
        const val TABLE_INTERNAL_TOTAL_ACHIEVED = "tbl_internal_total_achieved"
        const val TABLE_EMP = "tbl_emp"
    }
}
