/*
 * Holds one shared Gson instance that writes characters such as < and & unescaped.
 */
package com.velsano.toothbrush.data.provisioning

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object ProvisioningJson {
    val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .create()
}
