/*
 * Wraps a list of field names paired with their nullable cell values.
 */
package unnamed

class DataPairs(val dataPairs : List<Pair<String, List<DataValue?>>>)
