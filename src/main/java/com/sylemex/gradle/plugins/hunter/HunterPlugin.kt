/*
 * Wires the "hunter" extension and HunterTransform into the PaodingPlugin base. After the
 * extension is configured it fills defaults: an empty insert method name becomes the static
 * initializer.
 */
package com.sylemex.gradle.plugins.hunter

import com.sylemex.gradle.plugins.common.PaodingPlugin
import org.gradle.api.Project

class HunterPlugin : PaodingPlugin<HunterEntity,
        HunterExtension, HunterTransform>() {
    override fun getExtensionName(): String {
        return "hunter"
    }

    override fun getExtensionClass(): Class<HunterExtension> {
        return HunterExtension::class.java
    }

    override fun transform(project: Project): HunterTransform {
        return HunterTransform(project)
    }

    override fun afterConfigExtension(extension: HunterExtension) {
        super.afterConfigExtension(extension)
        extension.cattle.forEach {
            if (it.codeInsert2Configuration.methodName.isEmpty())
                it.codeInsert2Configuration.methodName = "<clinit>"

            // An empty register class falls back to the insert target's class.
            if (it.registerConfiguration.className.isEmpty())
                it.registerConfiguration.className = it.codeInsert2Configuration.className

        }
    }

}
