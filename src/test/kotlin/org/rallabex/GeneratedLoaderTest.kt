/*
 * Generates the loader object with the plugin's task, compiles that one Kotlin source with the
 * embedded compiler against the vlcj-natives, JNA and Kotlin standard library jars, then loads the
 * class and calls getVerifiedPath reflectively. The call is checked first with
 * compose.application.resources.dir set, then with it cleared, and the properties it touches are
 * restored afterwards.
 */
package org.rallabex

import com.sun.jna.NativeLibrary
import java.io.File
import java.net.URLClassLoader
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil

class GeneratedLoaderTest {
    @TempDir
    lateinit var dir: File

    /**
     * The jar or class folder the class was loaded from, used to build the compiler's classpath.
     */
    private fun jarOf(type: Class<*>) = File(type.protectionDomain.codeSource.location.toURI()).path

    @Test
    fun `the generated loader compiles against vlcj-natives and JNA and points VLC at the bundled natives`() {
        val project = evaluatedProject(File(dir, "app"), "jvm", mapOf("packageName" to "com.example.app", "objectName" to "AppVlcLoader"))
        runTask(project, "generateVlcBundleLoader")
        val source = File(dir, "app/build/generated/vlcjBundler/vlcjOut/com/example/app/AppVlcLoader.kt")
        val classes = File(dir, "classes")
        val classpath = listOf(RuntimeUtil::class.java, NativeLibrary::class.java, Unit::class.java).joinToString(File.pathSeparator) { jarOf(it) }
        // -no-stdlib stops the compiler adding its own standard library; Unit's jar on the
        // classpath supplies it instead.
        val exitCode = K2JVMCompiler().exec(System.err, "-no-stdlib", "-no-reflect", "-classpath", classpath, "-d", classes.path, source.path)
        assertEquals(ExitCode.OK, exitCode)

        val loader = URLClassLoader(arrayOf(classes.toURI().toURL()), javaClass.classLoader).loadClass("com.example.app.AppVlcLoader")
        // INSTANCE is the static field holding a Kotlin object's single instance, so the method is
        // invoked on it.
        val getVerifiedPath = { loader.getMethod("getVerifiedPath").invoke(loader.getField("INSTANCE").get(null)) }
        val saved = listOf("compose.application.resources.dir", "VLC_PLUGIN_PATH").associateWith { System.getProperty(it) }
        try {
            val resources = File(dir, "resources").apply { File(this, "plugins").mkdirs() }
            System.setProperty("compose.application.resources.dir", resources.path)
            assertEquals(resources.absolutePath, getVerifiedPath())
            assertEquals("${resources.absolutePath}/plugins", System.getProperty("VLC_PLUGIN_PATH"))
            // Reads the variable through libc's getenv rather than System.getenv, whose map is
            // fixed when the JVM starts, so this checks the native process environment.
            val getenv = NativeLibrary.getInstance("c").getFunction("getenv")
            assertEquals("${resources.absolutePath}/plugins", getenv.invokeString(arrayOf("VLC_PLUGIN_PATH"), false))

            System.clearProperty("compose.application.resources.dir")
            // With the property cleared, the result falls back to build/vlc-natives under the
            // working directory.
            assertEquals(File(System.getProperty("user.dir"), "build/vlc-natives").absolutePath, getVerifiedPath())
        } finally {
            // Restores both properties, clearing those that were unset before the test.
            saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        }
    }
}
