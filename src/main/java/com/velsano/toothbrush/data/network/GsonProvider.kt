/*
 * Holds one shared Gson instance, created when the object is first accessed.
 */
package com.velsano.toothbrush.data.network

import com.google.gson.Gson

object GsonProvider {
    val gson: Gson = Gson()
}
