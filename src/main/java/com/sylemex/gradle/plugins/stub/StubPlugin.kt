/*
 * Plugs the stub feature into the shared PaodingPlugin base by supplying the extension name
 * "stub", the StubExtension class and a StubTransform built for the given project.
 */
package com.sylemex.gradle.plugins.stub

import com.sylemex.gradle.plugins.common.PaodingPlugin
import com.sylemex.gradle.plugins.stub.adapters.StubAdapter
import org.gradle.api.Project

class StubPlugin : PaodingPlugin<StubAdapter, StubExtension, StubTransform>() {

    override fun getExtensionName(): String = "stub"

    override fun getExtensionClass(): Class<StubExtension> = StubExtension::class.java

    override fun transform(project: Project): StubTransform = StubTransform(project)

}
