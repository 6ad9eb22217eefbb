/*
 * Sends signed-in requests to the HMRC APIs for agent invitations, self-assessment business and
 * income records, calculations and VAT, and runs the OAuth sign-in and token refresh behind them.
 * Most public calls build a path on baseUrl2 (a local override, the test host or the live host)
 * and pass it to one of sendGet, putWithCorrelation, postRequest or deleteAndGetCorrelationId.
 * Each of those takes a slot from a shared three-per-second limiter, adds the Gov-Client
 * fraud-prevention headers and, only in test mode, Gov-Test-Scenario. The signed-in client sits in
 * clientState and updateTokens replaces it, while a separate app-only client serves the
 * client-credentials calls. Failures come back as Result or ApiResult.
 */
package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.preparePut
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.ParametersBuilder
import io.ktor.http.Url
import io.ktor.http.content.TextContent
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.awt.Desktop
import java.net.URI
import java.time.Instant
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.Result
import kotlin.io.use
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.modules.SerializersModule
import uk.co.norviria.AppLoginConfig
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentInvitationPayload
import uk.co.norviria.pcitsabridge.data.AgentSettings
import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.BusinessList
import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail
import uk.co.norviria.pcitsabridge.data.HMRCAssist
import uk.co.norviria.pcitsabridge.data.IncomeAndExpenditureObligations
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.pcitsabridge.data.IndividualItsaStatus
import uk.co.norviria.pcitsabridge.data.LateAccountingDateRule
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.pcitsabridge.data.SignupDetail
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.TestBusiness
import uk.co.norviria.pcitsabridge.data.TestUserRequest
import uk.co.norviria.pcitsabridge.data.TriggerBusinessSourceAdjustableSummaryPayload
import uk.co.norviria.pcitsabridge.data.VatFinancialDetails
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.data.VatReturn
import uk.co.norviria.pcitsabridge.data.finalreturn.Employment
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIds
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIncomeDS
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIncomeDS.Amendment
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentIncomeDS.Amendment.DirectorshipDS
import uk.co.norviria.pcitsabridge.data.finalreturn.EmploymentsDataModel
import uk.co.norviria.pcitsabridge.data.finalreturn.HmrcHeldFinancialDetails
import uk.co.norviria.pcitsabridge.data.finalreturn.NonPayeEmployment
import uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefits
import uk.co.norviria.pcitsabridge.data.finalreturn.StateBenefitsDataModel
import uk.co.norviria.pcitsabridge.data.finalreturn.StudentLoanBenefitsInKind
import uk.co.norviria.pcitsabridge.data.finalreturn.UKSavingsAccountAnnualSummary
import uk.co.norviria.pcitsabridge.data.finalreturn.UKSavingsIds
import uk.co.norviria.pcitsabridge.data.source.DataStruct
import uk.co.norviria.pcitsabridge.network.HmrcTokenResponse

/**
 * HTTP client for HMRC APIs.
 *
 * Requests are rate limited internally using a 1-second sliding window
 * that allows at most 3 requests per second.
 *
 * Client for the HMRC API: builds the endpoint URLs for business, self-assessment,
 * losses/claims and tax-liability records and sends or fetches them.
 */
@OptIn(ExperimentalSerializationApi::class)
class BusinessDetailsClient(
  private val accountManager: AccountManager,
  private val deviceInfo: DeviceInfo,
  private val tokenProvider: AppConfig,
  private val logger: (String, String, String) -> Unit
) {
  /**
   * Instance used only by getAuthorization, to wait for the browser redirect on the local port and
   * to release that listener afterwards. Result mapping elsewhere goes through the static
   * ErrorMapper.mapResult instead.
   */
  private val errorMapper = ErrorMapper()
  /**
   * The Json used for most request bodies and all decoding in this class. A few calls (the agent
   * invitations, createRelationship, deauthoriseClient, the test-user creation and
   * submitVatReturn) use the default Json object instead, so their bodies follow the library
   * defaults rather than configureJson.
   */
  private val json = Json {
    configureJson(this)
  }
  /**
   * Returns the current signed-in client without building one. It stays null until updateTokens
   * has run rebuildClient, and every request helper turns a null here into a failure naming the
   * URL.
   */
  private fun createClient(): HttpClient? {
    return clientState.value
  }
  /**
   * Writing the flow wakes any awaitHttpClient caller that is waiting for a non-null client.
   */
  private fun setClient(client: HttpClient?) {
    clientState.value = client
  }
  // Waits up to 10 seconds for an HTTP client to be set
  private suspend fun awaitHttpClient(): Result<Unit> {
    // Only waits for clientState to hold a non-null client and does not return it; callers then
    // read it again through createClient inside the request helpers. A cancellation of the calling
    // coroutine is not caught and propagates.
    return try {
      val s = 10.seconds
      // withTimeout throws TimeoutCancellationException when the 10 seconds pass, and the catch
      // below turns that into a failed Result carrying IllegalStateException.
      withTimeout(s) {
        clientState.filterNotNull().first()
      }
      Result.success(Unit)
    } catch (e: TimeoutCancellationException) {
      val msg = "No HTTP client available after 10 seconds"
      Log.w {
        msg
      }
      Result.failure(IllegalStateException(msg))
    }
  }
  // Requests always go to the host that baseUrl2 picks; a value stored here is not read back.
  internal var baseUrl = ""
    get() = baseUrl2
  /**
   * Filled by configure from the decoded test secret, and returned by clientSecret in test mode. A
   * null from decode leaves it empty.
   */
  private var testClientSecret = ""
  /**
   * Filled by configure from the decoded encClientSecret, and returned by clientSecret outside
   * test mode.
   */
  private var refreshToken2 = ""
  private var accessToken2 = ""
  private var apiKey = ""
  private var apiKey2 = ""
  /**
   * Read-only views of the constructor's AppConfig and logger and of the configured Json, so code
   * outside the class can reach them.
   */
  val gateway: AppConfig get() = tokenProvider
  val logCallback: (String, String, String) -> Unit get() = logger
  val jsonInstance: Json get() = json
  /**
   * Holds the signed-in client: null until the first updateTokens, and replaced by rebuildClient
   * each time the tokens change. Declared after the members that read it, which only touch it once
   * the object is constructed.
   */
  private val clientState = MutableStateFlow<HttpClient?>(null)
  /**
   * Read from the account manager on every access and not cached, so a change of mode applies to
   * the next request. getAppClient compares it with initialized to notice a switch.
   */
  private val isTestMode: Boolean get() = accountManager.isTestMode()
  /**
   * Every caller appends a path with no leading slash, so the value must end in "/". localBaseUrl
   * guarantees that: a property value of "host:8080" becomes "host:8080/". Without the property,
   * the test host is used in test mode and the live host otherwise.
   */
  private val baseUrl2: String
    get() = localBaseUrl() ?: if (isTestMode) {
      "https://test-api.service.hmrc.gov.uk/"
    } else {
      "https://api.service.hmrc.gov.uk/"
    }
  /**
   * Sent as client_id in the authorize URL and in every token request, so it must match the secret
   * that clientSecret returns for the same mode.
   */
  internal val clientId: String
    get() = if (isTestMode) {
      // Test client ID for HMRC sandbox
      "YOUR_SANDBOX_CLIENT_ID"
    } else {
      // Production client ID
      "YOUR_CLIENT_ID"
    }
  /**
   * Sent with clientId in the client_credentials, authorization_code and refresh_token grants.
   * Both branches hold empty strings until configure has run.
   */
  internal val clientSecret: String
    get() = if (isTestMode) {
      // Test client secret
      testClientSecret
    } else {
      // Production client secret
      refreshToken2
    }
  /**
   * Must run before any token request, because clientSecret reads the two fields set here. Each
   * call overwrites both secrets, even when decode yields null.
   */
  fun configure(config: AppLoginConfig) {
    testClientSecret = tokenProvider.decode(config.encTestClientSecret) ?: ""
    refreshToken2 = tokenProvider.decode(config.encClientSecret) ?: ""
  }
  /**
   * POSTs an MTD-IT invitation for the client to agents/{asn}/invitations and returns only the
   * invitation id. For example, a returned location ending in "/invitations/ABC123" gives
   * "ABC123". A non-success status fails inside postRequest with the URL, status and body.
   */
  suspend fun inviteAgentIncomeTax(
    agentsettings: AgentSettings,
    clientId: String,
    signupDetail: SignupDetail,
    apiVersion: String = "2.0",
    testScenario: String? = null
  ): Result<String> {
    // The ASN passes through HmrcValidation.stripNonAlphanumeric before it goes into the path.
    val url = baseUrl2 + "agents/" + HmrcValidation.stripNonAlphanumeric(agentsettings.asn) + "/invitations"
    // The service list is fixed to MTD-IT. The client type, id type, known fact and agent type
    // come from signupDetail, and the identifier comes from the caller.
    val payload = AgentInvitationPayload(
      listOf("MTD-IT"),
      signupDetail.clientType,
      signupDetail.clientIdType,
      clientId,
      signupDetail.knownFact,
      signupDetail.agentType
    )
    // Uses the default Json, not the configured one, so default-valued properties are left out and
    // null properties are written as null.
    val jsonPayload = Json.encodeToString(AgentInvitationPayload.serializer(), payload)
    val result = submitPost(url, jsonPayload, apiVersion, testScenario)
    return result.map { response ->
      // The invitation ID is the last path segment of the returned location
      response.location.substringAfterLast('/')
    }
  }
  /**
   * Same request as inviteAgentIncomeTax but for MTD-VAT. No agent type is passed, so that payload
   * field keeps its constructor default.
   */
  suspend fun inviteAgentVat(
    agentsettings: AgentSettings,
    clientIdentifier: String,
    signupDetail: SignupDetail,
    apiVersion: String = "2.0",
    testScenario: String? = null
  ): Result<String> {
    val url = baseUrl2 + "agents/" + HmrcValidation.stripNonAlphanumeric(agentsettings.asn) + "/invitations"
    val payload = AgentInvitationPayload(
      listOf("MTD-VAT"),
      signupDetail.clientType,
      signupDetail.clientIdType,
      clientIdentifier,
      signupDetail.knownFact
    )
    val jsonPayload = Json.encodeToString(AgentInvitationPayload.serializer(), payload)
    val result = submitPost(url, jsonPayload, apiVersion, testScenario)
    return result.map { response ->
      // The invitation ID is the last path segment of the returned location
      response.location.substringAfterLast('/')
    }
  }
  /**
   * Returns the raw HttpResponse without checking its status. hasAgentAuthority reads that status
   * to decide whether the agent holds authority.
   */
  suspend fun getAgentInvitations(
    agentsettings: AgentSettings,
    apiVersion: String = "2.0",
    testScenario: String? = null
  ): Result<HttpResponse> {
    val url = baseUrl2 + "agents/" + HmrcValidation.stripNonAlphanumeric(agentsettings.asn) + "/invitations"
    return sendGet(url, apiVersion, testScenario)
  }

  // The employment-income requests: fetching amounts, ignoring and unignoring employment
  // income, and fetching financial details.
    private val apiSession = ApiSession()

    private var apiRoot: String = ""

    // ──────────────────────────────────────────────────────────────────────────────
    // Delete Employment Income Amounts
    // ──────────────────────────────────────────────────────────────────────────────

    suspend fun deleteEmploymentIncomeAmounts(
        nino: String,
        taxYear: String,
        businessId: String,
        apiVersion: String = "2.0",
        govTestScenario: String? = null
    ): Result<String> {
        // Only the NINO is stripped; taxYear and businessId go into the path as given.
        val sanitizedNino = HmrcValidation.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/employments-income/$sanitizedNino/$taxYear/$businessId/amounts"

        // Some ids always use the DEFAULT test scenario
        var finalTestScenario = govTestScenario
        // These ids replace the caller's scenario with DEFAULT. The header goes out only in test
        // mode, so outside test mode the override has no effect.
        if (businessId == "00000000-0000-4000-8000-000000000002") finalTestScenario = "DEFAULT"
        if (businessId == "00000000-0000-4000-8000-000000000003") finalTestScenario = "DEFAULT"

        // sendDelete resolves to deleteAndGetCorrelationId. The result is the X-CorrelationId
        // header, or fixed text when the header is absent.
        return sendDelete(url, apiVersion, finalTestScenario)
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // Ignore / Unignore Employment Income
    // ──────────────────────────────────────────────────────────────────────────────

    suspend fun ignoreEmploymentIncome(
        nino: String,
        taxYear: String,
        businessId: String,
        apiVersion: String = "2.0",
        govTestScenario: String? = null
    ): Result<PostResult> {
        // The path ends in /ignore; the request is a POST with no body.
        val sanitizedNino = HmrcValidation.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/employments-income/$sanitizedNino/$taxYear/$businessId/ignore"
        
        // Some ids always use the DEFAULT test scenario
        var finalTestScenario = govTestScenario
        // The ids forced to DEFAULT here are the ...000 and ...001 pair, while
        // deleteEmploymentIncomeAmounts forces the ...002 and ...003 pair.
        if (businessId == "00000000-0000-4000-8000-000000000000") finalTestScenario = "DEFAULT"
        if (businessId == "00000000-0000-4000-8000-000000000001") finalTestScenario = "DEFAULT"

        // sendWithClientAlt resolves to postRequest, which skips setBody for a blank body, so no
        // JSON content type is sent. A success returns the response headers and body as a
        // PostResult.
        return sendWithClientAlt(url, "", apiVersion, finalTestScenario)
    }

    /**
     * The mirror of ignoreEmploymentIncome: the same URL with /unignore, the same ids forced to
     * DEFAULT and the same bodiless POST.
     */
    suspend fun unignoreEmploymentIncome(
        nino: String,
        taxYear: String,
        businessId: String,
        apiVersion: String = "2.0",
        govTestScenario: String? = null
    ): Result<PostResult> {
        val sanitizedNino = HmrcValidation.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/employments-income/$sanitizedNino/$taxYear/$businessId/unignore"
        
        // Some ids always use the DEFAULT test scenario
        var finalTestScenario = govTestScenario
        if (businessId == "00000000-0000-4000-8000-000000000000") finalTestScenario = "DEFAULT"
        if (businessId == "00000000-0000-4000-8000-000000000001") finalTestScenario = "DEFAULT"

        return sendWithClientAlt(url, "", apiVersion, finalTestScenario)
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // Submit Financial Details
    // ──────────────────────────────────────────────────────────────────────────────

    suspend fun submitFinancialDetails(
        nino: String,
        taxYear: String,
        businessId: String,
        clientData: EmploymentIncomeDS.Amendment.EmploymentDetails?,
        apiVersion: String = "2.0",
        govTestScenario: String? = null
    ): Result<String> {
        // Only the NINO is stripped; businessId is inserted unchanged.
        val sanitizedNino = HmrcValidation.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/employments-income/$sanitizedNino/$taxYear/$businessId/financial-details"
        
        // Some ids always use the DEFAULT test scenario
        var finalTestScenario = govTestScenario
        // All four fixed ids force DEFAULT here, which is the union of the sets used by the delete
        // and ignore calls.
        if (businessId == "00000000-0000-4000-8000-000000000000") finalTestScenario = "DEFAULT"
        if (businessId == "00000000-0000-4000-8000-000000000001") finalTestScenario = "DEFAULT"
        if (businessId == "00000000-0000-4000-8000-000000000002") finalTestScenario = "DEFAULT"
        if (businessId == "00000000-0000-4000-8000-000000000003") finalTestScenario = "DEFAULT"

        // Only send a body when there is employment data to send
        val needsClientData = clientData?.dataStruct?.hasData() == true

        // needsClientData is false when clientData is null, when dataStruct is null, or when
        // hasData() is false. All three cases take the bodiless sendDelete path.
        if (!needsClientData) {
            return sendDelete(url, apiVersion, finalTestScenario)
        }

        // The struct is nested under one key, giving {"employment": {...}}. needsClientData being
        // true implies that clientData and its dataStruct are non-null, so the !! below cannot
        // throw.
        val payloadJson = buildJsonObject {
            put("employment", json.encodeToJsonElement(DataStruct.serializer(), clientData!!.dataStruct))
        }.toString()

        // PUTs the JSON, and a success returns the X-CorrelationId header.
        return putWithCorrelation(url, payloadJson, apiVersion, finalTestScenario)
    }

    private lateinit var stateText: String

    /**
     * The GET goes through getResponse, an alias of sendGet, so any status, including 404, comes
     * back as a successful Result that the caller must inspect.
     */
    suspend fun fetchInvitationResponse(
        settings: AgentSettings,
        invitationId: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<HttpResponse> {

        // Non-alphanumeric characters are stripped from the ASN before it goes into the path;
        // invitationId is inserted unchanged.
        val url = getBaseUrl() + "agents/${HmrcValidation.stripNonAlphanumeric(settings.asn)}/invitations/$invitationId"

        return getResponse(url, apiVersion, testScenario)
    }

    /**
     * DELETEs the invitation at the same URL that fetchInvitationResponse reads. A non-success
     * status becomes a failure with the URL, status and body.
     */
    suspend fun cancelInvitation(
        settings: AgentSettings,
        invitationId: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        val url = getBaseUrl() + "agents/${HmrcValidation.stripNonAlphanumeric(settings.asn)}/invitations/$invitationId"

        return deleteAndGetCorrelationId(url, apiVersion, testScenario)
    }

    /**
     * Posts an agent relationship request for a single service. A service with no entry in
     * signupDetailMap fails before any request is made.
     */
    suspend fun createRelationship(
        settings: AgentSettings,
        clientSettings: ClientSettings,
        service: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<PostResult> {
        val serviceDetail = clientSettings.signupDetailMap[service]
            ?: return Result.failure(Exception("No signup detail found for service: $service"))

        // Only "MTD-IT" uses the NINO. Every other service key that has signup detail, not just
        // MTD-VAT, sends the VRN.
        val identifier = when (service) {
            "MTD-IT" -> clientSettings.nino
            else -> clientSettings.vrn
        }
        // A blank agentType becomes null, so the payload carries no agent type rather than an
        // empty one.
        val payload = AgentInvitationPayload(
            services        = listOf(service),
            client_type     = serviceDetail.clientType,
            client_id_type  = serviceDetail.clientIdType,
            client_id       = identifier,
            known_fact      = serviceDetail.knownFact,
            agent_type      = serviceDetail.agentType.takeIf { it.isNotBlank() }
        )

        val url = getBaseUrl() + "agents/${HmrcValidation.stripNonAlphanumeric(settings.asn)}/relationships"
        // Encoded with the default Json, not the configured one.
        val payloadJson = Json.encodeToString(payload)
        // The result is a PostResult with the response headers, body and URL, or a failure on any
        // non-success status.
        return postRequest(  url,
            payloadJson,
            apiVersion,
            testScenario
        )
    }

    /**
     * POSTs the given payload to deauthorise-client. postForText returns only the response body
     * text, so no headers reach the caller.
     */
    suspend fun deauthoriseClient(
        settings: AgentSettings,
        payload: AgentInvitationPayload,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {

        val url = getBaseUrl() + "agents/${HmrcValidation.stripNonAlphanumeric(settings.asn)}/deauthorise-client"
        val payloadJson = Json.encodeToString(payload)
        return postForText(  url,
            payloadJson,
            apiVersion,
            testScenario
        )
    }

    /**
     * isClean selects the request: true sends a bodyless POST, false sends a DELETE, both to the
     * same test-support URL.
     */
    suspend fun deleteTestInvitation(
        arn: String,
        isClean: Boolean,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): Result<Unit> {
        // The ARN goes into the path without stripping or encoding.
        val url = getBaseUrl() + "agent-authorisation-test-support/invitations/$arn"

        val result = when {
            isClean -> postForText(
                url         = url,
                body        = "",
                apiVersion  = apiVersion,
                testScenario = testScenario
            )
            else -> deleteAndGetCorrelationId(
                url         = url,
                apiVersion  = apiVersion,
                testScenario = testScenario
            )
        }

        // Drops the body text or correlation id, so the caller only sees success or failure.
        return result.map { }   // Result<Unit>

    }

    /**
     * Requests the validation feedback for the fraud prevention headers of the given API.
     */
    suspend fun sendFraudPreventionFeedback(apiName: String, apiVersion: String = "1.0"): Result<HttpResponse> {
        // If getAppClient fails, that failure is returned as is and no URL is built. On success,
        // the client is handed to sendGet explicitly; the other methods do not
        // pass one.
        val client = getAppClient().getOrElse { return Result.failure(it) }
        // apiName is appended without encoding, so it must already be a plain path segment.
        val url = getBaseUrl() + "test/fraud-prevention-headers/" + apiName +
                "/validation-feedback"

        // Passing the app client means this GET carries the client-credentials token rather than
        // the signed-in user's token.
        return sendGet(url, apiVersion, clientParam = client)
    }


    /**
     * Retrieves the Income Tax Self Assessment (ITSA) status.
     *
     * @param nino The identifier of the individual.
     * @param taxYear The second path segment of the request.
     * @param futureYears Sent as the "futureYears" query param.
     * @param history Sent as the "history" query param.
     * @param apiVersion Accept header version (defaults to "2.0").
     * @param testScenario Optional Gov-Test-Scenario header value, sent only in test mode.
     */
    suspend fun getItsaStatus(nino: String, taxYear: String, futureYears: Boolean = true, history: Boolean = true, apiVersion: String = "2.0", testScenario: String? = null): Result<HttpResponse> {
        // Waits up to 10 seconds for the signed-in client. Most other calls do not wait, and fail
        // at once with "No HTTP client available" when no client is set yet.
        awaitHttpClient().getOrElse { return Result.failure(it) }

        // With the defaults, the query string is "futureYears=true&history=true". taxYear becomes its
        // own path segment without stripping.
        val url = getBaseUrl() + "individuals/person/itsa-status/" + HmrcValidation.instance.stripNonAlphanumeric(nino) +
                "/" + taxYear + "?" + Parameters.build {
                    // The Boolean values are written as "true" or "false".
                    append("futureYears", futureYears.toString())
                    append("history", history.toString())
                }.formUrlEncode()

        // The raw response is returned without a status check.
        return sendGet(url, apiVersion, testScenario)
    }

    /**
     * Uploads self-employment cumulative data for a specific period.
     *
     * @param nino The identifier of the individual.
     * @param businessId The business ID.
     * @param period The cumulative period information.
     * @param apiVersion The version of the API to use.
     * @param testScenario Optional Gov-Test-Scenario header value, sent only in test mode.
     */
    suspend fun submitSelfEmploymentCumulative(
        nino: String,
        businessId: String,
        period: SelfEmploymentPeriod,
        apiVersion: String = "5.0",
        testScenario: String? = null
    ): Result<String> {
        // The tax year that the period ends in is the last path segment: the cumulative update
        // of a tax year has one URL.
        val taxYear = DateFormatter.taxYearOf(period.periodEndDate)
        // Only the NINO is stripped; businessId goes in as given. Two periods ending in the same
        // tax year overwrite the same resource.
        val url = getBaseUrl() + "individuals/business/self-employment/" +
                HmrcValidation.instance.stripNonAlphanumeric(nino) + "/" + businessId + "/cumulative/" + taxYear

        // The versioned upload sends period.getData() as the body. The Result holds a String rather
        // than the HttpResponse.
        return uploadStruct(url, period.getData(), apiVersion, testScenario)
    }

    /**
     * Uploads UK property cumulative data for a specific period.
     *
     * @param nino The identifier of the individual.
     * @param businessId The business ID.
     * @param period The cumulative period details.
     * @param apiVersion The API version.
     * @param testScenario Optional Gov-Test-Scenario header value, sent only in test mode.
     */
    suspend fun submitUkPropertyCumulative(
        nino: String,
        businessId: String,
        period: PropertyPeriod,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): Result<String> {

        // Here the tax year of the "to" date, not of a start date, is the last path segment.
        val taxYear = DateFormatter.taxYearOf(period.toDate)

        // Build the request URL.
        val url = getBaseUrl() + "individuals/business/property/uk/" +
                HmrcValidation.instance.stripNonAlphanumeric(nino) + "/" + businessId + "/cumulative/" + taxYear

        // uploadStruct encodes period.data with the configured Json and PUTs it, returning the
        // correlation id.
        return uploadStruct(url, period.data, apiVersion, testScenario)
    }

    /**
     * Gets UK property allow and adjust data for a tax year.
     *
     * @param nino The identifier of the individual.
     * @param businessId The business ID.
     * @param taxYear The tax year of the request.
     * @param apiVersion The API version.
     * @param testScenario Optional Gov-Test-Scenario header value, sent only in test mode.
     */
    suspend fun getUkPropertyAllowAndAdjust(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): ApiResult {
        // The quoted name is passed through to fetchResult with the version and the optional
        // value. taxYear goes into the path unchanged.
        return fetchResult(
            getBaseUrl() + "individuals/business/property/uk/" +
                    HmrcValidation.instance.stripNonAlphanumeric(nino) + "/" + businessId + "/annual/" + taxYear,
            "UkPropertyAllowAndAdjust",
            apiVersion,
            testScenario
        )
    }

    /**
     * Gets foreign property allow and adjust data for a tax year.
     *
     * @param nino The identifier of the individual.
     * @param businessId The business ID.
     * @param taxYear The tax year of the request.
     * @param apiVersion The API version.
     * @param testScenario Optional Gov-Test-Scenario header value, sent only in test mode.
     */
    suspend fun getForeignPropertyAllowAndAdjust(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): ApiResult {
        // fetchResult returns NotFound for 404 and NotAuthorized for 401, so the caller receives
        // an ApiResult rather than a Result.
        return fetchResult(
            getBaseUrl() + "individuals/business/property/foreign/" +
                    HmrcValidation.instance.stripNonAlphanumeric(nino) + "/" + businessId + "/annual/" + taxYear,
            "FPropertyAllowAndAdjust",
            apiVersion,
            testScenario
        )
    }

    /**
     * Uploads the UK property annual submission (adjustments and allowances).
     *
     * @param nino The identifier of the individual.
     * @param processData The business object containing business details and tax year.
     * @param submission The annual submission data struct.
     * @param apiVersion The API version.
     * @param testScenario Optional Gov-Test-Scenario header value, sent only in test mode.
     */
    suspend fun submitUkPropertyAnnual(
        nino: String,
        processData: BusinessProcessData,
        submission: UkPropertyAllowAndAdjust,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): Result<String> {
        // The tax year and business ID come from processData, not from submission, so they must agree with the data
        // being uploaded.
        val taxYear = processData.taxYear
        // processData supplies both path values, so a submission built for another business or
        // year still goes to this one's URL.
        val businessId = processData.businessSummary.businessId

        // Only the NINO is stripped; businessId and taxYear are taken as given.
        val url = getBaseUrl() + "individuals/business/property/uk/" +
                HmrcValidation.instance.stripNonAlphanumeric(nino) + "/" + businessId + "/annual/" + taxYear

        // This upload sends submission.getDataStruct(), unlike the cumulative uploads, which use
        // getData().
        return uploadStruct(url, submission.dataStruct, apiVersion, testScenario)
    }

    /**
     * Sends the annual foreign property data for the business and tax year held in [processData].
     */
    suspend fun submitAnnualForeignProperty(
        nino: String,
        processData: BusinessProcessData,
        submission: ForeignPropertySubmission,
        version: String = "6.0",
        testScenario: String? = null)
        : Result<String> {
        // The business id and tax year come from processData, as in submitUkPropertyAnnual.
        val businessId = processData.businessSummary.businessId
        val taxYear = processData.taxYear

        // The same annual path shape as the UK property call, with foreign in place of uk.
        val url = "${getBaseUrl()}individuals/business/property/foreign/" +
                "${HmrcValidation.instance.stripNonAlphanumeric(nino)}/$businessId/annual/$taxYear"
        // Uploads the submission's getData() struct by PUT and returns the correlation id.
        return uploadStruct(url, submission.getData(), version, testScenario)
    }




    /**
     * Retrieves the cumulative self-employment period submission for the business and tax year.
     *
     * - Returns null when no submission has been made.
     * - Fails when not authorized or when the request fails.
     */
    suspend fun getSelfEmploymentPeriod(
        nino: String, businessId: String, taxYear: String,
        version: String = "5.0",
        testScenario: String? = null
    ): Result<SelfEmploymentPeriod?>
    {
        // fetchResult throws when the GET itself fails, so this runCatching is what turns a
        // transport failure into a failed Result before handleResult maps it.
        return runCatching {
            val url = "${getBaseUrl()}individuals/business/self-employment/" +
                    "${HmrcValidation.instance.stripNonAlphanumeric(nino)}/$businessId/cumulative/$taxYear"
            // Success wraps the struct in a period, and NotFound gives null. NotAuthorized and
            // Failure throw so that runCatching records them as failures.
            when (val response = fetchResult(url, "SelfEmploymentPeriod", version, testScenario)) {
                is ApiResult.Success -> {
                    Log.i("Received SE Period Submission for $businessId and $taxYear")
                    SelfEmploymentPeriod(response.dataStruct)
                }
                is ApiResult.NotAuthorized -> throw Exception("Not authorized to access ITSA service for $nino")
                is ApiResult.NotFound -> {
                    Log.i("No SE Period Submissions have been made for $businessId in $taxYear")
                    null
                }
                is ApiResult.Failure -> throw Exception("Failed to getSEPeriodSubmission for $nino and $taxYear: ${response.error.message}")
            }
        }.handleResult()
    }



    /**
     * Retrieves the cumulative UK property period submission for the business and tax year.
     *
     * - Returns null when no submission has been made.
     * - Fails when not authorized or when the request fails.
     */
    suspend fun getUkPropertyPeriod(
        nino: String, businessId: String, taxYear: String,
        version: String = "6.0",
        testScenario: String? = null
    ): Result<PropertyPeriod?> {
        // Same pattern as getSelfEmploymentPeriod: runCatching catches both thrown transport
        // failures and the throws below.
        return runCatching {
            val url = "${getBaseUrl()}individuals/business/property/uk/" +
                    "${HmrcValidation.instance.stripNonAlphanumeric(nino)}/$businessId/cumulative/$taxYear"
            val response = fetchResult(url, "UkPropertyPeriod", version, testScenario)
            // A 404 becomes a successful null, and 401 and other errors become failures.
            when (response) {
                is ApiResult.Success -> {
                    Log.i("Received UKP Period Submission for $businessId and $taxYear")
                    PropertyPeriod(response.dataStruct)
                }
                is ApiResult.NotAuthorized -> throw Exception("Not authorized to access ITSA service for $nino")
                is ApiResult.NotFound -> {
                    Log.i("No UKP Period Submissions have been made for $businessId in $taxYear")
                    null
                }
                is ApiResult.Failure -> throw Exception ("Failed to getUKPPeriodSubmission for $nino and $taxYear: ${response.error.message}")
            }
        }.handleResult()
    }


    /**
     * Retrieves the cumulative foreign property period submission for the business and tax year.
     *
     * - Returns null when no submission has been made.
     * - Fails when not authorized or when the request fails.
     */
    suspend fun getForeignPropertyPeriod(
        nino: String,
        businessId: String,
        taxYear: String,
        version: String = "6.0",
        testScenario: String? = null
    ): Result<ForeignPropertyPeriod?> {
        // Same pattern as the other period getters, with the foreign property path and struct
        // name.
        return runCatching {
            val url = "${getBaseUrl()}individuals/business/property/foreign/" +
                    "${HmrcValidation.instance.stripNonAlphanumeric(nino)}/$businessId/cumulative/$taxYear"
            val response = fetchResult(url, "ForeignPropertyPeriod", version, testScenario)
            // A 404 becomes a successful null, and 401 and other errors become failures.
            when (response) {
                is ApiResult.Success -> {
                    Log.i("Received FP Period Submission for $businessId and $taxYear")
                    ForeignPropertyPeriod(response.dataStruct)
                }
                is ApiResult.NotAuthorized -> throw Exception("Not authorized to access ITSA service for $nino")
                is ApiResult.NotFound -> {
                    Log.i("No FP Period Submissions have been made for $businessId in $taxYear")
                    null
                }
                is ApiResult.Failure -> throw Exception("Failed to getFPPeriodSubmission for $nino and $taxYear: ${response.error.message}")
            }
        }.handleResult()
    }

    /**
     * Sends a foreign property cumulative record.
     */
    suspend fun submitForeignPropertyCumulative(
        nino: String,
        businessId: String,
        period: ForeignPropertyPeriod,
        apiVersion: String = "6.0",
        testScenario: String? = null,
    ): Result<String> {
        // The tax year comes from the period's to-date, so a period ending in a new tax year goes
        // to that year's resource.
        val taxYear = DateFormatter.taxYearOf(period.getToDate())
        // Only the NINO goes through encodeSegment, so businessId must already be safe as a path
        // segment. The last segment is the tax year of the period's to-date.
        val url = "${getBaseUrl()}individuals/business/property/foreign/${encodeSegment(nino)}/$businessId/cumulative/$taxYear"

        // PUTs the encoded struct and returns the correlation id.
        return uploadStruct(url, period.getStruct(), apiVersion, testScenario)
    }

    suspend fun triggerSelfAssessmentAdjustableSummary(
        nino: String,
        processData: BusinessProcessData,
        apiVersion: String = "7.0",
        testScenario: String? = null,
    ): Result<PostResult> {
        // The NINO goes through encodeSegment here, not stripNonAlphanumeric as in most other
        // paths, so it is percent-encoded rather than stripped.
        val url = "${getBaseUrl()}individuals/self-assessment/adjustable-summary/${encodeSegment(nino)}/trigger"

        // Start and end dates of the tax year become the accounting period.
        val (taxYearStart, taxYearEnd) = DateFormatter.createLocalDateTax(processData.taxYear)
        // The two dates that createLocalDateTax returns are written with their toString form.
        val accountingPeriod = TriggerBusinessSourceAdjustableSummaryPayload.AccountingPeriod(

            startDate = taxYearStart.toString(),
            endDate = taxYearEnd.toString(),
        )

        // typeOfBusiness and businessId come from the business summary in processData, so they
        // name the same business whose year was used.
        val payload = TriggerBusinessSourceAdjustableSummaryPayload(
            accountingPeriod = accountingPeriod,
            typeOfBusiness = processData.businessSummary.typeOfBusiness,
            businessId = processData.businessSummary.businessId,
        )

        // Encoded with the configured Json: default values are written and null properties are
        // left out.
        val body = json.encodeToString(TriggerBusinessSourceAdjustableSummaryPayload.serializer(), payload)

        // Sent as a POST, and the PostResult carries the response headers and body.
        return postWithBody(url, body, apiVersion, testScenario)
    }

    /**
     * Reads the summary list for a tax year as an ApiResult, with NotFound for 404.
     */
    suspend fun fetchSelfAssessmentSummary(
        nino: String,
        taxYear: String,
        apiVersion: String = "7.0",
        testScenario: String? = null,
    ): ApiResult {
        val url = "${getBaseUrl()}individuals/self-assessment/adjustable-summary/${encodeSegment(nino)}/$taxYear"

        // BSAdjustableSummaries is the struct name that fetchResult hands to DataStructSerializer
        // to pick the decoding.
        return fetchResult(url, "BSAdjustableSummaries", apiVersion, testScenario)
    }



    /**
     * Reads the self-employment annual submission as an ApiResult.
     */
    suspend fun getSelfEmploymentAllowAndAdjust(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "5.0",
        testScenario: String? = null,
    ): ApiResult {
        // Only the NINO is encoded; businessId and taxYear go in unchanged.
        val url = "${getBaseUrl()}individuals/business/self-employment/${encodeSegment(nino)}/$businessId/annual/$taxYear"
        return fetchResult(url, "SEAnnualAllowAndAdjust", apiVersion, testScenario)
    }

    /**
     * Note the argument order: taxYear comes before businessId, and the path is
     * businesses/{taxYear}/loss-claims/{businessId}.
     */
    suspend fun fetchLossesAndClaims(
        nino: String,
        taxYear: String,
        businessId: String,
        apiVersion: String = "7.0",
        testScenario: String? = null,
    ): ApiResult {
        // Only the NINO is encoded; taxYear and businessId go in as given.
        val url = "${getBaseUrl()}individuals/losses/${encodeSegment(nino)}/businesses/$taxYear/loss-claims/$businessId"
        return fetchResult(url,"LossesAndClaims", apiVersion, testScenario)
    }

    /**
     * Sends a Losses and Claims record to HMRC for a specific business.
     */
    suspend fun submitLossClaims(
        nino: String,
        taxYear: String,
        businessId: String,
        lossesAndClaims: LossesAndClaims,
        apiVersion: String = "7.0",
        testScenario: String? = null,
    ): Result<String> {
        // The same URL as fetchLossesAndClaims.
        val url = "${getBaseUrl()}individuals/losses/${encodeSegment(nino)}/businesses/$taxYear/loss-claims/$businessId"
        // PUTs the encoded struct to the URL that fetchLossesAndClaims reads.
        return uploadStruct(url, lossesAndClaims.dataStruct, apiVersion, testScenario)
    }

    /**
     * Removes the loss claims at the URL shared with fetch and submit.
     */
    suspend fun deleteLossClaims(
        nino: String,
        taxYear: String,
        businessId: String,
        effectiveVersion: String = "7.0",
        testScenario: String? = null,
    ): Result<String> {
        // Same URL as submitLossClaims. No body is passed here; only the URL, version
        // and test scenario are forwarded.
        val url = "${getBaseUrl()}individuals/losses/${encodeSegment(nino)}/businesses/$taxYear/loss-claims/$businessId"
        // sendWithBody resolves to deleteAndGetCorrelationId, so this is a bodyless DELETE
        // returning the correlation id.
        return sendWithBody(url, effectiveVersion, testScenario)
    }

    /**
     * Reads the adjustments as an ApiResult, with the NINO encoded and taxYear as given.
     */
    suspend fun fetchTaxLiabilityAdjustments(
        nino: String,
        taxYear: String,
        apiVersion: String = "1.0",
        testScenario: String? = null,
    ): ApiResult {
        val url = "${getBaseUrl()}individuals/tax-liability/adjustments/${encodeSegment(nino)}/$taxYear"
        return fetchResult(url, "TaxLiabilityAdjustments", apiVersion, testScenario)
    }

    /**
     * Submits Tax Liability Adjustments to HMRC.
     */
    suspend fun submitTaxLiabilityAdjustments(
        nino: String,
        taxYear: String,
        adjustments: TaxLiabilityConsolidation.TaxLiabilityAdjustments,
        apiVersion: String = "1.0",
        testScenario: String? = null,
    ): Result<String> {
        // The same URL as fetchTaxLiabilityAdjustments.
        val url = "${getBaseUrl()}individuals/tax-liability/adjustments/${encodeSegment(nino)}/$taxYear"
        // PUTs the struct encoded with the configured Json, so null fields are left out of the
        // body.
        return uploadStruct(url, adjustments.dataStruct, apiVersion, testScenario)
    }

  // Suspend calls that fetch and submit tax adjustments, adjustable summaries and their results.
    // ──────────────────────────────────────────────
    // Tax Liability
    // ──────────────────────────────────────────────

    suspend fun deleteTaxLiabilityAdjustments(
        nino: String,
        taxYear: String,
        version: String = "1.0",
        testScenario: String? = null
    ): Result<String> {
// baseUrl is the property whose getter returns baseUrl2, so this URL has the same root as
// getBaseUrl().
val sanityNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
            val url = "${baseUrl}individuals/tax-liability/adjustments/$sanityNino/$taxYear"
        // This goes through sendDelete, not fetchResult, so the caller gets the body as a String
        // rather than a decoded summary type.
        return sendDelete(url, version, testScenario)
    }

    // ──────────────────────────────────────────────
    // Self Employment Business Adjustments
    // ──────────────────────────────────────────────

    suspend fun submitSelfEmploymentAdjustment(
        nino: String,
        taxYear: String,
        selfEmploymentId: String,
        payload: SelfEmploymentAdjustments,
        version: String = "7.0",
        testScenario: String? = null
    ): Result<PostResult> {
// Unlike the encodeSegment paths above, these adjustment paths strip the NINO to letters and
// digits.
val sanityNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
            // The adjust path puts taxYear before the business id, followed by /adjust/{id}.
            val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$sanityNino/self-employment/$taxYear/adjust/$selfEmploymentId"
        // uploadStructForResult POSTs rather than PUTs the encoded struct, and returns a
        // PostResult instead of a correlation id.
        return uploadStructForResult(url, payload.getData(), version, testScenario)
    }

    suspend fun fetchSelfEmploymentAdjustableSummary(
        nino: String,
        taxYear: String,
        selfEmploymentId: String,
        version: String = "7.0",
        testScenario: String? = null
    ): Result<SelfEmploymentAdjustableSummary> {
// Only the NINO is stripped; taxYear and selfEmploymentId go in as given.
val sanityNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
            val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$sanityNino/self-employment/$taxYear/$selfEmploymentId"
        // NotFound becomes a failure here, unlike the income getters below that map a 404 to a
        // successful null.
        return when (val result = fetchResult(url, "SEBSAdjustableSummary", version, testScenario)) {
            is ApiResult.Success -> Result.success(SelfEmploymentAdjustableSummary(result.dataStruct))
            is ApiResult.NotFound -> Result.failure(Exception("Not Found"))
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(result.error)
        }
    }

    // ──────────────────────────────────────────────
    // UK Property
    // ──────────────────────────────────────────────

    suspend fun submitUkPropertyAdjustment(
        nino: String,
        taxYear: String,
        incomeSourceId: String,
        payload: UkPropertyAdjustments,
        version: String = "7.0",
        testScenario: String? = null
    ): Result<PostResult> {
// Same shape as the self-employment adjustment, with uk-property in the path and the income source
// id last.
val sanityNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
            val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$sanityNino/uk-property/$taxYear/adjust/$incomeSourceId"
        // POSTs the encoded struct and returns the PostResult.
        return uploadStructForResult(url, payload.data, version, testScenario)
    }

    suspend fun fetchUkPropertyAdjustableSummary(
        nino: String,
        taxYear: String,
        incomeSourceId: String,
        version: String = "7.0",
        testScenario: String? = null
    ): Result<FinancialSummary> {
    // Only the NINO is stripped before the uk-property summary path is built.
    val sanityNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$sanityNino/uk-property/$taxYear/$incomeSourceId"
        // Each non-success outcome, including 404, becomes a failed Result.
        return when (val result = fetchResult(url, "UKPBSAdjustableSummary", version, testScenario)) {
            is ApiResult.Success -> Result.success(FinancialSummary(result.dataStruct))
            is ApiResult.NotFound -> Result.failure(Exception("Not Found"))
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(result.error)
        }
    }

    // ──────────────────────────────────────────────
    // Foreign Property
    // ──────────────────────────────────────────────

    suspend fun submitForeignPropertyAdjustment(nino: String,
                                                taxYear: String,
                                                incomeSourceId: String,
                                                payload: Adjustments,
                                                version: String = "7.0",
                                                testScenario: String? = null
                                   ) : Result<PostResult> {
        // Only the NINO is stripped; taxYear and incomeSourceId go in unchanged.
        val sanityNino = HmrcValidation.instance.stripNonAlphanumeric(nino)

            val url = "${baseUrl}individuals/self-assessment/adjustable-summary/$sanityNino/foreign-property/$taxYear/adjust/$incomeSourceId"
        // POSTs payload.getStruct() encoded with the configured Json.
        return uploadStructForResult(url, payload.getStruct(), version, testScenario)
    }

    private var currentToken: String? = null

    // ====================
    // Quarterly Types
    // ====================

    /**
     * Submit the quarterly type choice for a tax year.
     */
    suspend fun postQuarterlyType(
        nino: String,
        taxYear: String,
        taxYearType: String,
        choice: String,
        apiVersionOverride: String = "2.0",
        testScenario: String? = null,
    ): Result<String> {
        // The choice string is wrapped so that it encodes as a one-field JSON object.
        val quarterlyTypeChoice = QuarterlyTypeChoice(choice)
        val base = getBaseUrl()
        // The path is details/{nino}/{taxYear}/{taxYearType}; taxYearType is inserted unchanged.
        val url = "${base}individuals/business/details/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear/$taxYearType"
        val body = json.encodeToString(QuarterlyTypeChoice.serializer(), quarterlyTypeChoice)
        // submitRequest resolves to putWithCorrelation, so this is a PUT returning the correlation
        // id.
        return submitRequest(url, body, apiVersionOverride, testScenario)
    }

    // ====================
    // Business List
    // ====================

    /**
     * Fetch list of businesses for an individual.
     */
    suspend fun fetchBusinessList(
        nino: String,
        apiVersionOverride: String = "2.0",
        testScenario: String? = null,
    ): Result<List<BusinessSummary>> {
        // Reads the business list and returns it sorted by BusinessSummaryComparator.
        val base = getBaseUrl()
        val url = "${base}individuals/business/details/${HmrcValidation.stripNonAlphanumeric(nino)}/list"
        // mapCatching turns decode errors and the exception thrown below into a failed Result,
        // which processResult then maps.
        return sendGet(url, apiVersionOverride, testScenario).mapCatching { response ->
            if (response.status.isSuccess()) {
                // The body is decoded only for a success status.
                val body = response.bodyAsText()
                val businessList = json.decodeFromString(BusinessList.serializer(), body)
                // The list is sorted before it is returned, so callers see the comparator's order
                // rather than the order of the response.
                businessList.listOfBusinesses.sortedWith(BusinessSummaryComparator())
            } else if (response.status == HttpStatusCode.NotFound) {
                emptyList<BusinessSummary>()  // No businesses, return empty list
            } else {
                // The body is read once for the log and again for the exception message.
                Log.w("Failed to get businessList: ${response.status} : ${response.bodyAsText()}")
                val status = response.status
                val body = response.bodyAsText()
                throw Exception("$url:\n$status\n$body")
            }
        }.processResult()
    }

    // ====================
    // Test User Creation
    // ====================

    /**
     * Create a test individual.
     */
    suspend fun createIndividualTestUser(
        request: TestUserRequest,
        apiVersionOverride: String = "1.0",
    ): Result<PostResult> {
        // Test users are created with the app-only client, so no signed-in user is needed. A
        // failure to obtain that client is returned before any URL is built.
        val client = getAppClient().getOrElse { return Result.failure(it) }
        val base = getBaseUrl()
        val url = "${base}create-test-user/individuals"
        val body = Json.encodeToString(TestUserRequest.serializer(), request)
        // No test scenario is passed, so the Gov-Test-Scenario header is never sent here.
        return postRequest(url, body, apiVersionOverride, null, client)
    }

    /**
     * Create a test agent.
     */
    suspend fun createAgentTestUser(
        request: TestUserRequest,
        apiVersionOverride: String = "1.0",
    ): Result<PostResult> {
        // Same as createIndividualTestUser, but for the agents endpoint.
        val client = getAppClient().getOrElse { return Result.failure(it) }
        val base = getBaseUrl()
        val url = "${base}create-test-user/agents"
        val body = Json.encodeToString(TestUserRequest.serializer(), request)
        // The request body is encoded with the default Json.
        return postRequest(url, body, apiVersionOverride, null, client)
    }

  // The calls that amend itsa status, save test businesses, fetch vendor state and fetch
  // business details.
    suspend fun amendItsaStatus(
        nino: String,
        businessId: String,
        status: IndividualItsaStatus,
        hmrcVersion: String = "1.0"
    ): Result<PostResult> {
        // Only the first status element is sent, and an empty list fails before any request.
        val amendStatus = status.itsaStatuses.firstOrNull()
            ?: return Result.failure(Exception("No itsa test status to amend"))
        // The NINO goes through HmrcValidation.encode here, unlike the stripped NINO in most other
        // paths.
        val url = "${getBaseUrl()}individuals/self-assessment-test-support/itsa-status/" +
                "${HmrcValidation.encode(nino)}/$businessId"
        val body = json.encodeToString(
            IndividualItsaStatus.ItsaStatusElement.serializer(),
            amendStatus
        )
        // POSTs the element with no test scenario and returns the PostResult.
        return sendWithClient(url, body, hmrcVersion, null)
    }

    /**
     * Sends one test business for the NINO to the self-assessment test-support endpoint.
     */
    suspend fun saveTestBusiness(
        nino: String,
        business: TestBusiness,
        hmrcVersion: String = "1.0"
    ): Result<PostResult> {
        // The path has the encoded NINO and nothing after it.
        val url = "${getBaseUrl()}individuals/self-assessment-test-support/business/" +
                HmrcValidation.encode(nino)
        val body = json.encodeToString(TestBusiness.serializer(), business)
        // POST via sendWithClient, with no test scenario.
        return sendWithClient(url, body, hmrcVersion, null)
    }

    /**
     * Clears the test-support vendor state for one NINO.
     */
    suspend fun deleteVendorState(
        nino: String,
        hmrcVersion: String = "1.0"
    ): Result<String> {
        // A blank NINO is refused before the request; without this check the query would carry an
        // empty nino.
        if (nino.isBlank()) return Result.failure(Exception("NINO cannot be blank for deleteTestData"))
        // The NINO goes in the query string rather than the path; for example "AA123456A" gives
        // vendor-state?nino=AA123456A.
        val parameters = ParametersBuilder().apply { append("nino", nino) }.build()
        val url = "${getBaseUrl()}individuals/self-assessment-test-support/vendor-state?" +
                parameters.formUrlEncode()
        // A DELETE with no test scenario, returning the correlation id.
        return deleteAndGetCorrelationId(url, hmrcVersion)
    }

    /**
     * Reads one business's details and decodes them.
     */
    suspend fun fetchBusinessDetail(
        nino: String,
        businessId: String,
        hmrcVersion: String = "2.0",
        testScenario: String? = null
    ): Result<BusinessDetail> {
        // The NINO is encoded; businessId is inserted unchanged.
        val url = "${getBaseUrl()}individuals/business/details/" +
                "${HmrcValidation.encode(nino)}/$businessId"
        // fetchResponse resolves to sendGet; any non-success status, 404 included, becomes a
        // failure.
        return fetchResponse(url, hmrcVersion, testScenario).mapCatching { response ->
            if (response.status.isSuccess()) {
                // Decoded with the configured Json, so unknown fields are skipped.
                json.decodeFromString(BusinessDetail.serializer(), response.bodyAsText())
            } else {
                throw Exception(
                    "$url:\n${response.status}\n${response.bodyAsText()}"
                )
            }
        }.processResult()
    }

  // The business-details requests: the accounting-type read and update and the
  // periods-of-account fetch.
    /**
     * Gets the accounting type for a specific business & tax year.
     *
     * Endpoint (Self-Employment accounting-type):
     * GET /individuals/business/details/:nino/:businessId/:taxYear/accounting-type
     */
    suspend fun getAccountingType(nino: String, businessId: String, taxYear: String, apiVersion: String = "2.0", testScenario: String? = null): Result<String> {
        // Holds the stripped NINO, which is used as the first path segment.
        val formattedStart = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/business/details/$formattedStart/$businessId/$taxYear/accounting-type"
        // The whole mapping runs in mapCatching, so a non-success status, bad JSON or a missing
        // field all end as a failed Result.
        return sendGet(url, apiVersion, testScenario).mapCatching { response ->
            if (!response.status.isSuccess()) {
                val body = response.bodyAsText()
                throw Exception("$url:\n${response.status}\n$body")
            }
            val text = response.bodyAsText()
            // Parsed as a generic JsonObject, not a typed class, because only one field is read.
            val parsed = json.decodeFromString<JsonObject>(text)
            // A missing field fails the result
            parsed["accountingType"]!!.jsonPrimitive.content
        }.handleResult()
    }

    /**
     * Updates (overwrites) the accounting type for a specific business and tax year.
     *
     * Endpoint:
     * PUT /individuals/business/details/:nino/:businessId/:taxYear/accounting-type
     *
     * @param businessId   Business (income source) identifier
     * @param taxYear      Tax year segment of the path
     * @param accountingType Value sent as the "accountingType" field
     */
    suspend fun setAccountingType(nino: String, businessId: String, taxYear: String, accountingType: String, apiVersion: String = "2.0", testScenario: String? = null): Result<String> {
        // Holds the stripped NINO for the path.
        val formattedStart = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url = getBaseUrl() + "individuals/business/details/$formattedStart/$businessId/$taxYear/accounting-type"

        // The body is a one-field object; accountingType "CASH" gives {"accountingType":"CASH"}.
        val requestBody: String = json.encodeToString(kotlinx.serialization.json.JsonObject.serializer(), kotlinx.serialization.json.buildJsonObject { put("accountingType", accountingType) })
        // A PUT whose successful result is the correlation id.
        return putWithCorrelation(url, requestBody, apiVersion, testScenario)
    }

    /**
     * Gets the "Periods of Account" for the specific business and tax year.
     * Endpoint: GET /individuals/business/details/:nino/:businessId/:taxYear/periods-of-account
     *
     * A 404 response yields a null value instead of a failure.
     */
    suspend fun getPeriodsOfAccount(nino: String, incomeSourceId: String, taxYear: String, apiVersion: String = "2.0", testScenario: String? = null): Result<PeriodsOfAccount> {
        // Holds the stripped NINO; incomeSourceId and taxYear go in unchanged.
        val formattedStart = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/business/details/$formattedStart/$incomeSourceId/$taxYear/periods-of-account"
        // A 404 is logged and ends the lambda early, while any other non-success status throws
        // inside mapCatching.
        return sendGet(url, apiVersion, testScenario).mapCatching { response ->
            if (response.status == HttpStatusCode.NotFound) {
                Log.i { "getPeriodsOfAccount: not found for $nino, $taxYear and $incomeSourceId" }
                // return@mapCatching leaves only the lambda, not getPeriodsOfAccount.
                return@mapCatching null
            }
            if (!response.status.isSuccess()) {
                val body = response.bodyAsText()
                throw Exception("$url:\n${response.status}\n$body")
            }
            val txt = response.bodyAsText()
            // Decoded with the configured Json.
            json.decodeFromString<PeriodsOfAccount>(txt)
        }.handleResult()
    }

  /**
   * Client for the individuals/business endpoints.
   */
    /**
     * Sends the periods of account for a business.
     *
     * individuals/business/details/{nino}/{businessId}/{taxYear}/periods-of-account
     */
    suspend fun savePeriodsOfAccount(
        nino: String,
        businessId: String,
        taxYear: String,
        periodsOfAccount: PeriodsOfAccount,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        // Only the NINO is stripped.
        val stripped = HmrcValidation.instance.stripNonAlphanumeric(nino)

        val url = "${getBaseUrl()}individuals/business/details/$stripped/$businessId/$taxYear/periods-of-account"
        // The whole PeriodsOfAccount is encoded as the body, with defaults written and nulls left
        // out.
        val bodyJson = json.encodeToString(PeriodsOfAccount.serializer(), periodsOfAccount)
        
        // A PUT to the same path that getPeriodsOfAccount reads.
        return putWithCorrelation(url, bodyJson, apiVersion, testScenario)
    }

    /**
     * Gets the late accounting date rule election.
     *
     * individuals/business/details/{nino}/{businessId}/{taxYear}/late-accounting-date-rule-election
     */
    suspend fun fetchLateAccountingDateRule(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<LateAccountingDateRule> {
        // Only the NINO is stripped.
        val stripped = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/business/details/$stripped/$businessId/$taxYear/late-accounting-date-rule-election"

        // sendLateAccountingRequest resolves to sendGet. There is no 404 branch here, so a missing
        // election is a failure.
        val result = sendLateAccountingRequest(url, apiVersion, testScenario).mapCatching { response ->
            if (response.status.isSuccess()) {
                val bodyText = response.bodyAsText()
                json.decodeFromString(LateAccountingDateRule.serializer(), bodyText)
            } else {
                val status = response.status
                val bodyText = response.bodyAsText()
                throw Exception("$url:\n$status\n$bodyText")
            }
        }

        // handleResult passes the Result through ErrorMapper.mapResult.
        return handleResult(result)
    }

    /**
     * Performs an action on the late accounting date rule election.
     *
     * individuals/business/details/{nino}/{businessId}/{taxYear}/late-accounting-date-rule-election/disapply
     * individuals/business/details/{nino}/{businessId}/{taxYear}/late-accounting-date-rule-election/withdraw
     *
     * action must be "disapply" or "withdraw".
     */
    suspend fun actionLateAccountingDateRule(
        nino: String,
        businessId: String,
        taxYear: String,
        action: String,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        // Any action other than the two below throws IllegalArgumentException instead of returning
        // a failed Result, so callers must catch it.
        when (action) {
            "disapply" -> {
                val stripped = HmrcValidation.instance.stripNonAlphanumeric(nino)
                val url = "${getBaseUrl()}individuals/business/details/$stripped/$businessId/$taxYear/late-accounting-date-rule-election/disapply"
                // disapply is a bodyless POST whose success value is replaced by an empty string.
                return sendWithClientForResponse(url, "", apiVersion, testScenario).map { "" }
            }
            "withdraw" -> {
                val stripped = HmrcValidation.instance.stripNonAlphanumeric(nino)
                val url = "${getBaseUrl()}individuals/business/details/$stripped/$businessId/$taxYear/late-accounting-date-rule-election/withdraw"
                // withdraw is a DELETE on the election path, returning the correlation id.
                return deleteAndGetCorrelationId(url, apiVersion, testScenario)
            }
            else -> throw IllegalArgumentException("action must be disapply or withdraw")
        }
    }

    /**
     * Gets foreign property details for a business.
     *
     * individuals/business/property/foreign/{nino}/{businessId}/details/{taxYear}
     */
    suspend fun fetchForeignPropertyDetails(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ): ApiResult {
        // Only the NINO is stripped.
        val stripped = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url = "${getBaseUrl()}individuals/business/property/foreign/$stripped/$businessId/details/$taxYear"
        // Returns an ApiResult; ForeignPropertyDetails is the struct name used for decoding.
        return fetchResult(url, "ForeignPropertyDetails", apiVersion, testScenario)
    }

    /**
     * Creates or updates a foreign property detail, depending on whether the detail already has a
     * property id.
     */
    suspend fun saveForeignPropertyDetail(
        nino: String,
        taxYear: String,
        accountingType:String,
        detail: ForeignPropertyDetail,
        apiVersion: String = "6.0",
        testScenario: String? = null
    ) :Result<String>{
        // A null or empty id selects creation.
        val propertyId = detail.propertyId
        // Without a property id the detail is created, otherwise the existing property is updated
        if (propertyId.isNullOrEmpty()) {
            // The create path is {nino}/{taxYear}/details/{accountingType}.
            val url =
                resolveBaseUrl() + "individuals/business/property/foreign/${HmrcValidation.encodeSegment(nino)}/$taxYear/details/${accountingType}"
            // Encoded with the configured Json, so the null propertyId of a new detail is left out
            // of the body.
            val bodyString = json.encodeToString(detail)
            // The POST result is reduced to its correlation id, to match the update branch.
            return sendWithClient(
                url,
                bodyString,
                apiVersion,
                testScenario
            ).map { it.correlationId }

        } else {
            // The update path has no tax year: {nino}/details/{propertyId}/{accountingType}.
            val url =
                resolveBaseUrl() + "individuals/business/property/foreign/${HmrcValidation.encodeSegment(nino)}/details/${propertyId}/$accountingType"
            val bodyString = json.encodeToString(detail)
            // A PUT returning the correlation id.
            return putWithCorrelation(url, bodyString, apiVersion, testScenario)
        }
    }

    /**
     * Reads the income-and-expenditure obligations between two dates.
     */
    suspend fun fetchIncomeAndExpenditure(
        nino: String,
        fromDate: String,
        toDate: String,
        apiVersion: String = "3.0",
        testScenario: String? = null
    ): Result<IncomeAndExpenditureObligations> {
        // The dates go into the query in this order; fromDate A and toDate B give
        // ?fromDate=A&toDate=B after form encoding.
        val params = Parameters.build {
            append("fromDate", fromDate)
            append("toDate", toDate)
        }

        // The NINO goes through HmrcValidation.encodeSegment.
        val url =
            resolveBaseUrl() + "obligations/details/${HmrcValidation.encodeSegment(nino)}/income-and-expenditure?${params.formUrlEncode()}"

        // A failed GET is returned as it is, without the ErrorMapper pass that most other calls
        // apply.
        val resp= sendGet(
            url,
            apiVersion,
            testScenario).getOrElse { return Result.failure(it) }
        // Any non-success status, 404 included, becomes a failure with the URL, status and body.
        if (!resp.status.isSuccess()) {
            val bodyText = resp.bodyAsText()
            return Result.failure(Exception("$url:\n${resp.status}\n$bodyText"))
        }
        val bodyText = resp.bodyAsText()
        // The body is decoded with the configured Json.
        return Result.success(json.decodeFromString<IncomeAndExpenditureObligations>(bodyText))

    }

    /**
     * runCatching covers the whole body, so the thrown GET failure and the thrown status error
     * both become failed Results.
     */
    suspend fun fetchObligations(businessId: String, version: String = "3.0", testScenario: String? = null): Result<FinalDeclarationObligations> = runCatching {
        // The path carries the encoded businessId, not a NINO.
        val url = "${getBaseUrl()}obligations/details/${UrlEncoding.encode(businessId)}/crystallisation"
        // sign resolves to sendGet, and getOrThrow rethrows its failure inside runCatching.
        val resp = sign(url, version, testScenario).getOrThrow()
        if (resp.status.isSuccess()) {
            // Decoded with the configured Json on success.
            json.decodeFromString(FinalDeclarationObligations.serializer(), resp.bodyAsText())
        } else if (resp.status == HttpStatusCode.NotFound) {
            // No outstanding obligations
            FinalDeclarationObligations(emptyList())
        } else {
            // Any status other than success or 404 becomes a failure with the URL, status and
            // body.
            throw Exception("$url:\n${resp.status}\n${resp.bodyAsText()}")
        }
    }

    /**
     * Fetches an assist report for a business, income source type and tax year.
     */
    suspend fun fetchAssistReport(selfEmploymentId: String, incomeSourceType: String, taxYear: String, version: String = "1.0", testScenario: String? = null): Result<uk.co.norviria.pcitsabridge.data.HMRCAssist> {
        // Only selfEmploymentId is encoded; incomeSourceType and taxYear go in as given.
        val url = "${getBaseUrl()}individuals/self-assessment/assist/reports/${UrlEncoding.encode(selfEmploymentId)}/$incomeSourceType/$taxYear"
        // send resolves to postRequest, so the report is requested with a bodyless POST, and
        // mapApiErrors maps any failure.
        return mapApiErrors(send(url, "", version, testScenario).mapCatching {
            // A blank body yields a report with a blank reportId, which acknowledgeReport treats
            // as having nothing to acknowledge.
            val text = it.bodyText
            // An empty body means there is no report
            if (text.isBlank()) uk.co.norviria.pcitsabridge.data.HMRCAssist("", selfEmploymentId, incomeSourceType, taxYear, "", emptyList())
            else json.decodeFromString(uk.co.norviria.pcitsabridge.data.HMRCAssist.serializer(), text)
        })
    }

    /**
     * Acknowledges a report that fetchAssistReport returned.
     */
    suspend fun acknowledgeReport(nino: String, assist: uk.co.norviria.pcitsabridge.data.HMRCAssist, version: String = "1.0", testScenario: String? = null): Result<Unit> {
        // A blank reportId returns success without a request, matching the empty report built for
        // a blank body.
        if (assist.reportId.isBlank()) return Result.success(Unit)

        // reportId and correlationId go into the path without encoding.
        val url = "${getBaseUrl()}individuals/self-assessment/assist/reports/acknowledge/${UrlEncoding.encode(nino)}/${assist.reportId}/${assist.correlationId}"
        // A bodyless POST; the response is dropped and only success or failure is kept.
        return mapApiErrors(send(url, "", version, testScenario).mapCatching { })
    }

    /**
     * Triggers a calculation and returns the calculationId from the response body.
     */
    suspend fun triggerCalculation(nino: String, taxYear: String, calculationType: String, version: String = "8.0", testScenario: String? = null): Result<String> {
        // calculationType is the last path segment, inserted unchanged.
        val url = "${getBaseUrl()}individuals/calculations/${UrlEncoding.encode(nino)}/self-assessment/$taxYear/trigger/$calculationType"
        // send resolves to postRequest, so this is a bodyless POST.
        val result = send(url, "", version, testScenario)
        if (result.isSuccess) {
            val raw = result.getOrThrow().bodyText
            // The body is parsed as a generic object and only calculationId is read.
            val obj = json.decodeFromString(JsonObject.serializer(), raw)
            return Result.success(obj["calculationId"]!!.jsonPrimitive.content)
        }
        // A failure from the POST is returned unchanged.
        result.exceptionOrNull()?.let { return Result.failure(it) }
        return Result.failure(Exception("Unknown error"))
    }

    /**
     * Submits the final declaration of a tax year on its intent-to-finalise calculation; the
     * result is the calculation's id.
     */
    suspend fun submitFinalDeclaration(nino: String, taxYear: String, calculationId: String, version: String = "8.0", testScenario: String? = null): Result<String> {
        // The path ends in {calculationId}/final-declaration.
        val url = "${getBaseUrl()}individuals/calculations/${UrlEncoding.encode(nino)}/self-assessment/$taxYear/$calculationId/final-declaration"
        // The response is not parsed; the success value is the calculationId that was passed in.
        return mapApiErrors(send(url, "", version, testScenario).map { calculationId })
    }

    /**
     * Lists the self-assessment tax calculations for an individual
     */
    suspend fun fetchTaxCalculations(
        nino: String,
        taxYear: String,
        version: String = "8.0",
        testScenario: String? = null
    ): Result<TaxCalculations> {

        // Only the NINO is stripped; taxYear goes in as given.
        val url =
            "${getBaseUrl()}individuals/calculations/${
                HmrcValidation.stripNonAlphanumeric(
                    nino
                )
            }/self-assessment/$taxYear"

        // A GET of the calculation list for the year.
        val result = sendGet(url, version, testScenario)

        // A transport failure is returned before any status is read.
        if (result.isFailure) {
            val failure = result.exceptionOrNull()
            return if (failure != null) Result.failure(failure)
            else Result.failure(Exception("Unknown error"))
        }

        // The failure check above guarantees that getOrThrow returns here.
        val response = result.getOrThrow()

        // A 404 becomes an empty list, while any other error status becomes a failure.
        if (!response.status.isSuccess()) {
            if (response.status == HttpStatusCode.NotFound) {
                // A 404 is reported as an empty list of calculations
                val empty: TaxCalculations = TaxCalculations(emptyList())
                return Result.success(empty)
            }
            // The error body goes into the failure message after the URL and status.
            val errorBody = response.bodyAsText()
            return Result.failure(Exception("$url:\n${response.status}\n$errorBody"))
        }

        val responseContent = response.bodyAsText()
        // Decoded with the configured Json.
        val decoded = json.decodeFromString<TaxCalculations>(responseContent)
        return Result.success(decoded)
    }



    /**
     * Gets the details of a self-assessment tax calculation for an individual
     */
    suspend fun fetchIndividualCalculation(
        nino: String,
        taxYear: String,
        calculationId: String,
        version: String = "8.0",
        testScenario: String? = null,
    ): Result<IndividualCalculation> {
        // The path is {nino}/self-assessment/{taxYear}/{calculationId}.
        val url = "${getBaseUrl()}individuals/calculations/${HmrcValidation.stripNonAlphanumeric(nino)}/self-assessment/${taxYear}/$calculationId"
        // A GET with no 404 branch, so a missing calculation is a failure.
        val result = sendGet(url, version, testScenario)

        if (result.isFailure) {
            // A missing exception is replaced with "Unknown error".
            return Result.failure(result.exceptionOrNull() ?: Exception("Unknown error"))
        }

        val response = result.getOrThrow()

        // Any non-success status becomes a failure with the URL, status and body.
        if (!response.status.isSuccess()) {
            val errorBody = response.bodyAsText()
            return Result.failure(Exception("$url:\n${response.status}\n$errorBody"))
        }

        val responseContent = response.bodyAsText()
        // Decoded with the configured Json.
        val decoded = json.decodeFromString<IndividualCalculation>(responseContent)
        return Result.success(decoded)
    }

    /**
     * Get the requested calculation detail from a self-assessment tax calculation for an individual
     * @param detailName Name of the requested calculation detail part
     * @param testScenario Optional Gov-Test-Scenario header value, sent only in test mode.
     * @return Result containing the PostResult
     */
    suspend fun fetchCalculationDetail(
        nino: String,
        taxYear: String,
        calculationId: String,
        detailName: String,
        version: String = "8.0",
        testScenario: String? = null,
    ): Result<PostResult> {

        // The path adds detailName after the calculation id. sendWithClient resolves to
        // postRequest, so this is a bodyless POST and the result is a PostResult.
        val url = "${getBaseUrl()}individuals/calculations/${HmrcValidation.stripNonAlphanumeric(nino)}/self-assessment/${taxYear}/$calculationId/$detailName"
        return sendWithClient(url, "", version, testScenario)
    }



    /**
     * Gets UK dividends income for an individual
     */
    suspend fun fetchUkDividendsIncome(
        nino: String,
        taxYear: String,
        testScenario: String? = null,
    ): Result<ClaimsRecord?> {
        // Only the NINO is stripped.
        val url = "${getBaseUrl()}individuals/dividends-income/uk/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear"
        // The version is fixed at 2.0 and cannot be chosen by the caller.
        val version = "2.0"

        // A 404 gives a successful null, while 401 and other errors give failures.
        return when (val result = fetchResult(url, "UkDividendsIncome", version, testScenario)) {
            is ApiResult.Success -> Result.success(ClaimsRecord(result.dataStruct))
            is ApiResult.NotFound -> Result.success(null)
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(result.error)
        }
    }

    /**
     * Submits UK dividends income for a tax year to individuals/dividends-income/uk/{nino}/{taxYear}.
     * An empty record goes through sendDelete, otherwise its struct is uploaded.
     */
    suspend fun submitUkDividendsIncome(
        nino: String,
        taxYear: String,
        record: ClaimsRecord,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        // The NINO goes through HmrcValidation.normalizeNinO here.
        val url =
            getBaseUrl() + "individuals/dividends-income/uk/${
                HmrcValidation.normalizeNinO(
                    nino
                )
            }/$taxYear"
        // An empty record is sent as a DELETE rather than as an empty PUT.
        if (record.isEmpty()) {
            return sendDelete(url, apiVersion, testScenario)
        } else {
            // A non-empty record is PUT as its encoded struct.
            return uploadStruct(url, record.struct, apiVersion, testScenario)
        }

    }

    /**
     * Fetches foreign dividends for a tax year; a missing record gives a null result.
     */
    suspend fun fetchForeignDividends(
        nino: String,
        taxYear: String,
        testScenario: String?
    ): Result<ForeignDividendsStruct?> {
        // The path has no uk segment: dividends-income/{nino}/{taxYear}.
        val url =
            getBaseUrl() + "individuals/dividends-income/${
                HmrcValidation.normalizeNinO(
                    nino
                )
            }/$taxYear"
        // The version is fixed at 2.0.
        val apiVersion = "2.0"
        val result =
            fetchResult(url, "ForeignDividendsIncome", apiVersion, testScenario)
        // A 404 gives a successful null, while 401 and other errors give failures.
        return when (result) {
            is ApiResult.Success -> {
                Result.success(ForeignDividendsStruct(result.dataStruct))
            }

            is ApiResult.NotFound -> {
                Result.success(null)
            }

            is ApiResult.NotAuthorized -> {
                Result.failure(Exception("Not Authorized"))
            }

            is ApiResult.Failure -> {
                Result.failure(result.error)
            }
        }
    }

    /**
     * Submits foreign dividends for a tax year to individuals/dividends-income/{nino}/{taxYear}.
     * An empty struct goes through sendDelete, otherwise its data is uploaded.
     */
    suspend fun submitForeignDividends(
        nino: String,
        taxYear: String,
        struct: ForeignDividendsStruct,
        apiVersion: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        // The same URL as fetchForeignDividends.
        val url =
            getBaseUrl() + "individuals/dividends-income/${
                HmrcValidation.normalizeNinO(
                    nino
                )
            }/$taxYear"
        // An empty struct is sent as a DELETE.
        if (struct.isEmpty) {
            return sendDelete(url, apiVersion, testScenario)
        } else {
            // Otherwise the struct is PUT and the correlation id returned.
            return uploadStruct(url, struct.struct, apiVersion, testScenario)
        }
    }

    /**
     * Fetches state benefits for a tax year (API version 2.0).
     * A 404 gives empty state benefits.
     */
    suspend fun fetchStateBenefits(
        nino: String,
        taxYear: String,
        testScenario: String?
    ):  Result<StateBenefits>{
        // The NINO goes through normalizeNinO.
        val url =
            getBaseUrl() + "individuals/state-benefits/${HmrcValidation.normalizeNinO(nino)}/$taxYear"
        // The version is fixed at 2.0.
        val apiVersion = "2.0"
       val result = sendGet(url, apiVersion, testScenario)
           // A failed GET is mapped and returned before any status is read.
           if (result.isFailure) return Result.failure<StateBenefits>(result.exceptionOrNull()!!).checkResult()
        // The try turns decode errors into a failed Result rather than letting them escape.
        val benefitsResult: Result<StateBenefits> = try {
            val resp = result.getOrThrow()
            // Success decodes the body into StateBenefits.
            if (resp.status.isSuccess()) {
                val body = resp.bodyAsText()
                    val  benefits = json.decodeFromString(StateBenefits.serializer(), body)
                    Result.success(benefits)
            } else if (resp.status == HttpStatusCode.NotFound) {
                // A 404 gives a default StateBenefits object, not null.
                Result.success(StateBenefits())
            }else {
                // Any other status becomes a failure with the URL, status and body.
                val body = resp.bodyAsText()
                Result.failure(
                    Exception("$url:\n${resp.status}\n$body")
                )
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Both branches go through checkResult, an alias of mapFailure.
        return benefitsResult.checkResult()
    }

    /**
     * Creates a state benefit and returns the benefitId read from the response body.
     */
    suspend fun createStateBenefit(nino: String, taxYear: String, payload: StateBenefitsDataModel.CreateStateBenefit, acceptHeader: String = "2.0", testScenario: String? = null): Result<String> {
        // The NINO goes through PathSegments.segment.
        val url = "${baseUrl()}individuals/state-benefits/${PathSegments.segment(nino)}/$taxYear"
        // Encoded with the configured Json.
        val body = json.encodeToString(StateBenefitsDataModel.CreateStateBenefit.serializer(), payload)
        // A missing "benefitId" in the response body ends as a failed result
        return sendWithClient(url, body, acceptHeader, testScenario).mapCatching { response ->
            json.decodeFromString(JsonObject.serializer(), response.bodyText)["benefitId"]!!.jsonPrimitive.content
        }
    }
    /**
     * DELETEs one benefit and returns the correlation id.
     */
    suspend fun deleteStateBenefit(nino: String,taxYear: String, benefitId: String, acceptHeader: String = "2.0", testScenario: String? = null): Result<String> {
        val url = "${baseUrl()}individuals/state-benefits/${PathSegments.segment(nino)}/$taxYear/$benefitId"
        return sendDelete(url, acceptHeader, testScenario)
    }
    /**
     * DELETEs only the amounts of one benefit, at the /amounts child of the benefit path.
     */
    suspend fun deleteStateBenefitAmounts(nino: String,taxYear: String, benefitId: String, acceptHeader: String = "2.0", testScenario: String? = null): Result<String> {
        val url = "${baseUrl()}individuals/state-benefits/${PathSegments.segment(nino)}/$taxYear/$benefitId/amounts"
        return sendDelete(url, acceptHeader, testScenario)
    }
    /**
     * A bodyless POST to /ignore.
     */
    suspend fun ignoreStateBenefit(nino: String,taxYear: String, benefitId: String, acceptHeader: String = "2.0", testScenario: String? = null): Result<PostResult> {
        val url = "${baseUrl()}individuals/state-benefits/${PathSegments.segment(nino)}/$taxYear/$benefitId/ignore"
        return sendWithClient(url, "", acceptHeader, testScenario)
    }
    /**
     * A bodyless POST to /unignore.
     */
    suspend fun unignoreStateBenefit(nino: String,taxYear: String, benefitId: String, acceptHeader: String = "2.0", testScenario: String? = null): Result<PostResult> {
        val url = "${baseUrl()}individuals/state-benefits/${PathSegments.segment(nino)}/$taxYear/$benefitId/unignore"
        return sendWithClient(url, "", acceptHeader, testScenario)
    }
    suspend fun amendStateBenefitDate(nino: String,taxYear: String, benefitId: String, payload: StateBenefitsDataModel.AmendStateBenefitDate, acceptHeader: String = "2.0", testScenario: String? = null): Result<Unit> {
        // This is the same path as deleteStateBenefit; only the sending call differs.
        val url = "${baseUrl()}individuals/state-benefits/${PathSegments.segment(nino)}/$taxYear/$benefitId"
        // Encoded with the configured Json.
        val body = json.encodeToString(StateBenefitsDataModel.AmendStateBenefitDate.serializer(), payload)
        // The PUT's correlation id is dropped, leaving only success or failure.
        return putWithCorrelation(url, body, acceptHeader, testScenario).mapCatching { }
    }

    private val session = ClientSession()
    private var userId: String? = null

    /**
     * Sets the amounts of one benefit with a PUT to its /amounts path.
     */
    suspend fun amendStateBenefitAmount(
        nino: String,
        taxYear: String,
        benefitId: String,
        amount: StateBenefitsDataModel.AmendStateBenefitAmount,
        version: String = "2.0",
        testScenario: String? = null,
    ): Result<Unit> {
        // Uses the baseUrl property, which reads baseUrl2, and a stripped NINO.
        val url = "${baseUrl}individuals/state-benefits/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear/$benefitId/amounts"
        // The reified encodeToString uses the configured Json.
        val body = json.encodeToString(amount)
        // The correlation id is dropped.
        return putWithCorrelation(url, body, version, testScenario).mapCatching { }
    }

    /**
     * Reads the employment ids for a tax year; a 404 gives two empty lists.
     */
    suspend fun fetchEmploymentIds(nino: String, taxYear: String, testScenario: String?): Result<EmploymentIds> {
        // Only the NINO is stripped.
        val url = "${baseUrl}individuals/employments-income/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear"
        return sendGet(
            url,
            "2.0",
            testScenario,
        ).mapCatching {
                when {
                    // Success decodes the body into EmploymentIds.
                    it.status.isSuccess() -> json.decodeFromString<EmploymentIds>(it.bodyAsText())
                    // A 404 gives an empty EmploymentIds rather than a failure.
                    it.status == HttpStatusCode.NotFound -> EmploymentIds(emptyList(), emptyList())
                    else -> throw Exception("$url:\n${it.status}\n${it.bodyAsText()}")
                }
            }.processResult()
    }

    /**
     * The third argument of sendGet is its testScenario, so source and the fixed values chosen
     * below are sent as the Gov-Test-Scenario header, and only in test mode.
     */
    suspend fun fetchEmployment(nino: String, taxYear: String, employmentId: String, source: String?): Result<Employment> {
        // The path ends in the employment id.
        val url = "${baseUrl}individuals/employments-income/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear/$employmentId"
        return sendGet(
            url,
            "2.0",
            // Fixed placeholder employment ids are sent with a fixed source value
            when (employmentId) {
                "00000000-0000-4000-8000-000000000000" -> "HMRC_EMPLOYMENT"
                "00000000-0000-4000-8000-000000000001" -> "HMRC_IGNORED"
                else -> source
            },
        ).mapCatching {
                // There is no 404 branch here, so a missing employment is a failure.
                when {
                    it.status.isSuccess() -> json.decodeFromString<Employment>(it.bodyAsText())
                    else -> throw Exception("$url:\n${it.status}\n${it.bodyAsText()}")
                }
            }.processResult()
    }

    /**
     * Retrieves student loan benefits in kind entry
     */
    suspend fun fetchStudentLoanBenefits(
        nino: String,
        taxYear: String,
        employmentId: String,
        testScenario: String?
    ): Result<StudentLoanBenefitsInKind?> {
        // Only the NINO is stripped.
        val strippedNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
        // The path ends in {employmentId}/benefit-in-kind/student-loans.
        val url = "${getBaseUrl()}individuals/employments-income/${strippedNino}/${taxYear}/${employmentId}/benefit-in-kind/student-loans"
        val version = "2.0"

        // handleApiResult passes the result through ErrorMapper.
        return handleApiResult(sendGet(url, version, testScenario).mapCatching { response ->
            when {
                response.status.isSuccess() -> {
                    val payload = response.bodyAsText()
                    // Success decodes the body.
                    json.decodeFromString<StudentLoanBenefitsInKind>(payload)
                }
                response.status == HttpStatusCode.NotFound -> {
                    // A 404 gives a successful null.
                    null
                }
                else -> {
                    val body = response.bodyAsText()
                    // Any other status becomes a failure with the URL, status and body.
                    throw Exception("$url:\n${response.status}\n$body")
                }
            }
        })
    }

    /**
     * Retrieves financial details held by HMRC
     */
    suspend fun fetchFinancialDetailsHeld(
        nino: String,
        taxYear: String,
        employmentId: String,
        testScenario: String?
    ): Result<HmrcHeldFinancialDetails?> {
        // Only the NINO is stripped.
        val strippedNino = HmrcValidation.instance.stripNonAlphanumeric(nino)
        // The path ends in {employmentId}/financial-details.
        val url = "${getBaseUrl()}individuals/employments-income/${strippedNino}/${taxYear}/${employmentId}/financial-details"
        val version = "2.0"

        return handleApiResult(sendGet(url, version, testScenario).mapCatching { response ->
            when {
                response.status.isSuccess() -> {
                    val payload = response.bodyAsText()
                    // Decoded with the configured Json before the flag is filled in.
                    val details = json.decodeFromString<HmrcHeldFinancialDetails>(payload)

                    // A missing off-payroll flag is treated as false
                    details.copy(
                        employment = details.employment?.run {
                            // An employment with offPayrollWorker null is copied with false, while
                            // true or false is kept as it is. A null employment stays null.
                            if (offPayrollWorker == null) copy(offPayrollWorker = false) else this
                        }
                    )
                }
                response.status == HttpStatusCode.NotFound -> {
                    // A 404 gives a successful null.
                    null
                }
                else -> {
                    val body = response.bodyAsText()
                    // Any other status becomes a failure with the URL, status and body.
                    throw Exception("$url:\n${response.status}\n$body")
                }
            }
        })
    }

    private lateinit var currentValue: String

    suspend fun fetchNonPayeEmployment(nino: String, taxYear: String, testScenario: String?): Result<NonPayeEmployment?> {
        // The NINO goes through PathEncoder.encode.
        val url = "${getBaseUrl()}individuals/employments-income/non-paye/${PathEncoder.encode(nino)}/$taxYear"
        // A failed GET is returned at once through normalizeResult.
        val res = sendGet(url, "2.0", testScenario).getOrElse { return Result.failure<NonPayeEmployment?>(it).normalizeResult() }
        // The try turns decode errors and the thrown status error into a failed Result.
        val result: Result<NonPayeEmployment?> = try {
            if (res.status.isSuccess()) {
                // Success decodes the body.
                val ds = json.decodeFromString<NonPayeEmployment>(res.bodyAsText())
                Result.success(ds)
            } else {
                val resStatus = res.status
                if (resStatus == HttpStatusCode.NotFound) {
                    // A 404 gives a successful null.
                    Result.success(null)
                } else {
                    throw Exception("$url:\n$resStatus\n${res.bodyAsText()}")
                }
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Every outcome goes through normalizeResult, an alias of mapFailure.
        return result.normalizeResult()
    }

    suspend fun fetchOtherIncomeEmployment(nino: String, taxYear: String, testScenario: String?): Result<EmploymentIncomeDS.OtherEmploymentIncome?> {
        // The NINO goes through PathEncoder.encode.
        val url = "${getBaseUrl()}individuals/employments-income/other/${PathEncoder.encode(nino)}/$taxYear"
        // The struct name and version are fixed.
        val apiResult = fetchResult(url, "OtherEmploymentIncome", "2.0", testScenario)
        val result: Result<EmploymentIncomeDS.OtherEmploymentIncome?> = when (apiResult) {
            is ApiResult.Success -> {
                // Success wraps the decoded struct.
                val ds = EmploymentIncomeDS.OtherEmploymentIncome(apiResult.dataStruct)
                Result.success(ds)
            }
            is ApiResult.NotFound -> Result.success(null)
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> {
                Result.failure(apiResult.error)
            }
        }
        // The result is mapped like the other getters.
        return result.normalizeResult()
    }

    /**
     * Sends the create-employment payload built from the [EmploymentIncomeDS.Amendment]
     * to the employments-income URL.
     *
     * @param nino           the National Insurance number.
     * @param taxYear        the tax year.
     * @param amendment      the [EmploymentIncomeDS.Amendment] object carrying all amended values.
     * @param accept         the API version — defaults to "2.0".
     * @param testScenario optional Gov-Test-Scenario header value, sent only in test mode.
     * @return the employmentId from the response.
     */
    suspend fun amendEmployment(
        nino: String,
        taxYear: String,
        amendment: EmploymentIncomeDS.Amendment,
        accept: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        // The path is the tax-year collection, without an employment id.
        val url = "${getBaseUrl()}individuals/employments-income/${PathEncoder.encode(nino)}/$taxYear"

        // The amendment is turned into the create payload before encoding.
        val payload = amendment.toCreateEmploymentPayload()
        val jsonBody = json.encodeToString(
            EmploymentsDataModel.CreateEmploymentPayload.serializer(), payload
        )

        // sendWithClient resolves to postRequest, so this is a POST.
        val req = sendWithClient(
            url = url,
            body = jsonBody,
            version = accept,
            testScenario = testScenario
        )

        // A missing employmentId makes the !! throw inside runCatching, so it ends as a failed
        // Result rather than escaping.
        return req.fold(
            onSuccess = { response ->
                runCatching {
                    //extract employmentId from the response body
                    val jsonObj = json.decodeFromString<JsonObject>(response.bodyText)
                    // Read as the content of a JSON primitive, so a string value comes back
                    // without quotes.
                    jsonObj["employmentId"]!!.jsonPrimitive.content
                }
            },
            onFailure = { Result.failure(it) }
        )
    }


    /**
     * Deletes one employment, forcing DEFAULT for two fixed ids.
     */
    suspend fun deleteEmployment(
        nino: String,
        taxYear: String,
        employmentId: String,
        accept: String = "2.0",
        testScenario: String? = null
    ): Result<String>{
        // The NINO goes through PathEncoder.encode.
        val url = "${getBaseUrl()}individuals/employments-income/${PathEncoder.encode(nino)}/$taxYear/$employmentId"
        // these employment ids are always sent with the DEFAULT test scenario
        val scenario = when (employmentId) {
            "00000000-0000-4000-8000-000000000002" -> "DEFAULT"
            "00000000-0000-4000-8000-000000000003" -> "DEFAULT"
            else -> testScenario
        }
        // A DELETE returning the correlation id.
        return sendDelete(
            url = url,
            version = accept,
            testScenario = scenario
        )
    }

  // Suspend calls that fetch or upload student loan, directorship and
  // employment amendment data.
    suspend fun submitStudentLoans(
        nino: String,
        taxYear: String,
        employmentId: String,
        studentLoanData: EmploymentIncomeDS.Amendment.StudentLoanBenefits?,
        version: String = "2.0",
        testScenario: String? = null,
    ): Result<String> {
        // Only the nino is stripped to letters and digits; taxYear and employmentId go into
        // the path exactly as given.
        val url = "${getBaseUrl()}individuals/employments-income/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear/$employmentId/benefit-in-kind/student-loans"

        // These fixed ids always send "DEFAULT" in place of the given value
        val scenario = if(employmentId == "00000000-0000-4000-8000-000000000000")
            "DEFAULT"
        else if(employmentId == "00000000-0000-4000-8000-000000000001")
            "DEFAULT"
        else if(employmentId == "00000000-0000-4000-8000-000000000002")
            "DEFAULT"
        else if(employmentId == "00000000-0000-4000-8000-000000000003")
            "DEFAULT"
        else testScenario

        // Without data to upload, the request is sent without a body
        if (studentLoanData == null || studentLoanData.dataStruct == null || !studentLoanData.dataStruct!!.hasData())
            // sendWithoutData resolves to deleteAndGetCorrelationId, so missing data removes the
            // resource with a DELETE.
            return sendWithoutData(url, version, scenario)

        // Reached only after the check above found dataStruct non-null and holding data.
        return uploadStruct(url, studentLoanData.dataStruct!!, version, scenario)
    }

    /**
     * Reads the directorship data for an employment as a nullable struct.
     */
    suspend fun fetchDirectorshipAmendment(
        nino: String,
        taxYear: String,
        employmentId: String,
        testScenario: String?,
    ) : Result<Amendment.DirectorshipDS?> {

        // The same path as submitDirectorship: the tax year comes before the employment id.
        val url = "${getBaseUrl()}individuals/dividends-income/directorship/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear/$employmentId"
        // The struct name that fetchResult hands to DataStructSerializer.
        val name = "directorshipAndDividendInformation"
        // The version is fixed at 2.0.
        val version = "2.0"

        // A 404 gives a successful null, while 401 and other errors give failures.
        return when(val result = fetchResult(url, name, version, testScenario)) {
            is ApiResult.Failure -> { Result.failure(result.error) }
            is ApiResult.NotAuthorized -> { Result.failure(Exception("Not Authorized")) }
            is ApiResult.NotFound -> { Result.success(null) }
            is ApiResult.Success -> {
                // Success wraps the decoded struct.
                val ds = DirectorshipDS(result.dataStruct)
                Result.success(ds)
            }
        }
    }

    suspend fun submitDirectorship(
        nino: String,
        taxYear: String,
        employmentId: String,
        directorShipAmendment: Amendment.DirectorshipDS?,
        version: String = "2.0",
        testScenario: String? = null,
    ): Result<String> {

        // The same URL as fetchDirectorshipAmendment.
        val url =
            "${getBaseUrl()}individuals/dividends-income/directorship/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear/$employmentId"

        // These fixed ids always send "DEFAULT" in place of the given value
        val scenario = if(employmentId == "00000000-0000-4000-8000-000000000000")
            "DEFAULT"
        else if(employmentId == "00000000-0000-4000-8000-000000000001")
            "DEFAULT"
        else if(employmentId == "00000000-0000-4000-8000-000000000002")
            "DEFAULT"
        else if(employmentId == "00000000-0000-4000-8000-000000000003")
            "DEFAULT"
        else testScenario


        // Without data to upload, the request is sent without a body
        val dataStruct = directorShipAmendment?.dataStruct
        // A null amendment, a null struct or a struct without data all send a DELETE to the same
        // URL.
        if (directorShipAmendment == null || dataStruct == null || !dataStruct.hasData())
            return sendWithoutData(url, version, scenario)

        // Otherwise the struct is PUT and the correlation id returned.
        return uploadStruct(url, dataStruct, version, scenario)

    }

    /**
     * PUTs the employment's amended data to its URL, with the same DEFAULT override as the other
     * employment writes.
     */
    suspend fun updateEmployment(
        nino: String,
        taxYear: String,
        employmentId: String,
        employmentIncome: Amendment,
        version: String = "2.0",
        testScenario: String? = null,
    ): Result<String> {

        // The path ends in the employment id.
        val url = "${getBaseUrl()}individuals/employments-income/${HmrcValidation.stripNonAlphanumeric(nino)}/$taxYear/$employmentId"

        // These fixed ids always send "DEFAULT" in place of the given value
        val scenario  = if(employmentId == "00000000-0000-4000-8000-000000000000")
            "DEFAULT"
        else if(employmentId == "00000000-0000-4000-8000-000000000001")
            "DEFAULT"
        else if(employmentId == "00000000-0000-4000-8000-000000000002")
            "DEFAULT"
        else if(employmentId == "00000000-0000-4000-8000-000000000003")
            "DEFAULT"
        else testScenario

        // Prefer the nested employment amendment struct when present
        val ds = employmentIncome.dataStruct.getDataValue("EmploymentAmendment") as? DataStructValue
        // If the struct holds a DataStructValue under "EmploymentAmendment", only that inner
        // struct is uploaded; otherwise the whole struct is sent.
        val upload = ds?.dataStruct ?: employmentIncome.dataStruct

        // A PUT returning the correlation id.
        return uploadStruct(url, upload, version, scenario)
    }

    suspend fun submitNonPayeIncome(
        nino: String,
        taxYear: String,
        nonPaye: EmploymentIncomeDS.NonPayeEmploymentIncome?,
        version: String = "2.0",
        scenario: String? = null
    ): Result<String> {
        // The NINO goes through PathSegments.cleanId.
        val url = "${apiBaseUrl()}individuals/employments-income/non-paye/${PathSegments.cleanId(nino)}/$taxYear"
        // A null wrapper, a null dataStruct or a dataStruct whose hasData() is false all go through sendDelete
        // with no payload; only dataStruct with data is uploaded.
        return if (nonPaye?.dataStruct != null && nonPaye.dataStruct!!.hasData()) {
            // The inner return leaves the function directly with the upload's result.
            return uploadStruct(url, nonPaye.dataStruct!!, version, scenario)
        } else {
            // The DELETE removes the non-PAYE income when there is no data.
            sendDelete(url, version, scenario)
        }
    }

    suspend fun submitOtherEmploymentIncome(
        nino: String,
        taxYear: String,
        other: EmploymentIncomeDS.OtherEmploymentIncome?,
        version: String = "2.0",
        scenario: String? = null
    ): Result<String> {
        // The NINO goes through PathSegments.cleanId.
        val url = "${apiBaseUrl()}individuals/employments-income/other/${PathSegments.cleanId(nino)}/$taxYear"
        // Same rule as non-PAYE income: only dataStruct with hasData() true is uploaded, anything else
        // goes to sendDelete without a body.
        return if (other?.dataStruct != null && other.dataStruct!!.hasData()) {
            // The struct is PUT and the correlation id returned.
            uploadStruct(url, other!!.dataStruct!!, version, scenario)
        } else {
            // The DELETE removes the other employment income when there is no data.
            sendDelete(url, version, scenario)
        }
    }

    suspend fun fetchForeignPensionIncome(
        nino: String,
        taxYear: String,
        testScenario: String?
    ): Result<ForeignPensionIncome?> {
        // The NINO goes through PathSegments.cleanId.
        val url = "${apiBaseUrl()}individuals/pensions-income/${PathSegments.cleanId(nino)}/$taxYear"
        val version = "2.0"
        // A 404 gives a successful null, while 401 and other errors give failures.
        return when (val result = fetchResult(url, "ForeignPensionIncome", version, testScenario)) {
            is ApiResult.Success -> {
                // This constructor takes result.data rather than result.dataStruct.
                val pensionIncome = ForeignPensionIncome(result.data)
                Result.success(pensionIncome)
            }
            is ApiResult.NotFound -> Result.success(null)
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(result.error)
        }
    }

    /**
     * PUTs the pension income struct to the same URL that the fetch reads.
     */
    suspend fun updatePensionIncome(
        nino: String,
        taxYear: String,
        pensionIncome: ForeignPensionIncome,
        version: String = "2.0",
        scenario: String? = null
    ): Result<String> {
	
        // The NINO goes through PathSegments.cleanId.
        val url = "${apiBaseUrl()}individuals/pensions-income/${PathSegments.cleanId(nino)}/$taxYear"
        // Returns the correlation id on success.
        return uploadStruct(url, pensionIncome.dataStruct, version, scenario)
    }

    /**
     * Removes the pension income for the year.
     */
    suspend fun removePensionIncome(
        nino: String,
        taxYear: String,
        version: String = "2.0",
        scenario: String? = null
    ): Result<String> {
        // Same URL as updatePensionIncome, but no payload is passed to sendDelete.
        val url = "${apiBaseUrl()}individuals/pensions-income/${PathSegments.cleanId(nino)}/$taxYear"
        // A DELETE returning the correlation id.
        return sendDelete(url, version, scenario)
    }
	

  // Foreign Income
  suspend fun fetchIncomeRecord(
    nino: String,
    taxYear: String,
    testScenario: String? = null
  ): Result<ForeignIncomeStruct?> {
    // This local baseUrl shadows the property, though both resolve to baseUrl2.
    val baseUrl = getBaseUrl()

    // The NINO goes through PathSegments.instance.encodePathSegment.
    val safeNino = PathSegments.instance.encodePathSegment(nino)
    val path = "${baseUrl}individuals/foreign-income/$safeNino/$taxYear"
    // The version is fixed at 2.0.
    val version = "2.0"
    return when (
      val result: ApiResult = fetchResult(
        path, "ForeignIncome", version, testScenario)
    ) {
      is ApiResult.Failure -> Result.failure(result.error)
      // NotAuthorized and NotFound are singletons, so they are matched without is.
      ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
      // A 404 gives a successful null.
      ApiResult.NotFound -> Result.success(null)
      is ApiResult.Success -> Result.success(
        ForeignIncomeStruct(result.dataStruct)
      )
    }
  }

  /**
   * PUTs the foreign income struct to the fetch URL.
   */
  suspend fun updateForeignIncome(
    nino: String,
    taxYear: String,
    foreignIncome: ForeignIncomeStruct,
    version: String = "2.0",
    testScenario: String? = null
  ): Result<String> {
    val baseUrl = getBaseUrl()
    val safeNino = PathSegments.instance.encodePathSegment(nino)
    val path = "${baseUrl}individuals/foreign-income/$safeNino/$taxYear"
    // Returns the correlation id.
    return uploadStruct(path, foreignIncome.struct, version, testScenario)
  }

  /**
   * Removes the foreign income for the year.
   */
  suspend fun deleteForeignIncome(
    nino: String,
    taxYear: String,
    version: String = "2.0",
    testScenario: String? = null
  ): Result<String> {
    val baseUrl = getBaseUrl()
    val safeNino = PathSegments.instance.encodePathSegment(nino)
    val path = "${baseUrl}individuals/foreign-income/$safeNino/$taxYear"
    // A DELETE returning the correlation id.
    return sendDelete(path, version, testScenario)
  }


  // Pension charges
  suspend fun getPensionCharges(
    nino: String,
    taxYear: String,
    testScenario: String? = null
  ): Result<ChargeSet?> {
    // The local baseUrl shadows the property and has the same value.
    val baseUrl = getBaseUrl()
    val safeNino = PathSegments.instance.encodePathSegment(nino)
    val path = "${baseUrl}individuals/charges/pensions/$safeNino/$taxYear"
    // Pension charges use version 3.0.
    val version = "3.0"
    return when (
      val result: ApiResult = fetchResult(
        path, "PensionCharges", version, testScenario)
    ) {
      is ApiResult.Failure -> Result.failure(result.error)
      // 401 becomes a failure and 404 a successful null.
      ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
      ApiResult.NotFound -> Result.success(null)
      is ApiResult.Success -> Result.success(
        ChargeSet(result.dataStruct)
      )
    }
  }

  /**
   * PUTs the charge set to the fetch URL.
   */
  suspend fun updatePensionCharges(
    nino: String,
    taxYear: String,
    charges: ChargeSet,
    version: String = "3.0",
    testScenario: String? = null
  ): Result<String> {
    val baseUrl = getBaseUrl()
    val safeNino = PathSegments.instance.encodePathSegment(nino)
    val path = "${baseUrl}individuals/charges/pensions/$safeNino/$taxYear"
    // Returns the correlation id.
    return uploadStruct(path, charges.struct, version, testScenario)
  }

  /**
   * Removes the pension charges for the year.
   */
  suspend fun deletePensionCharges(
    nino: String,
    taxYear: String,
    version: String = "3.0",
    testScenario: String? = null
  ): Result<String> {
    val baseUrl = getBaseUrl()
    val safeNino = PathSegments.instance.encodePathSegment(nino)
    val path = "${baseUrl}individuals/charges/pensions/$safeNino/$taxYear"
    // A DELETE returning the correlation id.
    return sendDelete(path, version, testScenario)
  }

    // region Pensions

    suspend fun getPensionReliefs(
        nino: String,
        taxYear: String,
        testScenario: String?
    ): Result<ReliefsSection?> {
        // Only nino goes through the segment encoder. taxYear is appended as given, so it
        // must already be path-safe.
        val path = (baseUrl + "individuals/reliefs/pensions/" + HmrcValidation.UrlSegmentEncoder.encodeSegment(nino) + "/" + taxYear)
        // The struct name that fetchResult hands to DataStructSerializer.
        val struct = "PensionReliefs"
        // Pension reliefs use version 3.0.
        val apiVersion = "3.0"

        // fetchResult throws if the GET itself fails, and nothing here catches that.
        val result = fetchResult(path,struct,apiVersion,testScenario)
        return when (result) {
            is ApiResult.Success ->{
                // Success wraps the decoded struct.
                Result.success(ReliefsSection(result.dataStruct))
            }

            is ApiResult.NotFound ->{
                // A 404 gives a successful null.
                Result.success(null)
            }

            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure ->{
               // Other errors keep their exception.
               Result.failure(result.error)
            }
        }

    }

    /**
     * PUTs the reliefs struct to the fetch URL.
     */
    suspend fun postPensionRelief(
        nino: String,
        taxYear: String,
        reliefs: ReliefsSection,
        apiVersion: String = "3.0",
        testScenario: String? = null
    ): Result<String> {
        // Only the NINO goes through UrlSegmentEncoder.
        val path = (baseUrl + "individuals/reliefs/pensions/" + HmrcValidation.UrlSegmentEncoder.encodeSegment(nino) + "/" + taxYear)
        // Returns the correlation id.
        return uploadStruct(path, reliefs.struct, apiVersion, testScenario)
    }

    // endregion

    // region Charitable Giving

    /**
     * Deletes the pension reliefs for the given tax year; no body is sent.
     */
    suspend fun deletePensionReliefs(
        nino: String,
        taxYear: String,
        apiVersion: String = "3.0",
        testScenario: String? = null
    ): Result<String> {
        // The same URL as getPensionReliefs.
        val url = "${baseUrl}individuals/reliefs/pensions/${HmrcValidation.UrlSegmentEncoder.encodeSegment(nino)}/${taxYear}"
        // No body is sent. Only the path, version and optional test scenario go with the
        // request.
        return sendDelete(url, apiVersion, testScenario)
    }

    /**
     * Fetch charitable giving data for a specific tax year.
     */
    suspend fun getCharitableGiving(
        nino: String,
        taxYear: String,
        testScenario: String?
    ): Result<CharitableGivingStruct?> {
        // Only the NINO is encoded; taxYear is appended as given.
        val path = (baseUrl + "individuals/reliefs/charitable-giving/" + HmrcValidation.UrlSegmentEncoder.encodeSegment(nino) + "/" + taxYear)
        // The struct name that fetchResult hands to DataStructSerializer.
        val struct = "CharitableGiving"
        val apiVersion = "3.0"

        // Version 3.0, as for the other reliefs.
        val result = fetchResult(path,struct,apiVersion,testScenario)
        return when (result) {
            is ApiResult.Success ->{
                // Success wraps the decoded struct.
                Result.success(CharitableGivingStruct(result.dataStruct))
            }

            is ApiResult.NotFound ->{
                // A 404 gives a successful null.
                Result.success(null)
            }

            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(result.error)
        }

    }

    /**
     * Record charitable giving for the given tax year.
     */
    suspend fun postCharitableGiving(
        nino: String,
        taxYear: String,
        data: CharitableGivingStruct,
        apiVersion: String = "3.0",
        testScenario: String? = null
    ): Result<String> {
        // The same URL as getCharitableGiving.
        val url =  baseUrl + "individuals/reliefs/charitable-giving/" + HmrcValidation.UrlSegmentEncoder.encodeSegment(nino) + "/" + taxYear
        // PUTs the struct and returns the correlation id.
        return uploadStruct(url, data.struct, apiVersion, testScenario)
    }

    /**
     * Deletes the charitable giving for the given tax year; no body is sent.
     */
    suspend fun deleteCharitableGiving(
        nino: String,
        taxYear: String,
        apiVersion: String = "3.0",
        testScenario: String? = null
    ): Result<String> {
        // The same URL as getCharitableGiving.
        val url = "${baseUrl}individuals/reliefs/charitable-giving/${HmrcValidation.UrlSegmentEncoder.encodeSegment(nino)}/${taxYear}"
        // A DELETE returning the correlation id.
        return sendDelete(url, apiVersion, testScenario)
    }

    // endregion

    suspend fun getHighIncomeChildBenefit(taxableEntityId: String, taxYear: String, testScenario: String?): Result<HighIncomeChildBenefit?> {
        // The taxable entity id goes through PathSegments.UrlSegmentEncoder.
        val url = "${getBaseUrl()}individuals/charges/" +
            "high-income-child-benefit/${PathSegments.UrlSegmentEncoder.encodeSegment(taxableEntityId)}/$taxYear"

        // Version 3.0 is fixed for this read, and the result wraps result.data.
        return when (val result = fetchResult(url, "HighIncomeChildBenefit", "3.0", testScenario)) {
            is ApiResult.Success -> Result.success(HighIncomeChildBenefit(result.data))
            // No charges recorded for this year
            is ApiResult.NotFound -> Result.success(null)
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(result.error)
        }
    }

    /**
     * PUTs the benefit charge struct to the fetch URL.
     */
    suspend fun postHighIncomeChildBenefit(
        taxableEntityId: String,
        taxYear: String,
        body: HighIncomeChildBenefit,
        version: String = "3.0",
        testScenario: String? = null
    ): Result<String> {
        val url = "${getBaseUrl()}individuals/charges/" +
            "high-income-child-benefit/${PathSegments.UrlSegmentEncoder.encodeSegment(taxableEntityId)}/$taxYear"

        // Returns the correlation id.
        return uploadStruct(url, body.dataStruct, version, testScenario)
    }

    // Calls sendDelete with no body and returns the raw response text as a String rather than a
    // parsed HighIncomeChildBenefit.
    suspend fun deleteHighIncomeChildBenefit(
        taxableEntityId: String,
        taxYear: String,
        version: String = "3.0",
        testScenario: String? = null
    ): Result<String> {
        // The same URL as getHighIncomeChildBenefit.
        val url = "${getBaseUrl()}individuals/charges/" +
            "high-income-child-benefit/${PathSegments.UrlSegmentEncoder.encodeSegment(taxableEntityId)}/$taxYear"

        // The result is the correlation id or the fixed fallback text.
        return sendDelete(url, version, testScenario)
    }

    // -------------------------------------------------------------------------
    // Winter Fuel Payment
    // -------------------------------------------------------------------------

    suspend fun getWinterFuelPayment(taxableEntityId: String, taxYear: String, testScenario: String?): Result<FormResult?> {
        // The taxable entity id goes through PathSegments.UrlSegmentEncoder.
        val url = "${getBaseUrl()}individuals/charges/" +
            "winter-fuel-payment/${PathSegments.UrlSegmentEncoder.encodeSegment(taxableEntityId)}/$taxYear"

        // Version 3.0 is fixed for this read, and the result wraps result.data.
        return when (val result = fetchResult(url, "WinterFuelPaymentCharges", "3.0", testScenario)) {
            is ApiResult.Success -> Result.success(FormResult(result.data))
            // No charges recorded for this year
            is ApiResult.NotFound -> Result.success(null)
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(result.error)
        }
    }

    /**
     * PUTs the form result's struct to the fetch URL.
     */
    suspend fun postWinterFuelPayment(
        taxableEntityId: String,
        taxYear: String,
        body: FormResult,
        version: String = "3.0",
        testScenario: String? = null
    ): Result<String> {
        val url = "${getBaseUrl()}individuals/charges/" +
            "winter-fuel-payment/${PathSegments.UrlSegmentEncoder.encodeSegment(taxableEntityId)}/$taxYear"

        // Returns the correlation id.
        return uploadStruct(url, body.dataStruct, version, testScenario)
    }

    /**
     * Removes the winter fuel charge for the year.
     */
    suspend fun deleteWinterFuelPayment(
        taxableEntityId: String,
        taxYear: String,
        version: String = "3.0",
        testScenario: String? = null
    ): Result<String> {
        val url = "${getBaseUrl()}individuals/charges/" +
            "winter-fuel-payment/${PathSegments.UrlSegmentEncoder.encodeSegment(taxableEntityId)}/$taxYear"

        // A DELETE returning the correlation id.
        return sendDelete(url, version, testScenario)
    }

  // Savings-income calls: the UK accounts ids, the UK account annual summary and the other savings section.
    var privateKeyPem: String = ""

    /**
     * Reads the UK savings account ids for a NINO, with an empty list for 404.
     */
    suspend fun fetchSavingsIds(
        nino: String,
        testScenario: String? = null
    ): Result<UKSavingsIds> {
        // Only the NINO is stripped.
        val ninoClean = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url =
            getBaseUrl() + "individuals/savings-income/uk-accounts/" + ninoClean
        // A failed GET is mapped and returned before any status is read.
        val response = sendGet(url, "2.0", testScenario)
            .getOrElse { return processResult(Result.failure(it)) }
        // The try turns decode errors and the thrown status error into a failed Result.
        return processResult(try {
            if (response.status.isSuccess()) {
                val body = response.bodyAsText()
                Result.success(json.decodeFromString<UKSavingsIds>(body))
            } else if (response.status == HttpStatusCode.NotFound) {
                // A 404 gives an empty id list.
                Result.success(UKSavingsIds(emptyList()))
            } else {
                val responseText = response.bodyAsText()
                throw Exception("$url:\n${response.status}\n${responseText}")
            }
        } catch (e: Throwable) {
            Result.failure(e)
        })
    }
    /**
     * Reads one account's annual summary, with a default summary for 404.
     */
    suspend fun fetchAnnualSummary(
        nino: String,
        taxYear: String,
        savingsAccountId: String,
        testScenario: String? = null
    ): Result<UKSavingsAccountAnnualSummary> {
        // Only the NINO is stripped; taxYear and savingsAccountId go in as given.
        val ninoClean = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url =
            getBaseUrl() + "individuals/savings-income/uk-accounts/" + ninoClean + "/" + taxYear + "/" + savingsAccountId
        // A failed GET is mapped and returned.
        val response = sendGet(url, "2.0", testScenario)
            .getOrElse { return processResult(Result.failure(it)) }
        return processResult(try {
            if (response.status.isSuccess()) {
                val body = response.bodyAsText()
                Result.success(json.decodeFromString<UKSavingsAccountAnnualSummary>(body))
            } else if (response.status == HttpStatusCode.NotFound) {
                // A 404 gives a default summary object rather than null.
                Result.success(UKSavingsAccountAnnualSummary())
            } else {
                val responseText = response.bodyAsText()
                throw Exception("$url:\n${response.status}\n$responseText")
            }
        } catch (e: Throwable) {
            Result.failure(e)
        })
    }
    /**
     * Reads the other savings section as a nullable struct.
     */
    suspend fun fetchOtherSavings(
        nino: String,
        taxYear: String,
        testScenario: String? = null
    ): Result<SavingsSection?> {
        // Only the NINO is stripped.
        val ninoClean = HmrcValidation.instance.stripNonAlphanumeric(nino)
        val url =
            getBaseUrl() + "individuals/savings-income/other/" + ninoClean + "/" + taxYear
        // A 404 gives a successful null, while 401 and other errors give failures.
        return when(val result = fetchResult(
            url,
            "OtherSavings",
            "2.0",
            testScenario
        )) {
            is ApiResult.Failure -> Result.failure(result.error)

            is ApiResult.NotFound -> Result.success(null)
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Success -> Result.success(SavingsSection(result.dataStruct))
        }
    }

  // The calls that add or rename a UK savings account, submit annual savings summaries and
  // other income, and fetch other income or VAT information.
    suspend fun updateAccountName(
        nino: String,
        pair: Pair<String, String>,
        version: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        // The pair is (accountId, accountName).
        val (accountId, accountName) = pair
        // The body is {"accountName": name} in both branches.
        val body = buildJsonObject {
            put("accountName", accountName)
        }
        // Encoded with the configured Json.
        val bodyString = json.encodeToString(JsonObject.serializer(), body)

        // An empty accountId POSTs to the accounts collection to add the account and returns the
        // raw body. Otherwise the name is PUT to the account's account-name path and the result is
        // an empty string.
        return if (accountId.isEmpty()) {
            // getting the url
            val url = getBaseUrl() + "individuals/savings-income/uk-accounts/" + HmrcValidation.instance.stripNonAlphanumeric(
                nino
            )
            // No account id yet: send the request that adds the account.
            val putResult = sendWithClient(url, bodyString, version, testScenario)
            // Return the raw response body.
            putResult.mapCatching { it.bodyText }
        } else {
            // getting the url
            val url = getBaseUrl() + "individuals/savings-income/uk-accounts/" + HmrcValidation.instance.stripNonAlphanumeric(
                nino
            ) + "/account-name/" + accountId
            // Rename the existing account.
            val putResult = putWithCorrelation(url, bodyString, version, testScenario)
            // Only success or failure matters here; the response body is dropped.
            putResult.mapCatching { "" }
        }
    }
    /**
     * PUTs one account's annual summary for a tax year.
     */
    suspend fun submitAnnualSummary(
        nino: String,
        taxYear: String,
        accountChange: AccountChange,
        version: String = "2.0",
        testScenario: String? = null
    ): Result<String> {
        // The account id comes from accountChange and goes into the path unchanged.
        val url = getBaseUrl() + "individuals/savings-income/uk-accounts/" + HmrcValidation.instance.stripNonAlphanumeric(nino) + "/" + taxYear + "/" + accountChange.getSavingsAccountId()
        val summary = accountChange.getSummary()
        // Encoded with the configured Json.
        val summaryString = json.encodeToString(UKSavingsAccountAnnualSummary.serializer(), summary)
        val summaryResult = putWithCorrelation(url, summaryString, version, testScenario)
        // Returns the correlation id on success.
        return summaryResult
    }
    /**
     * PUTs the other savings struct to the same URL that fetchOtherSavings reads.
     */
    suspend fun submitOtherIncome(nino: String, taxYear: String, savingsSection: SavingsSection, version: String = "2.0", testScenario: String? = null): Result<String> {
        val url = getBaseUrl() + "individuals/savings-income/other/" + HmrcValidation.instance.stripNonAlphanumeric(nino) + "/" + taxYear
        // Returns the correlation id.
        return uploadStruct(url, savingsSection.getDataStruct(), version, testScenario)
    }
    /**
     * GETs the same URL as fetchOtherSavings but returns the raw body text.
     */
    suspend fun getOtherIncome(nino: String, taxYear: String, version: String = "2.0", testScenario: String? = null): Result<String> {
        val url = getBaseUrl() + "individuals/savings-income/other/" + HmrcValidation.instance.stripNonAlphanumeric(nino) + "/" + taxYear
        // getRequest fails on any non-success status, 404 included.
        return getRequest(url, version, testScenario)
    }

    /**
     * Reads the VAT information for a VRN as a raw response.
     */
    suspend fun getVatInformation(
        vrn: String,
        version: String = "1.0",
        testScenario: String? = null
    ): Result<HttpResponse> {
        // Waits up to 10 seconds for the signed-in client before sending.
        awaitHttpClient().onFailure {
            return Result.failure(it)
        }
        // Only the digits of the VRN go into the path.
        val url = getBaseUrl() + "organisations/vat/${HmrcValidation.instance.stripNonDigits(vrn)}/information"

        // The status is not checked here.
        return sendGet(url, version, testScenario)
    }

    private var correlationId: String? = null
    private var requestId: String? = null

    /**
     * Reads the VAT obligations between two dates, sorted.
     */
    suspend fun getVatObligations(
        vrn: String,
        from: String,
        to: String,
        accept: String = "1.0",
        testScenario: String? = null
    ): Result<VatObligations> {
        // The dates go into the query as from and to, form-encoded.
        val params = Parameters.build {
            append("from", from)
            append("to", to)
        }.formUrlEncode()
        // Only the digits of the VRN go into the path.
        val uri = "${getBaseUrl()}organisations/vat/${HmrcValidation.stripNonDigits(vrn)}/obligations?$params"
        return sendGet(uri, accept, testScenario).mapCatching { response ->
            if (response.status.isSuccess()) {
                val responseText = response.bodyAsText()
                // The obligations are sorted with ObligationDateComparator before being rewrapped.
                val obligation = json.decodeFromString(VatObligations.serializer(), responseText).obligations
                    .sortedWith(ObligationDateComparator())
                VatObligations(obligation)
            } else if (response.status == HttpStatusCode.NotFound) {
                // A 404 gives an empty obligation list.
                VatObligations(emptyList())
            } else {
                val errorString = response.bodyAsText()
                throw Exception("$uri:\n${response.status}\n$errorString")
            }
        }.handleResult()
    }

    /**
     * POSTs a VAT return.
     */
    suspend fun submitVatReturn(
        vrn: String,
        vatReturn: VatReturn,
        accept: String = "1.0",
        testScenario: String? = null
    ): Result<PostResult> {
        // Only the digits of the VRN go into the path.
        val uri = "${getBaseUrl()}organisations/vat/${HmrcValidation.stripNonDigits(vrn)}/returns"
        // Encoded with the default Json, not the configured one.
        val body = Json.encodeToString(VatReturn.serializer(), vatReturn)

        return sendWithClient(uri, body, accept, testScenario)
    }

    /**
     * Reads one submitted VAT return by period key.
     */
    suspend fun getVatReturn(
        vrn: String,
        periodKey: String,
        accept: String = "1.0",
        testScenario: String? = null
    ): Result<VatReturn> {
        // periodKey is inserted without encoding.
        val url =
            "${getBaseUrl()}organisations/vat/${HmrcValidation.stripNonDigits(vrn)}/returns/$periodKey"
        return sendGet(url, accept, testScenario).mapCatching { response ->
            if (response.status.isSuccess()) {
                val vatReturnTxt = response.bodyAsText()
                val vatReturn =
                    json.decodeFromString(VatReturn.serializer(), vatReturnTxt)
                // Tags the return with the bracketed URL and the test scenario (empty when null)
                // followed by "!HMRC".
                vatReturn.sourceMapping = Pair("[$url]", "${testScenario ?: ""}!HMRC")
                // Unlike the tag that fetchResult builds, this one keeps testScenario outside test
                // mode as well: "X" gives "X!HMRC" whatever the mode.
                vatReturn
            } else {
                val errorString = response.bodyAsText()
                throw Exception("$url:\n${response.status}\n$errorString")
            }
        }.handleResult()
    }

    /**
     * Reads the financial details for one penalty charge.
     */
    suspend fun getFinancialDetails(
        vrn: String,
        penalty: VatPenalties.LatePaymentPenalty.VatPenaltyDetail,
        apiVersion: String = "1.0",
        testScenario: String? = null,
    ): Result<VatFinancialDetails> {
        // The path ends in the penalty's charge reference, inserted unchanged.
        val url = "${getBaseUrl()}organisations/vat/${HmrcValidation.stripNonDigits(vrn)}/financial-details/${penalty.penaltyChargeReference}"
        // A failed request result is passed through unchanged
        val result = sendGet(url, apiVersion, testScenario).mapCatching { response ->
            val text = if (response.status.isSuccess()) {
                response.bodyAsText()
            } else {
                throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
            }

            // Decoded only after a success status.
            json.decodeFromString<VatFinancialDetails>(text)
        }
        // The Result goes through ResultHandler.handle rather than mapFailure.
        return ResultHandler.handle(result)
    }

    /**
     * Reads the VAT payments between two dates, sorted.
     */
    suspend fun getVatPayments(
        vrn: String,
        startDate: String,
        finishDate: String,
        apiVersion: String = "1.0",
        testScenario: String? = null,
    ): Result<VatPayments> {
        // The dates are sent as from and to.
        val params = ParametersBuilder().apply {
            append("from", startDate)
            append("to", finishDate)
        }.build()

        // Only the digits of vrn go into the path, and the from and to dates are form-URL-encoded.
        val url = "${getBaseUrl()}organisations/vat/${HmrcValidation.stripNonDigits(vrn)}/payments?${params.formUrlEncode()}"
        // A 404 gives an empty list, while other error statuses throw inside mapCatching.
        val result = sendGet(url, apiVersion, testScenario).mapCatching { response ->
            when {
                response.status.isSuccess() -> {
                    val text = response.bodyAsText()
                    // Sorted with PaymentDateComparator before being rewrapped.
                    val payments = json.decodeFromString<VatPayments>(text).payments.sortedWith(PaymentDateComparator())
                    VatPayments(payments)
                }

                response.status == HttpStatusCode.NotFound -> VatPayments(emptyList())
                else -> throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
            }
        }
        // Mapped through ResultHandler.handle.
        return ResultHandler.handle(result)
    }

    //#region Vat Liabilities/Penalties methods
    suspend fun getVatLiabilities(
        vrn: String,
        fromDate: String,
        toDate: String,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): Result<VatLiabilities> {
        // The dates are sent as from and to.
        val params = ParametersBuilder().apply {
            append("from", fromDate)
            append("to", toDate)
        }.build()

        // The VRN goes through UrlHelper.encode here instead of stripNonDigits.
        val url = "${baseUrl}organisations/vat/${UrlHelper.encode(vrn)}/liabilities?${params.formUrlEncode()}"
        return sendGet(url, apiVersion, testScenario).mapCatching { response ->
            when {
                response.status.isSuccess() -> json.decodeFromString<VatLiabilities>(response.bodyAsText()).let {
                    // The liabilities are sorted by their due value.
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
    /**
     * Reads the VAT penalties; a 404 gives a default VatPenalties.
     */
    suspend fun getVatPenalties(
        vrn: String,
        apiVersion: String = "1.0",
        testScenario: String? = null
    ): Result<VatPenalties> {
        // The VRN goes through UrlHelper.encode.
        val url = "${baseUrl}organisations/vat/${UrlHelper.encode(vrn)}/penalties"
        return sendGet(url, apiVersion, testScenario).mapCatching { response ->
            if (response.status.isSuccess()) {
                // Success decodes the body.
                json.decodeFromString<VatPenalties>(response.bodyAsText())
            } else {
                if(response.status == HttpStatusCode.NotFound) {
                    //a 404 here is fine - it means there are no penalties to report
                    VatPenalties()
                }
                else {
                    // Any status other than success or 404 becomes a failure with the URL, status
                    // and body.
                    throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
                }
            }
        }.handleFailure()
    }
    //#endregion
    private fun HttpRequestBuilder.addGovHeaders() {
        // Every request sent through the four helpers carries these fraud-prevention headers.
        header("Gov-Client-Connection-Method", "DESKTOP_APP_DIRECT")
        // The default zone's offset at this instant, in milliseconds, so daylight saving is
        // included.
        val currentTimezoneOffset = TimeZone.getDefault().getOffset(Instant.now().toEpochMilli())
        // Convert milliseconds to hours and format it as ±HH:00
        val millisInHour = 60 * 60 * 1000  // Milliseconds in an hour
        // The offset is rounded to whole hours: 3600000 gives 1 and -18000000 gives -5. A
        // half-hour zone such as 19800000 gives 5.5, which rounds to 6.
        val rounded = (currentTimezoneOffset / millisInHour.toFloat()).roundToInt()
        // "%+03d" always prints a sign and at least two digits: 1 gives "UTC+01:00" and -5 gives
        // "UTC-05:00".
        val formattedOffset = String.format("UTC%+03d:00", rounded)  // ±HH:00

        header("Gov-Client-Timezone", formattedOffset)
        header("Gov-Client-User-Agent", deviceInfo.query)
        header("Gov-Client-Device-ID", accountManager.getDeviceUuid())
        header("Gov-Client-Local-IPs-Timestamp", deviceInfo.timestamp())
        header("Gov-Client-Local-IPs", deviceInfo.joinIpAddresses())
        header("Gov-Client-MAC-Addresses", deviceInfo.joinMacAddresses())
        header("Gov-Client-Screens", deviceInfo.joinDisplays())
        header("Gov-Client-Window-Size", accountManager.getWindowQuery())
        header("Gov-Client-User-IDs", deviceInfo.osUserParam())
        header("Gov-Vendor-Version", deviceInfo.productQuery())
        header("Gov-Vendor-Product-Name", deviceInfo.productKeyParam())
        header("Gov-Vendor-License-IDs", accountManager.appId)
        // The multi-factor header is sent only when there is something to report.
        if(deviceInfo.extraInfo.isNotBlank()) {
            header( "Gov-Client-Multi-Factor", deviceInfo.extraInfo )
        }
    }

    /**
     * Set by updateTokens, and handed to configureLoginClient as the client key.
     */
    private var label: String = ""

    // The decrypted tokens, handed to the client configuration
    private var decryptedAccessToken: String? = null
    private var decryptedRefreshToken: String? = null

    // Tokens as last supplied to updateTokens
    internal var accessToken: String = ""
    internal var refreshToken: String = ""

    // Access token obtained with the client_credentials grant
    internal var appAccessToken: String? = null

    // Reference to the app-only client
    private var appClient: HttpClient? = null

    // Last known test mode configuration
    private var initialized: Boolean? = null

    /**
     * Sets up an app-restricted client using client_credentials grant type.
     */
    suspend fun setupAppRestrictedClient(): kotlin.Result<Unit> {
        // Fetches a client-credentials token and builds the app-only client around it. A previous
        // app client is closed first, so a failure leaves no app client at all.
        Log.info("Setting up App only HMRC client")
        // Close existing app-only client
        appClient?.close()
        // Cleared before the token request, so getAppClient cannot reuse a closed client.
        appClient = null

        // The token client carries no auth plugin and is closed by use when the block ends.
        return try {
            // Create a temporary client to get the token
            HttpClient(CIO).use { tokenClient ->
                // Get app-level token using client credentials
                val response = tokenClient.post("${getBaseUrl()}oauth/token") {
                    // The token request is form-encoded with the client id and the secret for the
                    // current mode.
                    setBody(
                        FormDataContent(
                            Parameters.build {
                                append("grant_type", "client_credentials")
                                append("client_id", clientId)
                                append("client_secret", clientSecret)
                            },
                        ),
                    )
                }

                // return@use leaves the block with a failed Result while still closing the token
                // client.
                if (!response.status.isSuccess()) {
                    return@use kotlin.Result.failure<Unit>(
                        Exception("Failed to obtain app-restricted token: ${response.status}"),
                    )
                }

                val responseText = response.bodyAsText()

                // Stored before the client is built, because loadStoredTokens reads appAccessToken
                // when the app client first needs a token.
                appAccessToken = json.decodeFromString<HmrcTokenResponse>(responseText).accessToken
                // Records the mode that this token was issued for, which getAppClient compares
                // later.
                initialized = isTestMode()

                // Create a new client with the app-level token
                Log.info("Setting up HMRC app-only client with client credentials token")

                // The new client takes its bearer token from appAccessToken.
                createAppOnlyClient()
                kotlin.Result.success(Unit)
            }
        } catch (e: Exception) {
            // A cancellation is rethrown so that the coroutine stops rather than reporting a
            // failure.
            if (e is CancellationException) throw e
            Log.error("Error setting up app-restricted client", e)
            kotlin.Result.failure(e)
        }
    }

    /**
     * Builds the app-only client with the timeouts, bearer auth on appAccessToken and body
     * logging.
     */
    private fun createAppOnlyClient() {
        appClient = HttpClient(CIO) {
            configureClient(this)
        }
    }

    /**
     * Reuses the app client only while the test mode matches the mode it was built for.
     * initialized starts as null, so the first call always fetches a token.
     */
    private suspend fun getAppClient(): kotlin.Result<HttpClient> {
        if (appClient != null && initialized == isTestMode()) {
            return kotlin.Result.success(appClient!!)
        }

        // A fetch failure is returned as it is; on success setupAppRestrictedClient has set
        // appClient, so the !! holds.
        return setupAppRestrictedClient().map {
            appClient!!
        }
    }

    /**
     * Installs new tokens for the signed-in client, rebuilding it only when they differ from the
     * last stored pair.
     */
    fun updateTokens(
        baseUrl: String,
        refreshToken: String,
        accessToken: String,
        label: String = "",
    ): kotlin.Result<Unit> {
        // Written, but the getter of baseUrl returns baseUrl2, so requests keep going to the host
        // that baseUrl2 picks.
        this.baseUrl = baseUrl
        this.label = label
        // Returns early only when a client exists and both raw tokens equal the stored non-empty
        // pair; otherwise the client is rebuilt.
        if (createClient() != null &&
            accessToken == this.accessToken &&
            refreshToken == this.refreshToken &&
            this.accessToken.isNotEmpty()
        ) {
            Log.info("No change to HMRC client since tokens are unchanged")
            return kotlin.Result.success(Unit)
        }
        // The old client is closed before the new one replaces it in clientState.
        createClient()?.close()

        // The decrypted values are what the bearer plugin sends.
        val decryptedRefresh = tokenProvider.decryptToken(refreshToken)
        val decryptedAccess = tokenProvider.decryptToken(accessToken)

        Log.info("Setting up HMRC client with new tokens")

        // The client configuration gets the decrypted tokens; the stored ones are kept only for the
        // equality check above.
        this.decryptedRefreshToken = decryptedRefresh
        this.decryptedAccessToken = decryptedAccess
        // The raw values are stored for the equality check on the next call.
        this.refreshToken = refreshToken
        this.accessToken = accessToken

        // Recreate client with new tokens
        rebuildClient(baseUrl)

        // Always succeeds; decryptToken's result is not checked here.
        return kotlin.Result.success(Unit)
    }

    /**
     * Rebuilds the client from the stored tokens.
     */
    private fun rebuildClient(baseUrl: String) {
        // The tokens are boxed in Ref cells that are shared by loadTokens and the refresher, so a
        // value written into a cell is seen by both.
        val accessTokenRef = Ref.ObjectRef<String?>()
        accessTokenRef.element = decryptedAccessToken
        val refreshTokenRef = Ref.ObjectRef<String?>()
        refreshTokenRef.element = decryptedRefreshToken
        // Setting the client wakes any awaitHttpClient caller.
        setClient(
            HttpClient(CIO) {
                configureLoginClient(
                    this,
                    accessTokenRef,
                    refreshTokenRef,
                    label,
                )
            },
        )
    }

  /**
   * Opens the authorisation URL in a browser, waits for the redirect with the code, then exchanges
   * the code for tokens.
   */
  suspend fun getAuthorization(activeAccount: ActiveAccount, description: String): Result<Unit> {
    return try {
      // description carries the URL that is opened, and it is logged here.
      Log.i("Opening authorization URL: $description")

      // Without a desktop, or one that cannot browse, the wait below still runs, so a manually
      // opened URL can complete the flow.
      if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Log.w("Desktop not supported. Please open this URL manually: $description")
      } else {
        // browse blocks, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
          Desktop.getDesktop().browse(URI(description))
        }
      }

      // Wait for the browser redirect to deliver the code, for at most 30 minutes
      val code = withTimeout(30.minutes) {
        // Port 55101 must match the redirect_uri in buildAuthorizationUrl and in exchangeAuthCode,
        // or the redirect never reaches this listener.
        errorMapper.awaitRedirect(
          redirectPort = 55101,
          successHtml = listOf(
            "Valid Grant",
            "Permission Granted. The Application will now check that it has access",
            "Please close this window and return to the application."
          )
        )
      }

      // The code itself is not logged.
      Log.i("Received authorization code")

      // Swap the code for the access token
      exchangeAuthCode(activeAccount, code)
    } catch (e: CancellationException) {
      // The 30-minute timeout throws TimeoutCancellationException, a CancellationException, so it
      // lands in this catch and is rethrown rather than returned as a failure.
      Log.i("HMRC getAuthorization was cancelled, maybe restarted?")
      throw e
    } catch (e: Exception) {
      // Any other exception becomes a failed Result.
      Log.e("HMRC Authorization failed: ${e.message}")
      Result.failure(e)
    } finally {
      // Always release, even if the user cancels or the timeout hits
      errorMapper.release()
    }
  }
  
  /**
   * Builds the authorize URL from the account's scopes and the fixed local redirect.
   */
  fun buildAuthorizationUrl(activeAccount: ActiveAccount) = buildString {
    // The scopes are joined by single spaces into one scope value.
    val requestedScopes = scopesFor(activeAccount).joinToString(" ") { scope ->
      oauthScopesOf(scope)
    }

    // access_type offline asks for a refresh token along with the access token.
    val parameters = Parameters.build {
      append("client_id", clientId)
      append("response_type", "code")
      append("scope", requestedScopes)
      append("redirect_uri", "http://localhost:55101/auth-redirect")
      append("access_type", "offline")
    }

    // baseUrl reads baseUrl2, so the authorize URL follows the same host as the API calls.
    append(baseUrl)
    append("oauth/authorize?")
    // The parameters are form-encoded after "oauth/authorize?".
    append(parameters.formUrlEncode())
  }

    // Trades an authorisation code for access and refresh tokens and stores them.
    private suspend fun exchangeAuthCode(account: ActiveAccount, code: String): Result<Unit> {
        // Posts through the signed-in client, so updateTokens must already have installed one.
        val client = createClient() ?: return Result.failure(
            Exception("No HTTP client available")
        )

        // The token request takes a limiter slot like any API call.
        val timestamp = reserveSlot()
        // The code and redirect_uri must be the ones used in the authorize request.
        val response = client.post("${getBaseUrl()}oauth/token") {
            setBody(
                FormDataContent(
                    Parameters.build {
                        append("grant_type", "authorization_code")
                        append("code", code)
                        append("redirect_uri", "http://localhost:55101/auth-redirect")
                        append("client_id", clientId)
                        append("client_secret", clientSecret)
                    }
                )
            )
        }

        // Called whatever the status, so the slot is moved to the completion time in every case
        // where a response arrived.
        shortenDeadline(timestamp)

        try {
            // An error response body will not decode as a token response, which sends the flow to
            // the catch below.
            val tokenResponse = json.decodeFromString<HmrcTokenResponse>(response.bodyAsText())
            // A missing refresh token is stored as empty.
            accessToken = tokenResponse.accessToken
            refreshToken = tokenResponse.refreshToken ?: ""

            // The logger receives the profile name and the encrypted refresh and access tokens.
            logger(account.profile().name, tokenProvider.encryptToken(tokenResponse.refreshToken), tokenProvider.encryptToken(tokenResponse.accessToken))

            // expiresIn is in seconds: 14400 gives 4 hours.
            Log.i(
                "Received token response which expires in ${
                    tokenResponse.expiresIn.toDuration(DurationUnit.SECONDS).inWholeHours
                } hours"
            )

            return Result.success(Unit)
        } catch (e: Exception) {
            // A cancellation is rethrown, while other parse errors become a failed Result.
            if (e is CancellationException) throw e
            Log.e(
                "Error parsing token response ${response.status}: ${e.message}"
            )
            return Result.failure(e)
        }
    }

    // Rate limiting: max 3 requests per second
    // Using synchronized block to ensure thread-safe access
    private val requestTimestamps = CopyOnWriteArrayList<Long>() // Thread-safe list
    
    /**
     * Reserves a rate limit slot atomically. If limit reached, delays until slot available.
     * This ensures only one thread can reserve a slot at a time, preventing race conditions.
     * Returns the timestamp of the reserved slot to shorten the deadline when done.
     */
    private suspend fun reserveSlot(): Long {
        // Loops until a slot is taken, sleeping between tries.
        while (true) {
            // Works out the decision under the list's lock and returns it as one number: positive
            // for a reserved time, negative for a wait, zero for a retry.
            val slotTimestamp = kotlinx.coroutines.runBlocking {
                synchronized(requestTimestamps) {
                    val currentTime = System.currentTimeMillis()
                    // Only entries from the last 1000 ms count against the limit.
                    val cutoffTime = currentTime - 1000 // 1 second ago
                    
                    // Remove expired timestamps
                    requestTimestamps.removeAll { it < cutoffTime }
                    
                    // If we haven't reached limit, reserve a slot
                    if (requestTimestamps.size < 3) {
                        // New entries are always added at the end with the current time, which
                        // keeps the list in time order, so the first entry is the oldest.
                        requestTimestamps.add(currentTime)
                        return@runBlocking currentTime // Slot reserved
                    }
                
                    // At limit - calculate wait time until oldest timestamp expires
                    val oldestTimestamp = requestTimestamps.firstOrNull()
                    if (oldestTimestamp != null) {
                        // With entries 1000, 1300 and 1600 at time 1700, none have expired, so the
                        // wait is 1000 + 1000 - 1700 = 300 ms, returned as -300.
                        val waitTime = (oldestTimestamp + 1000) - currentTime
                        if (waitTime > 0) {
                            return@runBlocking -waitTime // negative = wait time
                        }
                    }
                    return@runBlocking 0L // shouldn't happen, but retry
                }
            }
            
            when {
                // A positive value is the reserved timestamp that shortenDeadline later looks up.
                slotTimestamp > 0 -> {
                    // Slot reserved, return timestamp to shorten deadline when done
                    return slotTimestamp
                }
                // The wait is slept outside the lock, and then the loop tries again.
                slotTimestamp < 0 -> {
                    // Wait time calculated (negative), delay and retry
                    delay(-slotTimestamp)
                }
                else -> {
                    // Should not happen, but avoid infinite loop
                    delay(10)
                }
            }
        }
    }
    
    /**
     * Shortens the deadline for a reserved slot to the completion time.
     * This allows other requests to start as soon as this request completes,
     * improving throughput while still respecting the rate limit.
     */
    private fun shortenDeadline(reservedTimestamp: Long) {
        // The reservation is replaced by the completion time, so the slot counts for one second
        // from when the response arrived.
        synchronized(requestTimestamps) {
            // Remove the reserved timestamp and add completion time
            val index = requestTimestamps.indexOf(reservedTimestamp)
            // If the reservation had already expired and been pruned, nothing is added. With two
            // equal timestamps, indexOf removes the first match.
            if (index >= 0) {
                requestTimestamps.removeAt(index)
                requestTimestamps.add(System.currentTimeMillis())
            }
        }
    }

    /**
     * Refreshes the access token using the provided refresh token.
     * Returns the new token response if successful.
     */
    internal suspend fun refreshToken(currentRefreshToken: String): Result<HmrcTokenResponse> {
        // Exchanges a refresh token for new tokens on a temporary client with no auth plugin.
        return try {
            // Wait for a rate limit slot and get the reserved timestamp
            val reservedTimestamp = reserveSlot()

            // A separate client avoids going through the bearer plugin of the client whose tokens
            // are being refreshed.
            HttpClient(io.ktor.client.engine.cio.CIO).use { client ->
                val response: HttpResponse = client.post("${getBaseUrl()}oauth/token") {
                    // Form-encoded with the current mode's client id and secret.
                    setBody(FormDataContent(Parameters.build {
                        append("grant_type", "refresh_token")
                        append("refresh_token", currentRefreshToken)
                        append("client_id", clientId)
                        append("client_secret", clientSecret)
                    }))

                    headers {
                        // Asks for a plain JSON response.
                        acceptJson(this)
                    }
                }
                
                // Shorten deadline to completion time so other requests can start
                shortenDeadline(reservedTimestamp)

                // A non-success status returns a failure with the status and body, or with fixed
                // text if the body cannot be read.
                if (!response.status.isSuccess()) {
                    val errorBody = try {
                        response.bodyAsText()
                    } catch (e: Exception) {
                        "Unable to read error response body"
                    }
                    Log.e("Token refresh failed with status ${response.status}: $errorBody")
                    return Result.failure(Exception("Failed to refresh token: ${response.status} - $errorBody"))
                }

                // Log the raw response size for debugging (body is only read when debug logging is enabled)
                Log.d { "Raw token response: ${response.bodyAsText().length} chars" }
                
                // Read the response body for parsing
                val responseText = response.bodyAsText()
                
                // Deserialize the JSON response
                val tokenResponse = json.decodeFromString<HmrcTokenResponse>(responseText)
                
                // Only the token length and whether a refresh token came back are logged.
                Log.i("Successfully refreshed token: access token length=${tokenResponse.accessToken.length}, refresh token ${if (tokenResponse.refreshToken != null) "received" else "not received"}")
                Result.success(tokenResponse)
            }
        } catch (e: Exception) {
            // Re-throw cancellation exceptions to properly handle coroutine cancellation
            if (e is kotlinx.coroutines.CancellationException) {
                // A cancellation is rethrown before any logging.
                throw e
            }
            
            // Log the failure reason
            val errorMessage = when (e) {
                is io.ktor.client.call.NoTransformationFoundException -> {
                    "Failed to deserialize token response: ${e.message}"
                }
                is io.ktor.client.network.sockets.ConnectTimeoutException -> {
                    "Connection timeout when refreshing token"
                }
                is java.net.SocketTimeoutException -> {
                    "Socket timeout when refreshing token"
                }
                is java.net.UnknownHostException -> {
                    "Unknown host when refreshing token - check network connection"
                }
                else -> {
                    "Token refresh failed with error: ${e.javaClass.simpleName} - ${e.message}"
                }
            }
            
            // Only the chosen message is logged; the exception itself is returned.
            Log.e(errorMessage)
            // Every exception other than cancellation becomes a failed Result.
            Result.failure(e)
        }
    }

  /**
   * Checks the agent's authority by sending an agent invitation request
   * and mapping the response status.
   */
  suspend fun hasAgentAuthority(settings: AgentSettings): Result<Boolean> {
    // Ensure HTTP client is ready
    awaitHttpClient().onFailure { err -> return Result.failure(err) }
    // Reads the invitations with the STATEFUL scenario, which is sent only in test mode.
    val result = getAgentInvitations(settings, CHECK_AGENT_ASN_VERSION, "STATEFUL")
    return result.mapCatching { response ->
      when {
        // Success means authority; 404, 401 and 403 each mean none.
        response.status.isSuccess() -> {
          Log.i("Agent ${settings.asn} has authority")
          true
        }
        response.status == HttpStatusCode.NotFound -> {
          Log.i("Agent ${settings.asn} authority not found")
          false
        }
        response.status == HttpStatusCode.Unauthorized -> {
          Log.i("Agent ${settings.asn} authority unauthorised")
          false
        }
        response.status == HttpStatusCode.Forbidden -> {
          Log.i("Agent ${settings.asn} authority forbidden")
          false
        }
        else -> {
          Log.i("Agent ${settings.asn} authority: ${response.status}")
          // Get body for error message
          val body = response.bodyAsText()
          // Any other status becomes a failure with its status and body.
          throw Exception("hasAgentAuthority:\n${response.status}\n$body")
        }
      }
    }.processResult()
  }

  // The HTTP helpers that delete a resource and read its correlation id, fetch a result and
  // upload a data structure.
    private val httpClientState = MutableStateFlow<HttpClient?>(null)
    private var authUrl: String = ""
    private var redirectUri: String = ""
    private var scope: String = ""

    /**
     * The DELETE helper: it reserves a slot, adds the headers, sends the request and returns the
     * correlation id.
     */
    private suspend fun deleteAndGetCorrelationId(
        url: String,
        apiVersion: String,
        testScenario: String? = null,
        client: HttpClient? = null
    ): Result<String> = runCatching {
        // An explicit client wins over the signed-in one, and having neither fails with the URL.
        val httpClient = client ?: createClient() ?: throw Exception("$url: No HTTP client available")
        // The slot is moved to the completion time only after a response arrives.
        val startTime = reserveSlot()
        val builder = HttpRequestBuilder().apply {
            this.method = io.ktor.http.HttpMethod.Delete
            url(url)

            // Version "2.0" gives "application/vnd.hmrc.2.0+json".
            header(HttpHeaders.Accept, "application/vnd.hmrc.${apiVersion}+json")

            // Test-scenario headers are sent only when testScenario is given and test mode is on.
            if (testScenario != null && isTestMode()) {
                header("Gov-Test-Scenario", testScenario)
                // The Boolean header is sent as the text "true".
                header("suspend-temporal-validations", true)
            }

            addGovHeaders(this)

            this.method = io.ktor.http.HttpMethod.Delete
        }

        val response: HttpResponse = httpClient.request(builder)
        // Not reached if request throws; the reservation then simply expires after a second.
        shortenDeadline(startTime)

        if (response.status.isSuccess()){
            // A missing header gives fixed text rather than a failure.
            response.headers["X-CorrelationId"]?: "No correlation id returned"
        } else {
            throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
        }
    }.mapFailure()

    /**
     * GETs a URL and decodes a success body into a tagged DataStruct, using the name to pick the
     * decoding.
     */
    private suspend fun fetchResult(
        url: String,
        structName: String,
        apiVersion: String,
        testScenario: String?
    ): ApiResult {
        // A transport failure is thrown rather than returned as ApiResult.Failure; the period
        // getters catch it with runCatching.
        val response = fetchHttpResponse(
            url,
            apiVersion,
            testScenario
        ).getOrThrow()

        // 404 and 401 get their own results, and 403 omits the response body; any other error
        // status includes structName, status, body and url.
        if (!response.status.isSuccess()) {
            if (response.status == HttpStatusCode.NotFound){
                // 404 and 401 return singleton results that carry no body.
                return ApiResult.NotFound
            } else if (response.status == HttpStatusCode.Unauthorized) {
                return ApiResult.NotAuthorized
            } else if (response.status == HttpStatusCode.Forbidden) {
                // 403 fails with only the URL.
                return ApiResult.Failure(
                    Exception(
                        "No permission to access $url",
                    )
                )
            } else {
                // Any other error includes the struct name, status, body and URL.
                return ApiResult.Failure(
                    Exception(
                        "$structName:\n${response.status}\n${response.bodyAsText()}\n$url",
                    )
                )
            }
        }

        // The raw JSON is kept with the struct as well as being decoded.
        val jsonString = response.bodyAsText()

        // Outside test mode, or with no testScenario, the tag is just "!HMRC"; with testScenario "abc" in test
        // mode it becomes "abc!HMRC".
        val tagPrefix = if (testScenario != null && isTestMode()) testScenario else ""
        // The struct records its tag, its URL and the raw JSON.
        return ApiResult.Success(
            DataStructFactory.create(
                DataStructSerializer.deserialize(jsonString, structName),
                "$tagPrefix!HMRC",
                url,
                jsonString,
            )
        )
    }

    /**
     * Encodes any DataStruct with the configured Json and PUTs it.
     */
    private suspend fun uploadStruct(
        url: String,
        data: DataStruct,
        version: String,
        testScenario: String?,
    ): Result<String> {
        // Default values are written and null properties are left out.
        val jsonString = json.encodeToString(
            value = data
        )
        // Returns the correlation id.
        return putWithCorrelation(url, jsonString, version, testScenario)
    }

    /**
     * The POST counterpart of uploadStruct, returning a PostResult.
     */
    private suspend fun uploadStructForResult(
        url: String,
        data: DataStruct,
        version: String,
        testScenario: String?,
    ): Result<PostResult> {
        val jsonString = json.encodeToString(
            value = data
        )
        // sendWithClientAlt resolves to postRequest.
        return sendWithClientAlt(url, jsonString, version, testScenario)
    }

    private var deviceId: String = ""
    private var userAgent: String = ""
    private var vendorVersion: String? = null
    private var sandboxMode: Boolean? = null

    // GETs [url] with the HMRC Accept header for [headerVersion];
    // the test scenario header is only sent in test mode.
    suspend fun sendGet(
        url: String,
        headerVersion: String,
        testScenario: String? = null,
        clientParam: HttpClient? = null
    ): Result<HttpResponse> = handleResult(runCatching {
        // An explicit client wins. Otherwise createClient is tried, and null fails the Result with
        // the URL in the message.
        val activeClient = clientParam ?: createClient() ?: throw Exception("$url: No HTTP client available")
        // A thrown request leaves the reservation to expire on its own.
        val startTime = reserveSlot()
        // Version "2.0" gives "application/vnd.hmrc.2.0+json".
        val acceptHeader = "application/vnd.hmrc.${headerVersion}+json"
        val requestBuilder = HttpRequestBuilder().apply {
            url(url)
            header(HttpHeaders.Accept, acceptHeader)
            // GET adds only Gov-Test-Scenario; the PUT, POST and DELETE helpers also add
            // suspend-temporal-validations.
            if (testScenario != null && isTestMode()) {
                header("Gov-Test-Scenario", testScenario)
            }
            // The fraud-prevention headers go on every GET.
            addGovHeaders(this)
            method = HttpMethod.Get
        }
        // The status is not checked; each caller reads it.
        val response = activeClient.request(requestBuilder)
        // Moves the slot to the completion time.
        shortenDeadline(startTime)
        response
    })

    // PUTs [requestBody] as JSON and returns the X-CorrelationId header of a successful response.
    private suspend fun putWithCorrelation(
        url: String,
        requestBody: String,
        headerVersion: String,
        testScenario: String? = null,
        clientParam: HttpClient? = null
    ): Result<String> = handleResult(runCatching {
        // An explicit client wins over the signed-in one, and having neither fails with the URL.
        val activeClient = clientParam ?: createClient() ?: throw Exception("$url: No HTTP client available")
        // A limiter slot is taken before the request is built.
        val startTime = reserveSlot()
        // Built the same way as in sendGet.
        val acceptHeader = "application/vnd.hmrc.$headerVersion+json"
        val requestBuilder = HttpRequestBuilder().apply {
            method = HttpMethod.Put
            url(url)
            header(HttpHeaders.Accept, acceptHeader)
            // Both test headers go only in test mode with a scenario.
            if (testScenario != null && isTestMode()) {
                header("Gov-Test-Scenario", testScenario)
                header("suspend-temporal-validations", true)
            }
            addGovHeaders(this)
            // A blank body is not sent, so no JSON content type goes out either.
            if (requestBody.isNotBlank()) {
                setBody(TextContent(requestBody, ContentType.Application.Json))
            }
        }
        // preparePut then execute runs the request and returns the response.
        val response = activeClient.preparePut(requestBuilder).execute()
        // Moves the slot to the completion time.
        shortenDeadline(startTime)
        if (response.status.isSuccess()) {
            // A missing header gives fixed text rather than a failure.
            response.headers["X-CorrelationId"] ?: "No correlation id returned"
        } else {
            // Non-2xx statuses throw with the URL, status and body text, and runCatching turns
            // this into a failed Result that goes to handleResult.
            throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
        }
    })

    private lateinit var tokenUrl: String
    private var sandboxSessionId: String? = null
    private var sandboxEnabled: Boolean? = null

    // Sends a POST to the given URL and returns the response headers and body;
    // a non-success status becomes a failure carrying the status and body text.
    private suspend fun postRequest(
        url: String,
        content: String,
        apiVersion: String,
        testScenario: String?,
        client: HttpClient? = null
    ): Result<PostResult> {
        // runCatching gathers the missing client, transport errors and the status error below into
        // one failed Result.
        val result = runCatching {
            // An explicit client wins, or the signed-in one is used.
            val httpClient = client ?: createClient()
                ?: throw Exception("$url: No HTTP client available")
            // The slot taken here is released by shortenDeadline only once a response arrives. An
            // exception from post skips that call.
            val startTime = reserveSlot()
            // The POST goes straight to the URL; the headers are added inside the block.
            val response = httpClient.post(url) {
                // Version "2.0" gives "application/vnd.hmrc.2.0+json".
                header("Accept", "application/vnd.hmrc.$apiVersion+json")
                if (testScenario != null && isTestMode()) {
                    header("Gov-Test-Scenario", testScenario)
                    header("suspend-temporal-validations", true)
                }
                // The fraud-prevention headers go on every POST.
                addGovHeaders(this)
                // A blank body is not sent.
                if (!content.isBlank()) {
                    setBody(TextContent(content, ContentType.Application.Json))
                }
            }
            // Moves the slot to the completion time.
            shortenDeadline(startTime)
            if (response.status.isSuccess()) {
                // Keeps the headers, the body text and the URL.
                PostResult(response.headers, response.bodyAsText(), url)
            } else {
                throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
            }
        }
        // reportFailure is an alias of mapFailure.
        return reportFailure(result)
    }

    // Client setup used while logging in: the tokens live in the caller's local variables.
    private fun configureLoginClient(
        config: HttpClientConfig<*>,
        accessTokenRef: Ref.ObjectRef<String?>,
        refreshTokenRef: Ref.ObjectRef<String?>,
        clientKey: String
    ) {
        // Requests time out after 30 seconds and connections after 15.
        config.install(HttpTimeout) {
            requestTimeoutMillis = REQUEST_TIMEOUT_MS
            connectTimeoutMillis = CONNECT_TIMEOUT_MS
        }
        // The bearer plugin sends the decrypted access token from the shared cell.
        config.install(Auth) {
            bearer {
                // Only send the token up front to the configured API host
                sendWithoutRequest {
                    // The host of apiBaseUrl(), whatever its port or path; any other host gets the
                    // token only after a 401 challenge.
                    it.url.host == Url(apiBaseUrl()).host
                }
                // A null access token loads no tokens, and a null refresh token is sent as empty.
                loadTokens {
                    accessTokenRef.element?.let { BearerTokens(it, refreshTokenRef.element ?: "") }
                }
                // The refresher gets both cells and the client key.
                refreshTokens {
                    refreshLoginTokens(refreshTokenRef, accessTokenRef, clientKey)
                }
            }
        }
    }

    /**
     * Configures the app-only client, which loads its token from appAccessToken.
     */
    private fun configureClient(config: HttpClientConfig<*>) {
        // The same timeouts as the signed-in client.
        config.install(HttpTimeout) {
            requestTimeoutMillis = REQUEST_TIMEOUT_MS
            connectTimeoutMillis = CONNECT_TIMEOUT_MS
        }
        // The token goes up front only to the API host.
        config.install(Auth) {
            bearer {
                // Only send the token up front to the configured API host
                sendWithoutRequest {
                    // Compares hosts only, so the port and path do not matter.
                    it.url.host == Url(apiBaseUrl()).host
                }
                loadTokens {
                    // Loads the app token into the plugin.
                    loadStoredTokens()
                }
                refreshTokens {
                    // Refreshes through the client-credentials grant.
                    refreshStoredTokens()
                }
            }
        }
        // Logs request and response lines, headers and bodies of the app-only client.
        config.install(Logging) {
            level = LogLevel.BODY
        }
    }

    private val timestamps: CopyOnWriteArrayList<Long> = CopyOnWriteArrayList()

    private val state: ClientState = ClientState()

    private var pendingEmail: String? = null

  /**
   * Client for the self-assessment and business income endpoints.
   */
    suspend fun getForeignPropertyAdjustableSummary(
        nino: String,
        propertyId: String,
        taxYear: String,
        apiVersion: String = FPA,
        testScenario: String? = null,
    ): Result<AdjustableSummary> {
        // Builds the foreign property summary path, with the property id before the tax year.
        val url = buildString {
            // The baseUrl property reads baseUrl2.
            append(baseUrl)
            append("individuals/self-assessment/adjustable-summary/")
            append(HmrcValidation.instance.stripNonAlphanumeric(nino))
            append("/foreign-property/")
            append(propertyId)
            append("/")
            append(taxYear)
        }
        // FPA is "7.0" unless the caller passes another version.
        val apiResult = fetchResult(url, "FPBSAdjustableSummary", apiVersion, testScenario)
        // Each non-success outcome, 404 included, becomes a failure.
        return when (apiResult){
            is ApiResult.Success -> Result.success(AdjustableSummary(apiResult.dataStruct))
                is ApiResult.NotFound -> Result.failure(Exception("Not Found"))
            is ApiResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
            is ApiResult.Failure -> Result.failure(apiResult.error)
        }
    }

    /**
     * PUTs the self-employment annual struct for the business and year held in processData.
     */
    suspend fun submitSelfEmploymentAnnual(
        nino: String,
        processData: BusinessProcessData,
        adjustmentsState: AdjustmentsState,
        apiVersion: String = SEA,
        testScenario: String? = null,
    ): Result<String> {
        // The tax year and business id come from processData.
        val taxYear = processData.taxYear
        val businessId = processData.businessSummary.businessId
        val url =
            "${baseUrl}individuals/business/self-employment/${
                HmrcValidation.instance.stripNonAlphanumeric(
                    nino
                )
            }/${businessId}/annual/${taxYear}"
        // Encodes the state's struct and returns the correlation id.
        return uploadStruct(url, adjustmentsState.getDataStruct(), apiVersion, testScenario)
    }

    /**
     * Deletes the self-employment annual submission.
     */
    suspend fun deleteSelfEmploymentAnnual(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = SEA,
        testScenario: String? = null,
    ): Result<String> {
        // The same path as submitSelfEmploymentAnnual.
        val url = buildString {
            append(baseUrl)
            append("individuals/business/self-employment/")
            append(HmrcValidation.instance.stripNonAlphanumeric(nino))
            append("/")
            append(businessId)
            append("/annual/")
            append(taxYear)
        }
        // A DELETE returning the correlation id.
        return deleteAndGetCorrelationId(url, apiVersion, testScenario)
    }

    /**
     * Deletes a property annual submission.
     */
    suspend fun deletePropertyAnnual(
        nino: String,
        businessId: String,
        taxYear: String,
        apiVersion: String = BPA,
        testScenario: String? = null,
    ): Result<String> {
        // This path has no uk or foreign segment: property/{nino}/{businessId}/annual/{taxYear}.
        val url = buildString {
            append(baseUrl)
            append("individuals/business/property/")
            append(HmrcValidation.instance.stripNonAlphanumeric(nino))
            append("/")
            append(businessId)
            append("/annual/")
            append(taxYear)
        }
        // A DELETE returning the correlation id.
        return deleteAndGetCorrelationId(url, apiVersion, testScenario)
    }

  // ──────────────────────────────────────────────────────────────────────────────
  // Request helpers that the sections above call under their own names. Each one
  // goes through one of the four requests: sendGet (GET), putWithCorrelation (PUT),
  // postRequest (POST) and deleteAndGetCorrelationId (DELETE).
  // ──────────────────────────────────────────────────────────────────────────────

  private fun getBaseUrl(): String = baseUrl2
  /**
   * These aliases and getBaseUrl all resolve to baseUrl2, so every path is rooted at the same
   * host.
   */
  private fun baseUrl(): String = baseUrl2
  private fun apiBaseUrl(): String = baseUrl2
  private fun resolveBaseUrl(): String = baseUrl2

  // The system property LOCAL_BASE_URL_PROPERTY points the client, its sign-in included, at a
  // server on this machine instead of the tax authority's hosts.
  private fun localBaseUrl(): String? =
    System.getProperty(LOCAL_BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.let { it.removeSuffix("/") + "/" }

  /**
   * The property isTestMode and this function would have the same JVM signature, so the function
   * takes another JVM name.
   */
  @JvmName("testModeNow")
  private fun isTestMode(): Boolean = isTestMode

  // One configuration for every body: unknown fields are skipped, nulls and bad values fall back
  // to defaults, defaults are written and null properties are left out.
  private fun configureJson(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
    builder.isLenient = true
    builder.encodeDefaults = true
    builder.explicitNulls = false
    builder.coerceInputValues = true
  }

  /**
   * The member function and the HttpRequestBuilder extension of the same name clash on the JVM, so
   * one is renamed.
   */
  @JvmName("addGovHeadersTo")
  private fun addGovHeaders(builder: HttpRequestBuilder) = builder.addGovHeaders()

  /**
   * Percent-encodes one path segment through PathSegments.
   */
  private fun encodeSegment(value: String): String = PathSegments.encodePathSegment(value)

  /**
   * Each of these aliases forwards to sendGet with the same arguments.
   */
  private suspend fun fetchHttpResponse(url: String, version: String, scenario: String?, client: HttpClient? = null) =
    sendGet(url, version, scenario, client)
  private suspend fun fetchResponse(url: String, version: String, scenario: String?, client: HttpClient? = null) =
    sendGet(url, version, scenario, client)
  private suspend fun getResponse(url: String, version: String, scenario: String?) = sendGet(url, version, scenario)
  private suspend fun sign(url: String, version: String, scenario: String?) = sendGet(url, version, scenario)
  private suspend fun sendLateAccountingRequest(url: String, version: String, scenario: String?) = sendGet(url, version, scenario)

  // A GET whose body text is the result; any other status than success fails with the URL,
  // status and body.
  private suspend fun getRequest(url: String, version: String, scenario: String?, client: HttpClient? = null): Result<String> =
    sendGet(url, version, scenario, client).mapCatching { response ->
      if (!response.status.isSuccess()) throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
      // Returns the body text only for a success status.
      response.bodyAsText()
    }.mapFailure()

  /**
   * Resolves to putWithCorrelation.
   */
  private suspend fun submitRequest(url: String, body: String, version: String, scenario: String?) =
    putWithCorrelation(url, body, version, scenario)

  /**
   * sendWithClient, sendWithClientAlt, submitPost, postWithBody, send and
   * sendWithClientForResponse all resolve to postRequest.
   */
  private suspend fun sendWithClient(url: String, body: String, version: String, testScenario: String?, client: HttpClient? = null) =
    postRequest(url, body, version, testScenario, client)
  private suspend fun sendWithClientAlt(url: String, body: String, version: String, scenario: String?, client: HttpClient? = null) =
    postRequest(url, body, version, scenario, client)
  private suspend fun submitPost(url: String, body: String, version: String, testScenario: String?) =
    postRequest(url, body, version, testScenario)
  private suspend fun postWithBody(url: String, body: String, version: String, scenario: String?) = postRequest(url, body, version, scenario)
  private suspend fun send(url: String, body: String, version: String, scenario: String?) = postRequest(url, body, version, scenario)
  private suspend fun sendWithClientForResponse(url: String, body: String, version: String, scenario: String?) =
    postRequest(url, body, version, scenario)
  /**
   * Reduces the PostResult to its body text.
   */
  private suspend fun postForText(url: String, body: String, apiVersion: String, testScenario: String?): Result<String> =
    postRequest(url, body, apiVersion, testScenario).map { it.bodyText }

  /**
   * sendDelete, sendWithoutData and sendWithBody all resolve to deleteAndGetCorrelationId.
   */
  private suspend fun sendDelete(url: String, version: String, testScenario: String?) =
    deleteAndGetCorrelationId(url, version, testScenario)
  private suspend fun sendWithoutData(url: String, version: String, scenario: String?) = deleteAndGetCorrelationId(url, version, scenario)
  private suspend fun sendWithBody(url: String, version: String, scenario: String?) = deleteAndGetCorrelationId(url, version, scenario)

  // The Result pass-through mappers: ErrorMapper turns an error body into the message the
  // screens show, and everything else passes through.
  private fun <T> Result<T>.mapFailure(): Result<T> = ErrorMapper.mapResult(this)
  /**
   * Each of these aliases forwards to mapFailure.
   */
  private fun <T> Result<T>.checkResult(): Result<T> = mapFailure()
  private fun <T> Result<T>.normalizeResult(): Result<T> = mapFailure()
  private fun <T> Result<T>.handleFailure(): Result<T> = mapFailure()
  private fun <T> handleResult(result: Result<T>): Result<T> = result.mapFailure()
  private fun <T> processResult(result: Result<T>): Result<T> = result.mapFailure()
  private fun <T> reportFailure(result: Result<T>): Result<T> = result.mapFailure()
  private fun <T> handleApiResult(result: Result<T>): Result<T> = result.mapFailure()
  private fun <T> mapApiErrors(result: Result<T>): Result<T> = result.mapFailure()

  // The bearer tokens of the app-only client: its client-credentials token, renewed by that grant.
  private suspend fun loadStoredTokens(): BearerTokens? =
    StoredTokensLoader(Ref.ObjectRef<String?>().apply { element = appAccessToken }, Ref.ObjectRef()).loadStoredTokens()
  /**
   * The app client refreshes through the client-credentials refresher, which receives this client.
   */
  private suspend fun RefreshTokensParams.refreshStoredTokens(): BearerTokens? =
    ClientCredentialsTokenRefresher(this@BusinessDetailsClient).refreshTokens(this)

  // The signed-in client renews its tokens with the refresh token and saves them under clientKey.
  private suspend fun RefreshTokensParams.refreshLoginTokens(
    refreshTokenRef: Ref.ObjectRef<String?>,
    accessTokenRef: Ref.ObjectRef<String?>,
    clientKey: String
  ): BearerTokens? = SilentTokenRefresher(this@BusinessDetailsClient, refreshTokenRef, accessTokenRef, clientKey).refreshTokens(this)

  /**
   * Holds the limits, timeouts and default versions shared by the calls above.
   */
  companion object {
    // -Dhmrc.api.base-url=http://127.0.0.1:PORT/ sends every request, sign-in included, to that server.
    const val LOCAL_BASE_URL_PROPERTY = "hmrc.api.base-url"

    // The version used by hasAgentAuthority's invitation read.
    private const val CHECK_AGENT_ASN_VERSION = "2.0"

        // The request and connection timeouts, in milliseconds, for both clients.
        private const val REQUEST_TIMEOUT_MS = 30_000L
        private const val CONNECT_TIMEOUT_MS = 15_000L

        // Reads a scope's OAuth string for buildAuthorizationUrl.
        private fun oauthScopesOf(api: HmrcScope): CharSequence = api.oauthScopes

        // Used only by the refresh request.
        private fun acceptJson(headers: HeadersBuilder) {
            headers.append(HttpHeaders.Accept, "application/json")
        }

        private fun isInPast(timestamp: Long): Boolean = timestamp < System.currentTimeMillis()

        private fun isBefore(cutoff: Long, timestamp: Long): Boolean = timestamp < cutoff

        // The default versions for the self-employment annual, property annual and foreign
        // property summary calls.
        const val SEA = "5.0"
        const val BPA = "6.0"
        const val FPA = "7.0"
  }
}
