package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import uk.co.norviria.AppLoginConfig
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentInvitationPayload
import uk.co.norviria.pcitsabridge.data.AgentSettings
import uk.co.norviria.pcitsabridge.data.SignupDetail
import kotlin.time.Duration.Companion.seconds

class BusinessDetailsClient(
  private val deviceInfo: AccountManager,
  private val settingsStore: DeviceInfo,
  private val tokenProvider: AppConfig,
  private val logger: (String, String, String) -> Unit
) {
  private val requestTimestamps = CopyOnWriteArrayList<Long>()
  companion object
  private val errorMapper = ErrorMapper()
  private val json = Json {
    configureJson(this)
  }
  private fun createClient(): HttpClient? {
    return clientState.value
  }
  private fun setClient(client: HttpClient?) {
    clientState.value = client
  }
  // Waits up to 10 seconds for an HTTP client to be set
  private suspend fun awaitHttpClient(): Result<Unit> {
    return try {
      val s = 10.seconds
      // filterNotNull().first() suspends until a non-null client is set, returning at once if one
      // is already present.
      withTimeout(s) {
        clientState.filterNotNull().first()
      }
      Result.success(Unit)
    } catch (e: TimeoutCancellationException) {
      val msg = "No HTTP client available after 10 seconds"
      Log.w {
        msg
      }
      // The timeout is reported as a failed Result, not thrown, so callers must check it.
      Result.failure(IllegalStateException(msg))
    }
  }
  private var accessToken: String? = null
  private var refreshToken: String? = null
  private var baseUrl = ""
  private var testClientSecret = ""
  private var refreshToken2 = ""
  private var accessToken2 = ""
  private var apiKey = ""
  private var apiKey2 = ""
  private var sessionId: String? = null
  private var appClient: HttpClient? = null
  private var initialized: Boolean? = null
  val gateway: AppConfig get() = tokenProvider
  val logCallback: (String, String, String) -> Unit get() = logger
  val jsonInstance: Json get() = json
  private val clientState = MutableStateFlow<HttpClient?>(null)
  /**
   * Read on every access, so a change to test mode applies to the next URL, client ID or secret
   * lookup.
   */
  private val isTestMode: Boolean get() = deviceInfo.isTestMode2()
  private val baseUrl2: String
    get() = if (isTestMode) {
      "https://test-api.service.hmrc.gov.uk/"
    } else {
      "https://api.service.hmrc.gov.uk/"
    }
  private val clientId: String
    get() = if (isTestMode) {
      // Test client ID for HMRC sandbox
      "YOUR_SANDBOX_CLIENT_ID"
    } else {
      // Production client ID
      "YOUR_CLIENT_ID"
    }
  private val clientSecret: String
    get() = if (isTestMode) {
      // Test client secret
      testClientSecret
    } else {
      // Production client secret
      refreshToken2
    }
  /**
   * A secret that decodes to null is stored as an empty string; both secrets stay empty until this
   * runs.
   */
  fun configure(config: AppLoginConfig) {
    testClientSecret = tokenProvider.decode(config.encTestClientSecret) ?: ""
    refreshToken2 = tokenProvider.decode(config.encClientSecret) ?: ""
  }
  suspend fun inviteAgentIncomeTax(
    agentsettings: AgentSettings,
    clientId: String,
    signupDetail: SignupDetail,
    apiVersion: String = "2.0",
    correlationId: String? = null
  ): Result<String> {
    // The agent's ASN is passed through stripNonAlphanumeric before it becomes a path segment.
    val url = baseUrl2 + "agents/" + IdFormatter.stripNonAlphanumeric(agentsettings.asn) + "/invitations"
    val payload = AgentInvitationPayload(
      listOf("MTD-IT"),
      signupDetail.clientType,
      signupDetail.clientIdType,
      clientId,
      signupDetail.knownFact,
      signupDetail.agentType
    )
    // Encoded with the default Json rather than the configured json instance, so settings applied
    // by configureJson do not affect this body.
    val jsonPayload = Json.encodeToString(AgentInvitationPayload.serializer(), payload)
    val result = submitPost(url, jsonPayload, apiVersion, correlationId)
    return result.map { response ->
      // The invitation ID is the last path segment of the returned location
      response.location.substringAfterLast('/')
    }
  }
  suspend fun inviteAgentVat(
    agentsettings: AgentSettings,
    clientIdentifier: String,
    signupDetail: SignupDetail,
    apiVersion: String = "2.0",
    correlationId: String? = null
  ): Result<String> {
    val url = baseUrl2 + "agents/" + IdFormatter.stripNonAlphanumeric(agentsettings.asn) + "/invitations"
    // No agentType is passed here, unlike the income tax invitation.
    val payload = AgentInvitationPayload(
      listOf("MTD-VAT"),
      signupDetail.clientType,
      signupDetail.clientIdType,
      clientIdentifier,
      signupDetail.knownFact
    )
    val jsonPayload = Json.encodeToString(AgentInvitationPayload.serializer(), payload)
    val result = submitPost(url, jsonPayload, apiVersion, correlationId)
    return result.map { response ->
      // The invitation ID is the last path segment of the returned location
      response.location.substringAfterLast('/')
    }
  }
  suspend fun sendAgentInvitation(
    agentsettings: AgentSettings,
    apiVersion: String = "2.0",
    correlationId: String? = null
  ): Result<HttpResponse> {
    val url = baseUrl2 + "agents/" + IdFormatter.stripNonAlphanumeric(agentsettings.asn) + "/invitations"
    // Returns the raw response rather than an invitation ID.
    return deleteAndGetCorrelationId(url, apiVersion, correlationId)
  }
}
