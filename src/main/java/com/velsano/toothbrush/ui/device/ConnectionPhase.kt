package com.velsano.toothbrush.ui.device

/** 连接步骤状态 */
enum class ConnectionPhase {
    /**
     * Steps are in pairing order; the last two are outcomes.
     */
    CONNECTING_AP,      // 正在连接电动牙刷AP
    KEY_EXCHANGE,       // 密钥交换
    SERVER_REGISTER,    // 服务器注册
    TRANSFERRING_CONFIG, // 发送配置
    POLLING_RESULT,     // 轮询结果
    SUCCESS,            // 成功
    FAILED              // 失败
}
