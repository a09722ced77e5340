/*
 * Tests how the hunter and stub plugins attach to a project. Applied after the Android application
 * plugin, they add their extensions and, once the project is evaluated, register a HunterTransform
 * and then a StubTransform, each holding its extension. Without the Android plugin they add no
 * extension. Evaluating a project whose extensions are empty fails the build with the
 * empty-configuration message.
 */
package com.sylemex.gradle.plugins

import com.android.build.gradle.AppExtension
import com.sylemex.gradle.plugins.example.androidProject
import com.sylemex.gradle.plugins.hunter.HunterEntity
import com.sylemex.gradle.plugins.hunter.HunterExtension
import com.sylemex.gradle.plugins.hunter.HunterTransform
import com.sylemex.gradle.plugins.stub.StubExtension
import com.sylemex.gradle.plugins.stub.StubTransform
import com.sylemex.gradle.plugins.stub.adapters.SimpleStubAdapter
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PluginsTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun appliedByIdAfterTheAndroidPluginTheyRegisterExtensionsAndTransforms() {
        // androidProject applies the Android application plugin first and the three plugins by id
        // after it.
        val project = androidProject(temp.newFolder())
        project.extensions.getByType(HunterExtension::class.java).assemble {
            create("services", HunterEntity::class.java) { codeInsert2Configuration { className = "a/Target" } }
        }
        project.extensions.getByType(StubExtension::class.java).assemble { create("s", SimpleStubAdapter::class.java) }
        (project as ProjectInternal).evaluate()

        val transforms = project.extensions.getByType(AppExtension::class.java).transforms
        assertEquals(listOf(HunterTransform::class.java, StubTransform::class.java), transforms.map { it.javaClass })
        // afterEvaluate fills the defaults and hands the extension to the transform
        val entity = (transforms[0] as HunterTransform).paodingExtension.cattle.single()
        // The code-insert method was left unset and defaults to the static initializer, and the
        // register class defaults to the code-insert class.
        assertEquals("<clinit>", entity.codeInsert2Configuration.methodName)
        assertEquals("a/Target", entity.registerConfiguration.className)
        assertTrue((transforms[1] as StubTransform).paodingExtension.cattle.single() is SimpleStubAdapter)
    }

    @Test
    fun aProjectWithoutTheAndroidPluginIsLeftAlone() {
        val project = ProjectBuilder.builder().withProjectDir(temp.newFolder()).build()
        project.pluginManager.apply("com.sylemex.hunter")
        project.pluginManager.apply("com.sylemex.stub")
        assertNull(project.extensions.findByName("hunter"))
        assertNull(project.extensions.findByName("stub"))
    }

    @Test
    fun anEmptyExtensionFailsTheBuild() {
        val project = androidProject(temp.newFolder())
        // Neither extension gets an entity, so evaluation must throw.
        try {
            (project as ProjectInternal).evaluate()
            fail()
        } catch (e: Exception) {
            // The expected message may sit on any exception of the cause chain, so the messages of
            // the whole chain are collected and printed if it is missing.
            val causes = generateSequence(e as Throwable) { it.cause }.map { it.message }.toList()
            assertTrue(causes.toString(), "extension 对象没有有效配置(配置集合 cattle 为空集合)，请先配置" in causes)
        }
    }
}
