package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.AgentInvitationPayload
import uk.co.norviria.pcitsabridge.data.AgentSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings

class BusinessDetailsClient(
    private val settingsStore: SettingsStore,
    val tokenProvider: AuthSession,
    val logger: (message: String, functional: String, user: String) -> Unit,
    private val requestTimestamps: CopyOnWriteArrayList<Long> = CopyOnWriteArrayList()
) {

    private val errorMapper = ErrorMapper()

    private val json = Json {
        // Unknown response fields are ignored instead of failing decoding.
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    private val clientState: kotlinx.coroutines.flow.MutableStateFlow<HttpClient> =
        kotlinx.coroutines.flow.MutableStateFlow(createClient())

    private lateinit var stateText: String

    companion object

    suspend fun fetchInvitationResponse(
        settings: AgentSettings,
        correlationId: String,
        apiVersion: String = "2.0",
        accessToken: String? = null
    ): Result<HttpResponse> {

        // Non-alphanumeric characters are stripped from the ASN before it goes into the path;
        // correlationId is inserted unchanged.
        val url = getBaseUrl() + "agents/${HmrcValidation.stripNonAlphanumeric(settings.asn)}/invitations/$correlationId"

        return getResponse(url, apiVersion, accessToken)
    }

    suspend fun fetchInvitationText(
        settings: AgentSettings,
        correlationId: String,
        apiVersion: String = "2.0",
        accessToken: String? = null
    ): Result<String> {
        val url = getBaseUrl() + "agents/${HmrcValidation.stripNonAlphanumeric(settings.asn)}/invitations/$correlationId"

        return deleteAndGetCorrelationId(url, apiVersion, accessToken)
    }

    suspend fun createRelationship(
        settings: AgentSettings,
        clientSettings: ClientSettings,
        service: String,
        apiVersion: String = "2.0",
        accessToken: String? = null
    ): Result<PostResult> {
        // A service with no signup detail fails before any request is built.
        val serviceDetail = clientSettings.signupDetailMap[service]
            ?: return Result.failure(Exception("No signup detail found for service: $service"))

        // Only "MTD-IT" uses the NINO; every other service falls back to the VRN.
        val identifier = when (service) {
            "MTD-IT" -> clientSettings.nino
            else -> clientSettings.vrn
        }
        val payload = AgentInvitationPayload(
            services        = listOf(service),
            client_type     = serviceDetail.clientType,
            client_id_type  = serviceDetail.clientIdType,
            client_id       = identifier,
            known_fact      = serviceDetail.knownFact,
            agent_type      = serviceDetail.agentType.takeIf { it.isNotBlank() }
        )

        val url = getBaseUrl() + "agents/${HmrcValidation.stripNonAlphanumeric(settings.asn)}/relationships"
        // The default Json instance is used here, not the configured `json` field, so that field's
        // encodeDefaults and explicitNulls settings do not apply to this body.
        val payloadJson = Json.encodeToString(payload)
        return postRequest(  url,
            payloadJson,
            apiVersion,
            accessToken
        )
    }

    suspend fun deauthoriseClient(
        settings: AgentSettings,
        payload: AgentInvitationPayload,
        apiVersion: String = "2.0",
        accessToken: String? = null
    ): Result<String> {

        val url = getBaseUrl() + "agents/${HmrcValidation.stripNonAlphanumeric(settings.asn)}/deauthorise-client"
        val payloadJson = Json.encodeToString(payload)
        return postForText(  url,
            payloadJson,
            apiVersion,
            accessToken
        )
    }

    suspend fun deleteTestInvitation(
        arn: String,
        isClean: Boolean,
        apiVersion: String = "1.0",
        accessToken: String? = null
    ): Result<Unit> {
        // This endpoint defaults to API version 1.0, and the ARN is used without stripping.
        val url = getBaseUrl() + "agent-authorisation-test-support/invitations/$arn"

        val result = when {
            // When isClean is true, a POST with an empty body is sent; otherwise a DELETE.
            isClean -> postForText(
                url         = url,
                body        = "",
                apiVersion  = apiVersion,
                accessToken = accessToken
            )
            else -> deleteAndGetCorrelationId(
                url         = url,
                apiVersion  = apiVersion,
                accessToken = accessToken
            )
        }

        // The response text is dropped, and a failure passes through unchanged.
        return result.map { }   // Result<Unit>

    }

}
