/*
 * Builds real Gradle Settings for a chosen root directory without running a build, so the plugin
 * can be applied to them directly. The tests use it, and main applies the plugin to the directory
 * in its first argument and prints each Maven repository per block.
 */
package ru.evmevik.multiplatform.gradle.configureRepositories

import java.io.File

import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.initialization.Settings
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.properties.GradleProperties
import org.gradle.api.internal.initialization.ScriptHandlerFactory
import org.gradle.initialization.SettingsFactory
import org.gradle.groovy.scripts.TextResourceScriptSource
import org.gradle.internal.reflect.Instantiator
import org.gradle.internal.resource.StringTextResource
import org.gradle.testfixtures.ProjectBuilder

/** Does Gradle's part: the real settings of a build rooted at [rootDir]. */
fun settingsFor(rootDir: File): Settings {
    // A throwaway ProjectBuilder project supplies the Gradle instance whose services provide every
    // factory and parameter below.
    val gradle = ProjectBuilder.builder().build().gradle as GradleInternal
    val services = gradle.services
    return SettingsFactory(services.get(Instantiator::class.java), services, services.get(ScriptHandlerFactory::class.java))
        .createSettings(
            gradle, rootDir, TextResourceScriptSource(StringTextResource("settings", "")),
            services.get(GradleProperties::class.java), gradle.startParameter, gradle.classLoaderScope
        ).settings
}

fun main(args: Array<String>) {
    // args[0] must name the root directory, and a relative path resolves against the working
    // directory; with no arguments this throws an index error.
    val settings = settingsFor(File(args[0]).absoluteFile)
    settings.pluginManager.apply("ru.evmevik.multiplatform.gradle.configureRepositories")
    val blocks = mapOf(
        "pluginManagement" to settings.pluginManagement.repositories,
        "dependencyResolutionManagement" to settings.dependencyResolutionManagement.repositories
    )
    for ((block, repositories) in blocks) {
        repositories.withType(MavenArtifactRepository::class.java).forEach {
            println("$block ${it.name} ${it.url} ${it.credentials.username}")
        }
    }
}
