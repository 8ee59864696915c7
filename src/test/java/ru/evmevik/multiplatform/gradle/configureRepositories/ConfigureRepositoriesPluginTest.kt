/*
 * Tests the settings plugin by giving it a fresh temporary root with a chosen local.properties,
 * applying it to real settings from settingsFor and reading back its Maven repositories. Each
 * repository becomes a "name url username password" string, so both blocks can be compared in one
 * assertEquals. Failures are checked through the cause of the exception that applying throws.
 */
package ru.evmevik.multiplatform.gradle.configureRepositories

import java.io.File
import java.nio.file.Files

import org.gradle.api.InvalidUserDataException
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConfigureRepositoriesPluginTest {

    /**
     * Holds the three keys every case needs; tests append localMavenUrl or remove one line to vary
     * it.
     */
    private val full = "artifactoryUrl=https://repo.example.com\nartifactoryUser=u\nartifactoryPassword=p\n"

    /**
     * Passing null leaves the directory without local.properties. The result holds
     * pluginManagement's repositories first, then dependencyResolutionManagement's, each in
     * declaration order.
     */
    private fun apply(properties: String?): List<List<String>> {
        val dir = Files.createTempDirectory("settings").toFile()
        properties?.let { File(dir, "local.properties").writeText(it) }
        val settings = settingsFor(dir)
        settings.pluginManager.apply("ru.evmevik.multiplatform.gradle.configureRepositories")
        return listOf(settings.pluginManagement.repositories, settings.dependencyResolutionManagement.repositories).map {
            it.withType(MavenArtifactRepository::class.java).map { r ->
                "${r.name} ${r.url} ${r.credentials.username} ${r.credentials.password}"
            }
        }
    }

    @Test
    fun declaresArtifactoryThenLocalRepositoryInBothBlocks() {
        // The local repository carries no credentials, so its username and password render as
        // null.
        val repositories = listOf("artifactory https://repo.example.com u p", "installLocally file:/tmp/m2 null null")
        assertEquals(listOf(repositories, repositories), apply(full + "localMavenUrl=file:/tmp/m2"))
    }

    @Test
    fun declaresOnlyArtifactoryWithoutLocalMavenUrl() {
        val repositories = listOf("artifactory https://repo.example.com u p")
        assertEquals(listOf(repositories, repositories), apply(full))
    }

    @Test
    fun failsWithoutLocalPropertiesOrARequiredKey() {
        // The expected error is the cause of the thrown exception, not the exception itself.
        val cause = assertThrows<Exception> { apply(null) }.cause
        assertInstanceOf(InvalidUserDataException::class.java, cause)
        assertEquals("local.properties not found.", cause!!.message)
        val noUser = assertThrows<Exception> { apply(full.replace("artifactoryUser=u\n", "")) }.cause
        assertEquals("Property with name \"artifactoryUser\" not found.", noUser!!.message)
    }
}
