/*
 * Signs a user in against a remote backend and wraps the result in a session that exposes account
 * and plan details. login builds one HTTP client, fetches or creates the user through UserApi,
 * checks any returned licence token, then loads app config and service status, turning any thrown
 * error into a failed Result. The session keeps that UserApi for later calls: mergeNinos writes
 * changed nino lists back through it, and close shuts down its client.
 */
package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.URLProtocol
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import uk.co.norviria.LoginData
import uk.co.norviria.User
import uk.co.norviria.pcitsabridge.data.AccountSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings

/**
 * Only login creates instances; userLogin is a plain constructor parameter, so just its authKey is
 * kept.
 */
class UserSession private constructor(
    val user: User,
    userLogin: UserLogin,
    private val api: UserApi,
    private val cachedStatus: LicenceClaims? = null,
    private var ninos: List<String> = listOf()
) {

    companion object {
        // -Duser.backend.base-url=http://127.0.0.1:PORT/ points the session at a backend on this machine.
        const val LOCAL_BASE_URL_PROPERTY = "user.backend.base-url"

        suspend fun login(
            userLogin: UserLogin,
            refreshTokenAction: (suspend (refreshToken: String) -> BearerTokens?)? = null,
        ): Result<Pair<UserSession, LoginData>> {
            return try {
                // A failed require throws here and is caught below, so an unvalidated login comes
                // back as a failed Result rather than escaping.
                require(userLogin.tokenStatus.isValidated) { "UserLogin token not validated for ${userLogin.email}" }
                val key = userLogin.tokenResponse?.accessToken
                val url = userLogin.tokenResponse?.refreshToken
                // With a null or empty access token the client has no Auth plugin and sends
                // requests without a bearer header.
                val httpClient = createHttpClient(key, url, refreshTokenAction)
                val api = UserApi(httpClient)
                // Look up the existing user
                var user = api.getUser(userLogin.email)
                var verifiedClaims: LicenceClaims? = null

                if (user != null) {
                    // User exists: sync it and verify the returned licence token
                    val userLicense = api.syncUser(user)
                    // Stays null when syncUser returns no licence, and then subscriptionStatus and
                    // hasValidPlan fall back to fields of user.
                    verifiedClaims = userLicense?.let { LicenceVerifier.verifyToken(it) }
                } else {
                    // User doesn't exist: create the record
                    val newUser = User(userLogin.email, listOf())
                    val userLicense = api.syncUser(newUser)
                    verifiedClaims = userLicense?.let { LicenceVerifier.verifyToken(it) }

                    // Re-fetch once to confirm creation
                    user = api.getUser(userLogin.email) ?: throw Exception("Failed to create user ${userLogin.email}")
                }

                val session = UserSession(user, userLogin, api, verifiedClaims)
                // getOrThrow rethrows inside the try, so either failed call fails the whole login
                // even though the session was already built.
                val loginData = api.getAppLoginConfig().getOrThrow()
                val status = api.getServiceStatus().getOrThrow()
                Result.success(Pair(session, LoginData(status, loginData)))
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

        fun createHttpClient(
            accessToken: String?,
            refreshToken: String?,
            refreshTokenAction: (suspend (refreshToken: String) -> BearerTokens?)?
        ): HttpClient {
            return HttpClient {
                val jsonFormat = Json {
                    encodeDefaults = true
                    isLenient = true
                    coerceInputValues = true
                    ignoreUnknownKeys = true
                }
                install(ContentNegotiation) {
                    json(jsonFormat)
                }

                // Only add Auth plugin if the token exists
                if (!accessToken.isNullOrEmpty()) {
                    install(Auth) {
                        bearer {
                            loadTokens {
                                BearerTokens(accessToken, refreshToken ?: "")
                            }

                            refreshTokens {
                                // Returning null means no new tokens are supplied, which happens
                                // when there is no earlier refresh token or no refresh action was
                                // passed in.
                                val refreshToken = oldTokens?.refreshToken

                                if (refreshToken == null || refreshTokenAction == null) {
                                    null
                                } else {
                                    refreshTokenAction.invoke(refreshToken)
                                }
                            }
                        }
                    }
                }

                defaultRequest {
                    url {
                        protocol = URLProtocol.HTTPS
                        host = "backend.example"
                        port = 8124
                    }
                    // A non-blank system property replaces the HTTPS host and port set just above.
                    System.getProperty(LOCAL_BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.let { url(it) }
                }
            }
        }
    }

    val email: String = user.email
    val authKey: String = userLogin.authKey
    val multiFactorAuthTime: Long = user.multiFactorAuthTime

    val sanitizedEmail: String = email.replace(Regex("[^a-zA-Z0-9._-]"), "_")

    val releaseTrack: String = user.releaseTrack

    /**
     * The first branch that matches wins, so a cached licence tier overrides both timestamp
     * checks.
     */
    val subscriptionStatus: String
        get() = when {
            cachedStatus?.tier != null -> cachedStatus.tier
            user.p > System.currentTimeMillis() / 1000 -> user.pLT
            user.f > System.currentTimeMillis() / 1000 -> user.fLT
            else -> "Expired"
        }

    val hasValidPlan: Boolean
        get() = if (cachedStatus != null) cachedStatus.isValid()
        else user.p > System.currentTimeMillis() / 1000

    suspend fun mergeNinos(accountSettings: List<AccountSettings>, clientSettings: List<ClientSettings>) {
        // Keeps only client entries whose nino is in no account setting, so account settings win
        // on a clash.
        val localUnique = clientSettings.filter { client -> accountSettings.none { account -> account.nino == client.nino } }
            .map { it.ninoUsageString }
        val merged = accountSettings.map { it.ninoUsageString } + localUnique

        // Counts whole days since the epoch and subtracts 30, e.g. day 20000 gives 19970.
        val thirtyDaysAgo = Clock.System.now().toEpochMilliseconds().toDuration(DurationUnit.MILLISECONDS).inWholeDays - 30
        // Stored entries look like "day:nino"; a non-numeric prefix makes toInt throw. distinctBy
        // keeps the first entry per nino, and stored entries come before merged ones. sorted()
        // then orders the strings as text.
        val ninosLastUsedWithinThirtyDays = (user.ninos.filter { it.substringBefore(":").toInt() > thirtyDaysAgo } + merged)
            .distinctBy { it.substringAfter(':') }
            .sorted()

        ninos = ninosLastUsedWithinThirtyDays

        // List equality compares contents, so the backend is only written when the merged list
        // differs.
        if (ninos != user.ninos) api.updateUser(user.copy(ninos = ninos))
    }

    /**
     * Closes the client that login built, after which this session's UserApi calls can no longer
     * run.
     */
    fun close() = api.client.close()
}
