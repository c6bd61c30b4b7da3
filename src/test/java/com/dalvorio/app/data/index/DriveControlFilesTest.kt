/*
 * Exercises the per-device control files kept on a drive: the IndexStore and ConfigMirror
 * documents, the line-based JournalStore, and AtomicJson's write and read pair, all over a
 * FileDriveFs rooted in a temporary folder. The tests check round trips and the absence of
 * leftover temp files. A schema tag other than the expected one loads as null, and device ids that
 * are empty, contain a slash or are dot segments are refused. They also check how a write cut
 * short is recovered from or rejected.
 */
package com.dalvorio.app.data.index

import com.dalvorio.app.core.model.MediaType
import com.dalvorio.app.core.util.AtomicJson
import com.dalvorio.app.data.drive.FileDriveFs
import com.dalvorio.app.data.index.schema.CreatedByV1
import com.dalvorio.app.data.index.schema.DeviceConfigV1
import com.dalvorio.app.data.index.schema.IndexEntryV1
import com.dalvorio.app.data.index.schema.IndexV1
import com.dalvorio.app.data.index.schema.JournalLine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DriveControlFilesTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy because the rule creates tmp.root only once the test starts, and TemporaryFolder throws
     * if the root is read earlier.
     */
    private val fs by lazy { FileDriveFs(tmp.root) }
    private val entry = IndexEntryV1("DCIM/Camera/a.jpg", "BACK YOU AAPP/pixel/DCIM/Camera/a.jpg", 3, "ab12", MediaType.PHOTO, 7L, 1L, "2026-01-01T00:00:00Z")
    private val config = DeviceConfigV1(deviceId = "dev1", deviceName = "Pixel", folderName = "pixel", createdBy = CreatedByV1(version = "1"), createdAt = "t0", updatedAt = "t1")

    private fun file(rel: String) = File(tmp.root, rel)

    @Test
    fun indexAndConfigRoundTripAndRefuseOtherSchemaOrBadId() {
        val index = IndexV1(deviceId = "dev1", updatedAt = "t", entries = listOf(entry))
        IndexStore.save(fs, index)
        ConfigMirror.save(fs, config)
        assertEquals(index, IndexStore.load(fs, "dev1"))
        assertEquals(config, ConfigMirror.load(fs, "dev1"))
        // A completed save leaves no temporary sibling behind.
        assertFalse(file(IndexStore.relPath("dev1") + ".tmp").exists())

        // Swapping the tag makes the index claim a newer schema and the config claim to be an
        // index; both loads then return null instead of throwing.
        file(IndexStore.relPath("dev1")).writeText(file(IndexStore.relPath("dev1")).readText().replace("dalvorio.index/1", "dalvorio.index/2"))
        file(ConfigMirror.relPath("dev1")).writeText(file(ConfigMirror.relPath("dev1")).readText().replace("dalvorio.config/1", "dalvorio.index/1"))
        assertNull(IndexStore.load(fs, "dev1"))
        assertNull(ConfigMirror.load(fs, "dev1"))
        // A device that was never saved also loads as null.
        assertNull(IndexStore.load(fs, "never-saved"))

        // Empty, dot-dot, parent-path and slash-containing ids throw IllegalArgumentException from
        // loads, saves and journal reads alike.
        for (bad in listOf("../x", "a/b", "", "..")) {
            assertThrows(IllegalArgumentException::class.java) { IndexStore.load(fs, bad) }
            assertThrows(IllegalArgumentException::class.java) { ConfigMirror.save(fs, config.copy(deviceId = bad)) }
            assertThrows(IllegalArgumentException::class.java) { JournalStore.readAll(fs, bad) }
        }
    }

    @Test
    fun journalAppendsAndToleratesOnlyATruncatedLastLine() {
        // A missing journal reads as an empty list.
        assertEquals(emptyList<JournalLine>(), JournalStore.readAll(fs, "dev1"))
        val lines = listOf(
            JournalLine(JournalLine.OP_ALIASED, "t0", entry = entry),
            JournalLine(JournalLine.OP_COPIED, "t1", entry = entry),
            JournalLine(JournalLine.OP_FAILED, "t2", srcRelPath = "DCIM/b.jpg", message = "io"),
        )
        lines.forEach { JournalStore.append(fs, "dev1", it) }
        assertEquals(lines, JournalStore.readAll(fs, "dev1"))

        val journal = file(JournalStore.relPath("dev1"))
        // A fragment with no closing brace and no newline mimics an append cut off mid-line;
        // readAll skips it and still returns the three whole lines.
        journal.appendText("{\"op\":\"copied\",\"at\":\"t3\",\"entry\":{\"srcRel")
        assertEquals(lines, JournalStore.readAll(fs, "dev1"))

        // Once a complete line follows the fragment, the broken text is no longer last, so readAll
        // throws IllegalStateException instead of skipping it.
        journal.appendText("\n" + journal.readLines().first() + "\n")
        assertThrows(IllegalStateException::class.java) { JournalStore.readAll(fs, "dev1") }

        // After delete, reads start from an empty journal again.
        JournalStore.delete(fs, "dev1")
        assertEquals(emptyList<JournalLine>(), JournalStore.readAll(fs, "dev1"))
    }

    @Test
    fun atomicJsonNeverTakesAHalfWrittenFileAsValid() {
        // This acceptance check treats only text ending in a closing brace as whole.
        val accept = { s: String -> s.endsWith("}") }
        AtomicJson.write(fs, "c.json", "{\"v\":1}")
        // A write cut off before the rename: the old file still wins.
        file("c.json.tmp").writeText("{\"v\":2")
        assertEquals("{\"v\":1}", AtomicJson.read(fs, "c.json", accept))
        // Cut off between a complete temp file and the rename: the temp file is taken.
        file("c.json").delete()
        file("c.json.tmp").writeText("{\"v\":2}")
        assertEquals("{\"v\":2}", AtomicJson.read(fs, "c.json", accept))
        // With the main file gone and only an unacceptable temp file left, read returns null.
        file("c.json.tmp").writeText("{\"v\":")
        assertNull(AtomicJson.read(fs, "c.json", accept))
        // A fresh write recreates the main file and leaves no temp file, even though a stale one
        // was present before.
        AtomicJson.write(fs, "c.json", "{\"v\":3}")
        assertEquals("{\"v\":3}", file("c.json").readText())
        assertFalse(file("c.json.tmp").exists())
    }
}
