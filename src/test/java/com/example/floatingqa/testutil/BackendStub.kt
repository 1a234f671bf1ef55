package com.example.floatingqa.testutil

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files

/**
 * Starts the backend stand-in (stubs/backend/server.py) on 127.0.0.1 with its own temp data folder.
 * The data files it reads (bans.json, admins.json, version.json, ads.json, popups.json, members.json)
 * are described at the top of server.py; write them into [dataDir] at any time (read per request),
 * or use the helpers below.
 */
class BackendStub private constructor(private val process: Process, val dataDir: File, val port: Int) {

    val baseUrl: String = "http://127.0.0.1:$port"

    /** Writes a data file of the stub, e.g. writeData("bans.json", """{"u1":{"reason":"r","until":"2099-01-01"}}"""). */
    fun writeData(name: String, json: String) {
        File(dataDir, name).writeText(json, Charsets.UTF_8)
    }

    fun stop() {
        process.destroy()
        if (!process.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly()
        dataDir.deleteRecursively()
    }

    companion object {
        fun start(): BackendStub {
            val script = File("stubs/backend/server.py").absoluteFile
            check(script.isFile) { "missing $script (tests run from the Maven basedir)" }
            val dir = Files.createTempDirectory("backend-stub").toFile()
            val port = ServerSocket(0).use { it.localPort }
            val process = ProcessBuilder("python3", script.path, "--port", port.toString(), "--data", dir.path)
                .redirectErrorStream(true)
                .redirectOutput(File(dir, "server.log"))
                .start()
            val stub = BackendStub(process, dir, port)
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline) {
                if (!process.isAlive) break
                try {
                    val conn = URL("${stub.baseUrl}/api/health").openConnection() as HttpURLConnection
                    conn.connectTimeout = 500
                    conn.readTimeout = 1000
                    if (conn.responseCode == 200) { conn.disconnect(); return stub }
                } catch (_: Exception) {}
                Thread.sleep(100)
            }
            val log = File(dir, "server.log").takeIf { it.exists() }?.readText().orEmpty()
            stub.stop()
            error("backend stub did not start: $log")
        }
    }
}
