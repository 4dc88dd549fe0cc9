package org.rallabex

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property

/**
 * Extension for configuring VLCJ bundler
 */
interface VlcjBundlerExtension {
    /**
     * The package name for the generated bundle loader class
     */
    val packageName: Property<String>

    /**
     * The name of the generated singleton object
     */
    val objectName: Property<String>

    /**
     * Directory for VLC native libraries.
     * Wired to the download task's output, build/vlc-natives/
     */
    val vlcNativesDirectory: DirectoryProperty

    /**
     * Whether to bundle VLC natives
     */
    val bundleVlc: Property<Boolean>

    /**
     * Ubuntu release name for Linux downloads
     */
    val linuxUbuntuRelease: Property<String>
}
