/*
 * Reads the bundled school.xls asset with JExcelApi and builds one SchoolModel per data row of the
 * first sheet, taking the area, code, name and type from columns 0 to 3.
 */
package com.draronia.baseballking.util

import android.content.Context
import android.util.Log
import com.draronia.baseballking.model.SchoolModel
import java.io.IOException
import jxl.Cell
import jxl.Sheet
import jxl.Workbook
import jxl.read.biff.BiffException

object XlsParserUtils {

    fun getSchoolList(context: Context): List<SchoolModel> {
        val schoolList = mutableListOf<SchoolModel>()
        // The stream is opened outside the try block so that finally can close it; an open failure
        // goes straight to the caller.
        val inputStream = context.resources.assets.open("school.xls")

        try {
            // A missing workbook or sheet returns the empty list early, and finally still closes
            // the stream.
            val workBook: Workbook = Workbook.getWorkbook(inputStream) ?: return schoolList
            val sheet: Sheet = workBook.getSheet(0) ?: return schoolList

            val columns: Int = sheet.columns
            // The row count is the length of the last column's cell array.
            val rows: Int = sheet.getColumn(columns-1).size

            // The first row is the header
            for (row in 1 until rows) {
                var areaName: String? = null
                var schoolCode: String? = null
                var schoolName: String? = null
                var schoolType: String? = null

                for (column in 0 until columns) {
                    val cell: Cell = sheet.getCell(column, row)
                    when (column) {
                        0 -> {
                            areaName = cell.contents
                        }
                        1 -> {
                            schoolCode = cell.contents
                        }
                        2 -> {
                            schoolName = cell.contents
                        }
                        3 -> {
                            schoolType = cell.contents
                        }
                    }
                    // Every cell, including those past column 3, is logged, but only columns 0–3
                    // are stored.
                    Log.e("$column", cell.contents)
                }

                // All four variables are set whenever the sheet has at least four columns, so this
                // check drops rows only when there are fewer.
                if (areaName != null && schoolCode != null && schoolName != null && schoolType != null) {
                    schoolList.add(SchoolModel(schoolCode, schoolName, areaName, schoolType))
                }
            }
            workBook.close()

        } catch (e: IOException) {
            // After an IOException or BiffException, the rows parsed before the failure are still
            // returned.
            e.printStackTrace()
        } catch (e: BiffException) {
            e.printStackTrace()
        } finally {
            inputStream.close()
        }

        return schoolList
    }

}
