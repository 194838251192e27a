/*
 * Holds project snapshots in memory, keyed by ID, with an optional selected ID. Local create and
 * rename set revisions themselves. observe merges snapshots from elsewhere and keeps the highest
 * revision per ID.
 */
package com.gardebex.phonecam

import java.util.UUID

class ProjectCatalog {
    /**
     * Insertion order is kept, so all() lists projects in the order they were first added.
     */
    private val entries = linkedMapOf<String, ProjectSnapshot>()
    var selectedId: String? = null
        private set

    fun all(): List<ProjectSnapshot> = entries.values.toList()

    fun selected(): ProjectSnapshot? = selectedId?.let(entries::get)

    fun create(name: String): ProjectSnapshot {
        require(entries.size < 1_000) { "Project limit reached" }
        val created = ProjectSnapshot(UUID.randomUUID().toString(), ProjectSnapshot.name(name), 1)
        entries[created.projectId] = created
        selectedId = created.projectId
        return created
    }

    fun select(id: String?) {
        // Null clears the selection; any other ID must already be in the catalog.
        require(id == null || entries.containsKey(id)) { "Project unavailable" }
        selectedId = id
    }

    /**
     * Keeps the ID, normalizes the name and adds one to the revision, so revision 3 becomes 4; the
     * selection is left as it was.
     */
    fun rename(id: String, name: String): ProjectSnapshot {
        val previous = checkNotNull(entries[id]) { "Project unavailable" }
        require(previous.projectRevisionAtCapture < ProjectSnapshot.MAX_REVISION) { "Project revision limit reached" }
        val renamed = previous.copy(
            projectNameAtCapture = ProjectSnapshot.name(name),
            projectRevisionAtCapture = previous.projectRevisionAtCapture + 1
        )
        entries[id] = renamed
        return renamed
    }

    fun observe(item: ProjectSnapshot) {
        // Re-parsing must give an equal value, so an uppercase UUID or an untrimmed name is
        // rejected.
        require(ProjectSnapshot.parse(item.projectId, item.projectNameAtCapture, item.projectRevisionAtCapture) == item) {
            "Project snapshot is not canonical"
        }
        val previous = entries[item.projectId]
        require(
            previous == null ||
                previous.projectRevisionAtCapture != item.projectRevisionAtCapture ||
                previous.projectNameAtCapture == item.projectNameAtCapture
        ) {
            "Conflicting project names at the same revision"
        }
        // A differing name at the same revision has already thrown. Older or equal revisions are
        // ignored, and only a new ID counts against the 1,000-entry limit.
        if (previous == null || item.projectRevisionAtCapture > previous.projectRevisionAtCapture) {
            require(previous != null || entries.size < 1_000)
            entries[item.projectId] = item
        }
    }
}
