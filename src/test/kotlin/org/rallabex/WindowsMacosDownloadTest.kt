/*
 * Runs downloadVlcNatives against release files laid out for DownloadServerStub, faking the OS
 * through os.name and capturing standard output. The Windows test builds a zip whose entries share
 * one top folder and checks that only allowlisted files land, unnested, over a leftover file, and
 * that a second run reports skipping. The macOS test packs a VLC.app tree under the .dmg path and
 * checks the copied files, the warning for an allowlisted plugin the image lacks, and that the
 * mount point is gone afterwards. Any other OS must write nothing.
 */
package org.rallabex

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.rallabex.stubs.DownloadServerStub

class WindowsMacosDownloadTest {
    @TempDir
    lateinit var dir: File

    /**
     * lazy because JUnit sets dir only after the instance is constructed, so a plain initializer
     * would read it uninitialized and throw.
     */
    private val app by lazy { File(dir, "app") }
    private val releases by lazy { File(dir, "servers/ftp.videolan.org/pub/videolan/vlc/3.0.23") }
    private val isArm = System.getProperty("os.arch").lowercase().let { it.contains("aarch64") || it.contains("arm64") }

    /** Runs downloadVlcNatives as on [osName], setting `os.name` only around the action; gives what it printed. */
    private fun download(osName: String): String {
        // The project is evaluated before os.name changes, so only the task action sees the faked
        // OS.
        val project = evaluatedProject(app, "none")
        val saved = System.getProperty("os.name")
        val out = System.out
        val printed = ByteArrayOutputStream()
        // Autoflush makes each println reach the buffer before it is read back.
        System.setOut(PrintStream(printed, true))
        System.setProperty("os.name", osName)
        try {
            runTask(project, "downloadVlcNatives")
        } finally {
            System.setProperty("os.name", saved)
            System.setOut(out)
        }
        // Echoes the captured text so it still shows in the test's output.
        return printed.toString().also { print(it) }
    }

    @Test
    fun `on Windows only the allowlisted files of the zip land, without its top folder, over a partial earlier run`() {
        val (osDir, zipPath) = if (isArm) "windows-arm64" to "winarm64/vlc-3.0.23-winarm64.zip" else "windows-x64" to "win64/vlc-3.0.23-win64.zip"
        val zip = File(releases, zipPath).apply { parentFile.mkdirs() }
        val kept = listOf("libvlc.dll", "libvlccore.dll", "plugins/codec/libflac_plugin.dll")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("vlc-3.0.23/"))
            // vlc.exe and the video_output plugin are outside the allowlist and must be dropped.
            for (name in kept + listOf("vlc.exe", "plugins/video_output/libgl_plugin.dll")) {
                out.putNextEntry(ZipEntry("vlc-3.0.23/$name"))
                out.write(name.toByteArray())
            }
        }
        val target = File(app, "build/vlc-natives/$osDir")
        // No .complete marker exists yet, so this leftover must not make the task skip the
        // download.
        File(target, "libvlc.dll").apply { parentFile.mkdirs() }.writeText("left by a run that broke off")
        DownloadServerStub(File(dir, "servers")).use { stub -> stub.proxying { download("Windows 11") } }
        // Paths are relative to the target, so vlc-3.0.23/libvlc.dll in the zip must arrive as
        // libvlc.dll.
        assertEquals((kept + ".complete").sorted(), target.walkTopDown().filter { it.isFile }.map { it.relativeTo(target).path }.sorted().toList())
        assertEquals("plugins/codec/libflac_plugin.dll", File(target, "plugins/codec/libflac_plugin.dll").readText())

        // The servers are gone: a second run must not download
        assertTrue("Skipping download" in download("Windows 11"))
    }

    @Test
    fun `on macOS lib and the allowlisted plugins are copied from the mounted image, which is detached`() {
        val macos = File(dir, "image/VLC.app/Contents/MacOS")
        for (name in listOf("lib/libvlc.dylib", "lib/libvlccore.dylib", "plugins/libflac_plugin.dylib", "plugins/libvout_plugin.dylib")) {
            File(macos, name).apply { parentFile.mkdirs() }.writeText(name)
        }
        val image = File(releases, "macosx/vlc-3.0.23-universal.dmg").apply { parentFile.mkdirs() }
        // The image is a tar archive stored under the .dmg name.
        assertEquals(0, ProcessBuilder("tar", "-cf", image.path, "-C", File(dir, "image").path, "VLC.app").start().waitFor())

        val printed = DownloadServerStub(File(dir, "servers")).use { stub -> stub.proxying { download("Mac OS X") } }
        val target = File(app, "build/vlc-natives/macos")
        assertTrue(File(target, "lib/libvlc.dylib").isFile && File(target, "lib/libvlccore.dylib").isFile)
        // libvout_plugin.dylib is in the image but not copied, so only allowlisted plugins arrive.
        assertEquals(listOf("libflac_plugin.dylib"), File(target, "plugins").list()!!.toList())
        assertTrue("Warning: missing whitelisted plugin: libmp4_plugin.dylib" in printed)
        // The task prints its mount point; it must lie under /Volumes and be gone once the task
        // ends.
        val mountPoint = printed.lines().first { it.startsWith("Mounted at: ") }.removePrefix("Mounted at: ")
        assertTrue("/Volumes/" in mountPoint)
        assertFalse(File(mountPoint).exists())
    }

    @Test
    fun `on any other OS nothing is written`() {
        download("SunOS") // the warning goes to Gradle's log, which keeps the original standard output
        assertFalse(File(app, "build/vlc-natives").exists())
    }
}
