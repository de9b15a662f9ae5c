/*
 * Base activity whose helpers are shared by subclasses: it resolves an export folder, copies the
 * working SQLite database between that folder and the app's database path, reads files into byte
 * arrays, resizes, rotates and watermarks photos, and fills and selects spinners and edit texts.
 * The folder rule in getFileFolder is reached through getFile by both importDBFromSdCard and
 * exportDB. A database saved as "<export>/<name>/<name>.db" is therefore found again on import.
 * Photo helpers return new bitmaps and leave the input bitmap unchanged, except that
 * setImageOrientation also rewrites the file's EXIF orientation tag.
 */
package np.com.softwel.asmfieldmonitoring.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.media.ExifInterface
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import kotlin.math.min
import kotlin.math.sqrt

import np.com.softwel.asmfieldmonitoring.R

@SuppressLint("Registered")
open class CommonActivity : AppCompatActivity() {

    val export_folder = "ASM"
    /**
     * Root of the legacy export location, built from the external storage root; only
     * getFileFolder's branch for API Q and lower uses it.
     */
    val export_path = Environment.getExternalStorageDirectory().toString() + "/" + export_folder + "/"
    val db_path = "/data/np.com.softwel.asmfieldmonitoring/databases/"
    var CURRENT_DB_PATH = Environment.getDataDirectory().toString() + "/np.com.softwel.asmfieldmonitoring/databases/asm_external.db"
    /**
     * The database file in the app's database directory, resolved with getDatabasePath; import
     * overwrites it and export copies from it.
     */
    val ex_db_name = "asm_external.db"

    /**
     * Callers pass folder names such as "name/", so the trailing slash becomes part of the folder
     * path handed to getFileFolder.
     */
    open fun getFile(folder_name: String, file_name: String): File {
        return File(getFileFolder(folder_name), file_name)
    }

    open fun getFileFolder(folder_name: String): File {
        val fileFolder: File
        // The test is strictly greater than Q, so API 29 itself still uses the legacy
        // external-storage path and only API 30 and up use the app-specific directory.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            fileFolder = if (folder_name == "") {
                // getExternalFilesDir returns null when shared storage is unavailable, and the !!
                // then throws instead of returning a folder.
                getExternalFilesDir("$export_folder/")!!
            } else {
                getExternalFilesDir("$export_folder/$folder_name/")!!
            }
        } else {
            fileFolder = if (folder_name == "") {
                File(export_path)
            } else {
                File(export_path + "$folder_name/")
            }
            // On the legacy branch the folder is created on demand; the mkdirs result is not
            // checked, so a failure shows up only when a file is later opened.
            if (!fileFolder.exists()) {
                fileFolder.mkdirs()
            }
        }
        return fileFolder
    }

    open fun convert(path: String?): ByteArray? {
        // Reads the whole file into memory in one call, so the array is as large as the file.
        return File(path).readBytes()
    }

    /**
     * Copies the file through a 1024-byte buffer, but the result still holds the whole file in
     * memory.
     */
    open fun convertVideo(path: String?): ByteArray? {
        val inputStream = FileInputStream(path)
        val outputStream = ByteArrayOutputStream()

        val buffer = ByteArray(1024)
        var bytesRead: Int
        // `also` stores the count before it is compared, and -1 marks end of stream; a short read
        // writes only bytesRead bytes.
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(buffer, 0, bytesRead)
        }
        inputStream.close()

        return outputStream.toByteArray()
    }

    /**
     * Draws text near the top and text2 near the bottom of a copy of bmp, each over a translucent
     * box; a null text2 throws at the !! below.
     */
    open fun writeTextOnDrawable(
        bmp: Bitmap, drawableId: Int, text: String, text2: String?, context: Context
    ): Bitmap? {
        // Canvas needs a mutable bitmap, so the input is copied as mutable ARGB_8888 and the
        // caller's bitmap is not touched.
        val bm = bmp.copy(Bitmap.Config.ARGB_8888, true)
        // The font is loaded from the asset "tnr.ttf"; if that asset is missing, the call throws.
        val tf = Typeface.createFromAsset(context.assets, "tnr.ttf")

        val canvas = Canvas(bm)

        // Text size follows the square root of the pixel area. For 1024x768 that is sqrt(786432) ≈
        // 886.8, so size 8 gives (8 * 886.8 / 250).toInt() = 28 px.
        val watermarkSize = sqrt(canvas.width * canvas.height * 1.0)

        //Text properties
        val paint = Paint()
        paint.style = Paint.Style.FILL_AND_STROKE
        val backgroundcolor = 0x55000000
        paint.color = backgroundcolor.toInt()
        paint.typeface = tf
        paint.textAlign = Paint.Align.LEFT
        // Set the size of the watermark text
        paint.textSize = convertToPixels(context, 8, watermarkSize).toFloat()

        // This literal is larger than Int, so it is a Long; toInt keeps the low 32 bits, which
        // Paint reads as an ARGB color.
        val txtColor = 0xffffff00

        val bounds = Rect()
        // Bounds are measured at the larger size. If the text nearly fills the width, the size
        // drops to 6 units (21 px in the 1024x768 example), but bounds keeps the earlier
        // measurement.
        paint.getTextBounds(text, 0, text.length, bounds)
        if (bounds.width() >= canvas.width - 4) {
            paint.textSize = convertToPixels(context, 6, watermarkSize).toFloat()
        }

        //Upper Text
        // Draw the background for the text
        canvas.drawRect(
            20.toFloat(), (bounds.top + 20 - 5).toFloat(),
            (20 + paint.measureText(text) + 5).toFloat(), (bounds.bottom + 20 + 5).toFloat(), paint
        )
        paint.color = txtColor.toInt()
        canvas.drawText(text, 10f, 20f, paint)


        //Lower Text
        paint.color = backgroundcolor.toInt()
        // Baseline for the lower text, 5 px above the bottom edge. Its box reuses the vertical
        // extent of the upper text's bounds, offset to this baseline.
        val y1 = canvas.height - 5
        // Draw the background for the text
        canvas.drawRect(
            10.toFloat(), (bounds.top + y1 - 5).toFloat(),
            (20 + paint.measureText(
                text2!!
            ) + 5).toFloat(), (bounds.bottom + y1 + 5).toFloat(), paint
        )
        paint.color = txtColor.toInt()
        val bounds1 = Rect()
        // text2 is measured at whatever size the upper text left in paint. If it is still too
        // wide, the 7-unit size is set only after its box has already been drawn.
        paint.getTextBounds(text2, 0, text2.length, bounds1)
        if (bounds1.width() >= canvas.width - 4) {
            paint.textSize = convertToPixels(context, 7, watermarkSize).toFloat()
        }
        canvas.drawText(text2, 10f, y1.toFloat(), paint)

        return bm
    }


    /**
     * context is not used: the result is nDP * relation / 250, truncated toward zero; for example,
     * 6 and 886.8 give 21.
     */
    open fun convertToPixels(context: Context, nDP: Int, relation: Double): Int {
        return ((nDP * ((relation * 1.0) / 250)).toInt())
    }



    open fun importDBFromSdCard(_report: String): Boolean {
        var bDB = false
        try {
            val extFolder = getFileFolder("")
            if (extFolder.canWrite()) {
                // An empty _report makes substring throw, which the catch turns into false.
                val firstChar = _report.substring(0, 1)
                // For names starting with "_", "_site1" reads "_site1/_site1.db" if that exists,
                // otherwise "_site1/site1.db"; the folder keeps the underscore either way.
                if (firstChar == "_") {
                    val fileName = if (getFile("$_report/", "$_report.db").exists()) {
                        "$_report.db"
                    } else {
                        "${_report.substring(1)}.db"
                    }
                    val backupDB = getDatabasePath(ex_db_name)
                    val currentDB = getFile("$_report/", fileName)

                    val src = FileInputStream(currentDB).channel
                    val dst = FileOutputStream(backupDB).channel
                    // FileOutputStream has already truncated the destination, and transferFrom
                    // writes src.size() bytes from position 0, so the old database is fully
                    // replaced.
                    dst.transferFrom(src, 0, src.size())
                    src.close()
                    dst.close()
                } else {
                    val fileName = "$_report.db"
                    val backupDB = getDatabasePath(ex_db_name)
                    val currentDB = getFile("$_report/", fileName)

                    val src = FileInputStream(currentDB).channel
                    val dst = FileOutputStream(backupDB).channel
                    dst.transferFrom(src, 0, src.size())
                    src.close()
                    dst.close()
                }
                bDB = true

            }
            else bDB = false
        } catch (e: Exception) {
        }
        return  bDB
    }

    /**
     * Only a bitmap with some side over its limit is resized; otherwise the same instance is
     * returned.
     */
    open fun getScaledBitmap(bm: Bitmap, bmOriginalWidth: Int, bmOriginalHeight: Int, originalWidthToHeightRatio: Double, originalHeightToWidthRatio: Double, maxHeight: Int, maxWidth: Int): Bitmap {
        var bm = bm
        if (bmOriginalWidth > maxWidth || bmOriginalHeight > maxHeight) {
            //resize//
            //scale down by the ratio//
            Log.v("Response", String
                .format("RESIZING bitmap FROM %sx%s ",
                    bmOriginalWidth,
                    bmOriginalHeight
                )
            )
            //scale to max possible dimens maintaining aspect ratio//
            if (bmOriginalWidth > bmOriginalHeight)
                // Landscape images are scaled by width; portrait and square ones are scaled by
                // height.
                bm = scaleDimensFromWidth(bm, maxWidth, bmOriginalWidth, originalHeightToWidthRatio)
            else
                bm = scaleDimensFromHeight(
                    bm,
                    maxHeight,
                    bmOriginalHeight,
                    originalWidthToHeightRatio
                )
            Log.v(
                "Response", String.format(
                    "RESIZED bitmap TO %sx%s ",
                    bm.width,
                    bm.height
                )
            )
        }

        return bm
    }

    /**
     * Caps photos at 1024 on each side and passes both aspect ratios so each scaling branch can
     * derive the other side.
     */
    open fun scalePhoto(bm: Bitmap): Bitmap {
        val bmOriginalWidth = bm.width
        val bmOriginalHeight = bm.height
        val bmHeightWidthRatio = bmOriginalHeight * 1.0 / bmOriginalWidth
        val bmWidthHeightRatio = bmOriginalWidth * 1.0 / bmOriginalHeight
        return getScaledBitmap(bm, bmOriginalWidth, bmOriginalHeight, bmWidthHeightRatio, bmHeightWidthRatio, 1024, 1024)
    }

    private fun scaleDimensFromHeight(
        bm: Bitmap,
        maxHeight: Int,
        bmOriginalHeight: Int,
        bmWidthHeightRatio: Double
    ): Bitmap {
        // Height becomes the smaller of maxHeight and 55% of the original. 3000x4000 gives
        // min(1024, 2200) = 1024 high and 768 wide, while 800x1200 gives 660 high and 440 wide.
        val originalHeightMaxWidthBestHeight = min(maxHeight.toDouble(), bmOriginalHeight * 0.55).toInt()
        val originalHeightMaxSizeWidth =
            (originalHeightMaxWidthBestHeight * bmWidthHeightRatio).toInt()

        return Bitmap.createScaledBitmap(
            bm, originalHeightMaxSizeWidth,
            originalHeightMaxWidthBestHeight, true
        )
    }

    private fun scaleDimensFromWidth(
        bm: Bitmap,
        maxWidth: Int,
        bmOriginalWidth: Int,
        bmHeightWidthRatio: Double
    ): Bitmap {
        // Width becomes the smaller of maxWidth and 75% of the original. 4000x3000 gives 1024x768,
        // while 1200x800 gives min(1024, 900) = 900 and a height of 600.
        val originalWidthMaxSizeWidth = min(maxWidth.toDouble(), bmOriginalWidth * 0.75).toInt()
        val originalWidthMaxSizeHeight =
            (originalWidthMaxSizeWidth * bmHeightWidthRatio).toInt()

        return Bitmap.createScaledBitmap(
            bm, originalWidthMaxSizeWidth,
            originalWidthMaxSizeHeight, true
        )
    }

    /**
     * Copies the working database out to "<export>/<db_name>/<db_name>.db", overwriting any
     * earlier export; an IOException is only printed, so the caller gets no result.
     */
    open fun exportDB(db_name: String) {
        val extFolder = getFileFolder(db_name)
        // Create the folder if it doesn't exist
        if (!extFolder.exists()) {
            extFolder.mkdirs()
        }

        val currentDB = getDatabasePath(ex_db_name)
        val backupDB = getFile("$db_name/", "$db_name.db")

        try {
            val src = FileInputStream(currentDB).channel
            val dst = FileOutputStream(backupDB).channel
            dst.transferFrom(src, 0, src.size())
            src.close()
            dst.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun alertMessage(context: Context?, message: String?) {
        // Not cancelable, so only the OK button closes the dialog.
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Alert!!")
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setCancelable(false)

        builder.setMessage(message)
        builder.setPositiveButton(
            "OK"
        ) { di, _ -> di.dismiss() }
        builder.show()
    }

    /**
     * Returns the names of subfolders of the export root, newest first, or an empty list when
     * there are none or listFiles returns null.
     */
    open fun listOfFolders(): ArrayList<String> {
        val folderLists = ArrayList<String>()
        val listOfFolder = getFileFolder("")
        val folderList = listOfFolder.listFiles(FileFilter { file -> file.isDirectory })
        if (folderList != null && folderList.size > 0) {
            folderList.sortWith(Comparator { file, t1 ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    file?.lastModified()!!.compareTo(
                        t1?.lastModified()!!
                    )
                } else {
                    file?.lastModified()!!.compareTo(t1?.lastModified()!!)
                }
            })
            for (f in folderList) {
                folderLists.add(0, f.name)
            }
        }
        return folderLists
    }

    /**
     * Rotates the bitmap upright from its EXIF tag. Flipped or transposed orientations map to
     * angle 0 and are not rotated. If reading the EXIF data fails, the bitmap is returned
     * unchanged and the file is not rewritten.
     */
    open fun setImageOrientation(file_path: File, bitmap_file: Bitmap): Bitmap {
        // rotate the bitmap according to its EXIF orientation
        var bitmap = bitmap_file
         var orientation = 0
         try {
             val exif: ExifInterface
             exif = ExifInterface(file_path.canonicalPath)

             orientation = exif.getAttributeInt(
                 ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
             )
         } catch (e: IOException) {
             e.printStackTrace()
             return bitmap
         }
         var angle = 0

         when (orientation) {
             ExifInterface.ORIENTATION_ROTATE_90 -> angle = 90
             ExifInterface.ORIENTATION_ROTATE_180 -> angle = 180
             ExifInterface.ORIENTATION_ROTATE_270 -> angle = 270
         }


         if (angle != 0) {
             val width = bitmap.width
             val height = bitmap.height
             val matrix = Matrix()
             matrix.preRotate(angle.toFloat())
             // Rotation by 90 or 270 swaps width and height in the new bitmap, and the copy makes
             // it mutable ARGB_8888.
             bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false)
             bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
         }

         // Runs even when angle is 0 and writes the orientation value that was read back into the
         // file.
         writeFile(file_path, orientation)
        return bitmap
    }

    /**
     * Writes the given orientation number into the file's EXIF tag and saves the file in place;
     * the read-back is used only for logging.
     */
    open fun writeFile(photo: File, orientation: Int) {
        try {
            //photo is path of imagefile
            val ei = ExifInterface(photo.canonicalPath)
            ei.setAttribute(
                ExifInterface.TAG_ORIENTATION,
                (orientation).toString() + ""
            )
            ei.saveAttributes()

            val logOri = ei.getAttribute(ExifInterface.TAG_ORIENTATION)
            Log.v("Orientation:", "" + logOri)

        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    @SuppressLint("SetTextI18n")
    open fun setSpinnerSress(context: Context?, spinner: Spinner, values:ArrayList<String>, firstValue: String){
        // firstValue is always at position 0, before any values, so real entries start at index 1.
        val spinnerArray: MutableList<String> = ArrayList()
        if (values.size==0) {
            spinnerArray.add(firstValue)
        }else {
            spinnerArray.add(firstValue)
            spinnerArray.addAll(values)
        }
        
        val spinnerArrayAdapter = ArrayAdapter(context!!, R.layout.custom_spinner, spinnerArray
        )
        spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        spinner.adapter = spinnerArrayAdapter
        logSpinnerContents(spinner) // Log contents after setting the adapter
    }

    private fun logSpinnerContents(spinner: Spinner) {
        val adapter = spinner.adapter
        if (adapter is ArrayAdapter<*>) {
            val itemCount = adapter.count
            for (i in 0 until itemCount) {
                Log.d("SpinnerContents", "Item $i: ${adapter.getItem(i)}")
            }
        } else {
            Log.d("SpinnerContents", "No adapter found for spinner")
        }
    }

    @SuppressLint("SetTextI18n")
    open fun setSpinner(context: Context?, spinner: Spinner, values:ArrayList<String>){
        // Same layout as setSpinnerSress, with "--Select--" as the placeholder and no logging.
        val spinnerArray: MutableList<String> = ArrayList()
        if (values.size==0) {
            spinnerArray.add("--Select--")
        }else {
            spinnerArray.add("--Select--")
            spinnerArray.addAll(values)
        }

        val spinnerArrayAdapter = ArrayAdapter(context!!, R.layout.custom_spinner, spinnerArray
        )
        spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        spinner.adapter = spinnerArrayAdapter
    }

    @SuppressLint("SetTextI18n")
    open fun setSpinner(context: Context?, spinner: Spinner, values:Int){
        val spinnerArray: Array<String>
        // The string-array resource is read through this activity's resources; context is used
        // only for the adapter.
        spinnerArray = this.resources.getStringArray(values)
        val spinnerArrayAdapter = ArrayAdapter(context!!, R.layout.custom_spinner, spinnerArray
        )
        spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        spinner.adapter = spinnerArrayAdapter
    }


    open fun setSpinnerContain(spinner: Spinner, value: String?) {
        val size = spinner.count
        if (size > 0) {
            for (i in 0 until size) {
                // Only the trimmed text before the first "--" is compared, so "12 -- Ward" matches
                // "12". The placeholder "--Select--" reduces to "" and matches an empty value.
                var strText =
                    spinner.getItemAtPosition(i).toString().split("--")[0].trim()
                if (strText == value) {
                    spinner.setSelection(i)
                    return
                }
            }
        }
        // When nothing matches, only "0" resets the spinner to position 0; any other value leaves
        // the current selection as it is.
        if (value == "0") spinner.setSelection(0)
    }

    // Spinner Helper functions
    /**
     * Function to get spinner values
     **/
    fun getSpinnerValue(spinner: Spinner): String {
        var sValue: String = spinner.selectedItem.toString().trim()
        if (sValue.isEmpty()) {
            sValue = ""
        }
        return sValue
    }

    /**
     * Function to set spinner values
     **/
    fun setSpinnerValue(spinner: Spinner, value: String) {
        // The first item whose trimmed text equals the value, ignoring case, is selected; if there
        // is no match, only a log line is written.
        var sValue_: String = value.trim()
        val size = spinner.count
        if (size > 0) {
            for (i in 0 until size) {
                val strText = spinner.getItemAtPosition(i).toString().trim()
                if (strText.equals(sValue_, ignoreCase = true)) {
                    spinner.setSelection(i)
                    return
                }
            }
        }
        Log.d("SetSpinnerValue", "Value not found in spinner: $sValue_")
    }

    fun checkSpinnerIfContainsValue(spinner: Spinner, value: String): Boolean{
        val size = spinner.count
        if (size > 0) {
            for (i in 0 until size) {
                var strText =
                    spinner.getItemAtPosition(i)
                // This compares the raw item object with the String, with no trimming or case
                // folding. A match also changes the selection, so the check has a side effect.
                if (strText == value) {
                    spinner.setSelection(i)
                    return true
                }
            }
        }
        return false
    }


    fun getEditTextValue(editText: EditText): String {
        val sValue: String = editText.text.toString().trim()
        // Whitespace-only input is trimmed to "", so the result is either "" or text with no
        // surrounding spaces.
        return if (sValue.isEmpty() || sValue.isBlank()) "" else sValue
    }

    fun getEditTextValue(editText: EditText, isNumber: Int): String {
        var sValue: String = editText.text.toString().trim()
        if (sValue.isEmpty() || sValue.isBlank()){
            // Blank input becomes "" when isNumber is 0 and "0" for any other value, so numeric
            // fields can be parsed without a separate empty check.
            if (isNumber==0)sValue = ""
            else sValue = "0"
        }

        return sValue
    }

    // EditText Helper functions
    //1 Sets the text, or clears it when the value is blank or empty
    fun setEditTextValue(editText: EditText, value: String) {
        if (value.isNullOrBlank() || value.isNullOrEmpty()) editText.setText("")
        else editText.setText(value)
    }

    // 2 For set Text null and error null
    fun setEditTextErrorNull(editText: EditText) {
        editText.setText("")
        editText.error = null
    }

    /**
     * Plays the shrink_30 animation resource once on the given view.
     */
    open fun AnimationShrink30(context: Context?, view: View) {
        val animShake =AnimationUtils.loadAnimation(context, R.anim.shrink_30)
        view.startAnimation(animShake)
    }
}
