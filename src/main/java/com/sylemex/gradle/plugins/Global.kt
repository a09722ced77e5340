/*
 * Adds Maven repositories to a Gradle repository handler and runs background work on a shared
 * thread pool. asyncWorker queues a task on the pool, and waitAllWorkers blocks until the queued
 * tasks finish.
 */
package com.sylemex.gradle.plugins

import com.android.ide.common.internal.WaitableExecutor
import java.net.URI
import org.gradle.api.artifacts.dsl.RepositoryHandler

/**
 * The two mirrors are added before google() and jcenter(), so they are searched first.
 */
fun RepositoryHandler.addRepositories(): RepositoryHandler {
    maven { setUrl("https://maven.aliyun.com/repository/google") }
    maven { setUrl("https://maven.aliyun.com/repository/jcenter") }
    google()
    jcenter()
    return this
}

fun RepositoryHandler.addRepository(url: String): RepositoryHandler {
    maven { setUrl(url) }
    return this
}

fun RepositoryHandler.addRepository(uri: URI): RepositoryHandler {
    maven { setUrl(uri) }
    return this
}

private val waitableExecutor: WaitableExecutor by lazy { WaitableExecutor.useGlobalSharedThreadPool() }

fun <V> asyncWorker(worker: () -> V) {
    waitableExecutor.execute {
        worker.invoke()
    }
}

fun waitAllWorkers() {
    waitableExecutor.waitForTasksWithQuickFail<Any>(true)
}
