package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.isSuccess
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.network.HmrcTokenResponse

class BusinessDetailsClient(
    private val settingsStore: SettingsStore,
    val tokenRedactor: TokenRedactor,
    private val clientRefreshCallback: (String, String, String) -> Unit,
    private val errorMapper: ErrorMapper,
    private val json: Json,
) {

    companion object

    private val requestTimestamps = CopyOnWriteArrayList<Long>()
    private val clientState = MutableStateFlow<HttpClient?>(null)
    private var baseUrl: String = ""
    private var label: String = ""

    // Tokens as passed through the token redactor, handed to the client configuration
    private var redactedAccessToken: String? = null
    private var redactedRefreshToken: String? = null

    // Tokens as last supplied to updateTokens
    private var accessToken: String = ""
    private var refreshToken: String = ""

    // Access token obtained with the client_credentials grant
    private var sessionId: String? = null

    // Reference to the app-only client
    private var appClient: HttpClient? = null

    // Last known test mode configuration
    private var initialized: Boolean? = null

    /**
     * Sets up an app-restricted client using client_credentials grant type.
     */
    suspend fun setupAppRestrictedClient(): kotlin.Result<Unit> {
        Log.info("Setting up App only HMRC client")
        // Close existing app-only client
        appClient?.close()
        appClient = null

        return try {
            // Create a temporary client to get the token
            HttpClient(CIO).use { tokenClient ->
                // Get app-level token using client credentials
                val response = tokenClient.post("${getBaseUrl()}oauth/token") {
                    setBody(
                        FormDataContent(
                            Parameters.build {
                                append("grant_type", "client_credentials")
                                append("client_id", getClientId())
                                append("client_secret", getClientSecret())
                            },
                        ),
                    )
                }

                if (!response.status.isSuccess()) {
                    // return@use leaves only the lambda, so a non-success status becomes the
                    // failure value of the try without throwing.
                    return@use kotlin.Result.failure<Unit>(
                        Exception("Failed to obtain app-restricted token: ${response.status}"),
                    )
                }

                val responseText = response.bodyAsText()

                sessionId = json.decodeFromString<HmrcTokenResponse>(responseText).accessToken
                // Records the test mode the token was fetched under; getAppClient compares against
                // it.
                initialized = isTestMode()

                // Create a new client with the app-level token
                Log.info("Setting up HMRC app-only client with client credentials token")

                createAppOnlyClient()
                kotlin.Result.success(Unit)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still cancels instead of the cancellation
            // being reported as a failure result.
            if (e is CancellationException) throw e
            Log.error("Error setting up app-restricted client", e)
            kotlin.Result.failure(e)
        }
    }

    private fun createAppOnlyClient() {
        appClient = HttpClient(CIO) {
            configureClient(this)
        }
    }

    private suspend fun getAppClient(): kotlin.Result<HttpClient> {
        // A change in isTestMode since the token was fetched forces a new token and client.
        if (appClient != null && initialized == isTestMode()) {
            return kotlin.Result.success(appClient!!)
        }

        // map runs only on success, and success is returned only after createAppOnlyClient has
        // assigned appClient.
        return setupAppRestrictedClient().map {
            appClient!!
        }
    }

    fun updateTokens(
        baseUrl: String,
        refreshToken: String,
        accessToken: String,
        label: String = "",
    ): kotlin.Result<Unit> {
        // Base URL and label are stored before the check, so they update even when the client is
        // kept.
        this.baseUrl = baseUrl
        this.label = label
        // An empty stored access token always forces a rebuild, even if the supplied tokens match.
        if (client != null &&
            accessToken == this.accessToken &&
            refreshToken == this.refreshToken &&
            this.accessToken.isNotEmpty()
        ) {
            Log.info("No change to HMRC client since tokens are unchanged")
            return kotlin.Result.success(Unit)
        }
        client?.close()

        val redactedRefresh = tokenRedactor.redactToken(refreshToken)
        val redactedAccess = tokenRedactor.redactToken(accessToken)

        Log.info("Setting up HMRC client with new tokens")

        // The client configuration gets the redacted tokens; the raw ones are kept only for the
        // equality check above.
        this.redactedRefreshToken = redactedRefresh
        this.redactedAccessToken = redactedAccess
        this.refreshToken = refreshToken
        this.accessToken = accessToken

        // Recreate client with new tokens
        rebuildClient(baseUrl)

        return kotlin.Result.success(Unit)
    }

    /**
     * Rebuilds the client from the stored tokens.
     */
    private fun rebuildClient(baseUrl: String) {
        val accessTokenRef = Ref.ObjectRef<String?>()
        accessTokenRef.element = redactedAccessToken
        val refreshTokenRef = Ref.ObjectRef<String?>()
        refreshTokenRef.element = redactedRefreshToken
        setClient(
            HttpClient(CIO) {
                configureClientWithRefs(
                    accessTokenRef,
                    refreshTokenRef,
                    baseUrl,
                    this,
                )
            },
        )
    }
}
