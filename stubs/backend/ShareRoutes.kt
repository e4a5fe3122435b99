// Stand-in for the maker's backend: device sharing — invitations from a device's owner to another account
// (pending, accepted, rejected or cancelled, expired after 7 days), each announced to the invitee as a type-3
// message, and the devices shared with the caller (v1/shared-devices).
package stubs.backend

internal object Shares {
    const val PENDING = 1
    const val ACCEPTED = 2
    const val REJECTED = 3
    const val EXPIRED = 4
    private const val TTL = 7 * 24 * 60 * 60 * 1000L

    class Invitation(val id: Long, val did: String, val ownerId: Long, val targetId: Long) {
        val createdAt = State.now()
        var status = PENDING
            get() = if (field == PENDING && State.now() - createdAt > TTL) EXPIRED.also { field = it } else field
    }

    val all = mutableListOf<Invitation>()

    fun accepted(d: Device, user: User) = all.any { it.did == d.did && it.targetId == user.id && it.status == ACCEPTED }

    fun acceptedUsers(d: Device) = all.filter { it.did == d.did && it.status == ACCEPTED }.map { it.targetId }

    fun leave(d: Device, user: User) = all.filter { it.did == d.did && it.targetId == user.id }.forEach { it.status = REJECTED }

    fun forgetDevice(d: Device) = all.removeAll { it.did == d.did }

    fun one(c: Call): Invitation = all.firstOrNull { it.id.toString() == c.path["id"] && (c.user.id == it.ownerId || c.user.id == it.targetId) }
        ?: throw Fail(404, "INVITATION_NOT_FOUND", "分享邀请不存在")

    fun json(i: Invitation): Map<String, Any?> {
        val owner = State.users.firstOrNull { it.id == i.ownerId }
        val target = State.users.firstOrNull { it.id == i.targetId }
        val deviceName = Devices.all[i.did]?.displayName.orEmpty()
        return mapOf(
            "id" to i.id, "did" to i.did, "deviceName" to deviceName, "ownerName" to owner?.nickname.orEmpty(),
            "userId" to i.targetId, "targetAccount" to target?.account.orEmpty(), "nickname" to target?.nickname.orEmpty(),
            "status" to i.status, "accepted" to (i.status == ACCEPTED), "createdAt" to java.time.Instant.ofEpochMilli(i.createdAt).toString(),
            "title" to "设备分享邀请", "content" to "${owner?.nickname.orEmpty()} 邀请你共同使用 $deviceName",
        )
    }
}

internal fun MutableList<Route>.shareRoutes() {
    route("POST", "v1/share/invitations") { c ->
        val device = Devices.owned(c, c.need("did"))
        val target = State.find(c.need("key")) ?: throw Fail(404, "USER_NOT_FOUND", "该账号未注册")
        if (target === c.user) throw Fail(400, "SHARE_SELF", "不能分享给自己")
        if (Shares.all.any { it.did == device.did && it.targetId == target.id && it.status in setOf(Shares.PENDING, Shares.ACCEPTED) }) {
            throw Fail(409, "SHARE_EXISTS", "已向该账号分享过此设备")
        }
        val invitation = Shares.Invitation(State.nextId(), device.did, c.user.id, target.id).also { Shares.all += it }
        Notify.add(target, Notify.SHARE, "设备分享邀请", "${c.user.nickname} 邀请你共同使用 ${device.displayName}", invitation.id.toString())
        Shares.json(invitation)
    }
    route("GET", "v1/share/invitations") { c ->
        val device = Devices.owned(c, c.query["did"])
        val list = Shares.all.filter { it.did == device.did && (c.int("status")?.let { s -> s == it.status } ?: true) }
        page(list.sortedByDescending { it.id }.map(Shares::json), c, "invitations")
    }
    route("GET", "v1/share/invitations/{id}") { c -> Shares.json(Shares.one(c)) }
    route("PATCH", "v1/share/invitations/{id}/accept") { c ->
        val invitation = Shares.one(c)
        if (invitation.targetId != c.user.id) throw Fail(403, "NOT_INVITEE", "只有被邀请人可以接受")
        when (invitation.status) {
            Shares.PENDING -> invitation.status = Shares.ACCEPTED
            Shares.EXPIRED -> throw Fail(400, "INVITATION_EXPIRED", "邀请已过期")
            else -> throw Fail(400, "INVITATION_HANDLED", "邀请已处理")
        }
        Shares.json(invitation)
    }
    // The invitee declines; the owner cancels a pending or accepted share.
    route("PATCH", "v1/share/invitations/{id}/reject") { c ->
        val invitation = Shares.one(c)
        val open = if (c.user.id == invitation.ownerId) setOf(Shares.PENDING, Shares.ACCEPTED) else setOf(Shares.PENDING)
        if (invitation.status !in open) throw Fail(400, "INVITATION_HANDLED", "邀请已处理")
        invitation.status = Shares.REJECTED
        Shares.json(invitation)
    }
    route("GET", "v1/shared-devices") { c ->
        val shared = Devices.all.values.filter { Shares.accepted(it, c.user) }
        page(shared.map { Devices.info(it, c.user) }, c, "sharedDevices")
    }
}
