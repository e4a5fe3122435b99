// Stand-in for the maker's backend: the device cloud (DeviceApiService) — product catalogue, binding a
// toothbrush to the signed-in user (POST v1/devices, the call the app makes after Wi-Fi provisioning), the
// device list, rename, unbind, status (/info), settings, device agreement consent, control and firmware
// upgrade with progress. The toothbrush itself comes online through Backend.connectDevice.
package stubs.backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.LocalDateTime
import javax.imageio.ImageIO

internal class Device(val did: String, var model: String) {
    var ownerId: Long? = null
    var displayName = ""
    var online = false
    var region = ""
    var timezone = ""
    var battery = 100
    var brushHeadDays = 90
    var brushHeadSince: LocalDate = State.today()
    val settings = linkedMapOf("pasteAmount" to 1, "cleanMode" to 1, "brushTime" to 1, "volumeLevel" to 1)
    var voicePack = "zh"
    var extrudePaste = false
    var firmwareVersion = "1.0.0"
    var upgrade: Job? = null
    var voiceSwitch: Job? = null
    val sessions = mutableListOf<Pair<LocalDateTime, Int>>()
    val tasks = mutableListOf<Task>()

    /** The set brushing time in seconds (brushTime 0/1/2 = 90/120/180 s). */
    val brushSeconds: Int get() = listOf(90, 120, 180)[settings.getValue("brushTime")]
}

/** A timed operation on the device (firmware upgrade, voice pack switch): done after [millis]. */
internal class Job(val id: String, val target: String, private val startedAt: Long, private val millis: Long) {
    val progress: Int get() = ((State.now() - startedAt) * 100 / millis).coerceIn(0, 100).toInt()
}

internal object Devices {
    const val TOOTHBRUSH = 2
    const val LATEST_FIRMWARE = "1.1.0"
    private const val JOB_MILLIS = 3_000L
    val all = mutableMapOf<String, Device>()
    val products = listOf("T1" to "智能牙刷 T1", "T2" to "智能牙刷 T2", "K1" to "儿童智能牙刷 K1")

    fun productName(model: String) = products.firstOrNull { it.first.equals(model, true) }?.second ?: "智能牙刷 $model"

    fun connect(did: String, model: String) {
        all.getOrPut(did) { Device(did, model) }.apply { this.model = model; online = true }
    }

    /** The device if the caller owns it or has an accepted share of it; else DEVICE_NOT_FOUND. */
    fun visible(c: Call, did: String? = c.path["did"]): Device =
        all[did]?.takeIf { it.ownerId == c.user.id || Shares.accepted(it, c.user) }
            ?: throw Fail(404, "DEVICE_NOT_FOUND", "设备不存在")

    fun owned(c: Call, did: String? = c.path["did"]): Device = visible(c, did).also {
        if (it.ownerId != c.user.id) throw Fail(403, "NOT_DEVICE_OWNER", "仅设备主人可以操作")
    }

    /** Unbinding or a factory reset: the device keeps its connection but loses its user data. */
    fun unbind(device: Device) {
        device.ownerId = null
        device.sessions.clear()
        device.tasks.clear()
        Shares.forgetDevice(device)
    }

    fun forgetUser(user: User) {
        all.values.filter { it.ownerId == user.id }.forEach(::unbind)
        Shares.all.removeAll { it.targetId == user.id }
    }

    fun info(d: Device, user: User): Map<String, Any?> {
        val owner = State.users.firstOrNull { it.id == d.ownerId }
        return mapOf(
            "did" to d.did, "displayName" to d.displayName, "subUserId" to 0,
            "shareUserIds" to Shares.acceptedUsers(d).map { it.toString() }, "isOwner" to (d.ownerId == user.id),
            "ownerId" to owner?.id?.toString().orEmpty(), "ownerName" to owner?.let { it.nickname.ifBlank { it.account } }.orEmpty(),
            "product" to mapOf("model" to d.model, "name" to productName(d.model), "type" to TOOTHBRUSH), "is_online" to d.online,
        )
    }

    /** The live status; finished jobs are applied first. */
    fun status(d: Device): Map<String, Any?> {
        d.upgrade?.takeIf { it.progress == 100 }?.let { d.firmwareVersion = it.target; d.upgrade = null }
        d.voiceSwitch?.takeIf { it.progress == 100 }?.let { d.voicePack = it.target; d.voiceSwitch = null }
        val job = d.upgrade ?: d.voiceSwitch
        val used = (State.today().toEpochDay() - d.brushHeadSince.toEpochDay()).toInt().coerceAtLeast(0)
        return mapOf(
            "did" to d.did, "isOnline" to d.online, "status" to if (d.online) "online" else "offline",
            "batteryPercent" to d.battery, "brushHeadTotalDays" to d.brushHeadDays, "brushHeadUsedDays" to used,
            "brushHeadRemainingDays" to (d.brushHeadDays - used).coerceAtLeast(0),
            "settings" to d.settings + ("voicePack" to d.voicePack), "extrudePaste" to d.extrudePaste,
            "globalState" to when { d.voiceSwitch != null -> 3; d.upgrade != null -> 2; else -> 0 },
            "globalStateProgress" to (job?.progress ?: 100), "globalStateText" to if (job != null) "进行中" else "空闲中",
            "firmwareVersion" to d.firmwareVersion,
        )
    }

    fun startJob(target: String) = Job(State.nextId().toString(), target, State.now(), JOB_MILLIS)
}

internal fun MutableList<Route>.deviceRoutes() {
    route("GET", "v1/products") { c ->
        val list = Devices.products
            .filter { (model, _) -> c.query["model"]?.equals(model, true) ?: true }
            .filter { c.int("type")?.let { it == Devices.TOOTHBRUSH } ?: true }
            .map { (model, name) -> mapOf("name" to name, "model" to model, "type" to Devices.TOOTHBRUSH, "icon" to "${Backend.baseUrl}v1/products/$model.png") }
        page(list, c, "products")
    }
    route("GET", "v1/products/{icon}", auth = false) { c ->
        val model = Devices.products.firstOrNull { "${it.first}.png" == c.path["icon"] } ?: throw Fail(404, "NOT_FOUND", "图片不存在")
        val shade = if (model.first.startsWith("K")) Color(0xF5A623) else Color(0x4A90E2)
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().run { color = shade; fillOval(8, 8, 80, 80); dispose() }
        Reply(200, "image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }
    route("POST", "v1/devices") { c ->
        val did = c.need("did")
        val device = Devices.all.getOrPut(did) { Device(did, "T1") }
        if (device.ownerId != null && device.ownerId != c.user.id) throw Fail(409, "DEVICE_BOUND", "设备已被其他账号绑定")
        device.ownerId = c.user.id
        device.displayName = c.str("displayName")?.takeIf { it.isNotBlank() } ?: Devices.productName(device.model)
        device.region = c.str("region").orEmpty()
        device.timezone = c.str("timezone").orEmpty()
        null
    }
    route("GET", "v1/devices") { c ->
        val mine = Devices.all.values.filter { it.ownerId == c.user.id || Shares.accepted(it, c.user) }
            .filter { d -> c.int("type")?.let { it == Devices.TOOTHBRUSH } ?: true }
        page(mine.map { Devices.info(it, c.user) }, c, "devices")
    }
    route("DELETE", "v1/devices/{did}") { c ->
        val device = Devices.visible(c)
        if (device.ownerId == c.user.id) Devices.unbind(device) else Shares.leave(device, c.user)
        null
    }
    route("PATCH", "v1/devices/{did}/displayName") { c ->
        Devices.owned(c).displayName = c.need("displayName").takeIf { it.length <= 20 } ?: throw Fail(400, "PARAM_ERROR", "设备名称过长")
        null
    }
    route("GET", "v1/devices/{did}/info") { c -> Devices.status(Devices.visible(c)) }
    route("PATCH", "v1/devices/{did}/settings") { c ->
        val device = Devices.owned(c)
        val given = c.json.getAsJsonObject("settings")?.entrySet() ?: throw Fail(400, "PARAM_ERROR", "缺少设置")
        given.forEach { (key, value) ->
            if (key !in device.settings || value.asInt !in 0..2) throw Fail(400, "PARAM_ERROR", "设置参数错误")
        }
        given.forEach { (key, value) -> device.settings[key] = value.asInt }
        null
    }
    route("GET", "v1/devices/{did}/agreements/consent") { c -> Devices.visible(c); mapOf("accepted" to c.user.agreementAccepted) }
    route("POST", "v1/devices/{did}/control") { c ->
        if (!Devices.owned(c).online) throw Fail(400, "DEVICE_OFFLINE", "设备离线")
        c.need("type")
        null
    }
    route("GET", "v1/devices/{did}/upgrade") { c ->
        val device = Devices.visible(c)
        if (device.firmwareVersion == Devices.LATEST_FIRMWARE) null else mapOf(
            "firmwareID" to 110, "firmwareVersion" to Devices.LATEST_FIRMWARE, "currentFirmwareVersion" to device.firmwareVersion,
            "releaseNote" to "优化刷牙提醒，提升连接稳定性", "size" to 524_288,
        )
    }
    route("POST", "v1/devices/{did}/upgrade") { c ->
        val device = Devices.owned(c)
        Devices.status(device)
        when {
            !device.online -> throw Fail(400, "DEVICE_OFFLINE", "设备离线")
            device.firmwareVersion == Devices.LATEST_FIRMWARE -> throw Fail(400, "FIRMWARE_LATEST", "已是最新版本")
            device.upgrade == null -> device.upgrade = Devices.startJob(Devices.LATEST_FIRMWARE)
        }
        mapOf("upgradeID" to device.upgrade!!.id)
    }
    route("GET", "v1/devices/{did}/upgrade/progresses/{upgradeID}") { c ->
        val device = Devices.visible(c)
        val job = device.upgrade?.takeIf { it.id == c.path["upgradeID"] }
        val done = job == null && device.firmwareVersion == Devices.LATEST_FIRMWARE
        if (job == null && !done) throw Fail(404, "UPGRADE_NOT_FOUND", "升级任务不存在")
        val progress = job?.progress ?: 100
        Devices.status(device)
        mapOf("id" to c.path["upgradeID"], "did" to device.did, "progress" to progress, "detail" to if (progress == 100) "升级完成" else "升级中")
    }
}
