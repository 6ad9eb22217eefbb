package unnamed

/** A change to a file in a watched folder: the file's full path and what happened to it ("created", "changed" or "deleted"). */
data class FileChange(val path: String, val kind: String)
