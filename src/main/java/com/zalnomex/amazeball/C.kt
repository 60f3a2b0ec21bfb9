/*
 * Shared constants and mutable flags in a companion object, plus one global mutable map.
 */
package com.zalnomex.amazeball

class C {
    companion object {
        val DEV=false
        val APPNAME = "amazeball"
        var LOCAL = true
        var mapServer = "https://map1.studio.example"
        var global: MutableMap<String,Any> = linkedMapOf<String,Any>()
    }
}
