// Stand-in for the maker's backend: the user's message centre (GET/PATCH/DELETE v1/user/notifications) and
// the message-type switches (PATCH v1/user/notify). Other areas post messages here through Notify.add.
package stubs.backend

internal object Notify {
    const val SYSTEM = 2
    const val ACTIVITY = 1
    const val SHARE = 3
    private const val UNREAD = 1
    private const val READ = 2

    class Item(val id: Long, val userId: Long, val type: Int, val title: String, val content: String, val invitationId: String?) {
        val createdAt = State.isoNow()
        var status = UNREAD
    }

    val items = mutableListOf<Item>()

    fun add(user: User, type: Int, title: String, content: String, invitationId: String? = null) {
        items += Item(State.nextId(), user.id, type, title, content, invitationId)
    }

    fun forgetUser(user: User) = items.removeAll { it.userId == user.id }

    fun json(item: Item) = mapOf(
        "id" to item.id, "title" to item.title, "content" to item.content, "createdAt" to item.createdAt,
        "type" to item.type, "status" to item.status, "isRead" to (item.status == READ),
        "payload" to item.invitationId?.let { mapOf("data" to mapOf("invitationId" to it)) },
    )

    fun of(c: Call) = items.filter { it.userId == c.user.id }

    fun one(c: Call) = of(c).firstOrNull { it.id.toString() == c.path["id"] } ?: throw Fail(404, "NOTIFICATION_NOT_FOUND", "消息不存在")

    fun markRead(item: Item) { item.status = READ }
}

internal fun MutableList<Route>.notifyRoutes() {
    route("GET", "v1/user/notifications") { c ->
        val list = Notify.of(c).filter { n -> c.int("type")?.let { it == n.type } ?: true }
            .filter { n -> c.int("status")?.let { it == n.status } ?: true }
            .sortedByDescending { it.id }
        page(list.map(Notify::json), c, "notifications")
    }
    route("PATCH", "v1/user/notifications/read") { c -> Notify.of(c).onEach(Notify::markRead).let { mapOf("count" to it.size) } }
    route("PATCH", "v1/user/notifications/{id}/read") { c -> Notify.one(c).also(Notify::markRead).let(Notify::json) }
    route("DELETE", "v1/user/notifications") { c -> Notify.of(c).also { Notify.items.removeAll(it.toSet()) }.let { mapOf("count" to it.size) } }
    route("DELETE", "v1/user/notifications/{id}") { c -> Notify.one(c).also { Notify.items.remove(it) }.let { mapOf("id" to it.id) } }
    route("PATCH", "v1/user/notify") { c ->
        c.user.notify.keys.forEach { key -> c.json.get(key)?.takeIf { it.isJsonPrimitive }?.let { c.user.notify[key] = it.asBoolean } }
        c.user.notify
    }
}
