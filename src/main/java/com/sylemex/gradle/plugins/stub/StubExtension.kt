/*
 * Holds the stub plugin's configuration. It keeps a polymorphic container of StubAdapter entries,
 * in which a build script can create a SimpleStubAdapter or a ComplexStubAdapter by name. It also
 * keeps an optional extra file collection.
 */
package com.sylemex.gradle.plugins.stub

import com.sylemex.gradle.plugins.common.PaodingExtension
import com.sylemex.gradle.plugins.stub.adapters.ComplexStubAdapter
import com.sylemex.gradle.plugins.stub.adapters.SimpleStubAdapter
import com.sylemex.gradle.plugins.stub.adapters.StubAdapter
import javax.inject.Inject
import org.gradle.api.NamedDomainObjectFactory
import org.gradle.api.file.FileCollection
import org.gradle.api.model.ObjectFactory

open class StubExtension @Inject constructor(factory: ObjectFactory) : PaodingExtension<StubAdapter>() {

    init {
        // cattle must be assigned before registerFactory is called on it. Each factory builds its
        // adapter through ObjectFactory.newInstance and passes the entry name as the constructor
        // argument.
        this.cattle = factory.polymorphicDomainObjectContainer(StubAdapter::class.java)
        cattle.registerFactory(SimpleStubAdapter::class.java, object : NamedDomainObjectFactory<SimpleStubAdapter> {
            override fun create(name: String): SimpleStubAdapter = factory.newInstance(SimpleStubAdapter::class.java, name)
        })
        cattle.registerFactory(ComplexStubAdapter::class.java, object : NamedDomainObjectFactory<ComplexStubAdapter> {
            override fun create(name: String): ComplexStubAdapter = factory.newInstance(ComplexStubAdapter::class.java, name)
        })
    }

    /**
     * When set, StubTransform reports this as a non-incremental secondary input. Null falls back
     * to the base transform's secondary files.
     */
    var specialInputFiles: FileCollection? = null
}
