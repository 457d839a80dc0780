/*
 * Turns one JSON call from the page into a file operation on the phone and returns JSON, a base64
 * string, a number or null. runOperation answers "machine" before any storage check; every other
 * op first needs CopyStore.hasStorageAccess and then runs in one when branch, refusing by throwing
 * IllegalStateException. listVolumes serves both "disks" and the guard in "remove", addToZip
 * serves "pack" and listTree serves "walk". sizeCache is the only state kept between calls: it
 * holds "size" results by path in a ConcurrentHashMap, so more than one thread can read and write
 * it.
 */
package app.callbacks

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers the file operations the page asks for, chosen by the "op" field:
 *
 *   "machine" the phone's name, memory, disk and volumes
 *   "list"    a folder's rows
 *   "walk"    a folder's whole tree: {rel, dir, size}
 *   "read"    a piece of bytes, base64, from the given offset and length
 *   "write"   a piece of bytes, base64, written or appended in order
 *
 * and mkdir, rename, remove, move, copy, pack, unpack, open, size, usage, disks.
 */
internal object FileCommands {

    /**
     * The volumes for "disks": the primary storage as "Phone" with the id
     * "internal", then the other mounted volumes (Android 11 and up).
     */
    fun listVolumes(activity: Activity): JSONArray {
        // The primary storage always comes first, so the page's first volume is the phone itself.
        val volumes = JSONArray()
        val external = Environment.getExternalStorageDirectory()
        volumes.put(JSONObject().put("id", "internal").put("label", "Phone").put("path", external.absolutePath))
        // StorageVolume.getDirectory exists from API 30, so older phones get only the "Phone"
        // entry.
        if (Build.VERSION.SDK_INT >= 30) {
            val manager = activity.getSystemService(StorageManager::class.java)
            for (volume in manager.storageVolumes) {
                // A volume with no directory, for example one that is not mounted, is left out.
                val directory = volume.directory ?: continue
                // The primary volume and any volume at the same path as "Phone" are skipped, so
                // the phone is never listed twice.
                if (volume.isPrimary) continue
                if (directory.absolutePath == external.absolutePath) continue
                // Here the id is the path itself, unlike the fixed "internal" id of the first
                // entry.
                volumes.put(
                    JSONObject()
                        .put("id", directory.absolutePath)
                        .put("label", volume.getDescription(activity))
                        .put("path", directory.absolutePath),
                )
            }
        }
        return volumes
    }

    /** One thing in the archive, and for a folder the things inside it. */
    fun addToZip(out: java.util.zip.ZipOutputStream, file: java.io.File, name: String) {
        // A zip entry whose name ends in "/" marks a folder, so empty folders survive in the
        // archive.
        if (file.isDirectory) {
            out.putNextEntry(java.util.zip.ZipEntry("$name/"))
            out.closeEntry()
            // Children are named under their parent, so folder "a" holding "b.txt" gives "a/" and
            // then "a/b.txt"; an unreadable folder gives null here and is stored empty.
            file.listFiles()?.forEach { addToZip(out, it, "$name/${it.name}") }
        } else {
            val entry = java.util.zip.ZipEntry(name)
            entry.time = file.lastModified()
            out.putNextEntry(entry)
            // Only the file's stream is closed; out stays open for the next entry.
            file.inputStream().use { it.copyTo(out, 8192) }
            out.closeEntry()
        }
    }


    /**
     * Runs one operation and returns its result, or null where it has none.
     * A refusal is thrown as an IllegalStateException with a readable message.
     */
    fun runOperation(activity: Activity, call: JSONObject): Any? {
        // A missing "op" becomes "", which passes the storage check and then ends in the "Unknown"
        // refusal.
        val op = call.optString("op")
        // "machine" reads only system counters, so it is answered even without storage access.
        if (op == "machine") {
            val memory = ActivityManager.MemoryInfo().also {
                (activity.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
            }
            val ramUsed = memory.totalMem - memory.availMem
            val phone = StatFs(Environment.getDataDirectory().path)
            // Free is what an app may use, but used is total minus all free blocks, reserved ones
            // included. With total 100, freeBytes 30 and availableBytes 25, used is 70, free 25,
            // and the percent below uses 70 / 95 = 73.7.
            val phoneTotal = phone.totalBytes; val phoneFree = phone.availableBytes
            val phoneUsed = phoneTotal - phone.freeBytes
            val locations = JSONArray()
            locations.put(
                JSONObject().put("label", "Phone").put("path", Environment.getDataDirectory().path)
                    .put("total", phoneTotal).put("free", phoneFree),
            )
            val volumes = activity.getSystemService(StorageManager::class.java)
            // The first external files folder is the primary storage, already listed as "Phone";
            // drop(1) leaves the others, and null stands for a volume that is not available.
            activity.getExternalFilesDirs(null).drop(1).filterNotNull().forEach { directory ->
                var spot = directory.path
                val marker = spot.indexOf("/Android/")
                // The root of the card is the part before "/Android/":
                // "/storage/CARD/Android/data/x/files" becomes "/storage/CARD".
                if (marker != -1) spot = spot.substring(0, marker)
                // A card that StatFs cannot read is left out instead of failing the whole answer.
                runCatching {
                    val card = StatFs(spot)
                    if (card.totalBytes > 0) locations.put(
                        JSONObject()
                            .put("label", volumes?.getStorageVolume(directory)?.getDescription(activity) ?: java.io.File(spot).name)
                            .put("path", spot).put("total", card.totalBytes).put("free", card.availableBytes),
                    )
                }
            }
            // The maker's name gets a capital first letter. Percents keep one decimal: 3 GB used
            // of 8 GB gives round(375.0) / 10 = 37.5. Load is always an empty array, and uptime is
            // seconds since boot.
            return JSONObject()
                .put("hostname", "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL}")
                .put("cpu", JSONObject().put("cores", Runtime.getRuntime().availableProcessors()).put("load", JSONArray()))
                .put(
                    "memory",
                    JSONObject().put("total", memory.totalMem).put("used", ramUsed).put("available", memory.availMem)
                        .put("percent", if (memory.totalMem == 0L) 0.0 else Math.round(ramUsed * 1000.0 / memory.totalMem) / 10.0),
                )
                .put(
                    "disk",
                    JSONObject().put("total", phoneTotal).put("used", phoneUsed).put("free", phoneFree)
                        .put("percent", if (phoneFree + phoneUsed == 0L) 0.0 else Math.round(phoneUsed * 1000.0 / (phoneFree + phoneUsed)) / 10.0),
                )
                .put("uptime", android.os.SystemClock.elapsedRealtime() / 1000)
                .put("disks", locations)
        }
        // Every op below this line needs storage access.
        if (!CopyStore.hasStorageAccess(activity)) {
            throw IllegalStateException("zion may not use the phone's storage yet (Allow on the Backups page)")
        }
        when (op) {

            "remove" -> {
                // Paths are removed one by one, so a refusal partway leaves the earlier ones
                // already deleted.
                val gone = call.getJSONArray("paths")
                for (i in 0 until gone.length()) {
                    val target = File(gone.getString(i))
                    // A path with no parent, "/" or a bare relative name, is refused too. The set
                    // of volume roots is rebuilt for each path.
                    check(
                        target.parentFile != null &&
                            target.canonicalPath !in buildSet {
                                // the roots of the disks themselves are never removed,
                                // only what is in them
                                addAll(setOf("/", Environment.getExternalStorageDirectory().canonicalPath))
                                val volumes = listVolumes(activity)
                                for (at in 0 until volumes.length()) {
                                    volumes.optJSONObject(at)?.optString("path")?.takeIf { it.isNotEmpty() }
                                        ?.let { add(File(it).canonicalPath) }
                                }
                            },
                    ) { "Not a whole disk." }
                    // deleteRecursively reports false if anything stayed behind; whatever it did
                    // remove is already gone.
                    check(target.deleteRecursively()) { "Can't delete ${target.name}" }
                }
                return null
            }

            "unpack" -> {
                val archive = File(call.getString("archive"))
                val targetFolder = File(call.getString("dest"))
                // The folder is made before its canonical path is taken.
                targetFolder.mkdirs()
                // The trailing separator stops "/x/out" from matching "/x/outside/a".
                val prefix = targetFolder.canonicalPath + File.separator
                val lower = archive.name.lowercase()
                when {
                    lower.endsWith(".zip") -> {
                        java.util.zip.ZipInputStream(
                            archive.inputStream().buffered(),
                        ).use { input ->
                            while (true) {
                                val entry = input.nextEntry ?: break
                                // a "../../a.log" in a foreign archive comes no further than here
                                val written = File(targetFolder, entry.name)
                                // The folder itself is allowed as well, for an entry such as "./".
                                check(
                                    written.canonicalPath.startsWith(prefix) ||
                                        written.canonicalPath == targetFolder.canonicalPath,
                                ) { "The archive points outside the folder" }
                                if (entry.isDirectory) written.mkdirs()
                                else {
                                    // Parent folders are made here, since an archive need not hold
                                    // a separate entry for each folder.
                                    written.parentFile?.mkdirs()
                                    // Reading from the ZipInputStream stops at the end of the
                                    // current entry.
                                    written.outputStream().use { input.copyTo(it, 8192) }
                                }
                            }
                        }
                    }
                    // The gzip layer is removed here, and TarExtractor gets the plain tar stream.
                    lower.endsWith(".tar.gz") || lower.endsWith(".tgz") ->
                        archive.inputStream().buffered().use { raw ->
                            java.util.zip.GZIPInputStream(raw).use { TarExtractor.extractArchive(it, targetFolder) }
                        }

                    lower.endsWith(".tar") ->
                        archive.inputStream().buffered().use { TarExtractor.extractArchive(it, targetFolder) }

                    else -> throw IllegalStateException("Unpacks .zip, .tar.gz and .tar.")
                }
            }

            "pack" -> {
                val things = call.getJSONArray("paths")
                val archive = File(call.getString("archive"))
                check(archive.name.lowercase().endsWith(".zip")) { "The archive's name ends in .zip." }
                // Packing never overwrites an existing archive.
                check(!archive.exists()) { "Already there: ${archive.name}" }
                try {
                    java.util.zip.ZipOutputStream(archive.outputStream().buffered()).use { out ->
                        for (i in 0 until things.length()) {
                            val thing = File(things.getString(i))
                            // Each chosen thing sits at the top of the archive under its own name.
                            addToZip(out, thing, thing.name)
                        }
                    }
                } catch (e: Exception) {
                    // A failed pack leaves no half-written archive, and the error still reaches
                    // the caller.
                    archive.delete()
                    throw e
                }
            }

            "open" -> {
                val target = File(call.getString("path"))
                check(target.isFile) { "Not a file." }
                val viewer = DownloadHelper.createOpenFileIntent(activity, target)
                try {
                    // The chooser lets the user pick the app, and FLAG_ACTIVITY_NEW_TASK starts it
                    // in a task of its own.
                    activity.startActivity(Intent.createChooser(viewer, target.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: android.content.ActivityNotFoundException) {
                    throw IllegalStateException("No app here opens ${target.name}")
                }
            }

            "mkdir" -> {
                val target = File(call.getString("path"))
                check(!target.exists()) { "It's there already." }
                // mkdirs also makes any missing parent folders.
                check(target.mkdirs()) { "Can't make it" }
            }

            "rename" -> {
                val holder = File(call.getString("path"))
                val newName = call.getString("name")
                // a plain name only: not empty, not "." or "..", no slash
                check(
                    newName.isNotEmpty() && newName != "." && newName != ".." &&
                        '/' !in newName,
                ) { "Not a file name." }
                // The new name stays in the same folder; the name check above keeps it from moving
                // anywhere else.
                val into = File(holder.parentFile, newName)
                check(!into.exists()) { "$newName is there already." }
                check(holder.renameTo(into)) { "Can't rename it" }
            }

            "list" -> {
                val holder = File(call.getString("path"))
                // listFiles gives null both for a non-folder and for an unreadable folder, and
                // isDirectory tells which message applies.
                val kids = holder.listFiles()
                    ?: throw IllegalStateException(if (holder.isDirectory) "Can't read it" else "No such folder.")
                val rows = JSONArray()
                // Rows come in listFiles order, unsorted. Folders report size 0 and modified is in
                // milliseconds since the epoch.
                for (kid in kids) rows.put(
                    JSONObject().put("name", kid.name).put("dir", kid.isDirectory)
                        .put("size", if (kid.isDirectory) 0L else kid.length())
                        .put("modified", kid.lastModified()),
                )
                return JSONObject().put("entries", rows)
            }

            "size" -> {
                val path = call.getString("path")
                // Results stay valid for five minutes, 300000 ms. The key is the path string as
                // given, so "/a" and "/a/" are cached apart.
                val cached = sizeCache[path]
                if (cached != null &&
                    System.currentTimeMillis() - cached.first < 5 * 60 * 1000
                ) return cached.second
                // counting stops after 200000 entries; -1 then stands for "too many"
                var total = 0L
                var think = 0
                val root = File(path)
                // walkTopDown counts the root and every folder as entries too. onEnter skips
                // folders that cannot be read, so their contents add nothing.
                for (holder in root.walkTopDown().onEnter { it.canRead() }) {
                    if (++think > 200_000) {
                        total = -1
                        break
                    }
                    if (holder.isFile) total += holder.length()
                }
                // The cache is emptied whole once it holds more than 500 paths.
                if (sizeCache.size > 500) sizeCache.clear()
                // A -1 result is cached like any other.
                sizeCache[path] = System.currentTimeMillis() to total
                return total
            }

            "disks" -> return listVolumes(activity)

            "usage" -> {
                // Free is the space available to apps, not every free block.
                val fs = StatFs(call.getString("path"))
                return JSONObject().put("total", fs.totalBytes).put("free", fs.availableBytes)
            }

            "read" -> {
                val holder = File(call.getString("path"))
                // Offset defaults to 0 and length to 4 MB. A larger length is cut to 4 MB, so
                // asking for 10 MB gives at most 4194304 bytes.
                val at = call.optLong("offset")
                val room = call.optInt("length", 4 * 1024 * 1024)
                return java.io.RandomAccessFile(holder, "r").use { file ->
                    file.seek(at)
                    val buffer = ByteArray(minOf(room, 4 * 1024 * 1024))
                    var got = 0
                    // One read may return fewer bytes than asked, so the loop goes on until the
                    // buffer is full or the file ends.
                    while (got < buffer.size) {
                        val read = file.read(buffer, got, buffer.size - got)
                        if (read < 0) break
                        got += read
                    }
                    // Only the bytes read are encoded, so the last piece of a file is shorter, and
                    // an offset past the end gives "".
                    android.util.Base64.encodeToString(buffer, 0, got, android.util.Base64.NO_WRAP)
                }
            }

            "write" -> {
                val holder = File(call.getString("path"))
                val at = call.optLong("offset")
                val bytes = android.util.Base64.decode(call.getString("data"), android.util.Base64.NO_WRAP)
                // one chunk at a time, never more than 4 MB
                check(bytes.size <= 4 * 1024 * 1024) { "Too big a piece." }
                // Offset 0 replaces the whole file, which starts a new upload.
                if (at == 0L) holder.writeBytes(bytes)
                else {
                    // the chunks in order, "at" is only here so that none
                    // lands behind a mistake
                    check(holder.length() == at) { "Out of order." }
                    holder.appendBytes(bytes)
                }
            }

            "walk" -> {
                val root = File(call.getString("path"))
                val rows = JSONArray()
                // A path that is not a folder gives an empty array.
                if (root.isDirectory) listTree(rows, root, "")
                return rows
            }

            "move", "copy" -> {
                val moving = op == "move"
                val sources = call.getJSONArray("paths")
                val elsewhere = File(call.getString("dest"))
                val overwrite = call.optBoolean("overwrite")
                check(elsewhere.isDirectory) { "The target folder isn't there." }
                // Every source is checked before anything changes, so one bad source refuses the
                // whole call.
                val jobs = (0 until sources.length()).map { i ->
                    val source = File(sources.getString(i))
                    val target = File(elsewhere, source.name)
                    check(target.canonicalPath != source.canonicalPath) { "It's in that folder already." }
                    // A folder never goes into itself: source "/a" with dest "/a/b" is refused.
                    check(
                        !elsewhere.canonicalPath.startsWith(source.canonicalPath + "/") &&
                            elsewhere.canonicalPath != source.canonicalPath,
                    ) { "Not into itself." }
                    // Source "/d/x/x" with dest "/d" would replace "/d/x", which holds the source
                    // itself.
                    check(!source.canonicalPath.startsWith(target.canonicalPath + "/")) { "${source.name} is inside the ${target.name} it would replace." }
                    source to target
                }
                // All collisions are gathered first so that one message names them all.
                val colliding = jobs.filter { it.second.exists() }
                if (!overwrite && colliding.isNotEmpty()) {
                    throw IllegalStateException("Already there: ${colliding.joinToString(", ") { it.second.name }}")
                }
                for ((source, target) in jobs) {
                    // an existing target is first renamed aside, so that it can
                    // come back if the copy fails
                    val backup = if (target.exists()) File(target.parentFile, ".${target.name}.zion-old-${System.currentTimeMillis()}")
                        .also { check(target.renameTo(it)) { "Can't replace ${target.name}" } }
                    else null
                    try {
                        // a move tries a plain rename first and copies only where that fails
                        if (!moving || !source.renameTo(target)) {
                            // The target was renamed aside, so copyRecursively finds nothing in
                            // its way; runCatching turns a thrown error into false.
                            if (!runCatching { source.copyRecursively(target) }.getOrDefault(false)) {
                                target.deleteRecursively()
                                throw IllegalStateException("Can't copy ${source.name}")
                            }
                            // A move deletes the source only after the copy is complete.
                            if (moving && !source.deleteRecursively())
                                throw IllegalStateException("${source.name} was copied but not all of it could be removed here")
                        }
                    } catch (e: Throwable) {
                        // the old target comes back if the new one is not there, else the backup goes
                        if (backup != null && !target.exists()) backup.renameTo(target)
                        else backup?.deleteRecursively()
                        throw e
                    }
                    // Jobs run one by one, so those finished before a failure stay done.
                    backup?.deleteRecursively()
                }
            }

            else -> throw IllegalStateException("Unknown")
        }
        // Operations that report nothing return null.
        return null
    }

    /** Every file and folder under [folder], each with its path relative to the walk's start. */
    fun listTree(rows: JSONArray, folder: File, prefix: String) {
        // An unreadable folder adds no rows and no error.
        val kids = folder.listFiles() ?: return
        for (kid in kids) {
            // Paths join with "/", so "a", then "b", then "c.txt" gives "a/b/c.txt".
            val rel = if (prefix.isEmpty()) kid.name else "$prefix/${kid.name}"
            if (kid.isDirectory) {
                rows.put(JSONObject().put("rel", rel).put("dir", true).put("size", 0))
                // Each folder's row comes before the rows of its contents.
                listTree(rows, kid, rel)
            } else {
                rows.put(JSONObject().put("rel", rel).put("dir", false).put("size", kid.length()))
            }
        }
    }

    /**
     * Each entry pairs the time it was stored, in milliseconds, with the total that "size"
     * returned.
     */
    val sizeCache = ConcurrentHashMap<String, Pair<Long, Long>>()
}
