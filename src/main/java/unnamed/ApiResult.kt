package unnamed

import uk.co.norviria.pcitsabridge.data.source.DataStruct

/** What a GET that decodes into a data struct comes back with. */
sealed class ApiResult {
    class Success(val dataStruct: DataStruct) : ApiResult() {
        val data: DataStruct get() = dataStruct
    }

    /** 404: nothing is held for the request. */
    object NotFound : ApiResult()

    /** 401: the sign-in does not cover the request. */
    object NotAuthorized : ApiResult()

    class Failure(val error: Throwable) : ApiResult()
}
