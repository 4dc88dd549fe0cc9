/*
 * Fills an output directory with a trimmed set of VLC native libraries for the build machine's OS
 * and architecture, or empties it when bundling is switched off. run() picks a per-OS subfolder
 * and source, hands Linux to LinuxVlcBundler and handles Windows and macOS itself. Windows streams
 * a ZIP and keeps only allow-listed entries. macOS downloads a DMG, mounts it, copies the
 * libraries and allow-listed plugins, then rewrites library references and re-signs them. On
 * Windows and macOS, an empty `.complete` marker in the subfolder is written only after extraction
 * finishes, and its presence lets later runs skip the work.
 */
package org.rallabex

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.nio.file.Files
import java.util.zip.ZipInputStream
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Build caching is turned off because the output comes from the network; Gradle still uses the
 * declared output directory and the two inputs for its up-to-date checks.
 */
@DisableCachingByDefault(because = "Downloads from the network")
abstract class DownloadVlcNativesTask : DefaultTask() {
    /**
     * Root of all extracted natives; each OS writes into its own subfolder such as windows-x64 or
     * macos. The macOS DMG is kept one level above this root, outside the output directory.
     */
    @get:OutputDirectory
    abstract val vlcNativesDirectory: DirectoryProperty

    /**
     * When false, run() wipes and recreates the output directory and stops, so no natives from an
     * earlier run remain.
     */
    @get:Input
    abstract val bundleVlc: Property<Boolean>

    /**
     * Read only in the Linux branch, where it is passed straight to LinuxVlcBundler.bundle.
     */
    @get:Input
    abstract val linuxUbuntuRelease: Property<String>

    init {
        group = "dependencies"
        description = "Downloads and extracts lightweight VLC audio binaries for the current OS."
    }

    @TaskAction
    fun run() {
        // With bundling disabled, deleting and then recreating the directory leaves it empty,
        // which still satisfies the @OutputDirectory declaration.
        if (!bundleVlc.get()) {
            val dir = vlcNativesDirectory.get().asFile
            dir.deleteRecursively()
            dir.mkdirs()
            println("VLC bundling is disabled (vlcjBundler.bundleVlc = false). The system VLC will be used.")
            return
        }

        val vlcVersion = "3.0.23"
        // Both values are lower-cased so the substring checks below match regardless of case; for
        // example "Windows 11" becomes "windows 11" and matches "win".
        val os = System.getProperty("os.name").lowercase()
        val arch = System.getProperty("os.arch").lowercase()

        // Each branch yields an (osDir, downloadUrl) pair: Windows on "aarch64" or "arm64" gets
        // windows-arm64 and any other Windows gets windows-x64, while macOS always uses the
        // universal DMG under the single folder macos.
        val (osDir, downloadUrl) = when {
            os.contains("win") -> {
                if (arch.contains("aarch64") || arch.contains("arm64")) {
                    "windows-arm64" to "https://ftp.videolan.org/pub/videolan/vlc/$vlcVersion/winarm64/vlc-$vlcVersion-winarm64.zip"
                } else {
                    "windows-x64" to "https://ftp.videolan.org/pub/videolan/vlc/$vlcVersion/win64/vlc-$vlcVersion-win64.zip"
                }
            }
            os.contains("mac") -> {
                "macos" to "https://ftp.videolan.org/pub/videolan/vlc/$vlcVersion/macosx/vlc-$vlcVersion-universal.dmg"
            }
            // Linux returns from run() inside this branch, so it never reaches the shared marker
            // check, download or marker write below; this branch only reads the .complete marker
            // and never writes it.
            os.contains("linux") -> {
                val isArm = arch.contains("aarch64") || arch.contains("arm64")
                val osDir = if (isArm) "linux-arm64" else "linux-x64"
                val targetDir = vlcNativesDirectory.dir(osDir).get().asFile
                if (File(targetDir, ".complete").exists()) {
                    println("VLC binaries already present in build folder cache. Skipping download.")
                } else {
                    // The bundler gets a scratch folder under the task's own temporaryDir rather
                    // than inside the output directory.
                    LinuxVlcBundler.bundle(targetDir, isArm, linuxUbuntuRelease.get(), File(temporaryDir, "work"))
                }
                return
            }
            else -> "unsupported" to ""
        }

        // An empty URL only comes from the else branch, so unsupported systems log a warning and
        // return without downloading anything.
        if (downloadUrl.isEmpty()) {
            logger.warn("VLC native auto-download is not configured for this operating system.")
            return
        }

        val targetDir = vlcNativesDirectory.dir(osDir).get().asFile
        // The marker is written only at the end of run(), so a run that failed midway leaves no
        // marker and the next run extracts again into the same folder.
        if (File(targetDir, ".complete").exists()) {
            println("VLC binaries already present in build folder cache. Skipping download.")
            return
        }

        println("Downloading stripped VLC assets to build sandbox target: $targetDir")
        targetDir.mkdirs()

        if (os.contains("win")) {
            downloadAndStripWindows(downloadUrl, targetDir)
        } else if (os.contains("mac")) {
            downloadAndStripMacos(downloadUrl, targetDir)
        }
        // Empty marker file; only its existence matters, and it is reached only when the
        // OS-specific step returned without throwing.
        File(targetDir, ".complete").writeText("")
    }

    /**
     * Streams the ZIP straight from the URL without saving it and extracts only entries whose
     * path, after the top-level folder is dropped, is in allowedFiles. For example
     * "vlc-x/plugins/codec/libflac_plugin.dll" becomes "plugins/codec/libflac_plugin.dll" and is
     * kept, while "vlc-x/vlc.exe" becomes "vlc.exe" and is skipped.
     */
    private fun downloadAndStripWindows(urlStr: String, targetDir: File) {
        // Paths are relative to the archive's top-level folder and use forward slashes, matching
        // ZIP entry names; every other file, including the rest of the plugin tree, is left out.
        val allowedFiles = setOf(
            "libvlc.dll",
            "libvlccore.dll",
            "plugins/access/libfilesystem_plugin.dll",
            "plugins/access/libhttp_plugin.dll",
            "plugins/access/libhttps_plugin.dll",
            "plugins/audio_filter/libaudio_format_plugin.dll",
            "plugins/audio_filter/libmad_plugin.dll",
            "plugins/audio_filter/libsamplerate_plugin.dll",
            "plugins/audio_filter/libsimple_channel_mixer_plugin.dll",
            "plugins/audio_filter/libspeex_resampler_plugin.dll",
            "plugins/audio_filter/libtrivial_channel_mixer_plugin.dll",
            "plugins/audio_mixer/libfloat_mixer_plugin.dll",
            "plugins/audio_mixer/libinteger_mixer_plugin.dll",
            "plugins/audio_output/libdirectsound_plugin.dll",
            "plugins/audio_output/libmmdevice_plugin.dll",
            "plugins/audio_output/libwasapi_plugin.dll",
            "plugins/audio_output/libwaveout_plugin.dll",
            "plugins/codec/libadpcm_plugin.dll",
            "plugins/codec/libaes3_plugin.dll",
            "plugins/codec/libaraw_plugin.dll",
            "plugins/codec/libfaad_plugin.dll",
            "plugins/codec/libflac_plugin.dll",
            "plugins/codec/libg711_plugin.dll",
            "plugins/codec/liblpcm_plugin.dll",
            "plugins/codec/libmpg123_plugin.dll",
            "plugins/codec/libopus_plugin.dll",
            "plugins/codec/libspeex_plugin.dll",
            "plugins/codec/libvorbis_plugin.dll",
            "plugins/demux/libaiff_plugin.dll",
            "plugins/demux/libau_plugin.dll",
            "plugins/demux/libcaf_plugin.dll",
            "plugins/demux/libflacsys_plugin.dll",
            "plugins/demux/libmkv_plugin.dll",
            "plugins/demux/libmp4_plugin.dll",
            "plugins/demux/libmpc_plugin.dll",
            "plugins/demux/libogg_plugin.dll",
            "plugins/demux/libplaylist_plugin.dll",
            "plugins/demux/librawaud_plugin.dll",
            "plugins/demux/libvoc_plugin.dll",
            "plugins/demux/libwav_plugin.dll",
            "plugins/misc/libgnutls_plugin.dll",
            "plugins/misc/libxml_plugin.dll",
            "plugins/packetizer/libpacketizer_copy_plugin.dll",
            "plugins/packetizer/libpacketizer_flac_plugin.dll",
            "plugins/packetizer/libpacketizer_mlp_plugin.dll",
            "plugins/packetizer/libpacketizer_mpeg4audio_plugin.dll",
            "plugins/packetizer/libpacketizer_mpegaudio_plugin.dll",
            "plugins/stream_filter/libcache_block_plugin.dll",
            "plugins/stream_filter/libcache_read_plugin.dll",
            "plugins/stream_filter/libinflate_plugin.dll",
            "plugins/stream_filter/libprefetch_plugin.dll"
        )

        // The nested use blocks close both the network stream and the ZIP stream even when
        // extraction throws.
        URL(urlStr).openStream().use { stream ->
            ZipInputStream(stream).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    // Drop the archive's top-level folder
                    val relativePath = entry.name.substringAfter("/")
                    // The top-level folder entry itself, e.g. "vlc-x/", leaves an empty remainder
                    // and is skipped.
                    if (relativePath.isEmpty()) {
                        entry = zip.nextEntry
                        continue
                    }
                    if (allowedFiles.contains(relativePath)) {
                        val destFile = File(targetDir, relativePath)
                        if (entry.isDirectory) {
                            destFile.mkdirs()
                        } else {
                            // Parent folders are created for each file because the set lists only
                            // files, so directory entries such as "plugins/codec/" never match and
                            // never reach the isDirectory branch.
                            destFile.parentFile.mkdirs()
                            // zip.copyTo stops at the end of the current entry; the use block
                            // closes only the output file, not the ZIP stream.
                            FileOutputStream(destFile).use { out ->
                                zip.copyTo(out)
                            }
                        }
                    }
                    entry = zip.nextEntry
                }
            }
        }
        println("Windows streaming audio binaries successfully filtered and unpacked.")
    }

    /**
     * Downloads the DMG once, mounts it read-only, copies the whole lib folder and the
     * allow-listed plugins out of VLC.app, then patches and re-signs every copied dylib. The
     * finally block detaches the volume whatever fails after the mount point has been found.
     */
    private fun downloadAndStripMacos(urlStr: String, targetDir: File) {
        // Flat file names looked up directly in Contents/MacOS/plugins, with plugins.dat carried
        // along beside them; a name absent from the DMG only prints a warning.
        val allowedPlugins = setOf(
            "plugins.dat",
            "libfilesystem_plugin.dylib",
            "libhttp_plugin.dylib",
            "libhttps_plugin.dylib",
            "libaudio_format_plugin.dylib",
            "libmad_plugin.dylib",
            "libsamplerate_plugin.dylib",
            "libsimple_channel_mixer_plugin.dylib",
            "libspeex_resampler_plugin.dylib",
            "libtrivial_channel_mixer_plugin.dylib",
            "libfloat_mixer_plugin.dylib",
            "libinteger_mixer_plugin.dylib",
            "libauhal_plugin.dylib",
            "libamem_plugin.dylib",
            "libadpcm_plugin.dylib",
            "libaes3_plugin.dylib",
            "libaraw_plugin.dylib",
            "libfaad_plugin.dylib",
            "libflac_plugin.dylib",
            "libg711_plugin.dylib",
            "liblpcm_plugin.dylib",
            "libmpg123_plugin.dylib",
            "libopus_plugin.dylib",
            "libspeex_plugin.dylib",
            "libvorbis_plugin.dylib",
            "libaiff_plugin.dylib",
            "libau_plugin.dylib",
            "libcaf_plugin.dylib",
            "libflacsys_plugin.dylib",
            "libmkv_plugin.dylib",
            "libmp4_plugin.dylib",
            "libmpc_plugin.dylib",
            "libogg_plugin.dylib",
            "libplaylist_plugin.dylib",
            "librawaud_plugin.dylib",
            "libvoc_plugin.dylib",
            "libwav_plugin.dylib",
            "libgnutls_plugin.dylib",
            "libxml_plugin.dylib",
            "libpacketizer_copy_plugin.dylib",
            "libpacketizer_flac_plugin.dylib",
            "libpacketizer_mlp_plugin.dylib",
            "libpacketizer_mpeg4audio_plugin.dylib",
            "libpacketizer_mpegaudio_plugin.dylib",
            "libcache_block_plugin.dylib",
            "libcache_read_plugin.dylib",
            "libinflate_plugin.dylib",
            "libprefetch_plugin.dylib"
        )

        // targetDir is root/macos, so two parents up places the DMG beside the output root, where
        // it survives the wipe done when bundling is disabled.
        val dmgFile = File(targetDir.parentFile.parentFile, "vlc-tmp.dmg")
        println("Downloading VLC DMG...")
        if (!dmgFile.exists()) {
            // Writing to a .part file and moving it afterwards means dmgFile only exists once a
            // download has completed, so the exists() check never reuses a partial file.
            val partFile = File(dmgFile.path + ".part")
            URL(urlStr).openStream().use { input ->
                FileOutputStream(partFile).use { output ->
                    input.copyTo(output)
                }
            }
            Files.move(partFile.toPath(), dmgFile.toPath())
        }

        println("Mounting DMG...")
        val mountProcess = ProcessBuilder("hdiutil", "attach", "-nobrowse", "-readonly", dmgFile.absolutePath)
            .redirectErrorStream(true)
            .start()
        // Output is read to the end before waitFor so hdiutil cannot stall on a full pipe, and
        // stderr is merged into it. For a final line like
        // "/dev/disk4s1<TAB>Apple_HFS<TAB>/Volumes/VLC media player", the mount point becomes
        // "/Volumes/VLC media player", spaces included.
        val mountOutput = mountProcess.inputStream.bufferedReader().readText()
        mountProcess.waitFor()

        // The mount point is the last tab-separated field of the last line mentioning /Volumes/
        val mountPoint = mountOutput.lines().lastOrNull { it.contains("/Volumes/") }?.trim()?.split("\t")?.lastOrNull()
            ?: throw GradleException("Failed to mount DMG, mount point not found")
        println("Mounted at: $mountPoint")

        try {
            val appDir = File(mountPoint, "VLC.app")
            // This check sits inside try, so the volume is still detached when VLC.app is missing.
            if (!appDir.exists()) throw GradleException("VLC.app not found in DMG")

            val libSrcDir = File(appDir, "Contents/MacOS/lib")
            val pluginsSrcDir = File(appDir, "Contents/MacOS/plugins")

            val targetLibDir = File(targetDir, "lib")
            // The lib folder is copied whole, unlike plugins, and overwrite lets a rerun after a
            // failed attempt replace earlier copies.
            libSrcDir.copyRecursively(targetLibDir, overwrite = true)

            // Plugins land in targetDir/plugins beside targetDir/lib, which is the layout the
            // @loader_path/../lib rewrite further down depends on.
            val targetPluginsDir = File(targetDir, "plugins")
            targetPluginsDir.mkdirs()
            allowedPlugins.forEach { pluginName ->
                val src = File(pluginsSrcDir, pluginName)
                if (src.exists()) {
                    src.copyTo(File(targetPluginsDir, pluginName), overwrite = true)
                } else {
                    println("Warning: missing whitelisted plugin: $pluginName")
                }
            }

            // Rewrite libvlc's reference from @rpath/libvlccore.dylib to @loader_path/libvlccore.dylib
            ProcessBuilder(
                "install_name_tool",
                "-change",
                "@rpath/libvlccore.dylib",
                "@loader_path/libvlccore.dylib",
                File(targetLibDir, "libvlc.dylib").absolutePath
            ).inheritIO().start().waitFor()

            // Set install id for libvlccore
            ProcessBuilder(
                "install_name_tool",
                "-id",
                "@loader_path/libvlccore.dylib",
                File(targetLibDir, "libvlccore.dylib").absolutePath
            ).inheritIO().start().waitFor()

            // Point plugins at libvlccore in the sibling lib folder
            targetPluginsDir.walkTopDown().filter { it.isFile && it.extension == "dylib" }.forEach { pluginFile ->
                ProcessBuilder(
                    "install_name_tool",
                    "-change",
                    "@rpath/libvlccore.dylib",
                    "@loader_path/../lib/libvlccore.dylib",
                    pluginFile.absolutePath
                ).inheritIO().start().waitFor()
            }

            // Strip quarantine flags
            ProcessBuilder("xattr", "-dr", "com.apple.quarantine", targetDir.absolutePath)
                .inheritIO()
                .start()
                .waitFor()

            // Ad-hoc codesign modified binaries
            listOf(targetLibDir, targetPluginsDir).forEach { dir ->
                dir.walkTopDown().filter { it.isFile && it.extension == "dylib" }.forEach { file ->
                    ProcessBuilder("codesign", "--force", "--sign", "-", file.absolutePath)
                        .inheritIO()
                        .start()
                        .waitFor()
                }
            }
        } finally {
            // This runs even when copying, patching or signing threw; the downloaded DMG stays on
            // disk, so a later run skips the download and only mounts it again.
            ProcessBuilder("hdiutil", "detach", mountPoint)
                .redirectErrorStream(true)
                .start()
                .waitFor()
        }
        println("macOS streaming audio binaries successfully filtered and unpacked.")
    }
}
