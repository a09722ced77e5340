/*
 * Acts only on Android app projects: it creates the named extension, registers the transform, and
 * after evaluation checks the extension and hands it to the transform. Subclasses supply the
 * extension name, class and transform.
 */
package com.sylemex.gradle.plugins.common

import com.android.build.gradle.AppExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

abstract class PaodingPlugin <V, U, T>: Plugin<Project> where U : PaodingExtension<V>, T : PaodingTransform<V, U> {

    abstract fun getExtensionName(): String

    abstract fun getExtensionClass(): Class<U>

    abstract fun transform(project: Project): T

    override fun apply(project: Project) {
        val appExtension = project.extensions.findByType(AppExtension::class.java) ?: return
        //注册配置
        val extension = project.extensions.create(getExtensionName(), getExtensionClass())
        val transform = transform(project)
        appExtension.registerTransform(transform)
        //注册配置后的回调函数 afterEvaluate，配置执行完成后，再赋值给 Transform
        project.afterEvaluate {
            afterConfigExtension(extension)
            transform.paodingExtension = extension
        }
    }

    open fun afterConfigExtension(extension: U) =
            extension.cattle.isEmpty().takeIf { it }?.run { throw Exception("extension 对象没有有效配置(配置集合 cattle 为空集合)，请先配置") } ?: Unit
}
