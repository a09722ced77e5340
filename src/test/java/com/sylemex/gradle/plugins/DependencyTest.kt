/*
 * Unit tests for the dependency plugin and its project helpers. JUnit makes a new instance for
 * each test, so each test starts from a fresh ProjectBuilder project. The tests check the default
 * groups the plugin puts into the project's extra properties, and that a second apply keeps the
 * same group objects. They check that writers such as ver and dependency pair with readers such as
 * v and d, and that a missing group or key fails with a message. They also cover repository order,
 * which logger call each logging helper makes, and that waitAllWorkers waits for every queued
 * async worker.
 */
package com.sylemex.gradle.plugins

import java.lang.reflect.Proxy
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.logging.LogLevel
import org.gradle.api.logging.Logger
import org.gradle.kotlin.dsl.extra
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

class DependencyTest {
    private val project = ProjectBuilder.builder().build()

    /**
     * Returns the message of the RuntimeException the block throws; if the block returns normally,
     * fail() throws an AssertionError, which is not a RuntimeException, so the test fails instead
     * of the error being caught.
     */
    private fun thrown(block: () -> Unit): String? = try {
        block()
        fail()
        null
    } catch (e: RuntimeException) {
        e.message
    }

    @Test
    fun thePluginAddsTheDefaultGroupsAndKeepsWhatTheScriptSet() {
        // The script's own versions map is set before the plugin runs, and the assert on versions
        // below shows the plugin leaves its content as the script set it.
        project.extra["versions"] = mutableMapOf("kotlinVersion" to "1.6.21")
        project.pluginManager.apply("com.sylemex.dependency")
        assertEquals(29, project.ci("compileSdkVersion"))
        assertEquals("29.0.3", project.cs("buildToolsVersion"))
        assertEquals("com.android.tools.build:gradle:4.0.1", project.d("androidGradlePlugin"))
        assertEquals(emptyMap<String, String>(), project.extra["others"])
        assertEquals(mapOf("kotlinVersion" to "1.6.21"), project.extra["versions"])
        val groups = listOf("androidConfiguration", "versions", "dependencies", "others").map { project.extra[it] }
        // Applying the plugin a second time, directly instead of through the plugin manager, must
        // leave each of the four group objects identical, not merely equal.
        com.sylemex.gradle.plugins.dependency.DependencyPlugin().apply(project)
        listOf("androidConfiguration", "versions", "dependencies", "others").forEachIndexed { i, it -> assertSame(groups[i], project.extra[it]) }
    }

    @Test
    fun writersAndReadersPairByGroup() {
        // A fresh project has no versions group yet, so reading from it fails with the
        // group-missing message.
        assertEquals("依赖组versions不存在", thrown { project.v("x") })
        // writing into a missing group runs the extra configuration first
        project.ver("x") to "1"
        assertEquals("1", project.v("x"))
        // A default value sits next to the written key, so the write filled the group instead of
        // creating it with only that key.
        assertEquals("4.0.1", project.v("androidGradleVersion"))
        project.dependency("lib") to "a:b:1"
        project.configuration("minSdkVersion") to 23
        project.configuration("flavor") to "free"
        project.other("retries") to 3
        project.other("name") to "demo"
        assertEquals("a:b:1", project.d("lib"))
        assertEquals(23, project.ci("minSdkVersion"))
        // One value can be read through the generic c and through the String reader cs, while ci,
        // oi and o<Int> return Int values.
        assertEquals("free", project.c<String>("flavor"))
        assertEquals("free", project.cs("flavor"))
        assertEquals(3, project.oi("retries"))
        assertEquals("demo", project.os("name"))
        assertEquals(3, project.o<Int>("retries"))
        assertEquals("依赖组为:others，Key为:missing的配置不存在", thrown { project.os("missing") })
    }

    @Test
    fun repositoriesAreAddedInOrder() {
        project.repositories.addRepositories()
        project.repositories.addRepository("https://repo.example/one")
        project.repositories.addRepository(URI("https://repo.example/two"))
        val urls = project.repositories.map { (it as MavenArtifactRepository).url.toString() }
        assertEquals(
            listOf(
                "https://maven.aliyun.com/repository/google", "https://maven.aliyun.com/repository/jcenter",
                "https://dl.google.com/dl/android/maven2/", "https://jcenter.bintray.com/",
                "https://repo.example/one", "https://repo.example/two"
            ), urls
        )
    }

    @Test
    fun loggingGoesThroughTheProjectLoggerAtItsLevel() {
        val calls = mutableListOf<List<Any?>>()
        // The proxy logger records each call as the method name followed by its arguments, with
        // orEmpty covering a call that has no arguments, so the expected list shows which Logger
        // method and level each helper uses.
        val logger = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Logger::class.java)) { _, method, args ->
            calls += listOf(method.name) + args.orEmpty()
            null
        } as Logger
        // Every method of this Project proxy returns the recording logger, so whatever the helpers
        // ask the project for, they reach that logger.
        val project = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, _, _ -> logger } as Project
        // quiet works both as an extension and as a top-level function; both reach Logger.quiet,
        // while debug goes through log with LogLevel.DEBUG.
        project.quiet("q")
        quiet(project, "q2")
        project.debug("d")
        project.log(LogLevel.WARN, "w")
        assertEquals(
            listOf(listOf("quiet", "q"), listOf("quiet", "q2"), listOf("log", LogLevel.DEBUG, "d"), listOf("log", LogLevel.WARN, "w")), calls
        )
    }

    @Test
    fun waitAllWorkersReturnsAfterEveryQueuedWorker() {
        val done = AtomicInteger()
        // Each of the eight workers sleeps 50 ms before counting, so a return from waitAllWorkers
        // before they finish would leave the count below 8.
        repeat(8) {
            asyncWorker {
                Thread.sleep(50)
                done.incrementAndGet()
            }
        }
        waitAllWorkers()
        assertEquals(8, done.get())
    }
}
