package unnamed

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.PrintStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.apache.poi.EncryptedDocumentException
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Name
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.ss.util.AreaReference
import org.apache.poi.ss.util.CellReference
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.FilePair

class VatFileLoader(private val catalog: DataStructCatalog, private val repository: AccountManager, private val passwordCipher: AppConfig) {
        companion object {
            /**
             * Columns are only scanned when rowName matches cumulativePeriodEnding. Returns the
             * first column whose first seven characters match "quarter" and whose digits, joined,
             * equal quarter: "Quarter 3" gives 3. Digits are joined across the whole value, and a
             * run too long for an Int gives no match.
             */
            fun findPeriodIndex(rowName: String, row: List<DataValue?>, quarter: Int): Int? {
                if (rowName.namesMatch("cumulativePeriodEnding")) {
                    row.forEachIndexed { columnIndex, cell ->
                        if (cell != null && cell.toString().take(7).namesMatch("quarter")) {
                            val quarterNumber = cell.toString().filter { it.isDigit() }.toIntOrNull()
                            if (quarterNumber != null && quarter == quarterNumber)
                                return columnIndex
                        }
                    }
                }
                return null
            }

            fun buildPeriodPair(start: String, end: String, keepEnd: Boolean, cell: DataValue): Pair<DateValue, DateValue> {
                // The second date keeps end only when toMonth(end) is below 10 or keepEnd is
                // set; otherwise it uses DateFormatter.defaultDate(). Both dates carry cell's
                // reference and path.
                return Pair(DateValue(start, cell.cellReference, cell.path),DateValue((if (DateFormatter.toMonth(end) < 10 || keepEnd) end else DateFormatter.defaultDate()), cell.cellReference, cell.path))
            }

            /**
             * Quoted fields may contain the separator, a doubled quote inside quotes yields one
             * literal quote, and fields are trimmed. For example, a,"b,""c""", d gives [a, b,"c",
             * d]. An unclosed quote runs to the end of the line, and an empty line gives one empty
             * field.
             */
            fun splitCsvLine(line: String, sep: Char): List<String> {
                val result = mutableListOf<String>()
                var current = StringBuilder()
                var inQuotes = false
                var i = 0
                while (i < line.length) {
                    val char = line[i]

                    when {
                        inQuotes -> {
                            when (char) {
                                '"' -> {
                                    if (i + 1 < line.length && line[i + 1] == '"') {
                                        current.append('"')
                                        i++
                                    } else {
                                        inQuotes = false
                                    }
                                }
                                else -> current.append(char)
                            }
                        }
                        char == '"' -> inQuotes = true
                        char == sep -> {
                            result.add(current.toString().trim())
                            current = StringBuilder()
                        }
                        else -> current.append(char)
                    }
                    i++
                }
                result.add(current.toString().trim())
                return result
            }
        }

        private lateinit var result: BusinessDataStore

        /**
         * Calling this before loadFiles throws UninitializedPropertyAccessException, as result is
         * lateinit.
         */
        fun getResult(): Any {
            return result.checkLoaded()
        }

        /**
         * A StateFlow drops a value equal to the current one, so addFile and removeFile reset it
         * to "" to let the same file name be published again later.
         */
        private val _status = MutableStateFlow("")
        val status: StateFlow<String> = _status.asStateFlow()

        /**
         * With no replay or buffer, emit suspends until every current collector takes the item,
         * and an item emitted with no collector is dropped.
         */
        private val _events = MutableSharedFlow<ActivityItem>()
        val events: SharedFlow<ActivityItem> = _events.asSharedFlow()


        /**
         * Loads VAT data from a list of files and updates the internal data structures.
         *
         * This function is resilient to file errors; it logs any failure to load a
         * file but continues to process the remaining files. Updates data for each
         * successfully loaded single file.
         *
         * @param list The list of file pairs to process.
         * @return A [Result] containing the [BusinessDataStore] on success.
         */
        suspend fun loadFiles(list: List<FilePair>): Result<BusinessDataStore> {
            val nino = repository.nino.value
            // Each call replaces the store, so data from earlier loads is discarded.
            result = BusinessDataStore(catalog,nino)
            return runCatching {
                for (filePair in list) {
                    val file = File(filePair.fileName)
                    // The extension match ignores case; any other extension is opened as a
                    // workbook.
                    if (listOf("csv", "tsv").contains(file.extension.lowercase())) {
                        val sep = if (file.extension.lowercase() == "csv")
                            ','
                        else
                            '\t'
                        val loadResult = parseCsv(file, sep)
                        // A CSV failure is only logged, whereas workbook failures emit error
                        // events.
                        loadResult.exceptionOrNull()?.also {
                            Log.i("Failed to load data from ${file.name} : ${it.message} ")
                        } ?: run {
                            val msg = "Loaded data ${filePair.fileName} with NINO $nino"
                            ActivityItem.emitInfo(_events,msg)
                        }
                        continue
                    }
                    val workbookResult = loadPair(filePair)
                    workbookResult.exceptionOrNull()?.also { e ->
                        when(e) {
                            is EncryptedDocumentException -> {
                                // A password failure publishes the file name on status instead of
                                // emitting an error event.
                                _status.emit(filePair.fileName)
                            }
                            else -> {
                                ActivityItem.emitError(_events, "Failed to load data from ${filePair.fileName}\n\n${e.message}")
                            }
                        }
                    } ?: run {
                        val msg = "Loaded data ${filePair.fileName} with NINO $nino"
                        ActivityItem.emitInfo(_events,msg)
                    }
                }
                // This returns the store property created above.
                result
            }
        }

        /**
         * Parses a delimited text file (CSV or TSV) and populates data from it.
         *
         * If the first column matches a known data key, the entire row is parsed and
         * added to the internal dataset.
         *
         * @param file The input CSV/TSV file to be parsed.
         * @param sep The column separator character (usually ',' for CSV or '\t' for TSV).
         * @return A [Result] containing a list of error messages encountered during parsing,
         * allowing the process to continue even if some lines fail.
         */
        fun parseCsv(file: File, sep: Char): Result<List<String>> {
            return runCatching {
                val errors = mutableListOf<String>()
                var cellCount = 0
                file.readLines().forEachIndexed {index,line ->
                    try {
                        // Trailing separators are dropped first, so "Box1,10,," yields two fields,
                        // not four.
                        val line = line.trim().trimEnd(sep)
                        val list = splitCsvLine(line,sep)
                        // The key keeps only letters and digits, lowercased: "VAT Box 1" becomes
                        // "vatbox1". Rows without a known key are skipped without an error.
                        val key = list.getOrNull(0)?.filter {
                            it.isLetterOrDigit()
                        }?.lowercase()
                        key?.takeIf {
                            it.isNotEmpty() && catalog.hasKey(it)
                        }?.also {
                            val data = list.mapIndexed { loopIndex,value ->
                                val cellReference = "${file.name}!${65.toChar().plus(loopIndex + 1)}${index + 1}"
                                // A file with no parent directory throws here, and the catch below
                                // records that as an error for this line.
                                NumericCell(value,cellReference, file.parent!!)
                            }
                            Log.d {"Adding ${data.size} columns of data from file ${file.name} for row ${index + 1}"}
                            // Counts value cells only; the key column is excluded.
                            cellCount += data.size-1
                            result.loadTables(data)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        errors.add("Failed to parse line ${index + 1}:'$line' in file ${file.name} : ${e.message}")
                    }
                }
                Log.i {"Adding $cellCount value cells of data from file ${file.name}"}
                // Called once after all lines; per-line errors are then appended to the store's
                // errors.
                result.loadDefaultSource()
                result.errors.addAll(errors)
                errors
            }
        }

        /**
         * Parses an Excel workbook and processes both named ranges and individual sheets.
         *
         * This function is resilient to errors; it collects warnings from either named range
         * processing or sheet processing and returns them together in a single list. It only
         * fails if an unexpected exception occurs during the entire process, not from
         * routine data issues.
         *
         * @param file The Excel file to be parsed.
         * @param pw The password for the workbook, if it is encrypted.
         * @return A [Result] containing a list of warning messages encountered during the
         * process, allowing it to complete even if some data is skipped.
         */
        private fun parseWorkbook(file: File, pw: String?): Result<List<String>> {
            return runCatching {
                // POI prints these to stderr, so we capture stderr during workbook creation
                val capturedErr = ByteArrayOutputStream()
                // System.setErr is process-wide, so the finally block restores it even when create
                // throws. Output from other threads during this window is captured as well.
                val originalErr = System.err
                System.setErr(PrintStream(capturedErr))

                val wb = try {
                    FileInputStream(file).use {
                        WorkbookFactory.create(it, pw)
                    }
                } finally {
                    System.setErr(originalErr)
                }
                // If a macro enabled workbook with a VBA module is used then
                // POI logs "Unsupported BOF" warnings to stderr when reading Definitions.
                // The output is now captured
                val capturedText: String = capturedErr.toString()
                // Checked only after stderr is restored; the require failure becomes this Result's
                // failure.
                require(!capturedText.contains("Unsupported BOF")) {
                    "File is not a supported Excel workbook format.\n" +
                            "It may contain a VBA macro module or use an unsupported legacy format.\n" +
                            "Please save it as .xlsm or .xlsx workbook and try again."
                }
                val warnings = mutableListOf<String>()
                // Named ranges are read before sheets, and readNamedRanges clears tablesByName. A
                // failure in either step fails the whole workbook.
                readNamedRanges(wb, file.absolutePath).getOrThrow().let { warnings.addAll(it) }
                readSheets(wb, file.absolutePath).getOrThrow().let { warnings.addAll(it) }
                warnings
            }
        }

        /**
         * Attempts to decrypt and parse a password-protected workbook.
         *
         * This function first decrypts the password from the [FilePair] and then
         * passes it to a parser to attempt opening the workbook.
         *
         * @return A [Result.success] if the password decrypts and the file opens.
         * @return A [Result.failure] if the password is wrong, the file is corrupt,
         * or any other error occurs during the process.
         */
        fun loadPair(pair: FilePair): Result<List<String>> {
            return runCatching {
                val file = File(pair.fileName)
                // A null decryption result is passed on as an empty string.
                val password = passwordCipher.decrypt(pair.encPassword) ?: ""
                parseWorkbook(file, password).getOrThrow()
            }
        }

        /**
         * Adds or updates the password for a specific file.
         *
         * The password is encrypted before it is passed to the repository to be stored.
         *
         * @param file The file identifier.
         * @param pw The plaintext password.
         */
        fun addFile(file: String, pw: String) {
            _status.value = ""
            // Only the encrypted form reaches the repository.
            val newPw = passwordCipher.encrypt(pw)
            repository.addFile( FilePair(file,newPw))
        }

        /**
         * Removes a file from the repository.
         *
         * @param filename The name of the file to remove.
         */
        fun removeFile(filename: String) {
            _status.value = ""
            repository.removeFile(filename)
        }

        /**
         * Reads all named ranges from the workbook, transforms them into
         * common structures, and stores them in [result].
         */
        private fun readNamedRanges(wb: Workbook, path: String): Result<List<String>> {
            this.result.tablesByName.clear()
            // The empty prefix adds the unprefixed names, giving 45 names from Q1_VAT_PERIOD_END
            // to VAT_BOX9.
            val quarters = listOf("Q1_", "Q2_", "Q3_", "Q4_", "")

            val rangeNames = mutableListOf<String>()
            quarters.forEach { quarter ->
                listOf(
                    "VAT_PERIOD_END",
                    "VAT_PERIOD_START",
                    "VAT_BOX1",
                    "VAT_BOX2",
                    "VAT_BOX4",
                    "VAT_BOX6",
                    "VAT_BOX7",
                    "VAT_BOX8",
                    "VAT_BOX9"
                ).forEach { suffix ->
                    rangeNames.add(quarter + suffix)
                }
            }
            return runCatching {
                val warnings = mutableListOf<String>()

                // Group names case-insensitively; the same name may be defined more than once.
                val allNames = mutableMapOf<String, MutableList<Name>>()
                wb.getAllNames().forEach {

                    // Keys are uppercased, so names differing only in case count as duplicates.
                    allNames.getOrPut(it.getNameName().uppercase()) { mutableListOf() }.add(it)
                }

                rangeNames.forEach { rangeName ->
                    val names = allNames[rangeName.uppercase()] ?: emptyList()
                    // Only a name defined exactly once is loaded; an absent name is skipped
                    // without a warning.
                    if (names.size == 1) {
                        val formula = names[0].refersToFormula
                        // Skip names whose reference is missing or invalid ("#REF!" where the
                        // sheet or cell was deleted)
                        if (formula == null || formula.contains("#ref!", ignoreCase = true)) {
                            warnings.add("Range $rangeName is ignored as the reference is invalid")
                        }
                        else {
                            val range = AreaReference(formula, wb.spreadsheetVersion)
                            // Only the first cell of a multi-cell area is read.
                            val firstCell = range.firstCell // Get the first cell of the named range
                            val sheet = wb.getSheet(firstCell.sheetName) // Get the sheet

                            val row = sheet?.getRow(firstCell.row) // Get the row
                            val cell = row?.getCell(firstCell.col.toInt()) // Get the cell
                            // A missing sheet, row or cell, or an unsupported cell type, leaves
                            // the name unset with no warning.
                            val cellValue = cell?.toCellValue(path)

                            cellValue?.let {
                                // PERIOD names are wrapped as DateValue; all others keep the
                                // cell's own type.
                                this.result.tablesByName[rangeName] = if (rangeName.contains("PERIOD")) DateValue(it) else it
                                Log.i { "Loaded range $rangeName with value ***" }
                            }
                        }
                    }
                    else if (names.size > 1) {
                        warnings.add("Ignored multiple cell range definition $rangeName in sheet ${path}")
                    }
                }
                warnings
            }
        }

        private fun Cell.toCellValue(path: String) : DataValue? {
            val cellReference = CellReference(this).formatAsString(true)
            return when (this.cellType) {
                    // Text cells become NumericCell values, as CSV fields do.
                    CellType.STRING -> NumericCell(this.stringCellValue, cellReference, path)
                    // BigDecimal(Double) takes the exact binary value before rounding to two
                    // places, so 2.675, stored just below that, becomes 2.67 rather than 2.68.
                    CellType.NUMERIC -> DoubleValue(
                        BigDecimal(this.numericCellValue).setScale(2, RoundingMode.HALF_UP).toDouble(),
                        cellReference,
                        path)
                    CellType.BOOLEAN -> BooleanFieldValue(this.booleanCellValue, cellReference, path)
                    CellType.FORMULA -> {
                        // Formula cells use the result cached in the file and are not
                        // recalculated. Error or blank results give null.
                        when (this.cachedFormulaResultType) {
                            CellType.STRING -> NumericCell(this.stringCellValue, cellReference, path)
                            CellType.NUMERIC -> DoubleValue(
                                BigDecimal(this.numericCellValue).setScale(2, RoundingMode.HALF_UP).toDouble(),
                                cellReference,
                                path)
                            CellType.BOOLEAN -> BooleanFieldValue(this.booleanCellValue, cellReference, path)
                            else -> null
                        }
                    }
                    else -> {
                        null
                    }
                }
        }

        /**
         * Reads data from 'MTD_' sheets in the Excel workbook and transforms it into
         * common structures. The results are stored in [result].
         *
         * @param wb The source `Workbook` from Apache POI.
         * @param filename The path of the file, recorded with each cell value.
         * @return A `Result` which can contain a list of non-fatal warnings or a
         * fatal `Throwable` if an exception occurs during execution.
         */
        private fun readSheets(wb: Workbook, filename: String): Result<List<String>> {
            return runCatching {
                val warnings = mutableListOf<String>()
                wb.sheetIterator().asSequence().forEach { sheet ->
                    val sheetName = "MTD_"
                    // The prefix test ignores case, so "mtd_Returns" is read.
                    if (!sheet.sheetName.lowercase().startsWith(sheetName.lowercase())) {
                        Log.i{"Ignoring sheet ${sheet.sheetName} as it does not start with '$sheetName'"}
                        return@forEach
                    }
                    var cellCount = 0
                    sheet.rowIterator().withIndex().forEach { (index, row) ->
                        row.getCell(0)?.let { start ->
                            if (start.cellType == CellType.STRING) {
                                val data = sequence {
                                    repeat(row.lastCellNum.toInt()) { yield(row.getCell(it)) }
                                }
                                    .map { it?.toCellValue(filename) }.toList()
                                Log.d {"Adding ${data.size} columns of data from sheet ${sheet.sheetName} for row $index"}
                                cellCount += data.size-1
                                this.result.loadTables(data)
                            }
                        }
                    }
                    Log.i {"Adding $cellCount value cells of data from sheet ${sheet.sheetName}"}
                }
                result.loadDefaultSource()
                result.errors.addAll(warnings)
                warnings
            }
        }
    }
