package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** Result type for HMRC API operations. */
sealed class ApiResult {
    data class Success(val dataStruct: DataStruct) : ApiResult()
    /**
     * These carry no data, so each is one shared instance.
     */
    data object NotAuthorized : ApiResult() {
        override fun toString(): String = "NotAuthorized"
    }
    data object NotFound : ApiResult() {
        override fun toString(): String = "NotFound"
    }
    data class Failure(val error: Throwable) : ApiResult()
}
