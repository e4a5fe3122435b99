// Stand-in for the maker's backend: the toothbrush service (v1/toothbrush/devices/{did}/…) — brushing
// reports computed from the sessions the brush reports (Backend.brush), brushing goals (tasks) with their
// daily results and rewards, voice packs, brush-head reset, continuous paste and factory reset.
package stubs.backend

import java.time.LocalDate

internal class Task(val id: Long, val days: Int, val reward: String, val start: LocalDate) {
    val createdAt = State.isoNow()
    var aborted = false
    var claimedAt: String? = null
}

private val voicePacks = linkedMapOf("zh" to "简体中文", "zh_tw" to "繁體中文", "en" to "English", "ja" to "日本語", "ko" to "한국어", "ru" to "Русский")

/** 1 reached the set time, 2 between 30 s and the set time, 3 under 30 s, 0 not brushed. */
private fun result(seconds: Int?, set: Int) = when {
    seconds == null -> 0
    seconds >= set -> 1
    seconds >= 30 -> 2
    else -> 3
}

/** The day's report: the longest session before noon is the morning one, after noon the evening one. */
private fun report(d: Device, date: LocalDate): Map<String, Any>? {
    val day = d.sessions.filter { it.first.toLocalDate() == date }.takeIf { it.isNotEmpty() } ?: return null
    fun part(prefix: String, session: Pair<java.time.LocalDateTime, Int>?) = mapOf(
        "${prefix}Result" to result(session?.second, d.brushSeconds),
        "${prefix}Start" to session?.first?.toLocalTime()?.toString().orEmpty(),
        "${prefix}End" to session?.let { it.first.plusSeconds(it.second.toLong()).toLocalTime().toString() }.orEmpty(),
        "${prefix}BrushDuring" to (session?.second ?: 0),
    )
    return mapOf("date" to date.toString()) + part("morning", day.filter { it.first.hour < 12 }.maxByOrNull { it.second }) +
        part("evening", day.filter { it.first.hour >= 12 }.maxByOrNull { it.second })
}

/** Per goal day: 1 brushed well morning and evening, 2 missed, 0 not yet decided. */
private fun dayResults(d: Device, t: Task): List<Int> = (0 until t.days).map { i ->
    val date = t.start.plusDays(i.toLong())
    val good = report(d, date)?.let { it["morningResult"] == 1 && it["eveningResult"] == 1 } == true
    when {
        date > State.today() -> 0
        good -> 1
        date == State.today() -> 0
        else -> 2
    }
}

/** 0 running, 1 failed, 2 aborted, 3 reached (reward to claim), 4 reward claimed. */
private fun status(d: Device, t: Task): Int {
    val results = dayResults(d, t)
    return when {
        t.aborted -> 2
        2 in results -> 1
        results.all { it == 1 } -> if (t.claimedAt != null) 4 else 3
        else -> 0
    }
}

private fun json(d: Device, t: Task) = mapOf(
    "id" to t.id, "taskId" to t.id, "days" to t.days, "reward" to t.reward, "title" to "挑战${t.days}天连续刷牙",
    "status" to status(d, t), "completedDays" to dayResults(d, t).count { it == 1 }, "dayResults" to dayResults(d, t),
    "date" to t.start.toString(), "createdAt" to t.createdAt, "claimed" to (t.claimedAt != null), "claimedAt" to t.claimedAt,
)

private fun running(d: Device) = d.tasks.lastOrNull { status(d, it) == 0 }

internal fun MutableList<Route>.toothbrushRoutes() {
    val base = "v1/toothbrush/devices/{did}"
    route("GET", "$base/records") { c ->
        val device = Devices.visible(c)
        val (from, to) = listOf("startDate", "endDate").map {
            runCatching { LocalDate.parse(c.query[it]) }.getOrNull() ?: throw Fail(400, "PARAM_ERROR", "日期格式错误")
        }
        val records = generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }.mapNotNull { report(device, it) }.toList()
        mapOf("today_record" to report(device, State.today()), "records" to records)
    }
    route("GET", "$base/current-task") { c ->
        val device = Devices.visible(c)
        mapOf("task" to device.tasks.lastOrNull { status(device, it) in setOf(0, 1, 3) }?.let { json(device, it) })
    }
    route("POST", "$base/current-task/abort") { c ->
        val device = Devices.owned(c)
        (running(device) ?: throw Fail(404, "TASK_NOT_FOUND", "当前没有进行中的刷牙任务")).aborted = true
        null
    }
    route("POST", "$base/tasks") { c ->
        val device = Devices.owned(c)
        val days = c.json.get("days")?.asInt?.takeIf { it in 1..365 } ?: throw Fail(400, "PARAM_ERROR", "天数错误")
        if (running(device) != null) throw Fail(409, "TASK_RUNNING", "已有进行中的刷牙任务")
        device.tasks += Task(State.nextId(), days, c.need("reward"), State.today())
        null
    }
    route("GET", "$base/tasks") { c ->
        val device = Devices.visible(c)
        page(device.tasks.reversed().map { json(device, it) }, c, "tasks")
    }
    route("GET", "$base/rewards") { c ->
        val device = Devices.visible(c)
        page(device.tasks.reversed().filter { status(device, it) >= 3 }.map { json(device, it) }, c, "rewards")
    }
    route("POST", "$base/rewards/{taskId}/get") { c ->
        val device = Devices.owned(c)
        val task = device.tasks.firstOrNull { it.id.toString() == c.path["taskId"] } ?: throw Fail(404, "TASK_NOT_FOUND", "任务不存在")
        if (status(device, task) != 3) throw Fail(400, "REWARD_UNAVAILABLE", "奖励不可领取")
        task.claimedAt = State.isoNow()
        null
    }
    route("GET", "$base/voice-packs") { c ->
        val device = Devices.visible(c)
        mapOf("voicePacks" to voicePacks.map { (key, title) -> mapOf("key" to key, "title" to title) }, "current" to device.voicePack)
    }
    route("PATCH", "$base/voice-pack") { c ->
        val device = Devices.owned(c)
        val key = c.need("key").takeIf { it in voicePacks } ?: throw Fail(400, "PARAM_ERROR", "语音包不存在")
        if (!device.online) throw Fail(400, "DEVICE_OFFLINE", "设备离线")
        if (key != device.voicePack) device.voiceSwitch = Devices.startJob(key)
        null
    }
    route("PATCH", "$base/brushhead-usage") { c ->
        val device = Devices.owned(c)
        device.brushHeadDays = c.json.get("days")?.asInt?.takeIf { it > 0 } ?: throw Fail(400, "PARAM_ERROR", "天数错误")
        device.brushHeadSince = State.today()
        null
    }
    route("PATCH", "$base/extrude-paste") { c ->
        Devices.owned(c).extrudePaste = c.json.get("switch")?.asBoolean ?: throw Fail(400, "PARAM_ERROR", "缺少参数 switch")
        null
    }
    // The brush forgets its owner and settings; it stays connected and leaves the owner's list.
    route("PATCH", "$base/factory-reset") { c ->
        val device = Devices.owned(c)
        Devices.unbind(device)
        Devices.all[device.did] = Device(device.did, device.model).apply { online = device.online }
        null
    }
}
