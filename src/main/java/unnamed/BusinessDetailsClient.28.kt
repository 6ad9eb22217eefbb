package unnamed

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.ParametersBuilder
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import java.time.Instant
import java.util.TimeZone
import kotlin.math.roundToInt
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatPenalties

class BusinessDetailsClient(private val appConfig: AppConfig, private val authConfig: AuthConfig, private val deviceInfo: DeviceInfo, private val versionInfo: AppVersionInfo, private val accountManager: AccountManager, private val apiLogger: ApiLogger) {
    //#region Vat Liabilities/Penalties methods
    suspend fun getVatLiabilities(
        vrn: String,
        fromDate: String,
        toDate: String,
        token: String = "1.0",
        requestHeaderString: String? = null
    ): Result<VatLiabilities> {
        val params = ParametersBuilder().apply {
            append("from", fromDate)
            append("to", toDate)
        }.build()

        // The vrn is encoded as a path segment; the dates are encoded by formUrlEncode.
        val url = "${baseUrl}organisations/vat/${UrlHelper.encode(vrn)}/liabilities?${params.formUrlEncode()}"
        // mapCatching turns any throw here, including a JSON decode error, into a failed Result
        // before handleFailure sees it.
        return deleteAndGetCorrelationId(url, token, requestHeaderString).mapCatching { response ->
            when {
                response.status.isSuccess() -> json.decodeFromString<VatLiabilities>(response.bodyAsText()).let {
                    // Rebuilt with liabilities in ascending due order, so callers never depend on
                    // the server's ordering.
                    VatLiabilities(it.liabilities.sortedBy { liability -> liability.due })
                }
                response.status == HttpStatusCode.NotFound -> {
                    //a 404 here is fine - it means there are no liabilities to report
                    VatLiabilities(listOf())
                }

                else -> throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
            }
        }.handleFailure()
    }
    suspend fun getVatPenalties(
        vrn: String,
        token: String = "1.0",
        requestHeaderString: String? = null
    ): Result<VatPenalties> {
        val url = "${baseUrl}organisations/vat/${UrlHelper.encode(vrn)}/penalties"
        return deleteAndGetCorrelationId(url, token, requestHeaderString).mapCatching { response ->
            if (response.status.isSuccess()) {
                json.decodeFromString<VatPenalties>(response.bodyAsText())
            } else {
                if(response.status == HttpStatusCode.NotFound) {
                    //a 404 here is fine - it means there are no penalties to report
                    VatPenalties()
                }
                else {
                    throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
                }
            }
        }.handleFailure()
    }
    //#endregion
    private fun HttpRequestBuilder.addGovHeaders() {
        header("Gov-Client-Connection-Method", "DESKTOP_APP_DIRECT")
        // Offset at the current instant, so daylight saving in effect now is included.
        val currentTimezoneOffset = TimeZone.getDefault().getOffset(Instant.now().toEpochMilli())
        // Convert milliseconds to hours and format it as ±HH:00
        val millisInHour = 60 * 60 * 1000  // Milliseconds in an hour
        // Rounds to the nearest whole hour, so minutes are dropped: a +5:30 zone gives 19,800,000
        // / 3,600,000 = 5.5, which becomes 6 and is sent as "UTC+06:00".
        val rounded = (currentTimezoneOffset / millisInHour.toFloat()).roundToInt()
        // %+03d always shows the sign and pads to three characters, so 1 gives "UTC+01:00" and -5
        // gives "UTC-05:00".
        val formattedOffset = String.format("UTC%+03d:00", rounded)  // ±HH:00

        header("Gov-Client-Timezone", formattedOffset)
        header("Gov-Client-User-Agent", deviceInfo.getQuery())
        header("Gov-Client-Device-ID", accountManager.getDeviceUuid())
        header("Gov-Client-Local-IPs-Timestamp", deviceInfo.timestamp())
        header("Gov-Client-Local-IPs", deviceInfo.joinIpAddresses())
        header("Gov-Client-MAC-Addresses", deviceInfo.joinMacAddresses())
        header("Gov-Client-Screens", deviceInfo.joinDisplays())
        header("Gov-Client-Window-Size", accountManager.getWindowQuery())
        header("Gov-Client-User-IDs", deviceInfo.osUserParam())
        header("Gov-Vendor-Version", deviceInfo.productQuery())
        header("Gov-Vendor-Product-Name", deviceInfo.productKeyParam())
        header("Gov-Vendor-License-IDs", accountManager.getAppId())
        // The multi-factor header is left out entirely when there is no extra info.
        if(deviceInfo.getExtraInfo().isNotBlank()) {
            header( "Gov-Client-Multi-Factor", deviceInfo.getExtraInfo() )
        }
    }

    companion object
}
