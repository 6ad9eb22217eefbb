// Stand-in for the tax authority's Making Tax Digital API and its OAuth sign-in, for runs and tests
// on this machine: the endpoints that BusinessDetailsClient calls and no others, in the JSON shapes
// the client decodes. Everything is kept in memory by request path (NI number or VRN, tax year,
// business): GET returns what was sent and DELETE removes it. Obligations, calculations, business
// source adjustable summaries, agent invitations and relationships, ITSA status, VAT liabilities and
// penalties and test users are worked out from what is stored; VAT payments come from the bank, which
// receiveVatPayment plays. The sign-in is plain: oauth/authorize sends the browser straight
// back to the redirect URI with a code, and oauth/token answers each grant with fresh tokens, which
// the other endpoints then require. See README, "Stand-ins".
package standin

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.encodeURLParameter
import io.ktor.server.application.Application
import io.ktor.server.request.path
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.time.Instant
import java.time.LocalDate
import java.util.TreeMap
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class MtdApiStandIn : StandInServer() {
    /** What was sent to a path, and the day it came. */
    private class Doc(val body: JsonElement, val received: LocalDate = LocalDate.now())

    private class Req(val method: HttpMethod, val path: String, val params: Parameters, val body: JsonElement?) {
        fun p(name: String): String = params[name]!!
        val sent: JsonObject get() = body as? JsonObject ?: JsonObject(emptyMap())
    }

    private val lock = Any()
    private val docs = TreeMap<String, Doc>()
    private val codes = HashSet<String>()
    private val accessTokens = HashMap<String, Long>()
    private val refreshTokens = HashSet<String>()
    private var lastGovHeaders: Map<String, String>? = null
    private val noContent = Reply(HttpStatusCode.NoContent)

    /** What is held under a path (as the requests name it, without the leading slash), for a run's checks. */
    fun held(path: String): JsonElement? = synchronized(lock) { docs[path]?.body }

    override fun Application.module() {
        routing {
            signIn()
            businesses()
            submissions()
            calculations()
            finalReturn()
            agents()
            testSupport()
            vat()
        }
    }

    private fun Route.signIn() {
        get("/oauth/authorize") {
            val redirect = call.parameters["redirect_uri"]
                ?: return@get call.reply(error(HttpStatusCode.BadRequest, "INVALID_REQUEST", "redirect_uri is missing"))
            val code = newId()
            synchronized(lock) { codes += code }
            val state = call.parameters["state"]?.let { "&state=" + it.encodeURLParameter() } ?: ""
            call.respondRedirect("$redirect?code=$code$state")
        }
        // Only the grant itself is checked here, and client_id, client_secret and redirect_uri are
        // ignored. HMRC's token endpoint refuses a request that lacks the application's
        // credentials or gives a redirect URI other than the one the code was issued for.
        post("/oauth/token") {
            val form = call.receiveParameters()
            val reply = synchronized(lock) {
                when (form["grant_type"]) {
                    "authorization_code" -> tokens(withRefresh = true).takeIf { form["code"]?.let(codes::remove) == true }
                    "refresh_token" -> tokens(withRefresh = true).takeIf { form["refresh_token"]?.let(refreshTokens::remove) == true }
                    "client_credentials" -> tokens(withRefresh = false)
                    else -> null
                }
            }
            call.reply(reply ?: Reply(HttpStatusCode.BadRequest, obj("error" to "invalid_grant", "error_description" to "Unknown or used grant")))
        }
    }

    private fun tokens(withRefresh: Boolean): Reply {
        val access = newId()
        accessTokens[access] = System.currentTimeMillis() + TOKEN_SECONDS * 1000
        // A refresh token here lasts until it is used, whereas HMRC's refresh tokens lapse after
        // 18 months.
        val refresh = if (withRefresh) newId().also { refreshTokens += it } else null
        return Reply(HttpStatusCode.OK, obj("access_token" to access, "refresh_token" to refresh, "expires_in" to TOKEN_SECONDS, "token_type" to "bearer"))
    }

    /** An endpoint that takes a current access token; the handler runs under the lock. */
    private fun Route.api(method: HttpMethod, path: String, handler: Req.() -> Reply) {
        route(path, method) {
            handle {
                // This stub checks only that the token is known and unexpired. It ignores the
                // token's scope, the taxpayer it belongs to and the Accept header. HMRC answers
                // 406 to a missing or unversioned Accept header and refuses a token that lacks the
                // endpoint's scope or belongs to another taxpayer.
                val token = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")
                val known = synchronized(lock) { (accessTokens[token] ?: 0) > System.currentTimeMillis() }
                if (!known) {
                    return@handle call.reply(
                        Reply(HttpStatusCode.Unauthorized, obj("code" to "INVALID_CREDENTIALS", "message" to "Invalid Authentication information provided"),
                            mapOf(HttpHeaders.WWWAuthenticate to "Bearer"))
                    )
                }
                val text = call.receiveText()
                val body = if (text.isBlank()) null else runCatching { Json.parseToJsonElement(text) }.getOrNull()
                    ?: return@handle call.reply(error(HttpStatusCode.BadRequest, "INVALID_REQUEST", "The body is not JSON"))
                val request = Req(method, call.request.path().trim('/'), call.parameters, body)
                val govHeaders = call.request.headers.entries().filter { it.key.startsWith("gov-", ignoreCase = true) }
                    .associate { it.key.lowercase() to it.value.joinToString(",") }
                val reply = synchronized(lock) {
                    if (!request.path.startsWith("test/")) lastGovHeaders = govHeaders
                    request.handler()
                }
                call.response.header("X-CorrelationId", UUID.randomUUID().toString())
                call.reply(reply)
            }
        }
    }

    /** Kept as sent: PUT and POST store the body under the path, GET returns it, DELETE removes it. */
    private fun Route.doc(path: String, vararg methods: HttpMethod) = methods.forEach { api(it, path) { document() } }

    private fun Req.document(): Reply = when (method) {
        Get -> docs[path]?.let { Reply(HttpStatusCode.OK, it.body) } ?: notFound()
        Delete -> if (docs.remove(path) != null) noContent else notFound()
        else -> noContent.also { docs[path] = Doc(body ?: JsonObject(emptyMap())) }
    }

    /** The documents one level below a path. */
    private fun children(prefix: String): Map<String, Doc> =
        docs.subMap("$prefix/", "$prefix/\uffff").filterKeys { '/' !in it.substring(prefix.length + 1) }

    private fun businessesOf(nino: String) = children("individuals/business/details/$nino").values.map { it.body }

    private fun Route.businesses() {
        val details = "/individuals/business/details/{nino}"
        api(Get, "$details/list") {
            val list = businessesOf(p("nino")).map {
                obj("typeOfBusiness" to it.str("typeOfBusiness"), "businessId" to it.str("businessId"), "tradingName" to it.str("tradingName"))
            }
            if (list.isEmpty()) notFound("No businesses") else Reply(HttpStatusCode.OK, obj("listOfBusinesses" to list))
        }
        doc("$details/{businessId}", Get)
        // The quarterly period type that the business chose for a tax year.
        api(Put, "$details/{businessId}/{taxYear}") {
            val key = path.substringBeforeLast('/')
            val business = docs[key] ?: return@api notFound()
            val choice = obj("quarterlyPeriodType" to sent.str("quarterlyPeriodType"), "taxYearOfChoice" to p("taxYear"))
            noContent.also { docs[key] = Doc(business.body.with("quarterlyTypeChoice" to choice), business.received) }
        }
        // Read as sent, or as the business was set up.
        api(Get, "$details/{businessId}/{taxYear}/accounting-type") {
            val fromBusiness = docs["individuals/business/details/${p("nino")}/${p("businessId")}"]?.body?.str("accountingType")
            (docs[path]?.body ?: fromBusiness?.let { obj("accountingType" to it) })?.let { Reply(HttpStatusCode.OK, it) } ?: notFound()
        }
        doc("$details/{businessId}/{taxYear}/accounting-type", Put)
        doc("$details/{businessId}/{taxYear}/periods-of-account", Get, Put)
        // The election matters to a business whose accounting date is not the tax year's end.
        api(Get, "$details/{businessId}/{taxYear}/late-accounting-date-rule-election") {
            val business = docs["individuals/business/details/${p("nino")}/${p("businessId")}"] ?: return@api notFound()
            val accountingDate = business.body.str("firstAccountingPeriodEndDate")?.substring(5)
            val eligible = accountingDate != null && accountingDate !in "03-31".."04-05"
            Reply(HttpStatusCode.OK, obj("disapply" to (docs["$path/disapply"] != null), "eligible" to eligible))
        }
        api(Post, "$details/{businessId}/{taxYear}/late-accounting-date-rule-election/disapply") {
            if (docs["individuals/business/details/${p("nino")}/${p("businessId")}"] == null) notFound()
            else noContent.also { docs[path] = Doc(JsonObject(emptyMap())) }
        }
        api(Delete, "$details/{businessId}/{taxYear}/late-accounting-date-rule-election/withdraw") {
            if (docs.remove(path.replace("/withdraw", "/disapply")) != null) noContent else notFound()
        }
        // Foreign properties: created for a business from a tax year, then amended by their id.
        val foreign = "/individuals/business/property/foreign/{nino}"
        api(Post, "$foreign/{id}/details/{segment}") {
            val propertyId = newId()
            docs["individuals/business/property/foreign/${p("nino")}/details/$propertyId"] =
                Doc(sent.with("propertyId" to propertyId, "businessId" to p("id"), "taxYear" to p("segment")))
            Reply(HttpStatusCode.OK, obj("propertyId" to propertyId))
        }
        api(Put, "$foreign/details/{propertyId}/{taxYear}") {
            val key = path.substringBeforeLast('/')
            val held = docs[key] ?: return@api notFound()
            noContent.also { docs[key] = Doc(held.body.with(*sent.map { it.key to it.value }.toTypedArray(), "propertyId" to p("propertyId"))) }
        }
        api(Get, "$foreign/{id}/details/{segment}") {
            val properties = children("individuals/business/property/foreign/${p("nino")}/details").values.map { it.body }
                .filter { it.str("businessId") == p("id") && (it.str("taxYear") ?: "") <= p("segment") }
            if (properties.isEmpty()) notFound() else Reply(HttpStatusCode.OK, obj("foreignPropertyDetails" to properties))
        }
        // Obligations follow from the businesses: a quarter is fulfilled once the tax year's
        // cumulative update reaches its end.
        api(Get, "/obligations/details/{nino}/income-and-expenditure") {
            val today = LocalDate.now()
            val from = params["fromDate"]?.let(LocalDate::parse) ?: today.minusYears(1)
            val to = params["toDate"]?.let(LocalDate::parse) ?: today
            val nino = p("nino")
            val obligations = businessesOf(nino).map { business ->
                val started = startOf(business)
                val details = taxYearsBetween(from, to).flatMap { taxYear ->
                    val update = cumulative(nino, business, taxYear)
                    val updatedTo = periodEnd(update?.body)
                    val choice = (business as JsonObject)["quarterlyTypeChoice"]
                    val calendar = choice.str("taxYearOfChoice") == taxYear && choice.str("quarterlyPeriodType").equals("calendar", ignoreCase = true)
                    quarters(taxYear, calendar).filter { (start, end, _) -> end >= from && start <= to && (started == null || end >= started) }
                        .map { (start, end, due) ->
                            val met = updatedTo != null && updatedTo >= end
                            obj("periodStartDate" to start, "periodEndDate" to end, "dueDate" to due,
                                "status" to if (met) "fulfilled" else "open", "receivedDate" to update?.received?.takeIf { met })
                        }
                }
                obj("typeOfBusiness" to business.str("typeOfBusiness"), "businessId" to business.str("businessId"), "obligationDetails" to details)
            }
            if (obligations.isEmpty()) notFound("No obligations") else Reply(HttpStatusCode.OK, obj("obligations" to obligations))
        }
        // One final declaration a tax year, from the first business's start (at most three years
        // back; a business without a start date counts as older).
        api(Get, "/obligations/details/{nino}/crystallisation") {
            val nino = p("nino")
            val businesses = businessesOf(nino).ifEmpty { return@api notFound("No obligations") }
            val today = LocalDate.now()
            val earliest = businesses.minOf { startOf(it) ?: LocalDate.MIN }.coerceAtLeast(today.minusYears(4))
            val first = maxOf(startOf(taxYearOf(earliest)), startOf(taxYearOf(today)).minusYears(3))
            val obligations = generateSequence(first) { it.plusYears(1) }.takeWhile { it <= today }.map { start ->
                val declared = docs["final-declaration/$nino/${taxYearOf(start)}"]
                obj("periodStartDate" to start, "periodEndDate" to start.plusYears(1).minusDays(1), "dueDate" to LocalDate.of(start.year + 2, 1, 31),
                    "status" to if (declared != null) "fulfilled" else "open", "receivedDate" to declared?.received)
            }.toList()
            Reply(HttpStatusCode.OK, obj("obligations" to obligations))
        }
    }

    private fun Route.submissions() {
        for (kind in listOf("self-employment", "property/uk", "property/foreign")) {
            doc("/individuals/business/$kind/{nino}/{businessId}/cumulative/{taxYear}", Get, Put)
            doc("/individuals/business/$kind/{nino}/{businessId}/annual/{taxYear}", Get, Put)
        }
        doc("/individuals/business/self-employment/{nino}/{businessId}/annual/{taxYear}", Delete)
        // A property business's annual submission, whether UK or foreign.
        api(Delete, "/individuals/business/property/{nino}/{businessId}/annual/{taxYear}") {
            val removed = listOf("uk", "foreign").mapNotNull { docs.remove(path.replace("property/", "property/$it/")) }
            if (removed.isEmpty()) notFound() else noContent
        }
        doc("/individuals/losses/{nino}/businesses/{taxYear}/loss-claims/{id}", Get, Put, Delete)
        doc("/individuals/tax-liability/adjustments/{nino}/{taxYear}", Get, Delete)
        // The authority records when the adjustments were sent.
        api(Put, "/individuals/tax-liability/adjustments/{nino}/{taxYear}") { noContent.also { docs[path] = Doc(sent.with("submittedOn" to Instant.now())) } }
        // Business source adjustable summaries, built from the cumulative update of the period.
        val summaries = "/individuals/self-assessment/adjustable-summary/{nino}"
        api(Post, "$summaries/trigger") {
            val nino = p("nino")
            val period = sent["accountingPeriod"]
            val start = period.str("startDate")?.let(LocalDate::parse)
                ?: return@api error(HttpStatusCode.BadRequest, "INVALID_REQUEST", "accountingPeriod is missing")
            val taxYear = taxYearOf(start)
            val business = docs["individuals/business/details/$nino/${sent.str("businessId")}"]?.body ?: return@api notFound("No such business")
            val update = cumulative(nino, business, taxYear) ?: return@api notFound("Nothing submitted for the accounting period")
            val id = UUID.randomUUID().toString()
            docs["individuals/self-assessment/adjustable-summary/$nino/${sent.str("typeOfBusiness")}/$taxYear/$id"] = Doc(
                obj(
                    "metadata" to obj("calculationId" to id, "requestedDateTime" to Instant.now(), "taxYear" to taxYear, "summaryStatus" to "valid"),
                    "inputs" to obj("businessId" to sent.str("businessId"), "businessName" to business.str("tradingName"),
                        "typeOfBusiness" to sent.str("typeOfBusiness"), "accountingPeriodStartDate" to start, "accountingPeriodEndDate" to period.str("endDate")),
                    "adjustableSummaryCalculation" to profit(totals(update.body)),
                )
            )
            Reply(HttpStatusCode.OK, obj("calculationId" to id))
        }
        api(Get, "$summaries/{taxYear}") {
            val prefix = "individuals/self-assessment/adjustable-summary/${p("nino")}/"
            val sources = docs.subMap(prefix, "$prefix\uffff").values.map { it.body }.filter { it["metadata"].str("taxYear") == p("taxYear") }
                .groupBy { it["inputs"].str("businessId") }
                .map { (businessId, list) ->
                    obj("businessId" to businessId, "typeOfBusiness" to list.first()["inputs"].str("typeOfBusiness"),
                        "summaries" to list.map { JsonObject(it["metadata"]!!.jsonObject - "taxYear") })
                }
            if (sources.isEmpty()) notFound() else Reply(HttpStatusCode.OK, obj("businessSources" to sources))
        }
        // Adjustments add to the summary's income and expenses.
        api(Post, "$summaries/{typeOfBusiness}/{taxYear}/adjust/{calculationId}") {
            val key = path.replace("/adjust/", "/")
            val held = docs[key]?.body as? JsonObject ?: return@api notFound("No such summary")
            val before = held["adjustableSummaryCalculation"]
            val adjustment = totals(sent)
            val adjusted = profit(doubleArrayOf(before.num("totalIncome") + adjustment[0], before.num("totalExpenses") + adjustment[1]))
            val metadata = held["metadata"]!!.with("adjustedDateTime" to Instant.now())
            noContent.also { docs[key] = Doc(held.with("metadata" to metadata, "adjustments" to sent, "adjustedSummaryCalculation" to adjusted)) }
        }
        // The tax year and the summary's id come in either order.
        api(Get, "$summaries/{typeOfBusiness}/{first}/{second}") {
            val base = "individuals/self-assessment/adjustable-summary/${p("nino")}/${p("typeOfBusiness")}"
            (docs["$base/${p("first")}/${p("second")}"] ?: docs["$base/${p("second")}/${p("first")}"])?.let { Reply(HttpStatusCode.OK, it.body) } ?: notFound()
        }
    }

    private fun Route.calculations() {
        val calculations = "/individuals/calculations/{nino}/self-assessment/{taxYear}"
        // Income tax on the businesses' profits from their cumulative updates, at the rest-of-UK
        // rates and bands; the personal allowance tapers by one pound in two above 100,000.
        api(Post, "$calculations/trigger/{calculationType}") {
            val nino = p("nino")
            val taxYear = p("taxYear")
            val sources = businessesOf(nino).mapNotNull { business -> cumulative(nino, business, taxYear)?.let { business to totals(it.body) } }
            val total = sources.sumOf { (_, sums) -> max(0.0, sums[0] - sums[1]) }
            val allowance = max(0.0, 12_570 - max(0.0, total - 100_000) / 2)
            val taxable = max(0.0, total - allowance)
            val tax = 0.2 * min(taxable, 37_700.0) + 0.4 * max(0.0, min(taxable, 125_140.0) - 37_700) + 0.45 * max(0.0, taxable - 125_140)
            val id = UUID.randomUUID().toString()
            val start = startOf(taxYear)
            docs["individuals/calculations/$nino/self-assessment/$taxYear/$id"] = Doc(
                obj(
                    "metadata" to obj("calculationId" to id, "taxYear" to taxYear, "calculationTimestamp" to Instant.now(),
                        "calculationType" to p("calculationType"), "periodFrom" to start, "periodTo" to start.plusYears(1).minusDays(1)),
                    "inputs" to obj("businessIncomeSources" to sources.map { (business, _) ->
                        obj("incomeSourceId" to business.str("businessId"), "incomeSourceType" to business.str("typeOfBusiness"), "incomeSourceName" to business.str("tradingName"))
                    }),
                    "calculation" to obj(
                        "businessProfitAndLoss" to sources.map { (business, sums) -> profit(sums).with("incomeSourceId" to business.str("businessId")) },
                        "taxCalculation" to obj("incomeTax" to obj("totalIncomeReceivedFromAllSources" to round(total),
                            "totalAllowancesAndDeductions" to round(min(allowance, total)), "totalTaxableIncome" to round(taxable), "incomeTaxCharged" to round(tax))),
                    ),
                    "messages" to obj(),
                )
            )
            Reply(HttpStatusCode.Accepted, obj("calculationId" to id))
        }
        api(Get, calculations) {
            val list = children(path).values.map { it.body }.map { calculation ->
                val metadata = calculation["metadata"]
                obj("calculationId" to metadata.str("calculationId"), "calculationTimestamp" to metadata.str("calculationTimestamp"),
                    "calculationType" to metadata.str("calculationType"), "calculationOutcome" to "PROCESSED",
                    "liabilityAmount" to calculation["calculation"]?.get("taxCalculation")?.get("incomeTax").num("incomeTaxCharged"),
                    "fromDate" to metadata.str("periodFrom"), "toDate" to metadata.str("periodTo"))
            }
            if (list.isEmpty()) notFound() else Reply(HttpStatusCode.OK, obj("calculations" to list))
        }
        doc("$calculations/{calculationId}", Get)
        api(Post, "$calculations/{calculationId}/final-declaration") {
            if (docs[path.substringBeforeLast('/')] == null) return@api notFound("No such calculation")
            val declared = "final-declaration/${p("nino")}/${p("taxYear")}"
            if (docs[declared] != null) return@api error(HttpStatusCode.BadRequest, "RULE_FINAL_DECLARATION_RECEIVED", "Final declaration has already been received")
            noContent.also { docs[declared] = Doc(obj("calculationId" to p("calculationId"))) }
        }
        // A report on the named calculation, or the latest of the named tax year: a message for
        // each business whose expenses exceed its income; with none there is no report.
        val reports = "/individuals/self-assessment/assist/reports"
        api(Post, "$reports/{nino}/{first}/{second}") {
            val nino = p("nino")
            val named = setOf(p("first"), p("second"))
            val prefix = "individuals/calculations/$nino/self-assessment/"
            val calculation = docs.subMap(prefix, "$prefix\uffff").values.map { it.body }
                .filter { it["metadata"].str("calculationId") in named || it["metadata"].str("taxYear") in named }
                .maxByOrNull { it["metadata"].str("calculationTimestamp") ?: "" } ?: return@api notFound("No such calculation")
            val losses = calculation["calculation"]?.get("businessProfitAndLoss")?.jsonArray.orEmpty().filter { it.num("netLoss") > 0 }
            if (losses.isEmpty()) return@api noContent
            val report = obj(
                "reportId" to UUID.randomUUID().toString(), "nino" to nino, "taxYear" to calculation["metadata"].str("taxYear"),
                "calculationId" to calculation["metadata"].str("calculationId"), "correlationId" to UUID.randomUUID().toString(),
                "messages" to losses.map {
                    obj("title" to "Expenses exceed income", "body" to "The expenses of business ${it.str("incomeSourceId")} exceed its income by ${it.num("netLoss")}.",
                        "action" to "Check the business's expenses before you submit.")
                },
            )
            docs["individuals/self-assessment/assist/reports/$nino/${report.str("reportId")}/${report.str("correlationId")}"] = Doc(report)
            Reply(HttpStatusCode.OK, report)
        }
        api(Post, "$reports/acknowledge/{nino}/{reportId}/{correlationId}") {
            val key = path.replace("/acknowledge", "")
            val held = docs[key] ?: return@api notFound("No such report")
            noContent.also { docs[key] = Doc(held.body.with("acknowledged" to true), held.received) }
        }
    }

    private fun Route.finalReturn() {
        val employments = "/individuals/employments-income/{nino}/{taxYear}"
        api(Get, employments) {
            val list = children(path).map { (key, doc) ->
                obj("employmentId" to key.substringAfterLast('/'), "employerName" to doc.body.str("employerName"), "dateIgnored" to doc.body.str("dateIgnored"))
            }
            if (list.isEmpty()) notFound() else Reply(HttpStatusCode.OK, obj("customEmployments" to list))
        }
        api(Post, employments) { created(path, "employmentId") }
        doc("$employments/{employmentId}", Get, Put, Delete)
        doc("$employments/{employmentId}/financial-details", Get, Put, Delete)
        doc("$employments/{employmentId}/amounts", Delete)
        doc("$employments/{employmentId}/benefit-in-kind/student-loans", Get, Put, Delete)
        api(Post, "$employments/{employmentId}/ignore") { ignore(true) }
        api(Post, "$employments/{employmentId}/unignore") { ignore(false) }
        // State benefits: created, amended by their dates and amounts, ignored.
        val benefits = "/individuals/state-benefits/{nino}/{taxYear}"
        api(Get, benefits) {
            val list = children(path).map { (key, doc) ->
                doc.body.with(*((docs["$key/amounts"]?.body as? JsonObject).orEmpty().map { it.key to it.value } + ("benefitId" to key.substringAfterLast('/'))).toTypedArray())
            }
            if (list.isEmpty()) return@api notFound()
            val groups = list.groupBy { it.str("benefitType") ?: "otherStateBenefits" }.mapValues { (type, group) ->
                val entries = group.map { JsonObject(it.jsonObject - "benefitType") }
                if (type in LISTED_BENEFITS) JsonArray(entries) else entries.last()
            }
            Reply(HttpStatusCode.OK, obj("customerAddedStateBenefits" to JsonObject(groups)))
        }
        api(Post, benefits) { created(path, "benefitId") }
        api(Put, "$benefits/{benefitId}") {
            val held = docs[path] ?: return@api notFound()
            noContent.also { docs[path] = Doc(held.body.with("startDate" to sent["startDate"], "endDate" to sent["endDate"]), held.received) }
        }
        api(Delete, "$benefits/{benefitId}") { docs.remove("$path/amounts"); document() }
        doc("$benefits/{benefitId}/amounts", Put, Delete)
        api(Post, "$benefits/{benefitId}/ignore") { ignore(true) }
        api(Post, "$benefits/{benefitId}/unignore") { ignore(false) }
        // UK savings accounts: added, renamed, and one annual summary a tax year each.
        val accounts = "/individuals/savings-income/uk-accounts/{nino}"
        api(Get, accounts) {
            val list = children("$path/account-name").map { (key, doc) -> obj("savingsAccountId" to key.substringAfterLast('/'), "accountName" to doc.body.str("accountName")) }
            if (list.isEmpty()) notFound() else Reply(HttpStatusCode.OK, obj("savingsAccounts" to list))
        }
        api(Post, accounts) { created("$path/account-name", "savingsAccountId") }
        api(Put, "$accounts/account-name/{savingsAccountId}") { if (docs[path] == null) notFound() else document() }
        doc("$accounts/{taxYear}/{savingsAccountId}", Get, Put)
        doc("/individuals/savings-income/other/{nino}/{taxYear}", Get, Put)
        for (path in listOf(
            "employments-income/non-paye/{nino}/{taxYear}", "employments-income/other/{nino}/{taxYear}",
            "dividends-income/uk/{nino}/{taxYear}", "dividends-income/{nino}/{taxYear}", "dividends-income/directorship/{nino}/{first}/{second}",
            "pensions-income/{nino}/{taxYear}", "foreign-income/{nino}/{taxYear}", "charges/pensions/{nino}/{taxYear}",
            "charges/high-income-child-benefit/{nino}/{taxYear}", "charges/winter-fuel-payment/{nino}/{taxYear}",
            "reliefs/pensions/{nino}/{taxYear}", "reliefs/charitable-giving/{nino}/{taxYear}",
        )) doc("/individuals/$path", Get, Put, Delete)
    }

    /** Stores what was sent under a new id below the path and answers the id. */
    private fun Req.created(under: String, idName: String): Reply {
        val id = UUID.randomUUID().toString()
        docs["$under/$id"] = Doc(sent.with("submittedOn" to Instant.now()))
        return Reply(HttpStatusCode.OK, obj(idName to id))
    }

    private fun Req.ignore(ignored: Boolean): Reply {
        val key = path.substringBeforeLast('/')
        val held = docs[key] ?: return notFound()
        return noContent.also { docs[key] = Doc(held.body.with("dateIgnored" to if (ignored) Instant.now() else null), held.received) }
    }

    private fun Route.agents() {
        val agent = "/agents/{arn}"
        api(Post, "$agent/invitations") {
            val id = "A" + newId().take(12).uppercase()
            docs["$path/$id"] = Doc(
                sent.with("invitationId" to id, "arn" to p("arn"), "service" to service(), "status" to "Pending",
                    "created" to Instant.now(), "expiresOn" to LocalDate.now().plusDays(21))
            )
            Reply(HttpStatusCode.NoContent, headers = mapOf(HttpHeaders.Location to "/$path/$id"))
        }
        api(Get, "$agent/invitations") {
            val list = children(path).values.map { it.body }
            if (list.isEmpty()) notFound("No invitations") else Reply(HttpStatusCode.OK, JsonArray(list))
        }
        doc("$agent/invitations/{invitationId}", Get)
        api(Delete, "$agent/invitations/{invitationId}") {
            val held = docs[path] ?: return@api notFound()
            if (held.body.str("status") != "Pending") return@api error(HttpStatusCode.Forbidden, "INVALID_INVITATION_STATUS", "The invitation is not pending")
            noContent.also { docs[path] = Doc(held.body.with("status" to "Cancelled"), held.received) }
        }
        api(Post, "$agent/relationships") {
            if (docs[relationship()] != null) noContent else error(HttpStatusCode.NotFound, "RELATIONSHIP_NOT_FOUND", "No relationship found")
        }
        api(Post, "$agent/deauthorise-client") {
            if (docs.remove(relationship()) != null) noContent else error(HttpStatusCode.NotFound, "RELATIONSHIP_NOT_FOUND", "No relationship found")
        }
        // The client's answer to the agent's pending invitations: POST accepts, DELETE rejects.
        val answer = "/agent-authorisation-test-support/invitations/{arn}"
        api(Post, answer) { answerInvitations(accept = true) }
        api(Delete, answer) { answerInvitations(accept = false) }
    }

    private fun Req.service(): String? = sent["service"]?.jsonArray?.firstOrNull()?.let { (it as JsonPrimitive).content }

    private fun Req.relationship() = "agents/${p("arn")}/relationships/${service()}/${sent.str("clientId")}"

    private fun Req.answerInvitations(accept: Boolean): Reply {
        val pending = children("agents/${p("arn")}/invitations").filterValues { it.body.str("status") == "Pending" }
        if (pending.isEmpty()) return notFound("No pending invitations")
        pending.forEach { (key, invitation) ->
            docs[key] = Doc(invitation.body.with("status" to if (accept) "Accepted" else "Rejected"), invitation.received)
            if (accept) docs["agents/${p("arn")}/relationships/${invitation.body.str("service")}/${invitation.body.str("clientId")}"] = Doc(invitation.body)
        }
        return noContent
    }

    private fun Route.testSupport() {
        // The user is not stored here: its userId and password are never asked for, and the NI
        // number, MTD ID and VRN are made up without being registered. Every endpoint therefore
        // answers for any identifier, while HMRC's test users must sign in with those credentials.
        api(Post, "/create-test-user/individuals") {
            val services = sent["serviceNames"]?.jsonArray?.map { (it as JsonPrimitive).content }.orEmpty()
            val nino = (1..2).map { NINO_LETTERS.random() }.joinToString("") + digits(6) + "ABCD".random()
            Reply(
                HttpStatusCode.Created,
                testUser().with("nino" to nino, "mtdItId" to ("XAIT" + digits(11)).takeIf { "mtd-income-tax" in services },
                    "vrn" to digits(9).takeIf { "mtd-vat" in services })
            )
        }
        api(Post, "/create-test-user/agents") { Reply(HttpStatusCode.Created, testUser().with("agentServicesAccountNumber" to "XARN" + digits(7))) }
        api(Post, "/individuals/self-assessment-test-support/business/{nino}") {
            val id = "X" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".random() + "IS" + digits(11)
            docs["individuals/business/details/${p("nino")}/$id"] = Doc(sent.with("businessId" to id))
            Reply(HttpStatusCode.Created, obj("businessId" to id))
        }
        // Each status is added to the tax year's history.
        api(Post, "/individuals/self-assessment-test-support/itsa-status/{nino}/{taxYear}") {
            val key = "individuals/person/itsa-status/${p("nino")}/${p("taxYear")}"
            val history = docs[key]?.body?.get("itsaStatusDetails")?.jsonArray.orEmpty() + sent["itsaStatusDetails"]?.jsonArray.orEmpty()
            noContent.also { docs[key] = Doc(obj("taxYear" to p("taxYear"), "itsaStatusDetails" to history)) }
        }
        api(Get, "/individuals/person/itsa-status/{nino}/{taxYear}") {
            val futureYears = params["futureYears"] == "true"
            val history = params["history"] == "true"
            val statuses = children("individuals/person/itsa-status/${p("nino")}")
                .filterKeys { val year = it.substringAfterLast('/'); year == p("taxYear") || (futureYears && year > p("taxYear")) }
                .values.map { doc ->
                    val details = doc.body["itsaStatusDetails"]!!.jsonArray
                    doc.body.with("itsaStatusDetails" to if (history) details else JsonArray(details.takeLast(1)))
                }
            if (statuses.isEmpty()) notFound() else Reply(HttpStatusCode.OK, obj("itsaStatuses" to statuses))
        }
        api(Delete, "/individuals/self-assessment-test-support/vendor-state") {
            val nino = params["nino"] ?: return@api error(HttpStatusCode.BadRequest, "INVALID_REQUEST", "nino is missing")
            noContent.also { docs.keys.removeIf { "/$nino/" in "$it/" } }
        }
        // Checks the fraud-prevention headers of the last request for a desktop program.
        api(Get, "/test/fraud-prevention-headers/{api}/validation-feedback") {
            val seen = lastGovHeaders ?: return@api notFound("No request to check")
            val missing = GOV_HEADERS.filter { seen[it].isNullOrBlank() }
            Reply(
                HttpStatusCode.OK,
                obj("specVersion" to "3.3", "code" to if (missing.isEmpty()) "VALID_HEADERS" else "INVALID_HEADERS",
                    "errors" to missing.map { obj("code" to "MISSING_HEADER", "message" to "Header required", "headers" to listOf(it)) })
            )
        }
    }

    private fun testUser() = obj("userId" to digits(12), "password" to newId().take(12), "userFullName" to "Test User", "emailAddress" to "test.user@example.com")

    private fun Route.vat() {
        val vat = "/organisations/vat/{vrn}"
        api(Get, "$vat/information") {
            // Only the registration date comes back, and it is the same for every VRN. HMRC's
            // answer also carries the business's names, address and other details.
            Reply(HttpStatusCode.OK, obj("approvedInformation" to obj("customerDetails" to obj("effectiveRegistrationDate" to vatPeriods().first().first))))
        }
        // The status parameter is not read here, and from and to may be left out. HMRC requires
        // from and to unless status is O, and filters by status when it is given.
        api(Get, "$vat/obligations") {
            val list = vatPeriodsBetween(params).map { (start, end, due) ->
                val filed = docs["organisations/vat/${p("vrn")}/returns/${periodKey(start)}"]
                obj("start" to start, "end" to end, "due" to due, "status" to if (filed != null) "F" else "O", "periodKey" to periodKey(start), "received" to filed?.received)
            }
            if (list.isEmpty()) notFound() else Reply(HttpStatusCode.OK, obj("obligations" to list))
        }
        // Only the period key and a second filing are checked here. HMRC also refuses a return
        // whose finalised flag is not true or whose period has not yet ended. It refuses amounts
        // out of range too, and any box 3 or box 5 that does not follow from the other boxes.
        api(Post, "$vat/returns") {
            val periodKey = sent.str("periodKey")?.takeIf { key -> vatPeriods().any { periodKey(it.first) == key } }
                ?: return@api error(HttpStatusCode.BadRequest, "INVALID_REQUEST", "The period key is not one of the obligations")
            if (docs["$path/$periodKey"] != null) {
                return@api error(HttpStatusCode.Forbidden, "DUPLICATE_SUBMISSION", "The VAT return was already submitted for the given period.")
            }
            docs["$path/$periodKey"] = Doc(sent)
            Reply(HttpStatusCode.Created, obj("processingDate" to Instant.now(), "formBundleNumber" to digits(12), "chargeRefNumber" to "X" + digits(13)),
                mapOf("Receipt-ID" to UUID.randomUUID().toString()))
        }
        doc("$vat/returns/{periodKey}", Get)
        // What each filed return leaves owed, less the payments received (oldest charge first).
        api(Get, "$vat/liabilities") {
            val periods = vatPeriodsBetween(params).map { it.first }
            val list = vatCharges(p("vrn")).filter { it.start in periods }.map { charge ->
                obj("taxPeriod" to obj("from" to charge.start, "to" to charge.end), "type" to "VAT Return Debit Charge",
                    "originalAmount" to charge.amount, "outstandingAmount" to charge.outstanding, "due" to charge.due)
            }
            if (list.isEmpty()) notFound() else Reply(HttpStatusCode.OK, obj("liabilities" to list))
        }
        api(Get, "$vat/payments") {
            val from = params["from"]?.let(LocalDate::parse) ?: LocalDate.MIN
            val to = params["to"]?.let(LocalDate::parse) ?: LocalDate.MAX
            val list = children("organisations/vat/${p("vrn")}/payments").values.filter { it.received in from..to }
                .map { obj("amount" to it.body.num("amount"), "received" to it.received) }
            if (list.isEmpty()) notFound("No payments received") else Reply(HttpStatusCode.OK, obj("payments" to list))
        }
        // A late payment penalty's charge: the penalty, posted when it fell due, with its line.
        api(Get, "$vat/financial-details/{searchItem}") {
            val charge = vatCharges(p("vrn")).firstOrNull { penaltyReference(p("vrn"), it) == p("searchItem") && it.penalty > 0 }
                ?: return@api notFound()
            val posted = charge.due.plusDays(LATE_PAYMENT_DAYS)
            Reply(HttpStatusCode.OK, obj(
                "totalisations" to obj("totalOverdue" to charge.penalty, "totalBalance" to charge.penalty),
                "documentDetails" to listOf(obj("postingDate" to posted, "issueDate" to posted,
                    "documentTotalAmount" to charge.penalty, "documentClearedAmount" to 0.0, "documentOutstandingAmount" to charge.penalty,
                    "lineItemDetails" to listOf(obj("chargeDescription" to "VAT Late Payment Penalty", "periodFromDate" to charge.start,
                        "periodToDate" to charge.end, "netDueDate" to posted.plusDays(30), "amount" to charge.penalty))))
            ))
        }
        // A late submission point for each return filed after its due date or not filed by it.
        api(Get, "$vat/penalties") {
            val today = LocalDate.now()
            val points = vatPeriods().count { (start, _, due) ->
                due < today && docs["organisations/vat/${p("vrn")}/returns/${periodKey(start)}"]?.received?.let { it > due } != false
            }
            // Points here never expire, and the £200 is charged once for reaching the threshold.
            // HMRC charges £200 for each late return once the threshold is held, and lets points
            // expire after a period of compliance.
            val charge = if (points >= PENALTY_THRESHOLD) 200.0 else 0.0
            val late = vatPeriods().filter { (start, _, due) ->
                due < today && docs["organisations/vat/${p("vrn")}/returns/${periodKey(start)}"]?.received?.let { it > due } != false
            }.mapIndexed { index, (start, end, due) ->
                val received = docs["organisations/vat/${p("vrn")}/returns/${periodKey(start)}"]?.received
                obj("penaltyNumber" to "${index + 1}", "penaltyCategory" to "P", "penaltyStatus" to "ACTIVE", "penaltyCreationDate" to (received ?: due.plusDays(1)),
                    "lateSubmissions" to listOf(obj("taxPeriodStartDate" to start, "taxPeriodEndDate" to end, "taxPeriodDueDate" to due, "returnReceiptDate" to received)))
            }
            // A charge still unpaid LATE_PAYMENT_DAYS after it fell due draws a penalty of 2% of it.
            val payments = vatCharges(p("vrn")).filter { it.penalty > 0 }.map { charge ->
                obj("penaltyCategory" to "LPP1", "penaltyStatus" to "POSTED", "penaltyAmountPosted" to charge.penalty,
                    "penaltyAmountPaid" to 0.0, "penaltyAmountOutstanding" to charge.penalty, "penaltyChargeReference" to penaltyReference(p("vrn"), charge),
                    "principalChargeBillingFrom" to charge.start, "principalChargeBillingTo" to charge.end, "principalChargeDueDate" to charge.due)
            }
            Reply(
                HttpStatusCode.OK,
                obj("totalisations" to obj("LSPTotalValue" to charge, "LPPPostedTotal" to round(payments.sumOf { it.num("penaltyAmountPosted") })),
                    "lateSubmissionPenalty" to obj("summary" to obj("activePenaltyPoints" to points, "inactivePenaltyPoints" to 0,
                        "regimeThreshold" to PENALTY_THRESHOLD, "penaltyChargeAmount" to charge), "details" to late),
                    "latePaymentPenalty" to obj("details" to payments))
            )
        }
    }

    /** What a filed return leaves owed for its period: the amount, what payments leave of it, and its late payment penalty. */
    private class VatCharge(val start: LocalDate, val end: LocalDate, val due: LocalDate, val amount: Double, val outstanding: Double, val penalty: Double)

    /** The charges of the filed returns, the payments received set against the oldest first. */
    private fun vatCharges(vrn: String): List<VatCharge> {
        var paid = children("organisations/vat/$vrn/payments").values.sumOf { it.body.num("amount") }
        val today = LocalDate.now()
        return vatPeriods().mapNotNull { (start, end, due) ->
            val filed = docs["organisations/vat/$vrn/returns/${periodKey(start)}"]?.body ?: return@mapNotNull null
            val amount = round(filed.num("totalVatDue") - filed.num("vatReclaimedCurrPeriod"))
            if (amount <= 0) return@mapNotNull null
            val outstanding = round(amount - min(amount, paid)).also { paid -= min(amount, paid) }
            // HMRC fixes the first late payment penalty at 2% of what was unpaid on day 15, adds
            // another 2% of what is still unpaid on day 30, and then charges a daily second
            // penalty. Here the penalty is 2% of whatever is outstanding now, so a later payment
            // lowers it: £800 due with £100 paid gives 2% of 700, which is £14.
            val penalty = if (outstanding > 0 && today > due.plusDays(LATE_PAYMENT_DAYS)) round(outstanding * 0.02) else 0.0
            VatCharge(start, end, due, amount, outstanding, penalty)
        }
    }

    private fun penaltyReference(vrn: String, charge: VatCharge) = "XP$vrn${periodKey(charge.start)}"

    /** A payment from the bank, outside the API: the liabilities and penalties count it from then on. */
    fun receiveVatPayment(vrn: String, amount: Double, received: LocalDate = LocalDate.now()) = synchronized(lock) {
        docs["organisations/vat/$vrn/payments/${newId()}"] = Doc(obj("amount" to amount), received)
    }

    /** Quarters from a registration one year before the current quarter, up to the current one: start, end, due. */
    private fun vatPeriods(): List<Triple<LocalDate, LocalDate, LocalDate>> {
        // Every VRN gets the same calendar quarters, starting a year before the current one.
        // HMRC's periods follow the quarterly stagger, monthly or annual scheme that the business
        // is registered on.
        val today = LocalDate.now()
        val registered = today.withDayOfMonth(1).minusMonths(((today.monthValue - 1) % 3).toLong()).minusYears(1)
        return generateSequence(registered) { it.plusMonths(3) }.takeWhile { it <= today }.map { start ->
            val end = start.plusMonths(3).minusDays(1)
            Triple(start, end, end.plusDays(1).plusMonths(1).plusDays(6))
        }.toList()
    }

    private fun vatPeriodsBetween(params: Parameters): List<Triple<LocalDate, LocalDate, LocalDate>> {
        val from = params["from"]?.let(LocalDate::parse)
        val to = params["to"]?.let(LocalDate::parse)
        return vatPeriods().filter { (start, end, _) -> (from == null || end >= from) && (to == null || start <= to) }
    }

    private fun periodKey(start: LocalDate) = "%02dA%d".format(start.year % 100, (start.monthValue - 1) / 3 + 1)

    /** The tax year's cumulative update for the business. */
    private fun cumulative(nino: String, business: JsonElement, taxYear: String): Doc? {
        val kind = when (business.str("typeOfBusiness")) {
            "self-employment" -> "self-employment"
            "uk-property" -> "property/uk"
            "foreign-property" -> "property/foreign"
            else -> return null
        }
        return docs["individuals/business/$kind/$nino/${business.str("businessId")}/cumulative/$taxYear"]
    }

    /** Where a submission's period ends: its periodEndDate or toDate, at any depth. */
    private fun periodEnd(element: JsonElement?): LocalDate? =
        (element as? JsonObject)?.let { body ->
            (body.str("periodEndDate") ?: body.str("toDate"))?.let(LocalDate::parse) ?: body.values.firstNotNullOfOrNull { periodEnd(it) }
        }

    private fun startOf(business: JsonElement): LocalDate? =
        (business.str("firstAccountingPeriodStartDate") ?: business.str("commencementDate"))?.takeIf { it.isNotBlank() }?.let(LocalDate::parse)

    private fun taxYearOf(date: LocalDate): String {
        val year = if (date < LocalDate.of(date.year, 4, 6)) date.year - 1 else date.year
        return "%d-%02d".format(year, (year + 1) % 100)
    }

    private fun startOf(taxYear: String): LocalDate = LocalDate.of(taxYear.take(4).toInt(), 4, 6)

    private fun taxYearsBetween(from: LocalDate, to: LocalDate) =
        generateSequence(startOf(taxYearOf(from))) { it.plusYears(1) }.takeWhile { it <= to }.map { taxYearOf(it) }.toList()

    /** The tax year's quarters, standard (6th to 5th) or calendar: start, end and due date. */
    private fun quarters(taxYear: String, calendar: Boolean): List<Triple<LocalDate, LocalDate, LocalDate>> {
        val start = startOf(taxYear)
        val base = if (calendar) start.withDayOfMonth(1) else start
        return (0..3).map { i ->
            val from = if (i == 0) start else base.plusMonths(3L * i)
            val to = if (i == 3) start.plusYears(1).minusDays(1) else base.plusMonths(3L * i + 3).minusDays(1)
            Triple(from, to, LocalDate.of(start.year, 8, 7).plusMonths(3L * i))
        }
    }

    /** Income and expenses in a submission: the numbers under a key that names income, and those under one that names expenses but not disallowable ones. */
    private fun totals(element: JsonElement?, path: List<String> = emptyList(), sums: DoubleArray = DoubleArray(2)): DoubleArray {
        when (element) {
            is JsonObject -> element.forEach { (key, value) -> totals(value, path + key.lowercase(), sums) }
            is JsonArray -> element.forEach { totals(it, path, sums) }
            is JsonPrimitive -> if (!element.isString) element.doubleOrNull?.let { amount ->
                if (path.any { "income" in it }) sums[0] += amount
                else if (path.any { "expenses" in it } && path.none { "disallowable" in it }) sums[1] += amount
            }
            null -> {}
        }
        return sums
    }

    private fun profit(sums: DoubleArray) = obj(
        "totalIncome" to round(sums[0]), "totalExpenses" to round(sums[1]),
        "netProfit" to round(max(0.0, sums[0] - sums[1])), "netLoss" to round(max(0.0, sums[1] - sums[0])),
    )

    private fun notFound(message: String = "The requested resource could not be found") = error(HttpStatusCode.NotFound, "MATTER_NOT_FOUND", message)

    private fun newId() = UUID.randomUUID().toString().replace("-", "")

    private fun digits(count: Int) = (1..count).map { Random.nextInt(10) }.joinToString("")

    private fun round(amount: Double) = Math.round(amount * 100) / 100.0

    private operator fun JsonElement?.get(name: String): JsonElement? = (this as? JsonObject)?.get(name)

    private fun JsonElement?.str(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

    private fun JsonElement?.num(name: String): Double = (this[name] as? JsonPrimitive)?.doubleOrNull ?: 0.0

    /** The object with the pairs set; a null value removes its key. */
    private fun JsonElement.with(vararg pairs: Pair<String, Any?>): JsonObject {
        val fields = LinkedHashMap(jsonObject)
        pairs.forEach { (key, value) -> if (value == null) fields.remove(key) else fields[key] = json(value) }
        return JsonObject(fields)
    }

    companion object {
        private const val TOKEN_SECONDS = 14_400L
        private const val PENALTY_THRESHOLD = 4
        private const val LATE_PAYMENT_DAYS = 15L
        private const val NINO_LETTERS = "ABCEGHJKLMNPRSTWXYZ"
        private val LISTED_BENEFITS = setOf("incapacityBenefit", "employmentSupportAllowance", "jobSeekersAllowance")
        private val GOV_HEADERS = listOf(
            "gov-client-connection-method", "gov-client-device-id", "gov-client-local-ips", "gov-client-local-ips-timestamp",
            "gov-client-mac-addresses", "gov-client-multi-factor", "gov-client-screens", "gov-client-timezone", "gov-client-user-agent",
            "gov-client-user-ids", "gov-client-window-size", "gov-vendor-license-ids", "gov-vendor-product-name", "gov-vendor-version",
        )
    }
}
