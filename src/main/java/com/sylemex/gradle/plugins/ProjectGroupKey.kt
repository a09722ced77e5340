/*
 * Names one entry of a project's grouped extra settings, for the `to` writer.
 */
package com.sylemex.gradle.plugins

import org.gradle.api.Project

data class ProjectGroupKey(val project: Project, val group: String, val key: String)
