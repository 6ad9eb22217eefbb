/*
 * Test helpers that write xlsx files with Apache POI and run code against a VatFileLoader wired as
 * the program wires it. writeWorkbook lays out cells and named ranges for the loader to find.
 * encryptWorkbook turns such a file into a password-protected one. withLoader sets the settings
 * folder, saves and selects an account, then blocks on the main dispatcher until the given block
 * has finished.
 */
package unnamed

import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.pcitsabridge.data.AccountSettings
import java.io.FileOutputStream
import org.apache.poi.openxml4j.opc.OPCPackage
import org.apache.poi.poifs.crypt.EncryptionInfo
import org.apache.poi.poifs.crypt.EncryptionMode
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/** Writes a workbook of the given sheets (rows of text or numbers, null for no cell) and named ranges ("NAME" to "Sheet!$B$2"). */
fun writeWorkbook(file: File, sheets: Map<String, List<List<Any?>>>, names: Map<String, String> = emptyMap()) {
    XSSFWorkbook().use { wb ->
        for ((sheetName, rows) in sheets) {
            val sheet = wb.createSheet(sheetName)
            rows.forEachIndexed { r, cells ->
                val row = sheet.createRow(r)
                cells.forEachIndexed { c, v ->
                    when (v) {
                        // A null leaves the cell absent rather than blank. Numbers are stored as
                        // doubles, so Excel day numbers stay plain numbers that the loader must
                        // read as dates.
                        null -> {}
                        is Number -> row.createCell(c).setCellValue(v.toDouble())
                        else -> row.createCell(c).setCellValue(v.toString())
                    }
                }
            }
        }
        // The reference is set exactly as given, which lets a test name a deleted cell such as
        // VAT!#REF!.
        for ((name, ref) in names) wb.createName().apply { nameName = name; refersToFormula = ref }
        FileOutputStream(file).use { wb.write(it) }
    }
}

/** Encrypts an xlsx file in place with [password], as Excel does. */
fun encryptWorkbook(file: File, password: String) {
    val fs = POIFSFileSystem()
    val encryptor = EncryptionInfo(EncryptionMode.agile).encryptor
    encryptor.confirmPassword(password)
    // The whole package is read and written, encrypted, into the in-memory file system before the
    // next line truncates the file. confirmPassword must come first so that the encryptor has its
    // key.
    OPCPackage.open(file.inputStream()).use { pkg -> encryptor.getDataStream(fs).use { pkg.save(it) } }
    FileOutputStream(file).use { fs.writeFilesystem(it) }
}

/** A loader for an account with NI number AB123456C, joined as the program joins them, with settings kept in [dir]. */
fun withLoader(dir: Path, block: suspend (VatFileLoader, AccountManager) -> Unit) = runBlocking(Dispatchers.Main) {
    System.setProperty(ApplicationSettings.FOLDER_PROPERTY, dir.toString())
    val manager = AccountManager().apply { initialize("test") }
    manager.saveAccount(AccountSettings("Jane", nino = "AB123456C"))
    manager.selectAccount("Jane")
    // Waits at most five seconds for the selection to reach the nino flow. withTimeout throws if
    // it does not.
    withTimeout(5000) { manager.nino.first { it == "AB123456C" } }
    // A fixed 16-byte value in URL-safe Base64, so every run builds the same AppConfig.
    block(VatFileLoader(DataStructCatalog, manager, AppConfig(java.util.Base64.getUrlEncoder().encodeToString(ByteArray(16) { it.toByte() }))), manager)
}
