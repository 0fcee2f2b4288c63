/*
 * Plain data classes that together make one report: ReportingObject nests a Location, Device,
 * Language and Network beside flat string fields such as the logs, the tokens and the package
 * name. As data classes, they give value equality, toString and copy.
 */
package am.appwise.reportingtool.utils

data class Location(val latitude: Double, val longitude: Double, val address: String)

data class Device(
    val vendor: String, val model: String, val name: String, val codename: String,
    val osName: String, val osVersion: String, val sdkVersion: Int, val cpu: String,
    val screenSize: String, val screenResolution: String, val imei: String, val ramSize: Long,
    val battery: Int
)

data class Language(val language: String, val languageCode: String, val locale: String)

data class Network(val type: String, val strength: String)

data class ReportingObject(
    val location: Location, val device: Device, val dateTime: String, val id: String,
    val language: Language, val network: Network, val activityName: String, val logs: String,
    val appVersion: String, val toolVersion: String, val userData: String, val accessToken: String,
    val packageName: String
)
