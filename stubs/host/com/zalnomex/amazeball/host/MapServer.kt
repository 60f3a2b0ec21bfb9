// Stand-in for the game's map server (the real one is not rebuilt), on the test class path only.
// HTTP on 127.0.0.1 answering GET /cmd?req=<json> for project.list, file.list and file.load, read
// from a folder of level files: one folder per user, one folder per project inside it.
// By hand: java -cp <test class path> com.zalnomex.amazeball.host.MapServerKt <folder> [port]
package com.zalnomex.amazeball.host

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class MapServer(private val root: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/cmd") { exchange ->
            val req = URLDecoder.decode(exchange.requestURI.rawQuery.substringAfter("req="), "UTF-8")
            val json = Gson().fromJson(req, Map::class.java)
            val p = json["p"] as Map<*, *>
            val user = File(root, "${p["user"]}")
            val project = File(user, "${p["project"]}")
            val result = when (json["cmd"]) {
                "project.list" -> mapOf("list" to names(user.listFiles { f -> f.isDirectory }))
                "file.list" -> mapOf("list" to names(project.listFiles { f -> f.isFile }))
                "file.load" -> File(project, String.format("level-%02d.txt", "${p["level"]}".toInt()))
                    .takeIf { it.isFile }?.let { mapOf("data" to it.readText()) }
                else -> null
            }
            val body = Gson().toJson(mapOf("r" to result)).toByteArray()
            exchange.sendResponseHeaders(if (result == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun names(files: Array<File>?) = (files ?: arrayOf()).map { it.name }.sorted().map { mapOf("name" to it) }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    println("map server at " + MapServer(File(args[0]), args.getOrElse(1) { "8080" }.toInt()).url)
}
