package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

class BusinessDetailsClient private constructor(
    private val settingsStore: DeviceInfo,
    private val tokenProvider: AppConfig,
    private val logger: (String, String, String) -> Unit,
    private val tokenStorage: TokenStorage
) {

    private val requestTimestamps = CopyOnWriteArrayList<Long>()

    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        isLenient = true
        // Nulls and unknown enum values fall back to property defaults instead of failing
        // decoding.
        coerceInputValues = true
    }

    private val clientState = MutableStateFlow<HttpClient?>(null)

    private lateinit var clientId: String
    private lateinit var clientSecret: String
    private var accessToken: String? = null
    private var refreshToken: String? = null
    private lateinit var baseUrl: String
    private lateinit var authUrl: String
    private lateinit var tokenUrl: String
    private lateinit var redirectUri: String
    private var sandboxSessionId: String? = null
    private var sandboxEnabled: Boolean? = null

    companion object {

        private const val REQUEST_TIMEOUT_MS = 30_000L
        private const val CONNECT_TIMEOUT_MS = 15_000L

        private fun oauthScopesOf(api: ApiDefinition): CharSequence = api.oauthScopes

        private fun acceptJson(headers: HeadersBuilder) {
            headers.append(HttpHeaders.Accept, "application/json")
        }

        private fun isInPast(timestamp: Long): Boolean = timestamp < System.currentTimeMillis()

        /**
         * The cutoff comes first. It returns true when timestamp is strictly earlier, so equal
         * values give false.
         */
        private fun isBefore(cutoff: Long, timestamp: Long): Boolean = timestamp < cutoff
    }

    // Sends a POST to the given URL and returns the response headers and body;
    // a non-success status becomes a failure carrying the status and body text.
    private suspend fun postRequest(
        url: String,
        content: String,
        apiVersion: String,
        testScenario: String?,
        client: HttpClient? = null
    ): Result<PostResult> {
        val result = runCatching {
            val httpClient = client ?: getHttpClientInstance()
                ?: throw Exception("$url: No HTTP client available")
            // The slot taken here is released by finishRequest only once a response arrives. An
            // exception from post skips that call.
            val startTime = acquireRequestSlot()
            val response = httpClient.post(url) {
                header("Accept", "application/vnd.hmrc.$apiVersion+json")
                // Test headers need both a scenario and test mode. Either alone sends none.
                if (testScenario != null && isTestMode()) {
                    header("Gov-Test-Scenario", testScenario)
                    header("suspend-temporal-validations", true)
                }
                addGovHeaders(this)
                // A blank payload sends no body and no JSON content type.
                if (!content.isBlank()) {
                    setBody(TextContent(content, ContentType.Application.Json))
                }
            }
            finishRequest(startTime)
            if (response.status.isSuccess()) {
                PostResult(response.headers, response.bodyAsText(), url)
            } else {
                // The failure message puts the URL, status and body on separate lines.
                throw Exception("$url:\n${response.status}\n${response.bodyAsText()}")
            }
        }
        return reportFailure(result)
    }

    // Client setup used while logging in: the tokens live in the caller's local variables.
    private fun configureLoginClient(
        config: HttpClientConfig<*>,
        accessTokenRef: Ref.ObjectRef<String?>,
        refreshTokenRef: Ref.ObjectRef<String?>,
        clientKey: String
    ) {
        config.install(HttpTimeout) {
            requestTimeoutMillis = REQUEST_TIMEOUT_MS
            connectTimeoutMillis = CONNECT_TIMEOUT_MS
        }
        config.install(Auth) {
            bearer {
                // Only send the token up front to the configured API host
                sendWithoutRequest {
                    // This only matches when apiBaseUrl() is a bare scheme and host. A port or
                    // path makes it never match, so the token is then sent only after a 401
                    // challenge.
                    it.url.host == apiBaseUrl().removePrefix("https://").removePrefix("http://")
                        .removeSuffix("/")
                }
                loadTokens {
                    // Reading .element on each load picks up tokens written by refreshLoginTokens.
                    // A null access token yields no bearer header, and a missing refresh token
                    // becomes an empty string.
                    accessTokenRef.element?.let { BearerTokens(it, refreshTokenRef.element ?: "") }
                }
                refreshTokens {
                    refreshLoginTokens(refreshTokenRef, accessTokenRef, clientKey)
                }
            }
        }
    }

    private fun configureClient(config: HttpClientConfig<*>) {
        config.install(HttpTimeout) {
            requestTimeoutMillis = REQUEST_TIMEOUT_MS
            connectTimeoutMillis = CONNECT_TIMEOUT_MS
        }
        config.install(Auth) {
            bearer {
                // Only send the token up front to the configured API host
                sendWithoutRequest {
                    // Same host rule as the login client. Keep the two in step.
                    it.url.host == apiBaseUrl().removePrefix("https://").removePrefix("http://")
                        .removeSuffix("/")
                }
                loadTokens {
                    loadStoredTokens()
                }
                refreshTokens {
                    refreshStoredTokens()
                }
            }
        }
        config.install(Logging) {
            level = LogLevel.BODY
        }
    }
}
