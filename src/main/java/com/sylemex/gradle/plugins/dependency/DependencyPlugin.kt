/*
 * On apply, the Gradle plugin only registers DependencyCenter's default extra properties on the
 * project.
 */
package com.sylemex.gradle.plugins.dependency

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * 类 描 述： 依赖插件
 */
@Suppress("unused")
class DependencyPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        DependencyCenter.extraConfiguration(project)
    }
}
