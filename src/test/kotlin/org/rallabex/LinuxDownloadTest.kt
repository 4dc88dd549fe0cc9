/*
 * Builds an Ubuntu-style mirror on disk, serves it through DownloadServerStub as the JVM's proxy
 * and runs downloadVlcNatives against it. The first test checks that libraries and plugins land
 * under build/vlc-natives/<os>-<arch> with rewritten RPATHs, and that a second run with no server
 * skips downloading. The second checks the errors for a package absent from a release's indexes
 * and for a .deb whose hash differs from its index entry. The running JVM's architecture picks the
 * folder names and the mirror host.
 */
package org.rallabex

import java.io.File
import java.util.zip.GZIPOutputStream
import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.rallabex.stubs.DownloadServerStub

class LinuxDownloadTest {
    @TempDir
    lateinit var dir: File

    /**
     * aarch64 and arm64 both count as ARM; anything else is treated as x64.
     */
    private val isArm = System.getProperty("os.arch").lowercase().let { it.contains("aarch64") || it.contains("arm64") }
    private val osDir = if (isArm) "linux-arm64" else "linux-x64"
    private val mirrorPath = if (isArm) "ports.ubuntu.com/ubuntu-ports" else "archive.ubuntu.com/ubuntu"

    /**
     * Reads a static List<String> field of LinuxVlcBundler by reflection, so the mirror holds
     * exactly the packages and plugins the bundler asks for.
     */
    @Suppress("UNCHECKED_CAST")
    private fun bundlerList(name: String) = Class.forName("org.rallabex.LinuxVlcBundler").getDeclaredField(name)
        .apply { isAccessible = true }.get(null) as List<String>

    private val plugins = bundlerList("plugins")

    /**
     * Lays out the mirror: a .deb for each package the bundler names, holding copies of a small real ELF, and the
     * indexes of noble and noble-updates. noble lists libvlc5 at a file the mirror lacks, so only -updates' entry
     * works; jammy's indexes lack libffi8.
     */
    private fun archive(): File {
        val root = File(dir, "servers")
        val mirror = File(root, mirrorPath)
        // The multiarch library folder, for example usr/lib/x86_64-linux-gnu on x64.
        val libs = "usr/lib/" + if (isArm) "aarch64-linux-gnu" else "x86_64-linux-gnu"
        // libjsig.so ships with the JDK running the test, giving a real ELF file that patchelf can
        // rewrite.
        val elf = File(System.getProperty("java.home"), "lib/libjsig.so")
        val entries = (bundlerList("corePackages") + bundlerList("libraryPackages")).associateWith { pkg ->
            val files = when (pkg) {
                "libvlc5" -> listOf("libvlc.so.5")
                "libvlccore9" -> listOf("libvlccore.so.9")
                "vlc-plugin-base" -> listOf("vlc/libvlc_pulse.so.0") + plugins.map {
                    "vlc/plugins/${it.substringBefore('/')}/lib${it.substringAfter('/')}_plugin.so"
                }
                else -> listOf("$pkg.so.1")
            }
            val stage = File(dir, "stage/$pkg")
            files.forEach { elf.copyTo(File(stage, "$libs/$it")) }
            File(stage, "debian-binary").writeText("2.0\n")
            exec(stage, "tar", "-czf", "data.tar.gz", "usr")
            File(mirror, "pool").mkdirs()
            // A .deb is an ar archive holding debian-binary followed by data.tar.gz, in the order
            // given to ar.
            exec(stage, "ar", "rc", File(mirror, "pool/$pkg.deb").path, "debian-binary", "data.tar.gz")
            "Package: $pkg\nFilename: pool/$pkg.deb\nSHA256: ${exec(mirror, "sha256sum", "pool/$pkg.deb").substringBefore(' ')}\n"
        }
        // Writes a gzipped Packages index under dists/<suite>/<component>/binary-<arch>; with no
        // packages the file holds an empty gzip stream.
        fun index(suite: String, component: String, vararg packages: String) {
            val file = File(mirror, "dists/$suite/$component/binary-${if (isArm) "arm64" else "amd64"}/Packages.gz")
            file.parentFile.mkdirs()
            GZIPOutputStream(file.outputStream()).use { it.write(packages.joinToString("\n").toByteArray()) }
        }
        index("noble", "main", "Package: libvlc5\nFilename: pool/missing/libvlc5.deb\nSHA256: 0\n")
        index("noble", "universe", *(entries - "libvlc5").values.toTypedArray())
        index("noble-updates", "main", entries.getValue("libvlc5"))
        index("noble-updates", "universe")
        index("jammy", "main", *(entries - "libffi8").values.toTypedArray())
        index("jammy", "universe")
        index("jammy-updates", "main")
        index("jammy-updates", "universe")
        return root
    }

    /**
     * Runs a command in the given folder with stderr merged into stdout, fails the test with that
     * output on a nonzero exit, and returns the trimmed output.
     */
    private fun exec(dir: File, vararg command: String): String {
        val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), output)
        return output.trim()
    }

    @Test
    fun `downloadVlcNatives bundles the packages' libs and plugins with their RPATHs, then skips`() {
        val app = File(dir, "app")
        // The proxy settings hold only inside proxying, and use closes the stub afterwards, so the
        // later run has no server to reach.
        DownloadServerStub(archive()).use { stub ->
            stub.proxying { runTask(evaluatedProject(app, "none"), "downloadVlcNatives") }
        }
        val target = File(app, "build/vlc-natives/$osDir")
        // libvlc.so is in no package of the mirror, so the task itself must put it there.
        for (lib in listOf("libvlc.so.5", "libvlccore.so.9", "libffi8.so.1", "libvlc.so", "libvlc_pulse.so.0")) {
            assertTrue(File(target, lib).isFile, lib)
        }
        val pluginFiles = plugins.map { File(target, "plugins/${it.substringBefore('/')}/lib${it.substringAfter('/')}_plugin.so") }
        assertTrue(pluginFiles.all { it.isFile })
        assertEquals("\$ORIGIN", exec(dir, "patchelf", "--print-rpath", File(target, "libvlc.so.5").path))
        // Plugins sit two levels below the target, in plugins/<category>/, so $ORIGIN/../.. leads
        // back to the folder holding libvlc.so.5.
        assertEquals("\$ORIGIN/../..", exec(dir, "patchelf", "--print-rpath", pluginFiles.first().path))
        assertTrue(File(target, ".complete").isFile)

        // The servers are gone: a second run must not download
        runTask(evaluatedProject(app, "none"), "downloadVlcNatives")
        assertTrue(File(target, "libvlc.so").isFile)
    }

    @Test
    fun `a package missing from the indexes, or unlike its SHA256 there, fails naming it and the release`() {
        val servers = archive()
        DownloadServerStub(servers).use { stub ->
            fun failure(release: String): String? {
                // Each release gets its own project folder, so the two runs share no output.
                val project = evaluatedProject(File(dir, "app-$release"), "none", mapOf("linuxUbuntuRelease" to release))
                return assertThrows(GradleException::class.java) { stub.proxying { runTask(project, "downloadVlcNatives") } }.message
            }
            assertEquals("Package libffi8 not found in the jammy index", failure("jammy"))
            val pool = File(servers, "$mirrorPath/pool")
            // Overwrites libogg0's .deb with libopus0's, so the file no longer matches the hash
            // the noble index recorded for libogg0; this relies on both being among the bundler's
            // packages.
            File(pool, "libopus0.deb").copyTo(File(pool, "libogg0.deb"), overwrite = true)
            assertEquals("libogg0 does not match its SHA256 in the noble index", failure("noble"))
        }
    }
}
