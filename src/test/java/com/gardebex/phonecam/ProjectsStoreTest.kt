/*
 * Checks that ProjectsStore keeps its project catalog in the app's files directory across separate
 * instances, assigns each clip id at most once, and refuses every write when the stored catalog
 * fails to load.
 */
package com.gardebex.phonecam

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectsStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theCatalogSurvivesARestartAndEachClipIsAssignedOnce() {
        val store = ProjectsStore(context)
        val project = store.catalog.create("Concert")
        store.save()
        val reloaded = ProjectsStore(context)
        assertNull(reloaded.loadError)
        // A second instance reads the saved file, so equality here shows that the catalog and its
        // selection survived.
        assertEquals(project, reloaded.catalog.selected())
        val clip = "9b2c6f7e-3f7a-4d57-9a56-2c7a5d6e1f00"
        assertTrue(reloaded.assignment(clip, JSONObject().put("projectId", project.projectId)) >= 0)
        // The second assignment for the same clip id throws, even with a different payload.
        assertThrows(IllegalArgumentException::class.java) { reloaded.assignment(clip, JSONObject()) }
    }

    @Test
    fun aDamagedCatalogIsReportedAndNeverOverwritten() {
        val file = File(context.filesDir, "phonecam-projects-v1.json")
        // The catalog is valid JSON, but its project id "nope" is rejected when loaded.
        file.writeText("{\"schemaVersion\":1,\"projects\":[{\"projectId\":\"nope\",\"name\":\"x\",\"revision\":1}]}")
        val store = ProjectsStore(context)
        assertTrue(store.loadError!!.startsWith("Project catalog unavailable"))
        assertThrows(IllegalStateException::class.java) { store.save() }
        assertThrows(IllegalStateException::class.java) { store.assignment("9b2c6f7e-3f7a-4d57-9a56-2c7a5d6e1f00", JSONObject()) }
        // Refusing save and assignment leaves the damaged file's contents untouched.
        assertTrue(file.readText().contains("nope"))
    }
}
