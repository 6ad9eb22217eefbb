package unnamed

import uk.co.norviria.pcitsabridge.data.ValueMap

/** All known fields of a struct by key: the field's path inside the struct, e.g. "periodIncome.turnover". */
class FieldMap(val map: MutableMap<String, ValueMap>)
