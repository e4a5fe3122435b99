/*
 * Returns English for Chinese UI text when the stored language tag begins with "en", and otherwise
 * returns the text unchanged. localize tries a fixed chain: the exact key, then a key with line
 * breaks, spaces and some punctuation flattened, then regex and prefix rules that rebuild
 * sentences around embedded numbers or names, and finally the input itself. Because the tag is
 * Compose snapshot state, a composable that calls localize during composition recomposes after
 * either setter changes it. t is a separate path that chooses its branch from a
 * LocalizationDefaults tag and uses only the exact table. Both tables are built once, when the
 * object is first used.
 */
package com.velsano.toothbrush.i18n

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Extension form of localize with the same results, including handing back the receiver itself
 * when the language is not English or nothing matches.
 */
fun String.localized(): String = AppLocalizer.localize(this)

/** The same lookup, called as a plain function. */
@JvmName("localizedText")
fun localized(text: String): String = AppLocalizer.localize(text)

// Holds the locale tag state, the normalized translation table, and the lookup and
// pattern-based translation helpers.
// Keeps the current language tag in observable state and maps the Chinese source strings to their English translations.
object AppLocalizer {
    // Starts as "zh-Hans", so until a setter runs, isEnglish is false and every localize call
    // returns its input. As snapshot state, reads made during composition or inside a snapshotFlow
    // are tracked and re-run after a write.
    private val languageTagState: MutableState<String> = mutableStateOf("zh-Hans")

    // A getter rather than a cached copy, so each check reads the state afresh and registers the
    // dependency in whatever scope is reading.
    private val languageTag: String
        get() = languageTagState.value

    // Never returns null. Each step either yields a translation or passes the text on to the next
    // step, and the chain ends with value itself.
    fun localize(value: String): String {
        // Any tag that is not English returns the source text without looking at a table,
        // including Chinese variants and tags such as "fr".
        if (!isEnglish()) return value
        // Example: "正在连接…", written with a single ellipsis character, misses the exact table.
        // normalize turns it into "正在连接...", which equals the flattened key "正在连接...", so the
        // result is "Connecting...". Text that misses both lookups goes to localizeDynamic, and
        // when no rule matches, the Chinese text is returned as it is.
        return translations[value]
            ?: normalizedTranslations[normalize(value)]
            ?: localizeDynamic(value)
            ?: value
    }

    // Uses neither table. The caller supplies the English wording and isEnglish alone picks the
    // result, so this works for text with no table entry or with wording built at runtime.
    fun localize(value: String, englishValue: String): String {
        return if (isEnglish()) englishValue else value
    }

    // Case-insensitive prefix test: "en", "en-US" and "EN_gb" count as English, "zh-Hans" does
    // not. It reads the stored tag exactly as the last setter wrote it.
    fun isEnglish(): Boolean = languageTag.startsWith("en", ignoreCase = true)

    fun setLanguageTag(tag: String) {
        // An equal value skips the write, so setting the same tag again does not notify observers.
        if (languageTag != tag) {
            languageTagState.value = tag
        }
    }

    /**
     * Stores a normalised tag (setLanguageTag stores a raw one). Every later t() call that passes no
     * explicit tag uses the new value.
     */
    fun setCurrentLanguageTag(tag: String?) {
        // Writes on every call, even when the value is unchanged. The string that
        // normalizeLanguageTag returns is what isEnglish tests and what t compares with, so its
        // format decides both.
        languageTagState.value = LocalizationDefaults.normalizeLanguageTag(tag)
    }

    fun currentLanguageTag(): String {
        // Returns the stored tag as the last setter wrote it, or "zh-Hans" before any write; it is
        // not normalized again here.
        return languageTagState.value
    }

    // Unlike localize, t never calls isEnglish. It returns text unchanged only when the resolved
    // tag equals DEFAULT_LANGUAGE_TAG; for any other tag it returns the exact-table English, or
    // the input if there is none. It skips the flattened table and the dynamic rules, so "正在连接…"
    // comes back unchanged from t, while localize translates it.
    fun t(text: String, languageTag: String? = null): String {
        // An explicit tag is normalized first. Without one, the stored tag is used as stored, so a
        // tag written by setLanguageTag is compared with the constants in the form it was given.
        val normalizedTag = languageTag?.let(LocalizationDefaults::normalizeLanguageTag) ?: currentLanguageTag()
        return when {
            // The default tag returns the source text untouched; the constant's value is defined
            // in LocalizationDefaults.
            normalizedTag == LocalizationDefaults.DEFAULT_LANGUAGE_TAG -> text
            normalizedTag == LocalizationDefaults.KOREAN_LANGUAGE_TAG -> translations[text] ?: text
            else -> translations[text] ?: text
        }
    }

    // A key must equal the source text character for character, including embedded "\n", spaces
    // and full-width punctuation, for the first lookup to hit; near misses are left to
    // normalizedTranslations. Where a key appears more than once, mapOf keeps the last pair, so
    // editing an earlier copy has no effect. Keys holding tokens such as {{.code}}, {{.name}} or
    // %@ match only text that still contains the token unfilled. Entries that map a string to
    // itself end the chain with that string unchanged.
    private val translations: Map<String, String> =
        mapOf(
            "欢迎使用 ino APP" to "Welcome to ino APP",
            "在您使用本产品服务之前，请您务必仔细阅\n读《用户协议》《隐私政策》，我们将严格\n按照政策内容使用和保护您的个人信息。" to
                "Before you use this product service,please be sure to read the \"User Agreement\" and \"Privacy Policy\" carefully. We will use and protect your personal information in strict accordance with the policy content.",
            "欢迎" to "Welcome",
            "请输入邮箱" to "Enter email address",
            "获取验证码" to "Get code",
            "下一步" to "Next step",
            "正在注册账号" to "Registering an account",
            "请输入密码" to "Password",
            "请再次输入密码" to "Confirm password",
            "密码长度6-12位，至少包含字母、数字和符号中的两种" to
                "The password must be 6-12 characters long and contain at least two types of letters, numbers and symbols.",
            "我已阅读并同意《用户协议》及《隐私协议》" to "I confirm that I have read the User Agreement and agree to the Privacy Agreement.",
            "确定" to "Sure",
            "其它登录方式" to "Other login methods",
            "关闭" to "Close",
            "绑定账号" to "Link account",
            "登录" to "Sign In",
            "忘记密码" to "Forgot Password",
            "还没有账号？立即注册" to "Register now",
            "重置密码" to "Reset password",
            "请验证您的邮箱" to "Please verify your email",
            "请输入验证码" to "Verification code",
            "设置新密码" to "Set new password",
            "请输入新密码" to "New password",
            "请确认新密码" to "Confirm password",
            "请再次输入新密码" to "Confirm password",
            "显示密码" to "Show password",
            "隐藏密码" to "Hide password",
            "发现" to "Discover",
            "设备" to "Equipment",
            "我的" to "Mine",
            "活动专区" to "Event Area",
            "使用指南" to "User guide",
            "护牙科普" to "Dental care",
            "品牌资讯" to "Brand news",
            "发现分类入口" to "Discovery categories",
            "活动专区 Banner" to "Event Area Banner",
            "护牙科普图片" to "Dental care image",
            "紫色牙刷" to "Purple toothbrush",
            "米色牙刷" to "Cream toothbrush",
            "粉色牙刷" to "Pink toothbrush",
            "全部商品" to "All products",
            "儿童牙刷" to "Kids toothbrush",
            "请输入产品名" to "Please enter product name",
            "搜索" to "Search",
            "暂无内容" to "No content  yet",
            "家庭" to "Family",
            "添加宝贝档案" to "Add child profile",
            "创建宝贝档案" to "Create child profile",
            "昵称" to "Nickname",
            "昵称：" to "Nickname:",
            "设置昵称" to "User Name",
            "请输入" to "Please enter",
            "生日信息" to "Birthday",
            "未设置" to "Not set",
            "性别" to "Gender",
            "保存" to "Save",
            "取消" to "Cancel",
            "确认" to "Sure",
            "男" to "Male",
            "女" to "Female",
            "暂无设备" to "No equipment yet",
            "添加设备" to "Add Device",
            "扫码" to "Scan",
            "将二维码放到框内，即可自动扫描" to "Scan the QR code on the robot to add your device.",
            "二维码在哪里" to "Where is the QR code?",
            "未授权相机权限" to "Unauthorized camera permission",
            "去授权" to "To authorize",
            "手动添加" to "Add manually",
            "正在加载产品列表" to "Loading product list",
            "二维码通常位于设备表面或说明书、包装盒等地方，请仔细查看。" to
                "QR codes are usually located on the surface of the device or in manuals, packaging boxes, etc. \nPlease check carefully.",
            "请扫描牙刷设备二维码" to "Please scan the toothbrush QR code",
            "选择家庭Wi-Fi" to "Connect to the ronter Wi-Fi",
            "App需要位置权限扫描附近的Wi-Fi网络" to "App requires location permission to scan nearby Wi-Fi networks.",
            "为保证快速配网，请先将手机连接至家庭2.4GHz Wi-Fi网络" to
                "To ensure fast network distribution, please connect your phone to your home 2.4GHz Wi-Fi network first.",
            "去开启" to "Next",
            "*设备仅支持连接2.4GHz频段网络，请确保连接的家庭网络为2.4GHz或2.4/5GHz双频网络" to
                "*The device only supports connecting to 2.4GHz frequency band network, please make sure the connected home network is 2.4GHz or 2.4/5GHz dual-band network",
            "连接路由器" to "Select or enter Wi-Fi network name",
            "请确保输入正确的Wi-Fi密码" to "Please enter the correct Wi-Fi password.",
            "连接设备热点" to "Connect Device Hotspot",
            "在开机状态下，连续点按3次按键，确保牙刷处于配网模式，此时屏幕进入配网界面。" to
                "When the toothbrush is powered on, press the button three times in succession to ensure that the toothbrush is in network configuration mode. At this time, the screen will enter the networkconfiguration interface.",
            "去连接" to "Next",
            "正在连接" to "Connecting",
            "请保持设备与手机尽可能靠近，并保持网络畅通" to "Please keep the device and mobile phone as close as possible and keep the network open.",
            "手机连接设备成功" to "Mobile phone connected to device successfully",
            "向设备传输信息中..." to "Transmitting information to device",
            "向设备传输信息成功" to "Transmission of information to device successful.",
            "设备连接网络中..." to "The device is connecting to the network",
            "设备连接网络成功" to "The device connected to the network successfully.",
            "完成" to "Completed",
            "消息中心" to "Message center",
            "活动消息" to "Event news",
            "系统消息" to "System messages",
            "共享消息" to "Sharing messages",
            "没有消息" to "No messages",
            "暂无消息" to "No messages",
            "已读" to "Read",
            "未读" to "unread",
            "全部已读" to "All read",
            "消息详情" to "Message Details",
            "账号设置" to "Account",
            "ID账号" to "Account ID",
            "复制 ID" to "Copy ID",
            "已复制" to "Copied",
            "设置头像" to "Profile Photo",
            "相机" to "Camera",
            "相册" to "Photos",
            "手机号" to "Mobile number",
            "当前手机号" to "Current mobile number",
            "更换手机号" to "Change mobile number",
            "邮箱" to "Email",
            "当前邮箱" to "Current email",
            "更换邮箱" to "Change email",
            "修改邮箱" to "Change email",
            "第三方账号" to "Third-Party Account",
            "微信" to "WeChat",
            "未绑定" to "Not linked",
            "已绑定" to "Linked",
            "确认解绑Google?" to "Confirm unlink Google?",
            "确认解绑Facebook?" to "Confirm unlink Facebook?",
            "修改密码" to "Change Password",
            "为确认身份，我们需验证您的安全账号" to "To confirm your identity, we need to verify your security account",
            "删除账号" to "Delete Account",
            "尊敬的用户，" to "Dear user,",
            "您需要注意，注销账号该操作不可撤销，您的数据删除后将无法恢复。除为满足法律法规要求外，我们将清除您在APP账号下的所有数据，包括但不限于：" to
                "You need to note that the operation of logging out of your account is irreversible, and your data cannot be recovered after it is deleted. In addition to meeting legal and regulatory requirements, we will clear all data under your APP account, including but not limited to:",
            "账户登录信息" to "Your account login data",
            "账号与智能设备的关联关系" to "Your all devices",
            "尊敬的用户，\n您需要注意，注销账号该操作不可撤销，您的数据删\n除后将无法恢复。除为满足法律法规要求外，我们将\n清除您在APP账号下的所有数据，包括但不限于:\n账户登录信息\n个人资料信息\n账号与智能设备的关联关系" to
                "Dear user, you need to note that the operation of logging \nout of your account is irreversible, and your data cannot \nbe recovered after it is deleted. \nIn addition to meeting legal and regulatory requirements, \nwe will clear all data under your APP account, including \nbut not limited to:\n\nYour account login data\nYour personal information\nAll network configuration info\nYour all devices",
            "知悉并注销" to "Delete",
            "共享设备" to "Device Sharing",
            "共享" to "Share",
            "分享" to "Share",
            "暂无已配网设备，无法共享给好友" to "You do not have devices to share.",
            "接受" to "Accept",
            "还没有好友给您共享设备" to "no sharing device yet.",
            "未共享" to "Not shared",
            "允许控制" to "Allow control",
            "允许控制设备" to "Allow control",
            "来自" to "from",
            "具体内容" to "Details",
            "已了解" to "Got it",
            "语言选择" to "Language settings",
            "跟随系统" to "Follow System",
            "消息设置" to "Message Settings",
            "关于" to "About",
            "版本更新" to "Version update",
            "已是最新版本" to "Latest version",
            "有新版本" to "New version",
            "用户协议" to "User Agreement",
            "取消授权" to "Cancel authorization",
            "取消授权说明" to "Canceling Authorization Instructions",
            "请您确保您是有权进行本次撤回同意用户协议操作的相关当事人。取消授权即撤回用户协议同意，操作后将产生如下影响：" to
                "Please ensure that you are the relevant party who has the right to withdraw your consent to the user agreement. Canceling authorization means withdrawing consent to the privacy policy. The operation will have the following effects:",
            "数据清空：系统将会停止收集您的个人信息。您使用iGrono应用过程中产生的数据将被清空。" to
                "Data clearing: the system will stop collecting your personal information. The data generated during your use of the ino application will be cleared.",
            "设备解除绑定：iGrono账号中，所有设备会与您当前登录的账号解除绑定，并清除设备之前存储在服务器的数据。如果您需要重新使用设备，需要您再次进行绑定并且重新授权。" to
                "Device unbinding: In the iGrono account, all devices will be unbound from the account you are currently logged in to, and the data previously stored on the server will be cleared. If you need to use the device again, you need to bind it again and re-authorize it.",
            "账号状态：账号仍然保留，取消后自动退出登录。再次使用需要您进行登录并且重新授权。" to
                "Account status: The account is still retained and will automatically log out after cancellation. Re-use requires you to log in and re-authorize.",
            "隐私协议" to "Privacy Policy",
            "请您确保您是有权进行本次撤回同意隐私政策操作的相关当事人。取消授权即撤回隐私政策同意，操作后将产生如下影响：" to
                "Please ensure that you are the relevant party who has the right to withdraw your consent to the privacy policy. Canceling authorization means withdrawing consent to the privacy policy. The operation will have the following effects:",
            "用户及隐私协议内容已更新" to "The content of the use and privacy agreement has been updated",
            "为保障您的合法权益，我方已更新《用户协议》《隐私政策》相关条款，需要您重新授权，点击链接可查看全部内容。" to
                "In order to protect your legitimate rights and interests, we have updated the relevant terms of the \"User Agreement\" and \"Privacy Policy\" and require your re-authorization. Click the link to view the full content.",
            "个人信息收集清单" to "Personal Info Collection List",
            "第三方信息共享清单" to "Third-Party Data Sharing List",
            "用户体验改善计划" to "User experience improvement program",
            "应用权限申请与使用情况说明" to "App Permission & Usage",
            "应用权限管理" to "App permission management",
            "同意授权申请" to "Agree to the authorization application",
            "在您使用设备前，请您仔细阅读并了解《用户\n协议》和《隐私政策》，点击“同意”即表示\n您已阅读并同意全部条款。" to
                "Before you use the device, please read and understand the \"User Agreement\" and \"Privacy Policy\" carefully. Clicking \"Agree\" means that you have read and agreed to all terms.",
            "日历" to "Report",
            "首页" to "Home",
            "目标" to "Goals",
            "设备重命名" to "Device Rename",
            "重命名" to "Rename",
            "支持20个字符" to "Supports 20 characters",
            "在线" to "Online",
            "离线" to "Offline",
            "90天" to "90 days",
            "90 天" to "90 days",
            "设备已离线，请重新连接" to "Device offline. Please reconnect.",
            "重置刷头使用天数" to "Reset brush head days",
            "确认已更换新刷头吗?\n重置后寿命将恢复为90天。" to
                "Are you sure you have replaced the new brush head?After reset, the lifespan will \nreturn to 90 days.",
            "设备已离线" to "Device is offline",
            "设备处于关机离线原因及解决办法" to "Reasons and solutions for the device being shut down and offline",
            "1、设备处于关机离线原因及解决办法" to "1. Reasons and solutions for the device being shut down and offline",
            "设备电源未打开，请长按开机键重启设备" to "The power of the device is not turned on. Please press and hold the power button to restart the device.",
            "电池电量耗尽关机，请将设备放置充电座上重启设备" to "The battery is depleted and the device has powered off. Please place the device on the charging dock and restart it.",
            "电池电量耗尽关机，请将设备充满电后重启设备" to "Shut down when the battery is exhausted. Please fully charge the device and then restart the device.",
            "设备未在充电中，且长时间无任务指令，设备自动进入关机状态保护电池寿命，请长按开机键开启设备" to
                "If the device is not charging and there is no task command for a long time, the device will automatically enter the shutdown state to protect battery life. Please press and hold the power button to restart the device.",
            "路由器Wi-Fi导致设备离线原因及解决办法" to "Reasons and solutions for router Wi-Fi causing devices to go offline",
            "2、路由器Wi-Fi导致设备离线原因及解决办法" to "2. Reasons and solutions for router Wi-Fi causing devices to go offline",
            "路由器处于故障中或网络不通畅，请检查并确认路由器状态后查看设备是否在线，若仍未解决，可重置设备Wi-Fi，再次连接设备" to
                "The router is malfunctioning or the network is unavailable. Please check and confirm the status of the router and then check whether the device is online. If the problem is still not solved, reset the device Wi-Fi and connect the device again.",
            "Wi-Fi信号覆盖或信号不良好，设备可能放置在远离Wi-Fi信号区域，待信号恢复后设备自动上线" to
                "The Wi-F signal coverage or signal is not good. The device may be cleaned far away from the Wi-Fi signal area. The device will automatically go online after the signal is restored.",
            "路由器Wi-Fi名称或密码变更，可以尝试重新连接设备" to "The router Wi-Fi name or password has changed. You can try to reconnect the device.",
            "周围存在金属面板导致设备离线原因及解决办法" to "Reasons and solutions for equipment offline caused by metal panels around",
            "3、周围存在金属面板导致设备离线原因及解决办法" to "3. Reasons and solutions for equipment offline caused by metal panels around",
            "确认设备周围是否存在大件金属面板或含有电机的干扰源，如电冰箱、微波炉等。如存在，摆放设备时请尽量远离" to
                "Check whether there are large metal panels or interference sources containing motors around the device, such as refrigerators, microwave ovens, etc. If so, please place the equipment as far away from it as possible",
            "重新连接" to "Reconnect",
            "设置" to "Settings",
            "功能设置" to "Function settings",
            "出膏量" to "Amount of cream output",
            "3-6岁" to "Ages 3-6",
            "6-9岁" to "Ages 6-9",
            "9岁+" to "Ages 9+",
            "清洁模式" to "Cleaning mode",
            "乳牙模式" to "Preschool",
            "换牙模式" to "Early Elem",
            "恒牙模式" to "Preteen",
            "刷牙时长" to "Brushing time",
            "90s" to "90s",
            "120s" to "120s",
            "180s" to "180s",
            "音量设置" to "Volume settings",
            "静音" to "Mute",
            "标准" to "Standard",
            "高音量" to "High volume",
            "连续出膏" to "Continuous cream dispensing",
            "长按出膏" to "Long press to release the Toothpaste",
            "正在出膏" to "Toothpaste is coming out",
            "长按按键持续出膏，松开按键立即停止出膏" to "Long press the button to continue dispensing cream, release the button to stop dispensing immediately",
            "出膏量说明" to "Dispensing",
            "美国牙科协会(ADA)建议:" to "The American Dental Association (ADA) recommends:",
            "美国牙科协会(ADA)建议：" to "The American Dental Association (ADA) recommends:",
            "3-5岁儿童牙膏用量为豌豆大小，约0.3g；\n6-8岁儿童牙膏用量为豆大小，约0.45g；\n9岁以上儿童牙膏用量接近成人，约0.6g。" to
                "The amount of toothpaste for children aged 3-5 is about pea-sized; \nfor children aged 6-8, it is about pea-sized; \nfor children over 9, the amount of toothpaste is close to that of \nadults.",
            "3-6岁儿童牙膏用量为豌豆大小，约0.3g；\n6-8岁儿童牙膏用量为豆大小，约0.45g；\n9岁以上儿童牙膏用量接近成人，约0.6g。" to
                "The amount of toothpaste for children aged 3-6 is about pea-sized; \nfor children aged 6-8, it is about pea-sized; \nfor children over 9, the amount of toothpaste is close to that of \nadults.",
            "清洁模式说明" to "Cleaning mode",
            "乳牙模式: 采用低频轻柔震动,在清洁的同时温柔按摩\n娇嫩牙龈，缓解宝宝出牙期不适。\n\n换牙模式: 提供中频动力。独特的舒缓振幅能温柔按\n摩松动中的乳牙和萌出期的牙龈,减轻肿痛。\n\n恒牙模式: 提供高频强震,产生强大的流动洁力,彻底扫\n除牙菌斑和早期牙结石，对抗青少年复杂饮食带来的\n色素沉积。" to
                "Preschool: Uses low-frequency gentle vibration to gently massage the delicate gums while cleaning, relieving the baby's discomfort during teething. \nEarly Elem: Provides mid-frequency power. The unique soothing amplitude can gently massage loose baby teeth and erupting gums, reducing swelling and pain. \nPreteen: Provides high-frequency strong vibrations to generate powerful mobile cleaning force, thoroughly remove dental plaque and early dental calculus, and combat pigmentation caused by teenagers' complicated diet.",
            "乳牙模式: 采用低频轻柔震动,在清洁的同时温柔按摩\n娇嫩牙龈，缓解宝宝出牙期不适。" to
                "Preschool: Uses low-frequency gentle vibration to gently massage the delicate gums while cleaning, relieving the baby's discomfort during teething.",
            "换牙模式: 提供中频动力。独特的舒缓振幅能温柔按\n摩松动中的乳牙和萌出期的牙龈,减轻肿痛。" to
                "Early Elem: Provides mid-frequency power. The unique soothing amplitude can gently massage loose baby teeth and erupting gums, reducing swelling and pain.",
            "恒牙模式: 提供高频强震,产生强大的流动洁力,彻底扫\n除牙菌斑和早期牙结石，对抗青少年复杂饮食带来的\n色素沉积。" to
                "Preteen: Provides high-frequency strong vibrations to generate powerful mobile cleaning force, thoroughly remove dental plaque and early dental calculus, and combat pigmentation caused by teenagers' complicated diet.",
            "刷牙时长说明" to "Brushing time",
            "快速模式(90s): 能迅速扫除食物残渣，唤醒清新口气，\n确保孩子即使时间紧迫，也能完成护牙任务。\n\n标准模式(120s):采用牙医普遍推荐的2分钟科学洁齿\n时长，将口腔均衡分为四个象限，确保每一颗牙齿、\n每一个表面都得到30秒的细致清洁。\n\n深度清洁(180s):提供加倍的清洁与呵护时长。特别适\n用于佩戴牙箍、餐后食用甜腻食物，或感需要一次彻\n底清洁的时候。" to
                "90s: It can quickly remove food residues, wake up fresh breath, and ensure that children can complete their dental care tasks even if they are pressed for time.\n120s: Using the 2-minute scientific teeth cleaning time generally recommended by dentists, the oral cavity is divided into four quadrants to ensure that every tooth and every surface is meticulously cleaned for 30 seconds. \n180s: Provides double the cleaning and care time. Especially suitable for wearing braces, eating sweet and greasy food after meals, or when you feel the need for a thorough cleaning.",
            "快速模式(90s): 能迅速扫除食物残渣，唤醒清新口气，\n确保孩子即使时间紧迫，也能完成护牙任务。" to
                "90s: It can quickly remove food residues, wake up fresh breath, and ensure that children can complete their dental care tasks even if they are pressed for time.",
            "标准模式(120s):采用牙医普遍推荐的2分钟科学洁齿\n时长，将口腔均匀分为四个象限，确保每一颗牙齿、\n每一个表面都得到30秒的细致清洁。" to
                "120s: Using the 2-minute scientific teeth cleaning time generally recommended by dentists, the oral cavity is divided into four quadrants to ensure that every tooth and every surface is meticulously cleaned for 30 seconds.",
            "深度清洁(180s):提供加倍的清洁与呵护时长。特别适\n用于佩戴牙箍、餐后食用甜腻食物，或急需要一次彻\n底清洁的时候。" to
                "180s: Provides double the cleaning and care time. Especially suitable for wearing braces, eating sweet and greasy food after meals, or when you feel the need for a thorough cleaning.",
            "知道了" to "Got it",
            "通用设置" to "General settings",
            "设备端语音设置" to "Device Voice Settings",
            "语音设置" to "Voice settings",
            "普通话" to "Mandarin",
            "英语" to "English",
            "法语" to "French",
            "德语" to "German",
            "西班牙语" to "Spanish",
            "意大利语" to "Italian",
            "使用中" to "In use",
            "使用" to "Use",
            "下载中" to "Loading",
            "设备共享" to "Device sharing",
            "暂无共享好友" to "No shared friends yet",
            "添加共享好友" to "Add friend to share with",
            "请输入手机号/邮箱/ID" to "Enter phone number / email / ID",
        "您即将共享设备【儿童牙刷】给好友【B 的手机号 / 邮箱】，该设备归属儿童档案【XX 宝贝】。\n\n\n共享后，好友将：\n1.查看该设备的所有刷牙数据\n2.远程控制该设备\n3.不可修改 / 删除宝贝档案、不可解绑设备\n\n共享后，好友 APP 将自动创建该宝贝的只读共享档案，您可随时取消共享。" to
            "You are about to share [Kids toothbrush] with friend [B's phone/email]. This device belongs to child profile [XX child]. After sharing, your friend can: 1. View all brushing data of this device 2. Remotely control it 3. Cannot modify/delete child profile or unbind the device. A read-only shared profile will be created in friend's app. You can cancel sharing anytime.",
        "您即将共享设备【儿童牙刷】给好友【B 的手机号 / 邮箱】。\n\n\n共享后，好友将：\n1.查看该设备的所有刷牙数据\n2.远程控制该设备\n\n\n共享后，您可随时取消共享。" to
            "You are about to share the device [children's toothbrush] with your friend [shared person's nickname].\n\nAfter sharing, friends will:\n1. View all brushing data of the device;\n2. Remotely control the device;\n\nAfter sharing, you can cancel sharing at any time.",
        "已共享" to "Shared",
        "等待接受" to "Waiting for acceptance",
        "取消共享" to "Unshare",
        "去共享" to "Go to share",
        "ino好友账号（手机号）" to "ino friend account (phone number)",
        "共享至" to "Share to",
        "已接受" to "Accepted",
        "用户【A】邀请您共享设备【XX 牙刷】，该设备归属宝贝【XX 宝贝】。\n\n接受后，您的 APP 将自动创建该宝贝的只读共享档案，您仅可查看该设备的刷牙数据，可控制设备，但不可修改 / 删除档案、不可解绑设备。\n\n您是否同意接受共享？」" to
            "User [A] invites you to share device [XX toothbrush], which belongs to child [XX child]. If you accept, a read-only shared profile will be created in your app. You can view brushing data and control the device, but cannot modify/delete the profile or unbind the device. Do you agree to accept sharing?",
        "接受共享" to "Accept sharing",
        "固件更新" to "Firmware update",
        "当前版本号" to "Current version",
        "当前已是最新版本" to "Currently the latest version",
        "最新版本号" to "Latest version",
        "检测到新固件版本" to "New firmware version detected",
        "立即更新" to "Update now",
        "请保持设备连接" to "Please keep your device connected",
        "修复多项已知使用问题" to "Fixed multiple known usage issues",
        "升级文件下载成功" to "Downloading update file",
        "升级成功，等待重连" to "Update successful",
        "升级成功，等待设备重连" to "Upgrade complete. Waiting for device to reconnect",
        "升级失败" to "Update failed",
        "失败原因:\n固件更新异常中断。请保持手机和设备连接，不要关闭APP，不要退出此页面。" to
            "Reason: Firmware update interrupted unexpectedly. Keep phone and device connected. Do not close the app or leave this page.",
        "固件更新异常中断。请保持手机和设备连接，不要关闭APP，不要退出此页面" to
            "Firmware update was interrupted unexpectedly. Keep your phone connected to the device. Do not close the app or leave this page.",
        "固件更新异常中断。请保持手机和设备连接，不要关闭APP，不要退出此页面。" to
            "Firmware update was interrupted unexpectedly. Keep your phone connected to the device. Do not close the app or leave this page.",
        "点击重试" to "Try Again",
        "正在获取设备状态" to "Getting device status",
        "正在获取设备状态..." to "Getting device status",
        "刷新中" to "Refreshing",
        "法律信息" to "Legal information",
        "恢复出厂设置" to "Restore Factory Settings",
        "此操作将从应用中删除本设备，设备中的设置\n和数据将被清空，是否继续?" to
            "This will remove the device from the app and erase all settings and data. Continue?",
        "5s后确定" to "Confirm in 5s",
        "解绑牙刷" to "Unbind Toothbrush",
        "解绑设备后，仅解除设备与账号的绑定关系，\n请确认是否解绑?" to
            "Unlinking only removes the device from your account. Confirm?",
        "今日刷牙" to "Today's brushing",
        "已刷完" to "Completed",
        "未开始" to "Not started",
        "没刷好" to "Incomplete",
        "未刷牙" to "Not brushed",
        "周报" to "Weekly report",
        "月报" to "Monthly report",
        "周一" to "Monday",
        "周二" to "Tuesday",
        "周三" to "Wednesday",
        "周四" to "Thursday",
        "周五" to "Friday",
        "周六" to "Saturday",
        "周日" to "Sunday",
        "一" to "Mon",
        "二" to "Tus",
        "三" to "Wed",
        "四" to "Thu",
        "五" to "Fri",
        "六" to "Sat",
        "日" to "Sun",
        "设备已断开连接，2026/3/13至今未同步数据，重新连接后同步" to
            "Device disconnected. No data synced since 2026/3/13. Sync will happen after reconnection.",
        "刷牙状态说明" to "Brushing status info",
        "已刷完(达到设定时长)" to "Completed (reached target duration)",
        "没刷好(30s≤本次刷牙时长<设定时长)" to "Incomplete (30s ≤ duration < target)",
        "未刷牙(牙刷没有工作)/无效(本次刷牙时长<30S)" to "Not brushed (no activity) / Invalid (duration < 30s)",
        "未刷牙(牙刷没有工作)/无效(本次刷牙时长<30s)" to "Not brushed (no activity) / Invalid (duration < 30s)",
        "其他说明:\n1.日间/夜间刷牙统计时间段:\n早间:00:00-13:00；晚间:17:00-23:59；\n2.仅展示一天中在两个时间段内最好的一次刷牙状态。" to
            "Other Notes:\n\n1. Brushing time segments for statistics:\nMorning: 00:00-13:00; Evening: 17:00-23:59\n2. Only the best brushing record of the day from the two time segments will be shown.",
        "其他说明：\n1.日间/夜间刷牙统计时段：\n早间:00:00–13:00; 晚间:17:00–23:59;\n2.仅展示一天中在两个时间段内最好的一次刷牙状态。" to
            "Other Notes:\n\n1. Brushing time segments for statistics:\nMorning: 00:00-13:00; Evening: 17:00-23:59\n2. Only the best brushing record of the day from the two time segments will be shown.",
        "刷牙详情" to "Brushing Details",
        "早间刷牙" to "Morning Brushing",
        "晚间刷牙" to "Evening Brushing",
        "回到今日" to "Today",
        "您还没有添加目标计划哦" to "You haven't added a goal plan yet",
        "添加目标" to "Add Goal",
        "立个小目标" to "Set a small goal",
        "挑战-天连续刷牙" to "Challenge: brush consecutively for X days",
        "完成奖励" to "Completion reward",
        "请输入奖励" to "Please enter your reward",
        "推荐奖励" to "Referral rewards",
        "小奖励" to "Small Reward",
        "开启目标" to "Start Goal",
        "吃一个冰淇淋" to "Eat an ice cream",
        "买新玩偶" to "Buy a new doll",
        "吃份小蛋糕" to "Eat a small cake",
        "去动物园" to "Go to the zoo",
        "去水族馆" to "Go to the aquarium",
        "和朋友多玩一小时" to "Spend an extra hour with friends",
        "去喜欢的餐厅吃饭" to "Eat at a favorite restaurant",
        "去游乐场玩" to "Go to the playground",
        "喝杯奶茶" to "Milk tea",
        "买新玩具" to "Buy new toys",
        "买个乐高套装" to "Buy a LEGO set",
        "看动画片" to "Watch cartoons",
        "当前目标" to "Current goal",
        "已完成" to "Completed",
        "距离目标完成还有-天" to "X days left to complete goal",
        "目标日历" to "Goal Calendar",
        "奖励记录" to "Reward History",
        "暂无奖励记录" to "No reward records yet",
        "历史目标" to "Past goals",
        "暂无历史目标" to "No past goals",
        "规则说明" to "Rules",
        "目标次日 0 点生效，同时间段仅可进行 1 个进行中\n任务。若设备暂时没有网络，刷牙数据会保存在设备\n本地；设备重新联网后，会自动同步所有历史数据，\n系统最长可追溯补全30 天内的目标记录，页面会展示\n数据最新更新时间。" to
                "Goals take effect at midnight the next day. Only one ongoing task can be active in the same time period. If the device is offline, brushing data is saved locally. When the device reconnects, it will automatically sync all historical data. The system can retroactively fill in goal records for up to 30 days. The page shows the latest data update time.",
            "目标次日 0 点生效，同时间段仅可进行 1 个进行中任务。每天24：00结算当日目标结果。" to
                "The goal takes effect at 00:00 the next day.\nOnly one active task can run at the same time.\nDaily goal results are settled at 24:00 every day.",
        "目标奖励" to "Goal reward",
        "完成目标即可获得奖励" to "Complete the goal to get a reward.",
        "已完成目标" to "Goal Completed",
        "恭喜获得专属奖励兑换券1张" to "Congratulations! You've received 1 exclusive reward coupon.",
        "奖励已解锁！" to "You've unlocked a reward!",
        "目标失败" to "Goal Failed",
        "终止目标" to "End Goal",
        "确认终止当前目标吗？" to "Are you sure you want to end the current goal?",
        "目标终止" to "Goal Ended",
        "目标重启" to "Restart goal",
        "创建新目标" to "Create new goal",
        "恭喜完成本次目标" to "Congratulations on completing this goal!",
        "挑战连续-天刷牙目标" to "Challenge: brush for X consecutive days",
        "失败" to "Failed",
        "恭喜解锁奖励，快去兑换奖励吧!" to "Congratulations! You've unlocked your reward. Go redeem it now!",
        "获得" to "Obtained",
        "已兑换" to "Redeemed",
        "去兑换" to "Redeem",
        "等待" to "Awaiting",
        "过期" to "Expired",
        "协议不存在" to "Agreement not found",
        "不支持此操作指令" to "This command is not supported",
        "系统繁忙，请稍后重试" to "System is busy, please try again later",
        "设备控制失败，请检查设备状态" to "Device control failed, please check device status",
        "获取设备状态失败，请稍后重试" to "Failed to get device status, please try again later",
        "查询设备状态超时，请检查设备网络连接" to "Device status query timeout, please check network connection",
        "设备不存在，请检查设备编号" to "Device not found, please check the device ID",
        "您没有操作此设备的权限" to "You don't have permission to operate this device",
        "设备配置信息不匹配" to "Device configuration does not match",
        "设备设置失败，请稍后重试" to "Device setting failed, please try again later",
        "设备已共享给该用户" to "This device is already shared with the user",
        "不能共享设备给自己" to "Cannot share device with yourself",
        "该邮箱已被其他账号使用，请更换后重试" to "This email address is already in use by another account",
        "该邮箱与当前邮箱相同，请更换后重试" to "This email is the same as your current email",
        "该手机号已被其他账号使用，请更换后重试" to "This phone number is already in use by another account",
        "该手机号与当前手机号相同，请更换后重试" to "This phone number is the same as your current one",
        "固件不存在" to "Firmware not found",
        "您没有访问此固件的权限" to "You don't have access to this firmware",
        "系统开小差了，请稍后重试" to "System error, please try again later",
        "数据错误，请检查后重新输入" to "Invalid data, please check and try again",
        "输入信息有误，请检查后重新输入" to "Invalid input, please check and try again",
        "设备通信异常，请稍后重试" to "Device communication error, please try again later",
        "产品已存在，请勿重复创建" to "Product already exists",
        "产品不存在" to "Product not found",
        "登录已过期，请重新登录" to "Login has expired, please log in again",
        "登录状态已失效，请重新登录" to "Login session has expired, please log in again",
        "资源不存在" to "Resource not found",
        "已存在待处理的共享邀请" to "A pending share invitation already exists",
        "共享邀请已过期" to "This share invitation has expired",
        "共享邀请不存在" to "Share invitation not found",
        "无权操作该邀请" to "You are not authorized to process this invitation",
        "短信发送失败，请稍后重试" to "Failed to send SMS, please try again later",
        "该第三方账号尚未绑定，请先绑定后再试" to "This third-party account is not linked yet",
        "登录状态无效，请重新登录" to "Invalid login status, please log in again",
        "您尚未登录，请先登录" to "Please log in first",
        "当前存在进行中的刷牙任务" to "A brushing task is already in progress",
        "刷牙任务不存在" to "Brushing task not found",
        "设备忙碌中，请稍后重试" to "Device is busy, please try again later",
        "您的账户状态异常，请联系客服" to "Your account status is abnormal, please contact customer service",
        "用户不存在，请先注册" to "User does not exist, please register first",
        "您没有执行此操作的权限" to "You don't have permission to perform this action",
        "操作过于频繁，请稍后再试" to "Too frequent requests, please try again later",
        "密码错误，请检查后重新输入" to "Incorrect password, please check and try again",
        "验证码错误，请检查后重新输入" to "Incorrect verification code, please check and try again",
        "尊敬的用户：您好！您正在进行账号绑定第三方账号操作，本次验证码为：{{.code}}，该验证码有效期为 5 分钟，请勿泄露给他人。 如非本人操作，请忽略此邮件。" to
            "Dear user, you are linking a third-party account. Your verification code is: {{.code}}. This code is valid for 5 minutes. Please do not share it with others. If you did not request this, please ignore this email.",
        "尊敬的用户：您好！您正在进行账号修改手机号操作，本次验证码为：{{.code}}，该验证码有效期为 5 分钟，请勿泄露给他人。 如非本人操作，请忽略此邮件。" to
            "Dear user, you are changing your phone number. Your verification code is: {{.code}}. This code is valid for 5 minutes. Please do not share it with others. If you did not request this, please ignore this email.",
        "尊敬的用户：您好！您正在进行账号修改邮箱操作，本次验证码为：{{.code}}，该验证码有效期为 5 分钟，请勿泄露给他人。 如非本人操作，请忽略此邮件。" to
            "Dear user, you are changing your email address. Your verification code is: {{.code}}. This code is valid for 5 minutes. Please do not share it with others. If you did not request this, please ignore this email.",
        "尊敬的用户：您好！您正在进行账号身份认证操作，本次验证码为：{{.code}}，该验证码有效期为 5 分钟，请勿泄露给他人。 如非本人操作，请忽略此邮件。" to
            "Dear user, you are verifying your identity. Your verification code is: {{.code}}. This code is valid for 5 minutes. Please do not share it with others. If you did not request this, please ignore this email.",
        "尊敬的用户：您好！您正在进行账号登录操作，本次验证码为：{{.code}}，该验证码有效期为 5 分钟，请勿泄露给他人。 如非本人操作，请忽略此邮件。" to
            "Dear user, you are logging in to your account. Your verification code is: {{.code}}. This code is valid for 5 minutes. Please do not share it with others. If you did not request this, please ignore this email.",
        "尊敬的用户：您好！您正在进行账号注册操作，本次验证码为：{{.code}}，该验证码有效期为 5 分钟，请勿泄露给他人。 如非本人操作，请忽略此邮件。" to
            "Dear user, you are registering an account. Your verification code is: {{.code}}. This code is valid for 5 minutes. Please do not share it with others. If you did not request this, please ignore this email.",
        "尊敬的用户：您好！您正在进行账号重置密码操作，本次验证码为：{{.code}}，该验证码有效期为 5 分钟，请勿泄露给他人。 如非本人操作，请忽略此邮件。" to
            "Dear user, you are resetting your password. Your verification code is: {{.code}}. This code is valid for 5 minutes. Please do not share it with others. If you did not request this, please ignore this email.",
        "Inodri验证码" to "Inodri Verification Code",
        "中文" to "Chinese",
        "设备共享邀请" to "Device Sharing Invitation",
        "{{.userNickname}}邀请您共享设备，接受后可查看数据" to
            "{{.userNickname}} invites you to share their toothbrush. Accept to view data.",
        "{{.userNickname}}邀请您共享设备，接受后，您可查看该设备的刷牙数据，可控制设备。您是否同意接受共享?" to
            "{{.userNickname}} invited to share this device.After accepting, you can view the device's brushing data and control the device. Do you agree to be shared?",
        "设备共享邀请结果" to "Share Invitation Result",
        "您邀请[{{.userNickname}}]共享设备[{{.deviceName}}]，对方已接受" to
            "{{.userNickname}} has accepted your invitation to share device [{{.deviceName}}].",
        "您邀请[{{.userNickname}}]共享设备[{{.deviceName}}]，对方已拒绝" to
            "{{.userNickname}} has declined your invitation to share device [{{.deviceName}}].",
        "刷头更换提醒" to "Brush Head Replacement Reminder",
        "刷头已使用{{.days}}天，建议更换新刷头，保障清洁效果" to
            "The brush head has been used for {{.days}} days. It is recommended to replace it to ensure cleaning effectiveness.",
        "电量不足提醒" to "Low Battery Reminder",
        "{{.name}}的牙刷电量不足，请及时充电" to
            "{{.name}}'s toothbrush battery is low, please charge it in time.",
        "新版本升级" to "New Version Available",
        "新版本已可用，建议尽快升级" to
            "A new firmware version is available. Update is recommended.",
        "升级完成" to "Upgrade Completed",
        "您的设备已完成固件升级" to "Your device has completed the firmware upgrade.",
        "牙刷固件升级失败，请打开 APP 重试" to
            "Toothbrush firmware upgrade failed. Please open the app and try again.",
        "目标达成" to "Goal Achieved",
        "{{.name}}完成刷牙目标！" to
            "{{.name}} has completed the brushing goal!",
        "本次目标打卡失败，点击查看详情" to
            "The brushing goal was not completed. Tap to view details.",
        "刷牙目标提醒" to "Brushing Goal Reminder",
        "牙刷已离线，若超过 30 天未同步，当前刷牙目标将判定失败" to
            "Toothbrush offline. Goal fails if unsynced over 30 days.",
        "天连续刷牙" to "Day Daily Brushing Streak",
        "我们将严格" to "We will strictly",
        "设备仅支持连接2.4GHz频段网络，请确保连接家庭网络为2.4GHz或2.4/5GHz双频网络" to
            "*The device only supports connecting to 2.4GHz frequency band network, please make sure the connected home network is 2.4GHz or 2.4/5GHz dual-band network",
        "设备处于关机离线原因及解决方法" to "Causes and solutions for the device being offline due to power-off",
        "白天/夜间刷牙统计时间段" to "Daytime / Nighttime Brushing Statistics Timeframes",
        "路由器Wi-Fi导致设备离线原因及解决方法" to "Causes and solutions for the device being offline due to router Wi-Fi",
        "仅展示一天中在两个时间段内最好一次刷牙的刷牙时长和时间点" to "Only the best brushing duration & timestamp of each timeframe will be displayed daily.",
        "周围存在金属面板等致设备离线原因及解决方法" to "Causes and solutions for the device going offline due to nearby metal panels, etc.",
        "3~6岁儿童牙膏用量为豌豆大小，约0.3g；" to "For children aged 3-5, the recommended toothpaste amount is pea-sized, about 0.3g;",
        "6~9岁儿童牙膏用量为豆大小，约0.45g；" to "For children aged 6-9, the recommended toothpaste amount is bean-sized, about 0.45g;",
        "9岁以上儿童牙膏用量接近成人，约0.6g。" to "For children over 9, the toothpaste amount is close to that of adults, about 0.6g.",
        "App需要位置权限扫描附近的Wi-Fi网络，请在iOS的“设置-隐私-定位服务”开启定位服务，并允许使用APP定位服务" to "This app requires location access to scan nearby Wi-Fi networks. Go to iOS Settings > Privacy & Security > Location Services, enable location access and allow it for this app.",
        "App需要位置权限获取当前连接的Wi-Fi名称，请在iOS的“设置-隐私-定位服务”开启定位服务，并允许使用APP定位服务" to "This app requires location access to retrieve your connected Wi-Fi name. Go to iOS Settings > Privacy & Security > Location Services, enable location access and allow it for this app.",
        "App需要位置权限扫描附近的Wi-Fi网络，请在“设置-隐私-定位服务”开启定位服务，并允许使用APP定位服务" to "App requires location permission to scan nearby Wi-Fi networks.\nPlease go to Settings > Privacy & Security > Location Services, enable location access and allow this app to use location services.",
        "App需要位置权限获取当前连接的Wi-Fi名称，请在“设置-隐私-定位服务”开启定位服务，并允许使用APP定位服务" to "App requires location permission to retrieve the name of the currently connected Wi-Fi.\nPlease go to Settings > Privacy & Security > Location Services, enable location access and allow this app to use location services.",
        "登录失败" to "Sign-in failed",
        "解析失败" to "Parsing Failed",
        "URL无效" to "Invalid URL",
        "Wi-Fi信号覆盖或信号不良好，设备可能滑落到离Wi-Fi信号区域，待信号恢复后设备自动上线" to
            "If Wi-Fi coverage is weak or unstable, the device may move out of the Wi-Fi signal area and will come back online automatically once the signal recovers.",
        "WIFI连接热点" to "Connect Wi-Fi Hotspot",
        "同意" to "Agree",
        "不同意" to "Decline",
        "两次输入的密码不一致，请重新输入" to "The two passwords you entered do not match. Please re-enter.",
        "个人资料信息" to "Your personal information",
        "二维码通常位于设备包装盒上或设备底部，请仔细查找。" to "The QR code is usually printed on the device box or the bottom of the device. Please check carefully.",
        "位置权限" to "Location Permission",
        "保存中" to "Saving",
        "共享中..." to "Sharing",
        "共享后，您可随时取消共享" to "You may cancel sharing at any time after sharing.",
        "共享后，好友将：" to "After sharing, your friend will be able to:",
        "1.查看该设备的所有刷牙数据；" to "1.View all brushing data of this device;",
        "2.远程控制该设备；" to "2.Remotely control this device.",
        "其他登录方式" to "Other login methods",
        "其他说明" to "Other Notes",
        "准时提醒" to "On-time reminder",
        "删除" to "Delete",
        "删除中" to "Deleting",
        "删除后将无法恢复，确定要删除账号吗？" to "Account deletion cannot be undone. Are you sure you want to delete your account?",
        "删除档案" to "Delete Records",
        "删除设备" to "Delete Device",
        "删除设备后，会清空设备的所有数据，请确认是否删除?" to "All data on the device will be erased after removal. Confirm to proceed?",
        "刷牙次数" to "Brushing Count",
        "刷牙次数说明" to "Brushing Count Description",
        "前往设置" to "Go to Settings",
        "协议地址无效" to "Invalid Protocol Address",
        "去设置" to "Go to Settings",
        "及" to "and",
        "发送失败" to "Send Failed",
        "发送验证码失败" to "Failed to send verification code",
        "向设备传输信息失败" to "Failed to transfer information to device",
        "响应数据为空" to "Response data is empty",
        "响应方法不匹配" to "Response method does not match",
        "响应缺少公钥或设备ID" to "Response is missing public key or device ID",
        "响应缺少恢复出厂状态" to "Response missing factory reset status",
        "响应缺少错误码" to "Response is missing error code",
        "在您使用本产品服务之前，请您务必仔细阅读" to "Please read carefully before using this product service",
        "处理中" to "Processing",
        "失败原因" to "Failure Reason",
        "定时提醒" to "Scheduled Reminder",
        "密码长度6-12位，需包含大写字母、小写字母、数字及特殊符号中两种以上的格式" to "The password must be 6-12 characters long and contain \nat least two types of letters, numbers and symbols.",
        "已完成目标！" to "Goal Completed!",
        "已扫描到设备" to "Device Detected",
        "年份" to "Year",
        "当前 Google 账号需要先绑定邮箱" to "Your Google account must be linked to an email address first",
        "很遗憾，目标失败！" to "Unfortunately, the goal failed!",
        "恢复出厂状态未获取" to "Failed to retrieve factory reset status",
        "恢复出厂设置后，设备将清除所有数据并恢复到初始状态，请确认是否继续？" to "After factory reset, all device data will be erased and restored to default settings. Are you sure you want to proceed?",
        "您即将共享设备【%@】给好友【%@】" to "You are about to share device [%@] with friend [%@]",
        "您需要同意用户协议和隐私政策才能使用本应用。" to "You must agree to the User Agreement and Privacy Policy to use this app.",
        "您需要注意，注销账号该操作不可撤销，您的数据删除后将无法恢复。除为满足法律法规要求外，我们将清除您在APP账号下的所有数据，包括但不限于" to "You need to note that the operation of logging out of your account is irreversible, and your data cannot be recovered after it is deleted. In addition to meeting legal and regulatory requirements, we will clear all data under your APP account, including but not limited to",
        "我已阅读并同意" to "I have read and agree to",
        "我知道了" to "Got it",
        "所有配网信息" to "All network configuration info",
        "手机连接设备" to "Connect Phone to Device",
        "手机连接设备失败" to "Failed to connect phone to device",
        "扫描结果" to "Scan Results",
        "拒绝" to "Decline",
        "按照政策内容使用和保护您的个人信息。" to "Use and protect your personal information in accordance with policy provisions.",
        "挑战" to "Challenge",
        "挑战7天连续刷牙" to "7 Day Daily Brushing Challenge",
        "挑战14天连续刷牙" to "14 Day Daily Brushing Challenge",
        "挑战21天连续刷牙" to "21 Day Daily Brushing Challenge",
        "挑战30天连续刷牙" to "30 Day Daily Brushing Challenge",
        "接收失败: %@" to "Receive failed: %@",
        "接收超时" to "Receive timeout",
        "提示" to "Notice",
        "操作超时" to "Operation timed out",
        "无可用的 refreshToken" to "No available refresh token",
        "无法获取 Google ID Token" to "Unable to get Google ID token",
        "无法获取窗口" to "Unable to get window",
        "早" to "Morning",
        "昵称：%@" to "Nickname: %@",
        "晚" to "Evening",
        "更新成功" to "Update Successful",
        "未建立连接" to "Connection not established",
        "未注册过的手机号验证后将自动创建账号" to "Unregistered phone numbers will automatically create an account after verification",
        "未登录" to "Not logged in",
        "标准模式(120s)：" to "Standard Mode (120s):",
        "档案管理" to "Profile Management",
        "欢迎登录" to "Welcome Back",
        "正在连接..." to "Connecting...",
        "每天2次" to "Twice Daily",
        "每天2次：" to "Twice Daily:",
        "每天3次" to "Three Times Daily",
        "每天3次：" to "Three Times Daily:",
        "注册设备失败" to "Failed to register device",
        "注意：" to "Note:",
        "深度清洁(180s)：" to "Deep Clean (180s):",
        "版本不匹配" to "Version mismatch",
        "版本信息" to "Version Info",
        "目标说明" to "Goal Summary",
        "确认已更换新刷头吗？\n重置后寿命将恢复为90天。" to
            "Have you replaced the brush head with a new one?\nAfter resetting, its lifespan will be restored to 90 days.",
        "确认设备周围是否存在大件金属面板或含有电机的干扰源，如电冰箱、微波炉等，如存在，挪动设备时请慎重" to
            "Check whether there are large metal panels or interference sources with motors around the device, such as refrigerators or microwave ovens. If so, move the device carefully.",
        "简体中文" to "简体中文",
        "绑定" to "Bind",
        "绑定失败" to "Binding failed",
        "编辑设备名称" to "Edit Device Name",
        "缺少宝贝信息，无法注册设备" to "Missing child information, unable to register device",
        "缺少第三方登录信息，请重新使用 Google 登录" to "Missing third-party sign-in information. Please sign in with Google again.",
        "网络异常" to "Network Error",
        "网络请求失败，请稍后重试" to "Network request failed, please try again later",
        "网络请求被中断" to "Network request was interrupted",
        "美国" to "USA",
        "美国牙科协会(ADA)建议：" to "The American Dental Association (ADA) recommends:",
        "能迅速扫除食物残渣，唤醒清新口气，确保孩子即使时间紧迫，也能完成牙齿清洁。" to "Quickly removes food debris and freshens breath, ensuring children can still clean their teeth even when time is limited.",
        "解绑设备" to "Unbind Device",
        "解绑设备后，会清空已同步到APP中的历史刷牙数据，请确认是否删除?" to "After unbinding the device, the historical brushing data synced to the app will be cleared. Are you sure you want to delete it?",
        "设备 ID 未获取" to "Device ID not obtained",
        "设备 ID 缺失，无法注册设备" to "Device ID is missing, unable to register device",
        "设备名称" to "Device Name",
        "设备响应异常: %@" to "Unexpected device response: %@",
        "设备未在充电中，且长时间无任何操作，设备自动进入关机状态保护电池寿命，请长按开键重启设备" to "If the device is not charging and there is no operation for a long time, it will automatically power off to protect battery life. Please press and hold the power button to restart it.",
        "设备未连接" to "Device not connected",
        "设备版本: %@\n固件版本: %@\n设备ID: %@" to "Device version: %@\nFirmware version: %@\nDevice ID: %@",
        "设备电源未打开，请长按开键重启设备" to "The device is not powered on. Please press and hold the power button to restart it.",
        "设备返回错误码: %@" to "Device returned error code: %@",
        "设备连接网络" to "Device Connects to Network",
        "设备连接网络失败" to "Device failed to connect to network",
        "设备连接网络失败: %@" to "Device failed to connect to network: %@",
        "设置为每天两次时，仅统计日间和夜间两个时间段的刷牙数据。" to "When set to twice daily, only brushing data from the daytime and nighttime periods will be counted.",
        "设置刷牙时间段" to "Set Brushing Time Period",
        "语音控制" to "Voice Control",
        "请先勾选并同意用户协议" to "Please check and agree to the user agreement first",
        "请输入密码（至少6位）" to "Password (at least 6 characters)",
        "请输入昵称" to "Enter Nickname",
        "请输入正确的手机号码" to "Please enter a valid phone number",
        "请输入正确的邮箱地址" to "Please enter a valid email address",
        "请输入正确的邮箱账号" to "Please enter a valid email account",
        "请输入要搜索的关键词" to "Enter keyword to search",
        "请输入邮箱账号" to "Enter email address",
        "路由器Wi-Fi名称或密码更，可以尝试重新连接设备" to
            "The router Wi-Fi name or password has changed. You can try reconnecting the device.",
        "路由器处于故障中或网络不通畅，请检查并确认路由器状态后重启设备是否在线，若仍未解决，可重置设备Wi-Fi，再次连接设备" to
            "The router may be malfunctioning or the network may be unstable. Please check the router status, then restart the device to see if it comes online. If the issue persists, reset the device Wi-Fi and reconnect it.",
        "输入密码" to "Enter password",
        "输入手机号码" to "Mobile number",
        "输入邮箱地址" to "Enter email address",
        "输入验证码" to "Verification code",
        "这是维护者的通用标准。适用于绝大多数健康牙齿的儿童。清过早晚两次彻底的清洁，有效清除积累的牙菌斑，维持口腔环境健康，预防大多数口腔问题。" to
            "This is the general standard for caregivers and suits most children with healthy teeth. Thorough morning and evening cleaning effectively removes accumulated plaque, maintains a healthy oral environment, and prevents most oral problems.",
        "连接失败: %@" to "Connection failed: %@",
        "连接已取消" to "Connection was cancelled",
        "适用于高龋牙风险儿童、正在佩戴牙齿矫治器日常饮食含糖量，特殊需求下的短期加强护理，通过增加一次日间清洁，主动切断细菌的食物来源,中和口腔酸性环境，为牙齿提供更频繁的保护，显著降低龋齿风险。" to "Suitable for children at high risk of cavities, those wearing orthodontic appliances, or those needing short-term enhanced care due to sugary diets. Adding one daytime cleaning session cuts off the bacteria's food source, neutralizes the acidic oral environment, provides more frequent protection, and significantly reduces cavity risk.",
        "选择年月" to "Select Year",
        "配网成功" to "Network Setup Successful",
        "配置信息序列化失败" to "Failed to serialize configuration information",
        "采用低频轻柔震动,在清洁的同时温柔按摩娇嫩牙龈，缓解宝宝出牙时不适。" to "Uses low-frequency gentle vibrations to clean while softly massaging delicate gums, helping relieve teething discomfort.",
        "采用牙医普遍推荐的2分钟科学洁齿时长，将口腔均分为四个象限，确保每一颗牙齿，每一个表面都得到30秒的细致清洁。" to "Uses the widely recommended 2-minute dentist-approved brushing duration, dividing the mouth into four quadrants so every tooth and every surface gets 30 seconds of careful cleaning.",
        "重新扫描" to "Re Scan",
        "重试" to "Retry",
        "登录服务未初始化" to "Sign-in service is not initialized",
        "服务未初始化，请重试" to "Service is not initialized. Please try again.",
        "微信登录功能需要配置 AppID，请先在微信开放平台注册" to "WeChat sign-in requires an AppID. Please register in the WeChat Open Platform first.",
        "邮箱登录成功" to "Email sign-in successful",
        "登录失败，请重试" to "Sign-in failed. Please try again.",
        "登录失败，请检查邮箱和密码" to "Sign-in failed. Check your email and password.",
        "验证码已发送" to "Verification code sent",
        "密码重置成功，请使用新密码登录" to "Password reset successfully. Please sign in with your new password.",
        "重置密码失败" to "Failed to reset password",
        "修改密码失败" to "Failed to change password",
        "身份认证失败" to "Identity verification failed",
        "密码重置失败" to "Password reset failed",
        "一键登录成功" to "One-tap sign-in successful",
        "一键登录失败" to "One-tap sign-in failed",
        "请先同意用户协议" to "Please agree to the User Agreement first",
        "邮箱注册成功" to "Email account registered successfully",
        "注册成功，请重新登录" to "Registration successful. Please sign in again.",
        "注册失败" to "Registration failed",
        "邮箱绑定失败" to "Failed to bind email",
        "邮箱绑定成功" to "Email bound successfully",
        "手机号绑定成功" to "Phone number bound successfully",
        "Google 账号绑定成功，但登录状态未完成，请重试" to "Google account bound successfully, but sign-in is not complete. Please try again.",
        "Google 账号已绑定，请点击确定重试登录" to "Google account is bound. Tap Confirm to retry sign-in.",
        "Google 登录失败，请稍后重试" to "Google sign-in failed. Please try again later.",
        "Facebook 账号绑定成功，但登录状态未完成，请重试" to "Facebook account bound successfully, but sign-in is not complete. Please try again.",
        "Facebook 账号已绑定，请点击确定重试登录" to "Facebook account is bound. Tap Confirm to retry sign-in.",
        "Facebook 登录失败，请稍后重试" to "Facebook sign-in failed. Please try again later.",
        "Google 登录失败" to "Google sign-in failed",
        "Facebook 登录失败" to "Facebook sign-in failed",
        "绑定 Google 账号失败" to "Failed to bind Google account",
        "绑定 Facebook 账号失败" to "Failed to bind Facebook account",
        "获取 Facebook 用户信息失败" to "Failed to get Facebook user information",
        "Facebook 登录授权失败，请稍后重试" to "Facebook sign-in authorization failed. Please try again later.",
        "Facebook 网络连接失败，请检查网络后重试" to "Facebook network connection failed. Check your network and try again.",
        "获取账号信息失败" to "Failed to get account information",
        "创建子用户失败" to "Failed to create child user",
        "获取子用户列表失败" to "Failed to load child user list",
        "修改子用户昵称失败" to "Failed to update child user nickname",
        "修改子用户性别失败" to "Failed to update child user gender",
        "删除子用户失败" to "Failed to delete child user",
        "昵称不能超过20个字符" to "Nickname cannot exceed 20 characters",
        "昵称修改成功" to "Nickname updated successfully",
        "修改昵称失败" to "Failed to update nickname",
        "生日修改成功" to "Birthday updated successfully",
        "修改生日失败" to "Failed to update birthday",
        "性别参数无效" to "Invalid gender parameter",
        "性别修改成功" to "Gender updated successfully",
        "修改性别失败" to "Failed to update gender",
        "头像修改成功" to "Avatar updated successfully",
        "修改头像失败" to "Failed to update avatar",
        "请先授权相机权限" to "Please allow camera permission first",
        "打开相机失败" to "Failed to open camera",
        "读取相册图片失败" to "Failed to read gallery image",
        "读取拍照图片失败" to "Failed to read camera image",
        "保存裁剪图片失败" to "Failed to save cropped image",
        "头像文件不能超过2MB" to "Avatar file cannot exceed 2 MB",
        "取消授权成功" to "Authorization revoked successfully",
        "取消授权失败" to "Failed to revoke authorization",
        "授权成功" to "Authorized successfully",
        "协议授权失败" to "Failed to authorize agreement",
        "检查协议授权失败" to "Failed to check agreement authorization",
        "检查设备协议授权失败" to "Failed to check device agreement authorization",
        "获取协议内容失败" to "Failed to load agreement content",
        "手机号修改成功" to "Phone number updated successfully",
        "修改手机号失败" to "Failed to update phone number",
        "邮箱修改成功" to "Email updated successfully",
        "修改邮箱失败" to "Failed to update email",
        "删除账号失败" to "Failed to delete account",
        "获取消息设置失败" to "Failed to load message settings",
        "修改消息设置失败" to "Failed to update message settings",
        "获取消息列表失败" to "Failed to load messages",
        "消息设为已读失败" to "Failed to mark message as read",
        "消息已删除" to "Message deleted",
        "删除消息失败" to "Failed to delete message",
        "消息已清空" to "Messages cleared",
        "清空消息失败" to "Failed to clear messages",
        "接受共享成功" to "Sharing accepted",
        "接受共享失败" to "Failed to accept sharing",
        "已拒绝共享邀请" to "Sharing invitation rejected",
        "拒绝共享失败" to "Failed to reject sharing",
        "获取共享详情失败" to "Failed to load sharing details",
        "全部已读失败" to "Failed to mark all as read",
        "获取共享设备失败" to "Failed to load shared devices",
        "设备信息缺失" to "Device information is missing",
        "缺少设备信息" to "Missing device information",
        "产品型号缺失" to "Product model is missing",
        "请先允许附近Wi-Fi与定位权限" to "Please allow nearby Wi-Fi and location permissions first",
        "请输入设备名称" to "Please enter a device name",
        "设备名称仅支持中文、字母、数字和空格" to "Device name only supports Chinese characters, letters, numbers, and spaces",
        "设备重命名失败" to "Failed to rename device",
        "设备已删除" to "Device deleted",
        "删除设备失败" to "Failed to delete device",
        "加载设备列表失败" to "Failed to load device list",
        "获取设备列表失败" to "Failed to load device list",
        "获取已绑定设备列表失败" to "Failed to load bound device list",
        "获取产品列表失败" to "Failed to load product list",
        "设备注册失败" to "Failed to register device",
        "获取设备信息失败" to "Failed to load device information",
        "设备信息已失效，请刷新设备列表" to "Device information has expired. Please refresh the device list.",
        "删除设备成功，设备列表同步中" to "Device deleted. Syncing the device list.",
        "恢复出厂设置成功，设备列表同步中" to "Factory reset complete. Syncing the device list.",
        "恢复出厂设置失败" to "Factory reset failed",
        "保存设备设置失败" to "Failed to save device settings",
        "设备状态加载失败" to "Failed to load device status",
        "获取设备语音包失败" to "Failed to load device voice packs",
        "获取刷牙记录失败" to "Failed to load brushing records",
        "创建刷牙任务失败" to "Failed to create brushing task",
        "获取当前刷牙任务失败" to "Failed to load current brushing task",
        "终止当前刷牙任务失败" to "Failed to stop current brushing task",
        "获取历史刷牙任务失败" to "Failed to load brushing task history",
        "获取奖励记录失败" to "Failed to load reward records",
        "重启刷牙任务失败" to "Failed to restart brushing task",
        "出膏控制失败" to "Failed to control toothpaste dispensing",
        "正在切换语音包..." to "Switching voice pack",
        "切换语音包中" to "Switching voice pack",
        "当前进度" to "Current Progress",
        "语音包更新失败" to "Voice pack update failed",
        "语音包状态查询超时" to "Voice pack status query timed out",
        "语音包切换超时" to "Voice pack switch timed out",
        "语音包切换失败" to "Failed to switch voice pack",
        "语音包切换完成" to "Voice pack switched",
        "正在同步语音包切换状态..." to "Syncing voice pack switch status",
        "刷头重置失败" to "Failed to reset brush head",
        "检查固件更新失败" to "Failed to check firmware update",
        "启动固件升级失败" to "Failed to start firmware upgrade",
        "获取升级进度失败" to "Failed to get upgrade progress",
        "固件升级超时" to "Firmware upgrade timed out",
        "查询设备共享失败" to "Failed to query device sharing",
        "该好友已共享" to "This friend is already shared",
        "创建设备共享失败" to "Failed to create device sharing",
        "获取被共享设备失败" to "Failed to load shared devices",
        "查询设备分享邀请失败" to "Failed to query device share invitations",
        "获取设备分享邀请列表失败" to "Failed to load device share invitations",
        "接受设备分享邀请失败" to "Failed to accept device share invitation",
        "拒绝设备分享邀请失败" to "Failed to reject device share invitation",
        "共享邀请ID缺失" to "Sharing invitation ID is missing",
        "取消共享失败" to "Failed to cancel sharing",
        "修改语音包失败" to "Failed to update voice pack",
        "持续出膏失败" to "Failed to continuously dispense toothpaste",
        "刷头更新失败" to "Failed to update brush head",
        "领取刷牙任务奖励失败" to "Failed to claim brushing task reward",
        "更新设备设置失败" to "Failed to update device settings",
        "更新设备名称失败" to "Failed to update device name",
        "检查固件升级失败" to "Failed to check firmware upgrade",
        "设备离线，暂时无法进入设置" to "Device is offline. Settings are unavailable for now.",
        "手机连接设备中" to "Connecting",
        "手机连接设备中..." to "Connecting...",
        "正在获取设备语音包" to "Fetching voice pack",
        "正在获取设备语音包..." to "Fetching voice pack",
        "加载中" to "Loading",
        "请求失败" to "Request failed",
        "错误" to "Error",
        "已接受邀请" to "Invitation accepted",
        "设备已断开连接" to "Device disconnected",
        "验证码已发送到" to "Verification code sent to",
        "已拒绝邀请" to "Invitation declined",
    "确定取消对 ()的设备共享吗?\n取消后对方无法查看数据。" to
        "Are you sure you want to revoke device sharing for ()? The other party will no longer be able to view data.",
        "iGrono”想访问相机。应用需要访问相机以扫描设备二维码" to "“iGrono” would like to access the camera.The app needs camera access to scan the device QR code",
        "退出登录" to "Log out",
        "请输入手机号" to "Mobile number",
        "清空" to "Clear",
        "设备加载失败" to "Failed to load device",
        "终止" to "Terminate",
        "重启中" to "Restarting",
        "正在检测设备连接" to "Detecting device connection",
        "请前往\"设置\"WIFI连接热点" to "Please go to Settings\u2011Wi\u2011Fi to connect to the hotspot",
        "取消授权后，设备会与你当前登录的账号解除绑定并清除该设备之前存储在服务端的数据。\n上述数据撤销后均不可恢复。若要重新使用设备，需要你再次进行绑定并且重新授权。" to "After canceling authorization, the device will be unbound from the account you are currently logged in to and clear the data previously stored on the server on the device.\nThe above data cannot be recovered after being revoked. To reuse the device, you need to bind it again and re-authorize it.",
        "忘记密码？" to "Forgot password?",
        "《用户协议》" to "User Agreement",
        "《隐私协议》" to "Privacy Policy",
        "和" to "and",
        "新增宝贝" to "Add child",
        "用户档案管理" to "User profile management",
        "删除用户" to "Delete user",
        "宝贝管理" to "Child management",
        "地区设置" to "Region",
        "隐私政策" to "Privacy Policy",
        "服务条款" to "Terms of Service",
        "应用权限申请与使用说明" to "App Permission & Usage",
        "仅支持中文、字母或数字，长度为1-20个字符" to "Chinese, letters, or numbers only, 1-20 characters",
        "晚间已刷完图标" to "Evening brushing completed icon",
        "升级文件下载成功 " to "Downloading update file",
        "失败原因：\n固件更新异常中断。请保持手机和设备连接，不要关闭APP，不要退出此页面。" to "Reason: Firmware update interrupted unexpectedly. Keep phone and device connected. Do not close the app or leave this page.",
        "固件更新异常中断。请保持手机和设备连接，不要关闭APP，不要退出此页面" to "Firmware update was interrupted unexpectedly. Keep your phone connected to the device. Do not close the app or leave this page.",
        "固件更新异常中断。请保持手机和设备连接，不要关闭APP，不要退出此页面。" to "Firmware update was interrupted unexpectedly. Keep your phone connected to the device. Do not close the app or leave this page.",
        " 登录失败" to "Login Failed",
        "中国大陆" to "Mainland China",
        "中国大陆（+86）" to "Mainland China (+86)",
        "选择国家码" to "Select country code",
        "登录服务未初始化" to "Sign-in service is not initialized",
        "服务未初始化，请重试" to "Service is not initialized. Please try again.",
        "微信登录功能需要配置 AppID，请先在微信开放平台注册" to "WeChat sign-in requires an AppID. Please register in the WeChat Open Platform first.",
        "邮箱登录成功" to "Email sign-in successful",
        "登录失败，请重试" to "Sign-in failed. Please try again.",
        "登录失败，请检查邮箱和密码" to "Sign-in failed. Check your email and password.",
        "验证码已发送" to "Verification code sent",
        "密码重置成功，请使用新密码登录" to "Password reset successfully. Please sign in with your new password.",
        "重置密码失败" to "Failed to reset password",
        "修改密码失败" to "Failed to change password",
        "身份认证失败" to "Identity verification failed",
        "密码重置失败" to "Password reset failed",
        "一键登录成功" to "One-tap sign-in successful",
        "一键登录失败" to "One-tap sign-in failed",
        "请先同意用户协议" to "Please agree to the User Agreement first",
        "邮箱注册成功" to "Email account registered successfully",
        "注册成功，请重新登录" to "Registration successful. Please sign in again.",
        "注册失败" to "Registration failed",
        "邮箱绑定失败" to "Failed to bind email",
        "邮箱绑定成功" to "Email bound successfully",
        "手机号绑定成功" to "Phone number bound successfully",
        "Google 账号绑定成功，但登录状态未完成，请重试" to "Google account bound successfully, but sign-in is not complete. Please try again.",
        "Google 账号已绑定，请点击确定重试登录" to "Google account is bound. Tap Confirm to retry sign-in.",
        "Google 登录失败，请稍后重试" to "Google sign-in failed. Please try again later.",
        "Facebook 账号绑定成功，但登录状态未完成，请重试" to "Facebook account bound successfully, but sign-in is not complete. Please try again.",
        "Facebook 账号已绑定，请点击确定重试登录" to "Facebook account is bound. Tap Confirm to retry sign-in.",
        "Facebook 登录失败，请稍后重试" to "Facebook sign-in failed. Please try again later.",
        "Google 登录失败" to "Google sign-in failed",
        "Facebook 登录失败" to "Facebook sign-in failed",
        "绑定 Google 账号失败" to "Failed to bind Google account",
        "绑定 Facebook 账号失败" to "Failed to bind Facebook account",
        "获取 Facebook 用户信息失败" to "Failed to get Facebook user information",
        "Facebook 登录授权失败，请稍后重试" to "Facebook sign-in authorization failed. Please try again later.",
        "Facebook 网络连接失败，请检查网络后重试" to "Facebook network connection failed. Check your network and try again.",
        "获取账号信息失败" to "Failed to get account information",
        "创建子用户失败" to "Failed to create child user",
        "获取子用户列表失败" to "Failed to load child user list",
        "修改子用户昵称失败" to "Failed to update child user nickname",
        "修改子用户性别失败" to "Failed to update child user gender",
        "删除子用户失败" to "Failed to delete child user",
        "昵称不能超过20个字符" to "Nickname cannot exceed 20 characters",
        "昵称修改成功" to "Nickname updated successfully",
        "修改昵称失败" to "Failed to update nickname",
        "生日修改成功" to "Birthday updated successfully",
        "修改生日失败" to "Failed to update birthday",
        "性别参数无效" to "Invalid gender parameter",
        "性别修改成功" to "Gender updated successfully",
        "修改性别失败" to "Failed to update gender",
        "头像修改成功" to "Avatar updated successfully",
        "修改头像失败" to "Failed to update avatar",
        "请先授权相机权限" to "Please allow camera permission first",
        "打开相机失败" to "Failed to open camera",
        "读取相册图片失败" to "Failed to read gallery image",
        "读取拍照图片失败" to "Failed to read camera image",
        "保存裁剪图片失败" to "Failed to save cropped image",
        "头像文件不能超过2MB" to "Avatar file cannot exceed 2 MB",
        "取消授权成功" to "Authorization revoked successfully",
        "取消授权失败" to "Failed to revoke authorization",
        "授权成功" to "Authorized successfully",
        "协议授权失败" to "Failed to authorize agreement",
        "检查协议授权失败" to "Failed to check agreement authorization",
        "检查设备协议授权失败" to "Failed to check device agreement authorization",
        "获取协议内容失败" to "Failed to load agreement content",
        "手机号修改成功" to "Phone number updated successfully",
        "修改手机号失败" to "Failed to update phone number",
        "邮箱修改成功" to "Email updated successfully",
        "修改邮箱失败" to "Failed to update email",
        "删除账号失败" to "Failed to delete account",
        "获取消息设置失败" to "Failed to load message settings",
        "修改消息设置失败" to "Failed to update message settings",
        "获取消息列表失败" to "Failed to load messages",
        "消息设为已读失败" to "Failed to mark message as read",
        "消息已删除" to "Message deleted",
        "删除消息失败" to "Failed to delete message",
        "消息已清空" to "Messages cleared",
        "清空消息失败" to "Failed to clear messages",
        "接受共享成功" to "Sharing accepted",
        "接受共享失败" to "Failed to accept sharing",
        "已拒绝共享邀请" to "Sharing invitation rejected",
        "拒绝共享失败" to "Failed to reject sharing",
        "获取共享详情失败" to "Failed to load sharing details",
        "全部已读失败" to "Failed to mark all as read",
        "获取共享设备失败" to "Failed to load shared devices",
        "设备信息缺失" to "Device information is missing",
        "缺少设备信息" to "Missing device information",
        "产品型号缺失" to "Product model is missing",
        "请先允许附近Wi-Fi与定位权限" to "Please allow nearby Wi-Fi and location permissions first",
        "请输入设备名称" to "Please enter a device name",
        "设备名称仅支持中文、字母、数字和空格" to "Device name only supports Chinese characters, letters, numbers, and spaces",
        "设备重命名失败" to "Failed to rename device",
        "设备已删除" to "Device deleted",
        "删除设备失败" to "Failed to delete device",
        "加载设备列表失败" to "Failed to load device list",
        "获取设备列表失败" to "Failed to load device list",
        "获取已绑定设备列表失败" to "Failed to load bound device list",
        "获取产品列表失败" to "Failed to load product list",
        "设备注册失败" to "Failed to register device",
        "获取设备信息失败" to "Failed to load device information",
        "设备信息已失效，请刷新设备列表" to "Device information has expired. Please refresh the device list.",
        "删除设备成功，设备列表同步中" to "Device deleted. Syncing the device list.",
        "恢复出厂设置成功，设备列表同步中" to "Factory reset complete. Syncing the device list.",
        "恢复出厂设置失败" to "Factory reset failed",
        "保存设备设置失败" to "Failed to save device settings",
        "获取设备语音包失败" to "Failed to load device voice packs",
        "获取刷牙记录失败" to "Failed to load brushing records",
        "创建刷牙任务失败" to "Failed to create brushing task",
        "获取当前刷牙任务失败" to "Failed to load current brushing task",
        "终止当前刷牙任务失败" to "Failed to stop current brushing task",
        "获取历史刷牙任务失败" to "Failed to load brushing task history",
        "获取奖励记录失败" to "Failed to load reward records",
        "重启刷牙任务失败" to "Failed to restart brushing task",
        "出膏控制失败" to "Failed to control toothpaste dispensing",
        "正在切换语音包..." to "Switching voice pack",
        "切换语音包中" to "Switching voice pack",
        "当前进度" to "Current Progress",
        "语音包更新失败" to "Voice pack update failed",
        "语音包状态查询超时" to "Voice pack status query timed out",
        "语音包切换超时" to "Voice pack switch timed out",
        "语音包切换失败" to "Failed to switch voice pack",
        "语音包切换完成" to "Voice pack switched",
        "正在同步语音包切换状态..." to "Syncing voice pack switch status",
        "刷头重置失败" to "Failed to reset brush head",
        "检查固件更新失败" to "Failed to check firmware update",
        "启动固件升级失败" to "Failed to start firmware upgrade",
        "获取升级进度失败" to "Failed to get upgrade progress",
        "固件升级超时" to "Firmware upgrade timed out",
        "查询设备共享失败" to "Failed to query device sharing",
        "该好友已共享" to "This friend is already shared",
        "创建设备共享失败" to "Failed to create device sharing",
        "获取被共享设备失败" to "Failed to load shared devices",
        "查询设备分享邀请失败" to "Failed to query device share invitations",
        "获取设备分享邀请列表失败" to "Failed to load device share invitations",
        "接受设备分享邀请失败" to "Failed to accept device share invitation",
        "拒绝设备分享邀请失败" to "Failed to reject device share invitation",
        "共享邀请ID缺失" to "Sharing invitation ID is missing",
        "取消共享失败" to "Failed to cancel sharing",
        "修改语音包失败" to "Failed to update voice pack",
        "持续出膏失败" to "Failed to continuously dispense toothpaste",
        "刷头更新失败" to "Failed to update brush head",
        "领取刷牙任务奖励失败" to "Failed to claim brushing task reward",
        "更新设备设置失败" to "Failed to update device settings",
        "更新设备名称失败" to "Failed to update device name",
        "检查固件升级失败" to "Failed to check firmware upgrade",
        "设备离线，暂时无法进入设置" to "Device is offline. Settings are unavailable for now.",
        "请求失败" to "Request failed",
        )

    // Must stay below translations, because object properties are initialized in declaration order
    // and buildMap reads translations while this table is being built.
    private val normalizedTranslations: Map<String, String> =
        buildMap {
            // When two keys flatten to the same string, the later put wins. Example: the keys
            // ending in "吗?\n重置后寿命将恢复为90天。" and "吗？\n重置后寿命将恢复为90天。" flatten to one key, so a
            // flattened hit returns the English of the later entry, "Have you replaced the brush
            // head with a new one?..." Likewise, the two ADA keys that differ only in ":" versus
            // "：" collapse into one entry with the same value.
            translations.forEach { (key, value) ->
                put(normalize(key), value)
            }
        }

    // Applied the same way to keys when the table is built and to incoming text at lookup, so both
    // sides always flatten alike; changing a rule changes which keys collide. It removes line
    // feeds, ASCII spaces, the ideographic full stop, both tilde forms and asterisks. It maps the
    // ellipsis character to three dots and full-width !, ? and : to ASCII. Tabs, full-width
    // spaces, full-width commas, semicolons and ASCII periods are left alone.
    private fun normalize(value: String): String {
        // Example: "3～6岁儿童牙膏用量为豌豆大小，约0.3g；" misses the exact table because of its full-width
        // tilde. Dropping the tilde gives "36岁儿童牙膏用量为豌豆大小，约0.3g；", the same string the key with an
        // ASCII tilde flattens to, so the lookup succeeds. A leading "*" in a key likewise lets
        // text without the asterisk match.
        return value
            .replace("\n", "")
            .replace(" ", "")
            .replace("…", "...")
            .replace("。", "")
            .replace("！", "!")
            .replace("？", "?")
            .replace("：", ":")
            .replace("～", "")
            .replace("~", "")
            .replace("*", "")
    }

    // Tried only after both table lookups miss. Rules run top to bottom and the first match
    // returns, so an earlier broad rule hides later ones for the same text. Each Regex uses
    // matchEntire, so the whole string must fit and any extra text makes the rule miss. Returns
    // null when nothing fits.
    private fun localizeDynamic(value: String): String? {
        // Accepts an ASCII or a full-width colon and trims the captured value. Example: "当前版本号：X"
        // flattens to "当前版本号:X", which is no key, so this rule gives "Current version: X".
        Regex("^当前版本号[:：](.+)$").matchEntire(value)?.let {
            return "Current version: ${it.groupValues[1].trim()}"
        }
        // Same shape as the rule above, for the latest-version label.
        Regex("^最新版本号[:：](.+)$").matchEntire(value)?.let {
            return "Latest version: ${it.groupValues[1].trim()}"
        }
        // Only whole-number percentages match: "升级文件下载成功 45%", with or without the space, gives
        // "Downloading update file 45%". "45.5%" matches no rule and stays in Chinese. The bare
        // label, with no number, is answered by the exact table.
        Regex("^升级文件下载成功\\s*(\\d+)%$").matchEntire(value)?.let {
            return "Downloading update file ${it.groupValues[1]}%"
        }
        // Extends the exact key "5s后确定" to any countdown, so "3s后确定" becomes "Confirm in 3s". The
        // 5-second text never gets here, because the exact table answers it first with the same
        // wording.
        Regex("^(\\d+)s后确定$").matchEntire(value)?.let {
            return "Confirm in ${it.groupValues[1]}s"
        }
        // Covers goal lengths other than the 7, 14, 21 and 30 days listed as exact keys:
        // "挑战10天连续刷牙" gives "10 Day Daily Brushing Challenge". No whitespace is allowed around the
        // number.
        Regex("^挑战(\\d+)天连续刷牙$").matchEntire(value)?.let {
            return "${it.groupValues[1]} Day Daily Brushing Challenge"
        }
        // Whitespace around the number is optional: "距离目标完成还有 3 天" and "距离目标完成还有3天" both give "3
        // days left to complete goal".
        Regex("^距离目标完成还有\\s*(\\d+)\\s*天$").matchEntire(value)?.let {
            return "${it.groupValues[1]} days left to complete goal"
        }
        // Needs a hyphenated date of four, two and two digits, at least one whitespace, then the
        // details label. The date is copied unchanged in front of "Brushing Details"; slashes or
        // single-digit parts do not match.
        Regex("^(\\d{4}-\\d{2}-\\d{2})\\s+刷牙详情$").matchEntire(value)?.let {
            return "${it.groupValues[1]} Brushing Details"
        }
        // Needs at least one whitespace after the label, so the bare label is left to the exact
        // table. The rest is trimmed, so "刷牙时长  120s" gives "Brushing time 120s".
        Regex("^刷牙时长\\s+(.+)$").matchEntire(value)?.let {
            return "Brushing time ${it.groupValues[1].trim()}"
        }
        // This rule and the next accept two source word orders and give the same English; both
        // need whitespace before a whole-number percentage.
        Regex("^切换语音包中\\s+(\\d+)%$").matchEntire(value)?.let {
            return "Switching voice pack ${it.groupValues[1]}%"
        }
        // The other word order for the switching-progress text, with the same output as the rule
        // above.
        Regex("^语音包切换中\\s+(\\d+)%$").matchEntire(value)?.let {
            return "Switching voice pack ${it.groupValues[1]}%"
        }
        // Progress label with a whole-number percentage: "当前进度 60%" gives "Current Progress 60%".
        // The bare label is an exact key.
        Regex("^当前进度\\s+(\\d+)%$").matchEntire(value)?.let {
            return "Current Progress ${it.groupValues[1]}%"
        }
        // Matches any text that starts with the prefix and has at least one more character, so
        // every such text that earlier steps missed stops here and the rules below never see it.
        // The bare prefix is an exact key and comes back lowercase as "from", while this rule
        // capitalizes: "来自 X" gives "From X".
        Regex("^来自(.+)$").matchEntire(value)?.let {
            return "From ${it.groupValues[1].trim()}"
        }
        // The lazy group takes everything before the fixed sentence as the inviter's name,
        // trimmed, and either question-mark form may end the text. The output is the English of
        // the table entry keyed with {{.userNickname}}, with the real name in place of the token.
        Regex("^(.+?)邀请您共享设备，接受后，您可查看该设备的刷牙数据，可控制设备。您是否同意接受共享[?？]$")
            .matchEntire(value)?.let {
                return "${it.groupValues[1].trim()} invited to share this device.After accepting, you can view the device's brushing data and control the device. Do you agree to be shared?"
            }
        // Handles text that already arrives in English. It re-emits the standard sentence with the
        // name trimmed and drops an optional " [<no value>]" segment after "device"; without that
        // segment, the output equals the input apart from the trimming.
        Regex("^(.+?) invited to share this device(?:\\s+\\[<no value>\\])?\\.After accepting, you can view the device's brushing data and control the device\\. Do you agree to be shared\\?$")
            .matchEntire(value)?.let {
                return "${it.groupValues[1].trim()} invited to share this device.After accepting, you can view the device's brushing data and control the device. Do you agree to be shared?"
            }
        // A prefix test rather than a regex, so whatever follows the prefix is kept untranslated
        // as the destination. The bare prefix never gets here, because the exact table maps it.
        // Trace: the prefix followed only by a tab misses the exact table; normalize keeps tabs,
        // so the flattened lookup misses too; the trimmed destination is blank, and the result is
        // "Verification code sent", without "to".
        if (value.startsWith("验证码已发送到")) {
            val destination = value.removePrefix("验证码已发送到").trim()
            return if (destination.isBlank()) "Verification code sent" else "Verification code sent to $destination"
        }
        // The three checks fix the sentence frame. The provider name is read once between the
        // leading prefix and the middle phrase, using its first occurrence, and once between that
        // phrase and the trailing suffix.
        if (value.startsWith("缺少") && value.contains("登录凭据，请重新发起") && value.endsWith("登录")) {
            val missingProvider = value.removePrefix("缺少").substringBefore("登录凭据，请重新发起")
            val retryProvider = value.substringAfter("登录凭据，请重新发起").removeSuffix("登录")
            // The English is built only when both names are equal and non-blank, e.g. Google in
            // both places gives "Missing Google login credentials. Please start Google sign-in
            // again."; different names go on to the next rule.
            if (missingProvider.isNotBlank() && missingProvider == retryProvider) {
                return "Missing $missingProvider login credentials. Please start $missingProvider sign-in again."
            }
        }
        // Needs exactly one ASCII space and ASCII parentheses, and copies the bracketed text
        // without trimming: "请求失败 (500)" gives "Request failed (500)". Full-width brackets or a
        // missing space leave the text untranslated, and the bare label is an exact key.
        Regex("^请求失败 \\((.+)\\)$").matchEntire(value)?.let {
            return "Request failed (${it.groupValues[1]})"
        }
        // Null tells localize that no rule applied, so it returns the input unchanged.
        return null
    }
}
