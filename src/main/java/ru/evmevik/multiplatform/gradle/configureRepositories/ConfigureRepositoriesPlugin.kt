/*
 * A Gradle settings plugin reads local.properties from the root directory and registers the same
 * Maven repositories for both plugin resolution and dependency resolution. apply loads the file
 * and fails if the file or any of the three artifactory keys is missing. It then calls the
 * artifactory and localRepository extensions inside each repositories block. The optional local
 * repository is added after the credentialed one, and only when its key is present.
 */
package ru.evmevik.multiplatform.gradle.configureRepositories

import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.util.Properties

import org.gradle.api.InvalidUserDataException
import org.gradle.api.Plugin
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.initialization.Settings

class ConfigureRepositoriesPlugin : Plugin<Settings> {

    override fun apply(target: Settings) {
        val localPropertiesFile = File(target.rootDir, "local.properties")
        // A missing file yields null here, which becomes InvalidUserDataException before any key
        // is checked.
        val localProperties = localPropertiesFile.loadProperties()
            ?: throw InvalidUserDataException("local.properties not found.")
        val artifactoryUrl = localProperties.requireProperty(KEY_ARTIFACTORY_URL)
        val artifactoryUser = localProperties.requireProperty(KEY_ARTIFACTORY_USER)
        val artifactoryPassword = localProperties.requireProperty(KEY_ARTIFACTORY_PASSWORD)
        // This key is optional, and a null value skips the local repository in both blocks below.
        val localRepositoryUrl = localProperties.getProperty(KEY_LOCAL_REPOSITORY_URL)

        target.pluginManagement {
            repositories {
                artifactory(
                    repositoryUrl = artifactoryUrl,
                    repositoryUser = artifactoryUser,
                    repositoryPassword = artifactoryPassword
                )
                if (localRepositoryUrl != null) {
                    localRepository(localUrl = localRepositoryUrl)
                }
            }
        }
        // These repositories repeat the plugin ones, so project dependencies resolve from the same
        // sources.
        target.dependencyResolutionManagement {
            repositories {
                artifactory(
                    repositoryUrl = artifactoryUrl,
                    repositoryUser = artifactoryUser,
                    repositoryPassword = artifactoryPassword
                )

                if (localRepositoryUrl != null) {
                    localRepository(localUrl = localRepositoryUrl)
                }
            }
        }
    }

    fun RepositoryHandler.artifactory(
        repositoryUrl: String,
        repositoryUser: String,
        repositoryPassword: String
    ) {
        maven {
            name = ARTIFACTORY_NAME
            // The URI constructor throws URISyntaxException for a malformed string, which fails
            // settings evaluation.
            url = URI(repositoryUrl)
            credentials {
                username = repositoryUser
                password = repositoryPassword
            }
        }
    }

    fun RepositoryHandler.localRepository(localUrl: String) {
        maven {
            name = LOCAL_REPOSITORY_NAME
            url = URI(localUrl)
        }
    }

    /**
     * checkNotNull throws IllegalStateException with this message when the key is absent.
     */
    private fun Properties.requireProperty(name: String): String = checkNotNull(getProperty(name)) {
        "Property with name \"$name\" not found."
    }

    /**
     * This returns null only when the file does not exist, and `use` closes the stream even if
     * load throws.
     */
    private fun File.loadProperties(): Properties? = takeIf { it.exists() }?.let { file ->
        Properties().apply {
            FileInputStream(file).use { load(it) }
        }
    }

    companion object {
        private const val ARTIFACTORY_NAME = "artifactory"
        private const val LOCAL_REPOSITORY_NAME = "installLocally"
        private const val KEY_ARTIFACTORY_URL = "artifactoryUrl"
        private const val KEY_ARTIFACTORY_USER = "artifactoryUser"
        private const val KEY_ARTIFACTORY_PASSWORD = "artifactoryPassword"
        private const val KEY_LOCAL_REPOSITORY_URL = "localMavenUrl"
    }
}
