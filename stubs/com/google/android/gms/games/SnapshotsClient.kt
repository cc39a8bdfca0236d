// Stand-in for Play Games Services v2 saved games (com.google.android.gms.games.SnapshotsClient): not served here; snapshots are files in the app's files dir, folder "snapshots".
package com.google.android.gms.games

import android.app.Activity
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotContents
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.Task
import java.io.File
import java.io.FileNotFoundException

interface SnapshotsClient {
    fun open(fileName: String, createIfNotFound: Boolean, conflictPolicy: Int): Task<DataOrConflict<Snapshot>>
    fun commitAndClose(snapshot: Snapshot, metadataChange: SnapshotMetadataChange): Task<SnapshotMetadata>
    fun delete(metadata: SnapshotMetadata): Task<String>
    fun discardAndClose(snapshot: Snapshot): Task<Void?>

    class DataOrConflict<T> internal constructor(val data: T?, val conflict: SnapshotConflict?) {
        val isConflict: Boolean get() = conflict != null
    }

    class SnapshotConflict private constructor(val snapshot: Snapshot)

    companion object {
        const val RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3
    }
}

/** Never answers with a conflict. The files dir is looked up at call time, not when created. */
internal class StandInSnapshotsClient(private val activity: Activity) : SnapshotsClient {
    private fun file(name: String) = File(File(activity.applicationContext.filesDir, "snapshots"), name)

    /**
     * conflictPolicy is ignored and a conflict is never returned in this stub, unlike Play Games,
     * which resolves conflicting saves by the given policy.
     */
    override fun open(fileName: String, createIfNotFound: Boolean, conflictPolicy: Int) = StandInPlayGames.answer {
        check(StandInPlayGames.signedIn) { "Not signed in" }
        val file = file(fileName)
        if (!file.exists()) {
            if (!createIfNotFound) throw FileNotFoundException("No snapshot named $fileName")
            file.parentFile?.mkdirs()
            file.writeBytes(ByteArray(0))
        }
        SnapshotsClient.DataOrConflict<Snapshot>(StandInSnapshot(fileName, file.readBytes()), null)
    }

    /**
     * metadataChange is ignored here, so a description set on it is not kept, unlike Play Games,
     * which applies the change to the committed snapshot's metadata.
     */
    override fun commitAndClose(snapshot: Snapshot, metadataChange: SnapshotMetadataChange) = StandInPlayGames.answer {
        val file = file(snapshot.metadata.uniqueName)
        file.parentFile?.mkdirs()
        file.writeBytes(snapshot.snapshotContents.readFully())
        snapshot.metadata
    }

    override fun delete(metadata: SnapshotMetadata) = StandInPlayGames.answer {
        file(metadata.uniqueName).delete()
        metadata.uniqueName
    }

    /** A read snapshot holds no file open here, so discarding only answers. */
    override fun discardAndClose(snapshot: Snapshot) = StandInPlayGames.answer<Void?> { null }
}

private class StandInSnapshot(override val uniqueName: String, private var bytes: ByteArray) :
    Snapshot, SnapshotContents, SnapshotMetadata {
    override val metadata: SnapshotMetadata get() = this
    override val snapshotContents: SnapshotContents get() = this
    override fun readFully(): ByteArray = bytes.copyOf()
    override fun writeBytes(content: ByteArray): Boolean {
        bytes = content.copyOf()
        return true
    }
}
