/*
 * The start: does Gradle's part for one try of the plugin, with Gradle's own ProjectBuilder.
 * Usage: VlcjBundlerExampleKt <project folder> [jvm|kmp|none] [packageName=…] [objectName=…] [bundleVlc=…] [linuxUbuntuRelease=…]
 */
package org.rallabex

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.dsl.KotlinProjectExtension

/** Builds a project in [dir], applies the Kotlin plugin asked for and this plugin by its id, sets [settings] and evaluates. */
fun evaluatedProject(dir: File, kotlinPlugin: String, settings: Map<String, String> = emptyMap()): Project {
    // No build script is read; all configuration happens below.
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    when (kotlinPlugin) {
        "jvm" -> project.plugins.apply("org.jetbrains.kotlin.jvm")
        "kmp" -> {
            project.plugins.apply("org.jetbrains.kotlin.multiplatform")
            // Declaring the JVM target creates the jvmMain source set and the compileKotlinJvm
            // task that kotlinSources looks up.
            project.extensions.getByType(KotlinMultiplatformExtension::class.java).jvm()
        }
    }
    project.plugins.apply("org.rallabex.vlcj-bundler")
    val extension = project.extensions.getByType(VlcjBundlerExtension::class.java)
    // Values are set before the after-evaluate broadcast below, so the plugin's afterEvaluate
    // action sees them; bundleVlc uses toBoolean, so any text but true, in any case, means false.
    settings.forEach { (key, value) ->
        when (key) {
            "packageName" -> extension.packageName.set(value)
            "objectName" -> extension.objectName.set(value)
            "bundleVlc" -> extension.bundleVlc.set(value.toBoolean())
            "linuxUbuntuRelease" -> extension.linuxUbuntuRelease.set(value)
            else -> throw IllegalArgumentException("Unknown vlcjBundler property: $key")
        }
    }
    // Gradle's after-evaluation step, which runs the plugin's afterEvaluate action
    (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    return project
}

/** Runs the actions of the task [name], as Gradle does when it executes the task. */
fun runTask(project: Project, name: String) {
    val task = project.tasks.getByName(name)
    // Only the task's own actions run: its dependencies do not, and Gradle's up-to-date check is
    // skipped, so every call does the full work.
    task.actions.forEach { it.execute(task) }
}

/** The Kotlin source folders and the compile task for [kotlinPlugin], or null without a Kotlin plugin. */
fun kotlinSources(project: Project, kotlinPlugin: String): Pair<Set<File>, String>? = when (kotlinPlugin) {
    "jvm" -> project.extensions.getByType(KotlinProjectExtension::class.java)
        .sourceSets.getByName("main").kotlin.srcDirs to "compileKotlin"
    "kmp" -> project.extensions.getByType(KotlinMultiplatformExtension::class.java)
        .sourceSets.getByName("jvmMain").kotlin.srcDirs to "compileKotlinJvm"
    else -> null
}

fun main(args: Array<String>) {
    try {
        val kotlinPlugin = args.getOrElse(1) { "none" }
        // Each argument after the Kotlin plugin is split at its first '='; an argument without '='
        // becomes both key and value, so bundleVlc alone sets bundleVlc to false.
        val settings = args.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
        val project = evaluatedProject(File(args[0]).absoluteFile, kotlinPlugin, settings)

        kotlinSources(project, kotlinPlugin)?.let { (srcDirs, compileTask) ->
            println("Kotlin source folders:")
            srcDirs.forEach { println("  $it") }
            val compile = project.tasks.getByName(compileTask)
            println("Tasks run for $compileTask:")
            // Lists the compile task's dependencies by name, sorted, then the task itself, showing
            // whether generateVlcBundleLoader runs before compilation.
            compile.taskDependencies.getDependencies(compile).map { it.name }.sorted().forEach { println("  :$it") }
            println("  :$compileTask")
        }
        runTask(project, "generateVlcBundleLoader")
        runTask(project, "downloadVlcNatives")
    } catch (e: Throwable) {
        e.printStackTrace()
        exitProcess(1)
    }
    exitProcess(0) // Gradle's services leave threads running
}
