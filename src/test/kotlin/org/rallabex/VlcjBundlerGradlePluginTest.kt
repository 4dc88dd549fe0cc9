/*
 * Checks the plugin's wiring on ProjectBuilder projects: the extension's defaults and the two task
 * types, downloadVlcNatives producing the natives folder, the generated source folder joining the
 * main Kotlin sources for both the JVM and multiplatform plugins with compilation depending on
 * generation, regeneration removing the file of an old package, and bundleVlc false emptying the
 * natives folder.
 */
package org.rallabex

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class VlcjBundlerGradlePluginTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `applying the id adds the extension, its conventions and both tasks`() {
        val project = evaluatedProject(dir, "none")
        val extension = project.extensions.getByType(VlcjBundlerExtension::class.java)
        assertEquals("org.rallabex.core.audioplayer", extension.packageName.get())
        assertEquals("VLCBundleLoader", extension.objectName.get())
        assertTrue(extension.bundleVlc.get())
        assertEquals("noble", extension.linuxUbuntuRelease.get())
        assertTrue(project.tasks.getByName("generateVlcBundleLoader") is GenerateVlcLoaderTask)
        assertTrue(project.tasks.getByName("downloadVlcNatives") is DownloadVlcNativesTask)
        assertEquals(File(dir, "build/vlc-natives"), extension.vlcNativesDirectory.get().asFile)
        // A file collection built from the directory property carries the task that produces it,
        // so anything consuming vlcNativesDirectory runs downloadVlcNatives first.
        val producers = project.files(extension.vlcNativesDirectory).buildDependencies.getDependencies(null)
        assertEquals(listOf("downloadVlcNatives"), producers.map { it.name })
        // Without a Kotlin plugin no sources are joined
        assertTrue(project.tasks.findByName("compileKotlin") == null)
    }

    @Test
    fun `the generated folder joins jvm main and kmp jvmMain, and compiling depends on generation`() {
        for (kotlinPlugin in listOf("jvm", "kmp")) {
            val projectDir = File(dir, kotlinPlugin)
            val project = evaluatedProject(projectDir, kotlinPlugin)
            val (srcDirs, compileTaskName) = kotlinSources(project, kotlinPlugin)!!
            // The folder joins main under the JVM plugin and jvmMain under the multiplatform one,
            // as kotlinSources chooses.
            assertTrue(File(projectDir, "build/generated/vlcjBundler/vlcjOut") in srcDirs, "$kotlinPlugin: $srcDirs")
            val compile = project.tasks.getByName(compileTaskName)
            // Includes dependencies Gradle infers from the compile task's inputs, such as a
            // generated source folder.
            val dependencies = compile.taskDependencies.getDependencies(compile).map { it.name }
            assertTrue("generateVlcBundleLoader" in dependencies, "$kotlinPlugin: $dependencies")
        }
    }

    @Test
    fun `generateVlcBundleLoader writes the object for the configured package and clears an earlier run`() {
        val project = evaluatedProject(dir, "jvm", mapOf("packageName" to "com.example.player", "objectName" to "Loader"))
        runTask(project, "generateVlcBundleLoader")
        val out = File(dir, "build/generated/vlcjBundler/vlcjOut")
        val first = File(out, "com/example/player/Loader.kt")
        val lines = first.readLines()
        assertTrue("package com.example.player" in lines)
        assertTrue("object Loader {" in lines)

        // Changing the package and regenerating must delete com/example/player/Loader.kt, not just
        // add the new file.
        project.extensions.getByType(VlcjBundlerExtension::class.java).packageName.set("com.example.other")
        runTask(project, "generateVlcBundleLoader")
        assertFalse(first.exists())
        assertTrue(File(out, "com/example/other/Loader.kt").isFile)
    }

    @Test
    fun `downloadVlcNatives with bundleVlc false leaves an empty folder`() {
        // A stale file from an earlier bundle; with bundleVlc false the task must remove it and
        // any other content of build/vlc-natives.
        val natives = File(dir, "build/vlc-natives/linux-x64").apply { mkdirs() }
        File(natives, "libvlc.so").writeText("stale")
        val project = evaluatedProject(dir, "none", mapOf("bundleVlc" to "false"))
        runTask(project, "downloadVlcNatives")
        // list() gives null for a missing folder, so the !! also asserts that the folder still
        // exists.
        assertEquals(emptyList<String>(), File(dir, "build/vlc-natives").list()!!.toList())
    }
}
