/*
 * Downloads a fixed list of Ubuntu VLC and dependency packages for one architecture and release,
 * checks each against its published SHA-256, and unpacks them into a scratch root. `bundle` drives
 * the whole run, using `fetchPackageIndex` to find each package and `extractDeb` to unpack it. It
 * then copies the versioned libraries and the selected audio plugins into the target directory.
 * Finally it rewrites each ELF's rpath through `patchRpath`, which like `extractDeb` runs an
 * external tool via `exec`.
 */
package org.rallabex

import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.HashMap
import java.util.zip.GZIPInputStream

import org.gradle.api.GradleException

/**
 * Bundles VLC's built-in audio path for Linux from the matching Ubuntu release:
 *  - core VLC libraries + libvlc_pulse
 *  - a curated set of audio-only plugins (file/http access, demuxers, audio decoders, resamplers, mixers, aout)
 *  - additional libraries, taken from the same release
 *
 * Everything resolves through $ORIGIN (the main libs sit beside the entry-point libvlc.so, the
 * plugins under plugins/<category>/ adjacent to the libs).
 */
internal object LinuxVlcBundler {

    /**
     * Packages that supply libvlc, libvlccore and the plugin tree; they are fetched before
     * `libraryPackages` and unpacked into the same root.
     */
    private val corePackages = listOf(
        "libvlc5", "libvlccore9", "vlc-plugin-base",
    )

    /** Transitive deps of the audio plugins, resolved from the same Ubuntu release. */
    private val libraryPackages = listOf(
        "libidn12", "libmad0", "libsamplerate0", "libspeexdsp1", "libfaad2",
        "libflac12t64", "libmpg123-0t64", "libopus0", "libspeex1", "libvorbis0a",
        "libvorbisenc2", "libogg0", "libmpcdec6", "libgnutls30t64", "libnettle8t64",
        "libhogweed6t64", "libp11-kit0", "libtasn1-6", "libunistring5", "libidn2-0",
        "libffi8",
    )

    /** Audio-only plugins kept, as `category/name`. */
    private val plugins = listOf(
        "access/filesystem", "access/http", "access/https",
        "audio_filter/audio_format", "audio_filter/mad", "audio_filter/samplerate",
        "audio_filter/scaletempo", "audio_filter/simple_channel_mixer",
        "audio_filter/speex_resampler", "audio_filter/trivial_channel_mixer",
        "audio_mixer/float_mixer", "audio_mixer/integer_mixer",
        "audio_output/adummy", "audio_output/alsa", "audio_output/pulse",
        "codec/adpcm", "codec/aes3", "codec/araw", "codec/faad", "codec/flac",
        "codec/g711", "codec/lpcm", "codec/mpg123", "codec/opus", "codec/speex",
        "codec/vorbis",
        "demux/aiff", "demux/au", "demux/caf", "demux/flacsys", "demux/mkv",
        "demux/mp4", "demux/mpc", "demux/ogg", "demux/playlist", "demux/rawaud",
        "demux/voc", "demux/wav",
        "misc/gnutls",
        "packetizer/packetizer_copy", "packetizer/packetizer_flac",
        "packetizer/packetizer_mlp", "packetizer/packetizer_mpeg4audio",
        "packetizer/packetizer_mpegaudio",
        "stream_filter/cache_block", "stream_filter/cache_read",
        "stream_filter/inflate", "stream_filter/prefetch",
    )

    /**
     * Wipes and rebuilds `target` on every call, so a failed run leaves no `.complete` marker;
     * `workDir` is scratch space and is deleted on success.
     */
    fun bundle(target: File, isArm: Boolean, ubuntuRelease: String, workDir: File) {
        // `triplet` picks the multiarch library directory inside the unpacked packages; `debArch`
        // and `mirror` choose which index and pool to read.
        val (debArch, triplet, mirror) = if (isArm) {
            Triple("arm64", "aarch64-linux-gnu", "http://ports.ubuntu.com/ubuntu-ports")
        } else {
            Triple("amd64", "x86_64-linux-gnu", "http://archive.ubuntu.com/ubuntu")
        }

        for (tool in listOf("ar", "tar", "patchelf")) {
            // A tool counts as present only if `--version` exits 0; a launch failure such as a
            // missing binary is caught and treated as absent. Reading the output first keeps a
            // full pipe from stalling the child.
            val available = try {
                ProcessBuilder(tool, "--version").redirectErrorStream(true).start()
                    .also { it.inputStream.readBytes() }.waitFor() == 0
            } catch (e: Exception) {
                false
            }
            if (!available) {
                throw GradleException(
                    "`$tool` is required to bundle VLC on Linux but was not found on PATH."
                )
            }
        }

        target.deleteRecursively()
        target.mkdirs()
        workDir.deleteRecursively()
        workDir.mkdirs()
        val root = File(workDir, "root").apply { mkdirs() }

        // Single lookup (package -> pool path and SHA256) merged across the release and its -updates suite.
        val packageIndex = fetchPackageIndex(mirror, debArch, ubuntuRelease)
        // All packages unpack into one shared `root`, so a path present in two packages ends up
        // with whichever was extracted later.
        for (pkg in corePackages + libraryPackages) {
            val (filename, sha256) = packageIndex[pkg]
                ?: throw GradleException("Package $pkg not found in the $ubuntuRelease index")
            val deb = File(workDir, "$pkg.deb")
            println("Downloading $pkg")
            URL("$mirror/$filename").openStream().use { input ->
                deb.outputStream().use { input.copyTo(it) }
            }
            // The digest is rendered as two lower-case hex digits per byte and compared as an
            // exact string with the index value.
            if (MessageDigest.getInstance("SHA-256").digest(deb.readBytes()).joinToString("") { "%02x".format(it) } != sha256) {
                throw GradleException("$pkg does not match its SHA256 in the $ubuntuRelease index")
            }
            extractDeb(deb, root, File(workDir, "ar-$pkg"))
        }

        // Where the unpacked shared objects land, e.g. usr/lib/x86_64-linux-gnu for amd64.
        val libDir = File(root, "usr/lib/$triplet")

        // 1. Main VLC libs (versioned) -> target/
        libDir.listFiles { f -> f.name.matches(Regex(".*\\.so\\.\\d+")) }?.forEach {
            it.copyTo(File(target, it.name), overwrite = true)
        }
        // libvlc_pulse lives in the vlc subdirectory; copy it beside the main libs
        File(libDir, "vlc/libvlc_pulse.so.0").copyTo(File(target, "libvlc_pulse.so.0"), overwrite = true)
        // Unversioned copy of the entry point
        File(target, "libvlc.so.5").copyTo(File(target, "libvlc.so"), overwrite = true)

        // 2. Audio plugins -> target/plugins/<category>/
        for (plugin in plugins) {
            val category = plugin.substringBefore('/')
            val name = plugin.substringAfter('/')
            // For "codec/flac" this is vlc/plugins/codec/libflac_plugin.so, copied to
            // target/plugins/codec/libflac_plugin.so.
            val src = File(libDir, "vlc/plugins/$category/lib${name}_plugin.so")
            if (!src.exists()) throw GradleException("Missing VLC plugin: $plugin")
            src.copyTo(File(target, "plugins/$category/${src.name}"), overwrite = true)
        }

        // $ORIGIN semantics:
        //  - main libs + libvlc_pulse sit beside libvlc.so  -> find each other via $ORIGIN
        //  - plugins are at plugins/<category>/ (2 levels deep) -> core libs via ../../
        target.listFiles { f -> f.isFile && f.name.contains(".so") }?.forEach { patchRpath(it, "\$ORIGIN") }
        File(target, "plugins").walkTopDown().filter { it.isFile }.forEach {
            // From plugins/<category>/ two levels up is `target`, where the core libs sit.
            patchRpath(it, "\$ORIGIN/../..")
        }

        // Written last, so it exists only when every earlier step finished without throwing.
        File(target, ".complete").writeText("")
        workDir.deleteRecursively()
        println("Linux VLC audio binaries bundled into $target")
    }

    /** Map of package name -> pool `Filename` and its `SHA256`, merged across the main and universe components of the release and its -updates suite. */
    private fun fetchPackageIndex(mirror: String, debArch: String, release: String): Map<String, Pair<String, String>> {
        // The first entry recorded for a name wins, so -updates beats the base release and, within
        // a suite, main beats universe.
        val index = HashMap<String, Pair<String, String>>()
        // -updates first so its entries take precedence via putIfAbsent; falls back to release.
        for (suite in listOf("$release-updates", release)) {
            for (component in listOf("main", "universe")) {
                val url = URL("$mirror/dists/$suite/$component/binary-$debArch/Packages.gz")
                var name: String? = null
                var filename: String? = null
                // Each stanza is parsed line by line; an entry is recorded only when its SHA256
                // line comes after both its Package and Filename lines.
                GZIPInputStream(url.openStream()).bufferedReader().useLines { lines ->
                    for (line in lines) {
                        when {
                            line.startsWith("Package: ") -> name = line.removePrefix("Package: ")
                            line.startsWith("Filename: ") -> filename = line.removePrefix("Filename: ")
                            line.startsWith("SHA256: ") -> name?.let { pkg ->
                                filename?.let { index.putIfAbsent(pkg, it to line.removePrefix("SHA256: ")) }
                            }
                            // A blank line ends a stanza; resetting here stops one package's
                            // fields from leaking into the next.
                            line.isEmpty() -> {
                                name = null
                                filename = null
                            }
                        }
                    }
                }
            }
        }
        return index
    }

    private fun extractDeb(deb: File, into: File, scratch: File) {
        scratch.mkdirs()
        exec(scratch, "ar", "x", deb.absolutePath)
        // `ar x` puts the archive members in `scratch`; `singleOrNull` yields null for zero or
        // several data.tar* members, and either case fails.
        val data = scratch.listFiles { f -> f.name.startsWith("data.tar") }?.singleOrNull()
            ?: throw GradleException("No data archive in ${deb.name}")
        exec(scratch, "tar", "-xf", data.absolutePath, "-C", into.absolutePath)
    }

    private fun patchRpath(file: File, rpath: String) {
        // Replaces the file's rpath; the working directory is the file's own folder.
        exec(file.parentFile, "patchelf", "--set-rpath", rpath, file.absolutePath)
    }

    private fun exec(dir: File, vararg command: String) {
        val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
        // All combined stdout and stderr is read before waiting, so the child cannot block on a
        // full pipe, and the text is kept for the error message on a non-zero exit.
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) {
            throw GradleException("`${command.joinToString(" ")}` failed:\n$output")
        }
    }
}
