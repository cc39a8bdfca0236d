// Stand-in for Play Games Services v2 snapshot types (com.google.android.gms.games.snapshot): not served here; contents are held in memory until commitAndClose.
package com.google.android.gms.games.snapshot

interface Snapshot {
    val metadata: SnapshotMetadata
    val snapshotContents: SnapshotContents
}

interface SnapshotContents {
    fun readFully(): ByteArray
    fun writeBytes(content: ByteArray): Boolean
}

interface SnapshotMetadata {
    val uniqueName: String
}

class SnapshotMetadataChange private constructor() {
    class Builder {
        fun setDescription(description: String): Builder = this
        fun build(): SnapshotMetadataChange = SnapshotMetadataChange()
    }
}
