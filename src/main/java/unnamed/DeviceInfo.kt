/*
 * Takes one snapshot of the host machine when the object is built and formats it as URL-encoded
 * query text. OSHI supplies the OS, hardware and network interfaces, and AWT supplies the screens.
 * The init block reads everything up front, so an instance always reflects the machine as it was
 * at creation. The join and param methods only format the stored lists. buildQuery is shared by
 * the constructor and productQuery.
 */
package unnamed

import java.awt.GraphicsEnvironment
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder

import oshi.SystemInfo
import oshi.hardware.HardwareAbstractionLayer
import oshi.hardware.NetworkIF
import oshi.software.os.OperatingSystem

import uk.co.norviria.common.log.Log

class DeviceInfo {
    companion object {
        private val charset: Charset = StandardCharsets.UTF_8
        /**
         * Prints instants in UTC with exactly three fractional-second digits and a trailing Z, no
         * matter how precise the clock is.
         */
        private val timestampFormatter: DateTimeFormatter =
            DateTimeFormatterBuilder().parseCaseInsensitive().appendInstant(3).toFormatter()
    }

    var extraInfo: String = ""

    private val hardware: HardwareAbstractionLayer
    private val os: OperatingSystem
    private val networkInterfaces: List<NetworkIF>

    val osFamily: String
    val osVersion: String
    private val manufacturer: String
    private val model: String
    val query: String
    private val macAddresses: List<String>
    private val ipAddresses: List<String>
    private val displays: List<String>

    init {
        Log.info { "Reading System info..." }

        val si = SystemInfo()
        hardware = si.hardware
        os = si.operatingSystem

        networkInterfaces = hardware.networkIFs

        osFamily = os.family.toString()
        osVersion = os.versionInfo.toString()
        manufacturer = hardware.computerSystem.manufacturer.toString()
        model = hardware.computerSystem.model.toString()

        // mapOf keeps insertion order, so the four pairs always appear in this order in the query.
        query = buildQuery(
            mapOf(
                "os-family" to osFamily,
                "os-version" to osVersion,
                "device-manufacturer" to manufacturer,
                "device-model" to model
            )
        )
        // Drops interfaces that OSHI recognises as virtual-machine adapters. Duplicates and oddly
        // formatted addresses stay until joinMacAddresses filters them.
        macAddresses = networkInterfaces
            .filterNotNull()
            .filterNot { it.isKnownVmMacAddr }
            .map { it.macaddr }

        ipAddresses = run {
            val ipList = arrayListOf<String>()
            for (nif in networkInterfaces) {

                nif.iPv4addr.filterNotNull().forEach { ip ->
                    try {
                        val byName = InetAddress.getByName(ip)
                        if (byName is Inet4Address) {
                            if (byName.isSiteLocalAddress || byName.isLinkLocalAddress) {
                                ipList += ip
                            }
                        }
                    } catch (ex: Exception) {
                        Log.error(ex) { "Failed to encode IPv4 address: $ip" }
                    }
                }

                nif.iPv6addr.filterNotNull().forEach { ip ->
                    try {
                        val byName = InetAddress.getByName(ip)

                        // For IPv6, fe80:: link-local addresses pass. Java's site-local test
                        // matches only fec0::/10, so fd00:: unique-local and global addresses are
                        // dropped.
                        if (byName is Inet6Address) {
                            if (byName.isSiteLocalAddress || byName.isLinkLocalAddress) {
                                ipList += ip
                            }
                        }
                    } catch (ex: Exception) {
                        Log.error(ex) { "Failed to encode IPv6 address: $ip" }
                    }
                }
            }

            return@run ipList
        }

        displays = run {
            val output = arrayListOf<String>()
            val local = GraphicsEnvironment.getLocalGraphicsEnvironment()
            // With no display, such as on a server, the list stays empty and joinDisplays returns
            // "".
            if (local.isHeadlessInstance) {
                return@run output
            }

            local.screenDevices.forEach {
                val gc = it.defaultConfiguration
                val bounds = gc.bounds

                var width = bounds.width
                var height = bounds.height

                val scaling = gc.defaultTransform

                // Averages the horizontal and vertical scale, so scaleX 1.5 and scaleY 1.5 give
                // 1.5. Width and height come from the bounds as given.
                val scalingFactor = (scaling.scaleX + scaling.scaleY) / 2
                val colourDepth = gc.colorModel.pixelSize

                // Each entry already contains & and =. joinDisplays does not encode them, so
                // entries are joined as ready-made fragments.
                output.add("width=$width&height=$height&scaling-factor=$scalingFactor&colour-depth=$colourDepth")
            }

            return@run output
        }
    }

    fun timestamp(): String = timestampFormatter.format(Instant.now())

    /**
     * Encoding turns IPv6 colons into %3A, so commas stay the only separators in the result.
     */
    fun joinIpAddresses() = ipAddresses.joinToString(",") { URLEncoder.encode(it, charset) }

    // Only addresses in the 17-character "xx:xx:xx:xx:xx:xx" form are reported
    fun joinMacAddresses() = macAddresses
        .filter { it.length == 17 }
        .toSet()
        .joinToString(",") { URLEncoder.encode(it, charset) }

    fun joinDisplays() = displays.joinToString(",")

    fun osUserParam(): String {
        // If user.name is unset, the result is "os=" with an empty value.
        return "os=" + URLEncoder.encode(System.getProperty("user.name", ""), charset)
    }

    fun productKeyParam(): String {
        return URLEncoder.encode("100PcMTD", charset)
    }

    fun productQuery(): String {
        // Produces a single encoded key=value pair through the same encoder as the device query.
        return buildQuery(
            mapOf(
            "100PcMTD" to SessionManager.ProductKey.value(),
            )
        )
    }

    /**
     * Form-encodes each key and value, turning spaces into "+", and puts & only between pairs. For
     * example, os-family=Windows and os-version "10 build" give
     * "os-family=Windows&os-version=10+build". An empty map gives "".
     */
    private fun buildQuery(parameters: Map<String, String>): String {
        val target = StringBuilder()
        for ((key, value) in parameters.entries) {
            if (target.isNotEmpty()) {
                target.append("&")
            }

            target.append(URLEncoder.encode(key, charset))
                .append("=")
                .append(URLEncoder.encode(value, charset))
        }

        return target.toString()
    }
}
