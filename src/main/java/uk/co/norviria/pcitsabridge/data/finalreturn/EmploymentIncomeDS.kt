/*
 * Gives typed access to an employment-income record held in a generic DataStruct, where each field
 * is looked up by a string key. EmploymentIncomeDS is the root wrapper. Its amendments, non-PAYE
 * income and other employment income are read from named child entries and wrapped in new view
 * objects on every call, so no state is kept beyond the DataStruct itself. Amendment can test
 * whether it matches an existing Employment and can turn itself into a create payload.
 * DirectorshipDS is serializable through DataStructSerializer and forwards reads and writes
 * straight to its struct.
 */
package uk.co.norviria.pcitsabridge.data.finalreturn

import uk.co.norviria.pcitsabridge.data.ValueMap
import uk.co.norviria.pcitsabridge.data.source.DataStruct
import unnamed.DataStructCatalog
import unnamed.DataStructSerializer
import unnamed.DataStructValue
import unnamed.DataValue
import unnamed.LookupResult
import unnamed.NameMatcher

/**
 * When no struct is passed in, an empty one is built from the catalog entry named
 * "EmploymentIncome".
 */
class EmploymentIncomeDS(val dataStruct: DataStruct = DataStructCatalog.create("EmploymentIncome")) {


  /**
   * Each call wraps the structs in the "amendments" list in new Amendment objects, keeping their
   * order; a missing list gives whatever getListDataStruct returns for an absent name.
   */
  fun getAmendments(): List<Amendment> {
    return dataStruct.getListDataStruct("amendments").map { Amendment(it) }
  }

  fun getNonPayeEmploymentIncome(): NonPayeEmploymentIncome? {
    // The safe cast gives null when the entry is absent or is not a nested struct, instead of
    // throwing.
    return (dataStruct.getDataValue("nonPayeEmploymentIncome") as? DataStructValue)?.dataStruct
      ?.let { NonPayeEmploymentIncome(it) }
  }

  fun getOtherEmploymentIncome(): OtherEmploymentIncome? {
    return (dataStruct.getDataValue("otherEmploymentIncome") as? DataStructValue)?.dataStruct
      ?.let { OtherEmploymentIncome(it) }
  }


  fun isEmpty() = !dataStruct.hasData()

  /**
   * Returns validityCheck's result unchanged, so its meaning for null is whatever the struct's
   * check defines.
   */
  fun getValidityError(): String? {
    return dataStruct.validityCheck()
  }


  /**
   * The share-option list is read under the key "shareOption", not "shareOptions"; every lookup
   * here uses the exact stored name.
   */
  class OtherEmploymentIncome(val dataStruct: DataStruct = DataStructCatalog.create("otherEmploymentIncome")) {
    fun getShareOptions(): List<ShareOption> {
      return dataStruct.getListDataStruct("shareOption").map { ShareOption(it) }
    }

    fun getSharesAwardedOrReceived(): List<SharesAwardedOrReceived> {
      return dataStruct.getListDataStruct("sharesAwardedOrReceived").map { SharesAwardedOrReceived(it) }
    }

    fun getLumpSums(): List<LumpSum> {
      return dataStruct.getListDataStruct("lumpSums").map { LumpSum(it) }
    }

    /**
     * These three wrappers keep their struct private and add no accessors, so callers can only
     * count or hold them.
     */
    class SharesAwardedOrReceived(private val dataStruct: DataStruct)

    class ShareOption(private val dataStruct: DataStruct)

    class LumpSum(private val dataStruct: DataStruct)

    /**
     * The entries are read again from the struct on each access, so the set reflects the struct's
     * current contents.
     */
    val entries: Set<Map.Entry<ValueMap, DataValue>>
      get() = dataStruct.dataEntries

    fun hasData() = dataStruct.hasData()
  }

  class NonPayeEmploymentIncome(val dataStruct: DataStruct = DataStructCatalog.create("nonPayeEmploymentIncome")) {

    /**
     * Gives null when "tips" is absent or can't be read as a double.
     */
    fun getTips() : Double? {
      return dataStruct.getDoubleOrNull("tips")
    }

    fun getEntry(name: String): Map.Entry<ValueMap, DataValue>? {
      return dataStruct.getDataEntry(name)
    }

    fun hasData() = dataStruct.hasData()
  }

  class Amendment(val dataStruct: DataStruct = DataStructCatalog.create("EmploymentAmendment")) {
    fun getEmployerRef(): String? {
      return getStringOrNull("employerRef")
    }

    fun getEmployerName(): String? {
      return getStringOrNull("employerName")
    }

    fun getStartDate(): String? {
      return getStringOrNull("startDate")
    }

    fun getCessationDate(): String? {
      return getStringOrNull("cessationDate")
    }

    fun getPayrollId(): String? {
      return getStringOrNull("payrollId")
    }

    fun getOccupationalPension(): Boolean? {
      return getBooleanOrNull("occupationalPension")
    }

    fun getIgnore(): Boolean? {
      return getBooleanOrNull("ignore")
    }

    fun getEmployment(): EmploymentDetails? {
      return (dataStruct.getDataValue("employment") as? DataStructValue)?.dataStruct?.let { EmploymentDetails(it) }
    }

    fun getStudentLoanBenefits(): StudentLoanBenefits? {
      // The key "StudentLoanBenefitsInKind" is capitalised unlike the other child keys and must be
      // kept exactly as stored.
      return (dataStruct.getDataValue("StudentLoanBenefitsInKind") as? DataStructValue)?.dataStruct?.let { StudentLoanBenefits(it) }
    }

    fun getDirectorship(): DirectorshipDS? {
      return (dataStruct.getDataValue("directorshipAndDividendInformation") as? DataStructValue)?.dataStruct?.let { DirectorshipDS(it) }
    }

    // An amendment matches an employment when employer reference and name match (or are both absent)
    // and the start dates are equal.
    fun matches(employment: Employment): Boolean {
      // Two cases count as a match. Either the amendment's reference matches by NameMatcher, with
      // a null employment reference compared as "", or both sides lack a reference. For example, a
      // null amendment ref and an employment ref of "  " still match.
      val employerRefMatches =
        getEmployerRef()?.let { NameMatcher.matches(it, employment.employerRef ?: "") } == true ||
          (getEmployerRef() == null && employment.employerRef.isNullOrBlank())
      // The employment's name is a non-null String, so a blank name only matches an amendment with
      // no employer name.
      val employerNameMatches =
        getEmployerName()?.let { NameMatcher.matches(it, employment.employerName) } == true ||
          (getEmployerName() == null && employment.employerName.isBlank())
      // Start dates are compared as plain strings, so the same date written in two formats does
      // not match.
      return employerRefMatches && employerNameMatches && getStartDate() == employment.startDate
    }

    /**
     * A missing name or start date becomes "", and a missing occupational-pension flag becomes
     * false. Reference, cessation date and payroll id stay null when absent.
     */
    fun toCreateEmploymentPayload(): EmploymentsDataModel.CreateEmploymentPayload {
      return EmploymentsDataModel.CreateEmploymentPayload(
        getEmployerRef(),
        getEmployerName() ?: "",
        getStartDate() ?: "",
        getCessationDate(),
        getPayrollId(),
        getOccupationalPension() ?: false
      )
    }

    fun getDataValue(name: String): DataValue? {
      return dataStruct.getDataValue(name)
    }

    fun getStringOrNull(name: String): String? {
      return dataStruct.getStringOrNull(name)
    }

    fun getBooleanOrNull(name: String): Boolean? {
      return dataStruct.getBooleanOrNull(name)
    }

    fun getEntry(name: String): Map.Entry<ValueMap, DataValue>? {
      return dataStruct.getDataEntry(name)
    }

    class StudentLoanBenefits(val dataStruct: DataStruct = DataStructCatalog.create("StudentLoanBenefitsInKind")) {
      fun getEntry(name: String): Map.Entry<ValueMap, DataValue>? {
        return dataStruct.getDataEntry(name)
      }

      fun getSubmittedOn(): String? {
        return dataStruct.getStringOrNull("submittedOn")
      }

      fun getPayrolledBenefits(): Double? {
        return dataStruct.getDoubleOrNull("payrolledBenefits")
      }

      fun hasData() = dataStruct.hasData()
    }

    class EmploymentDetails(val dataStruct: DataStruct) {
      fun getEntryList(): Set<Map.Entry<ValueMap, DataValue>> {
        return dataStruct.dataEntries
      }
    }

    /**
     * The class-level annotation makes the wrapper serializable, while the field annotation hands
     * the DataStruct itself to DataStructSerializer.
     */
    @kotlinx.serialization.Serializable
    class DirectorshipDS (@kotlinx.serialization.Serializable(with = DataStructSerializer::class) val dataStruct: DataStruct = DataStructCatalog.create("directorshipAndDividendInformation")) {

      val companyDirector: Boolean?
        get() = getBooleanOrNull("companyDirector")

      val closeCompany: Boolean?
        get() = getBooleanOrNull("closeCompany")

      /**
       * The text properties read through getStringValue, while the flag and number properties use
       * the OrNull readers.
       */
      val directorshipCeaseDate: String?
        get() = dataStruct.getStringValue("directorshipCeaseDate")

      val companyName: String?
        get() = dataStruct.getStringValue("companyName")

      val companyNumber: String?
        get() = dataStruct.getStringValue("companyNumber")

      val shareholding: Double?
        get() = getDoubleOrNull("shareholding")

      val dividendReceived: Double?
        get() = getDoubleOrNull("dividendReceived")

      val submittedOn: String?
        get() = dataStruct.getStringValue("submittedOn")

      // Utility functions
      fun hasData() = dataStruct.hasData()

      fun getDataValue(name: String): DataValue? = dataStruct.getDataValue(name)

      fun getStringOrNull(name: String): String? = dataStruct.getStringOrNull(name)

      fun getStringValue(name: String): String = dataStruct.getStringValue(name)

      fun getDoubleOrNull(name: String): Double? = dataStruct.getDoubleOrNull(name)

      fun getDoubleValue(name: String): Double = dataStruct.getDoubleValue(name)

      fun getBooleanOrNull(name: String): Boolean? = dataStruct.getBooleanOrNull(name)

      fun getListDataStruct(name: String): List<DataStruct> = dataStruct.getListDataStruct(name)

      fun getListString(name: String): List<String> = dataStruct.getListString(name)

      fun getDataStructOrNull(name: String): DataStruct? = dataStruct.getDataStructOrNull(name)

      fun getDataEntry(name: String): Map.Entry<ValueMap, DataValue>? = dataStruct.getDataEntry(name)

      fun getDataEntries(): Set<Map.Entry<ValueMap, DataValue>> = dataStruct.dataEntries

      /**
       * The sheet name and cell reference go to the struct along with the value, and the struct's
       * LookupResult is returned as is.
       */
      fun tryAddStringValue(name: String, value: String, sheetName: String, cellRef: String): LookupResult =
        dataStruct.tryAddStringValue(name, value, sheetName, cellRef)

      fun tryAddDataValue(name: String, value: DataValue): LookupResult = dataStruct.tryAddDataValue(name, value)

      /**
       * Returns the struct's Boolean result for the removal by name.
       */
      fun removeDataValue(name: String): Boolean = dataStruct.removeDataValue(name)

      fun validityCheck() = dataStruct.validityCheck()
    }
  }
}
