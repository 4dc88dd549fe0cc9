/*
 * Creates the vlcjBundler extension with defaults and registers a loader-generation task and a
 * natives-download task, both reading their settings lazily from that extension. The download
 * task's output directory is then exposed back through the extension. After evaluation, the
 * generation task's output becomes a Kotlin source directory of jvmMain (multiplatform) or main
 * (JVM), so compiling those sources runs the generation task first.
 */
package org.rallabex

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.dsl.KotlinProjectExtension

/**
 * VLCJ Bundler Gradle Plugin
 *
 * This plugin registers a task that generates a bundle loader singleton object
 * and a task that downloads VLC natives.
 *
 * The generated sources are automatically included in the appropriate source set.
 */
class VlcjBundlerGradlePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create("vlcjBundler", VlcjBundlerExtension::class.java)

        // Conventions apply only when the build script leaves a property unset.
        extension.packageName.convention("org.rallabex.core.audioplayer")
        extension.objectName.convention("VLCBundleLoader")
        extension.bundleVlc.convention(true)
        extension.linuxUbuntuRelease.convention("noble")

        val generateLoaderTask = project.tasks.register("generateVlcBundleLoader", GenerateVlcLoaderTask::class.java) {
            packageName.set(extension.packageName)
            objectName.set(extension.objectName)
            outputDirectory.set(project.layout.buildDirectory.dir("generated/vlcjBundler/vlcjOut"))
        }

        val downloadTask = project.tasks.register("downloadVlcNatives", DownloadVlcNativesTask::class.java) {
            vlcNativesDirectory.set(project.layout.buildDirectory.dir("vlc-natives"))
            bundleVlc.set(extension.bundleVlc)
            linuxUbuntuRelease.set(extension.linuxUbuntuRelease)
        }

        // flatMap keeps this lazy, so the extension always reflects the task's directory, even if
        // it is reconfigured later.
        extension.vlcNativesDirectory.set(downloadTask.flatMap { it.vlcNativesDirectory })

        // Waiting for evaluation lets the Kotlin plugin be applied before or after this one. If
        // neither plugin is present, or the source set is missing, nothing is wired and no error
        // is raised.
        project.afterEvaluate {
            val isMultiplatform = plugins.hasPlugin("org.jetbrains.kotlin.multiplatform")
            val isJvm = plugins.hasPlugin("org.jetbrains.kotlin.jvm")

            if (isMultiplatform) {
                val kmpExtension = extensions.getByType(KotlinMultiplatformExtension::class.java)
                val jvmMain = kmpExtension.sourceSets.findByName("jvmMain")
                jvmMain?.kotlin?.srcDir(generateLoaderTask)
            } else if (isJvm) {
                val kotlinExtension = extensions.getByType(KotlinProjectExtension::class.java)
                val main = kotlinExtension.sourceSets.findByName("main")
                main?.kotlin?.srcDir(generateLoaderTask)
            }
        }
    }
}
