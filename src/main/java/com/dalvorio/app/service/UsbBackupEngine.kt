/*
 * Runs USB drive backup and restore for one phone and publishes progress as a single RunState
 * flow. start() lets only one run go at a time under a lock, launches it on the engine's scope and
 * publishes the end state in a finally block. A backup checks the drive marker, picks the device
 * id and folder, scans MediaStore and skips files already indexed. It then copies each remaining
 * file, or points it at identical content already on the drive, verifies it by SHA-256 and
 * journals it. saveIndex finally writes the index and config and deletes the journal. A restore
 * inserts indexed files that are missing on the phone back into MediaStore, and failReason maps
 * exceptions in both paths to FailReason values.
 */
package com.dalvorio.app.service

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.system.ErrnoException
import android.system.OsConstants
import com.dalvorio.app.core.model.FailReason
import com.dalvorio.app.core.model.MediaType
import com.dalvorio.app.core.model.PhotoItem
import com.dalvorio.app.core.model.PhotoOpener
import com.dalvorio.app.core.model.RunState
import com.dalvorio.app.core.model.SelectionMode
import com.dalvorio.app.core.model.UsbCategoryResolver
import com.dalvorio.app.core.util.FsNames
import com.dalvorio.app.data.drive.DriveFs
import com.dalvorio.app.data.drive.DriveMarkerResult
import com.dalvorio.app.data.drive.DriveMarkerStore
import com.dalvorio.app.data.drive.DriveMarkerV1
import com.dalvorio.app.data.drive.FileDriveFs
import com.dalvorio.app.data.drive.VolumeRef
import com.dalvorio.app.data.history.UsbExecutionRecordV1
import com.dalvorio.app.data.history.UsbExecutionStatus
import com.dalvorio.app.data.history.UsbHistoryStore
import com.dalvorio.app.data.history.UsbHistoryV1
import com.dalvorio.app.data.index.ConfigMirror
import com.dalvorio.app.data.index.IndexStore
import com.dalvorio.app.data.index.JournalStore
import com.dalvorio.app.data.index.schema.ConfigMode
import com.dalvorio.app.data.index.schema.CreatedByV1
import com.dalvorio.app.data.index.schema.DeviceConfigV1
import com.dalvorio.app.data.index.schema.IndexEntryV1
import com.dalvorio.app.data.index.schema.IndexV1
import com.dalvorio.app.data.index.schema.JournalLine
import com.dalvorio.app.data.media.MediaStorePhotoOpener
import com.dalvorio.app.data.media.MediaStoreScanner
import com.dalvorio.app.data.media.mediaTypeOf
import com.dalvorio.app.data.settings.AppSettings
import com.dalvorio.app.data.settings.DataStoreSettingsStore
import com.dalvorio.app.data.settings.KnownDrive
import com.dalvorio.app.data.settings.resolvedDeviceName
import com.dalvorio.app.ui.RecoveryCandidate
import com.dalvorio.app.ui.VolumeUiState
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pasta raiz do backup no drive; as pastas dos devices e o controle (.dalvorio) ficam nela. */
private const val BACKUP_ROOT = "BACK YOU AAPP"
/**
 * The control folder holds each device's config file, named to match CONFIG_NAME.
 */
private const val CONTROL_DIR = "$BACKUP_ROOT/.dalvorio"
/**
 * Group 1 is the device id, so "config-abc.json" yields "abc". Because of matchEntire, a name such
 * as "x-config-abc.json" does not match.
 */
private val CONFIG_NAME = Regex("config-(.+)\\.json")

/** Falha de leitura na origem (telefone): conta como arquivo falho, não derruba a execução. */
private class SourceFailure(cause: IOException) : Exception(cause)

/** O drive saiu da lista de volumes montados no meio da execução. */
private class DriveGone : IOException("drive desconectado")

/**
 * Motor USB por trás de Início, Atividade e Restaurar: lista os drives removíveis, marca, faz o backup do escopo
 * salvo (MediaStore → pasta do device no drive, com índice, journal e config), cancela, restaura e adota devices.
 * Cada etapa é publicada em [runState].
 */
class UsbBackupEngine(
    private val context: Context,
    private val settingsStore: DataStoreSettingsStore,
    private val historyStore: UsbHistoryStore,
    private val opener: PhotoOpener = MediaStorePhotoOpener(context.contentResolver),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val clock: () -> Instant = Instant::now,
) {
    private val scanner = MediaStoreScanner(context.contentResolver)
    private val _volumes = MutableStateFlow<List<VolumeUiState>>(emptyList())
    val volumes: StateFlow<List<VolumeUiState>> = _volumes.asStateFlow()
    private val _runState = MutableStateFlow<RunState>(RunState.Idle)
    val runState: StateFlow<RunState> = _runState.asStateFlow()

    // Guards running, cancelRequested and the writes to _runState made by start, cancel and emit.
    private val lock = Any()
    // True from start() until the launched block has ended.
    private var running = false
    private var cancelRequested = false

    /** Relê os volumes removíveis montados e os marcadores; cada drive marcado visto vai ao histórico e aos conhecidos. */
    suspend fun refresh(): List<VolumeUiState> = withContext(Dispatchers.IO) {
        // Each mounted removable volume is paired with the result of reading its marker.
        val list = mountedVolumes().map { VolumeUiState(it, DriveMarkerStore.read(FileDriveFs(it.directory))) }
        val seen = list.mapNotNull { v ->
            (v.markerResult as? DriveMarkerResult.Found)?.let { KnownDrive(it.marker.driveId, v.ref.label) }
        }
        val now = clock()
        list.forEach { v ->
            (v.markerResult as? DriveMarkerResult.Found)?.let {
                // A history failure for one drive is ignored, so the rest of the refresh still
                // runs.
                runCatching { historyStore.recordSeen(it.marker.driveId, v.ref.label, v.ref.freeBytes, now) }
            }
        }
        val known = settingsStore.settings.first().knownDrives
        // Known drives keep their order, a drive seen again replaces its entry (updating the
        // label), and new drives are appended. For example, known [A(old), B] and seen [A(new), C]
        // give [A(new), B, C].
        val merged = known.map { k -> seen.firstOrNull { it.driveId == k.driveId } ?: k } +
            seen.filter { s -> known.none { it.driveId == s.driveId } }
        // Settings are written only when the merged list differs.
        if (merged != known) settingsStore.update { it.copy(knownDrives = merged) }
        _volumes.value = list
        list
    }

    /** Grava o marcador com um driveId novo; false se a gravação falhou ou não relê como Found. */
    suspend fun markDrive(volume: VolumeUiState): Boolean = withContext(Dispatchers.IO) {
        // Any exception while writing or re-reading gives false. refresh() still runs either way.
        val ok = runCatching {
            val fs = FileDriveFs(volume.ref.directory)
            DriveMarkerStore.write(fs, DriveMarkerV1(driveId = UUID.randomUUID().toString(), createdAt = clock().toString()))
            DriveMarkerStore.read(fs) is DriveMarkerResult.Found
        }.getOrDefault(false)
        refresh()
        ok
    }

    /** Inicia o backup no drive marcado; null se já há uma execução ativa. */
    fun backupNow(volume: VolumeUiState): Job? = start { runBackup(volume.ref) }

    /** Pede o cancelamento: a execução para entre dois arquivos e termina em Cancelled. */
    fun cancel() = synchronized(lock) {
        // Does nothing when idle. start() also resets the flag, so an earlier cancel never affects
        // the next run.
        if (!running) return
        cancelRequested = true
        // Set directly, because emit() ignores every state once cancelRequested is true.
        _runState.value = RunState.Cancelling
    }

    /** Inicia a restauração; false (não iniciada) se não há índice deste device no drive ou já há execução. */
    suspend fun restore(volume: VolumeUiState): Boolean {
        val deviceId = settingsStore.settings.first().deviceId ?: return false
        val fs = FileDriveFs(volume.ref.directory)
        // A failure to load the index is treated like an empty index and returns false.
        val entries = withContext(Dispatchers.IO) { runCatching { loadEntries(fs, deviceId) }.getOrNull() }
        if (entries.isNullOrEmpty()) return false
        // start() returns null while another run is active, which makes this false.
        return start { runRestore(volume.ref, fs, entries.values.toList()) } != null
    }

    /** Devices cujas configs estão no drive marcado, enquanto esta instalação ainda não tem id. */
    suspend fun recoveryCandidates(volume: VolumeUiState): List<RecoveryCandidate> = withContext(Dispatchers.IO) {
        if (settingsStore.settings.first().deviceId != null || volume.markerResult !is DriveMarkerResult.Found) {
            return@withContext emptyList()
        }
        val fs = FileDriveFs(volume.ref.directory)
        // Config file names in the control folder become device ids, and configs that fail to load
        // are skipped.
        fs.list(CONTROL_DIR)
            .mapNotNull { CONFIG_NAME.matchEntire(it)?.groupValues?.get(1) }
            .mapNotNull { id -> runCatching { ConfigMirror.load(fs, id) }.getOrNull() }
            .map { RecoveryCandidate(it) }
    }

    /** Assume o id do device escolhido; o próximo backup acha a config dele no drive e continua a pasta e o índice. */
    suspend fun adopt(candidate: RecoveryCandidate): Boolean =
        runCatching { settingsStore.update { it.copy(deviceId = candidate.device.deviceId) } }.isSuccess

    /** Dá a este aparelho um id novo. */
    suspend fun newDevice(): String {
        val id = UUID.randomUUID().toString()
        settingsStore.update { it.copy(deviceId = id) }
        return id
    }

    suspend fun history(): Result<UsbHistoryV1> = withContext(Dispatchers.IO) { historyStore.read() }

    // Returns null without launching anything when a run is active. Scanning(0) is published
    // inside the lock, so observers see the run start immediately.
    private fun start(block: suspend () -> RunState): Job? = synchronized(lock) {
        if (running) return null
        running = true
        cancelRequested = false
        _runState.value = RunState.Scanning(0)
        scope.launch {
            // If the block throws, including on coroutine cancellation, the published end state
            // stays Cancelled.
            var end: RunState = RunState.Cancelled
            try {
                end = block()
            } finally {
                // Clearing running and publishing the end state under one lock keeps a new start()
                // from slipping in before the end state is set.
                synchronized(lock) {
                    running = false
                    _runState.value = end
                }
            }
            // Refreshes volumes and known drives after every run; errors are ignored.
            runCatching { refresh() }
        }
    }

    /** Publica uma etapa, exceto depois de um pedido de cancelamento (Cancelling fica até o fim). */
    private fun emit(state: RunState) = synchronized(lock) {
        if (!cancelRequested) _runState.value = state
    }

    private fun mountedVolumes(): List<VolumeRef> {
        // A missing StorageManager gives an empty list.
        val sm = context.getSystemService(StorageManager::class.java) ?: return emptyList()
        // Only removable, mounted volumes are kept, and volumes without a directory are dropped.
        return sm.storageVolumes.filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }.mapNotNull { v ->
            val dir = v.directory ?: return@mapNotNull null
            val stat = runCatching { StatFs(dir.path) }.getOrNull()
            // The volume uuid falls back to the directory name, and if StatFs fails the free and
            // total sizes are 0.
            VolumeRef(v.uuid ?: dir.name, v.getDescription(context), stat?.availableBytes ?: 0L, stat?.totalBytes ?: 0L, dir)
        }
    }

    // Requires both the directory and the uuid to still be present among the mounted volumes.
    private fun isMounted(ref: VolumeRef) =
        ref.directory.isDirectory && mountedVolumes().any { it.volumeUuid == ref.volumeUuid }

    // ---- backup ----

    /** Este aparelho num drive: o id e a pasta (a da config dele no drive, senão uma nova pelo nome). */
    private class Device(val id: String, val folder: String)

    // Filled by backup() and read by recordRun(), so history gets partial numbers even when the
    // run fails or is cancelled.
    private class Counts {
        var copied = 0
        var aliased = 0
        var failed = 0
        var bytesWritten = 0L
        val perCategory = HashMap<MediaType, Long>()
        val filesPerCategory = HashMap<MediaType, Int>()
        /**
         * Set to the live values view of the entries map, so it also holds entries added during
         * the run. It stays null if the run fails before loading.
         */
        var stored: Collection<IndexEntryV1>? = null
    }

    private suspend fun runBackup(ref: VolumeRef): RunState {
        val counts = Counts()
        val startedAt = clock()
        var driveId: String? = null
        val end = try {
            val fs = FileDriveFs(ref.directory)
            // Without a marker, a drive that is still mounted fails with an IOException, and a
            // drive that is gone fails with DriveGone.
            val marker = (DriveMarkerStore.read(fs) as? DriveMarkerResult.Found)?.marker
                ?: throw if (isMounted(ref)) IOException("drive sem marcador") else DriveGone()
            driveId = marker.driveId
            backup(ref, fs, counts)
        } catch (e: CancellationException) {
            // Rethrown so the coroutine actually ends, and start()'s finally then publishes
            // Cancelled.
            throw e
        } catch (e: Throwable) {
            RunState.Failed(failReason(e, ref))
        }
        // History is written only once the marker gave a driveId, and a failure to record it is
        // ignored.
        driveId?.let { id -> runCatching { recordRun(id, ref, end, counts, startedAt) } }
        return end
    }

    private suspend fun backup(ref: VolumeRef, fs: DriveFs, counts: Counts): RunState {
        val settings = settingsStore.settings.first()
        // An installation without an id gets a new one, which is saved before anything is written
        // to the drive.
        val id = settings.deviceId ?: newDevice()
        // The folder comes from this device's config on the drive when there is one, so an adopted
        // device keeps writing into its old folder.
        val device = Device(id, runCatching { ConfigMirror.load(fs, id) }.getOrNull()?.folderName ?: newFolder(settings, id))
        val items = scanner.scan(settings.folderSelection, UsbCategoryResolver.resolve(settings.usbCategorySelection)) {
            emit(RunState.Scanning(it))
        }
        // Checks the index file alone, before any journal replay, and feeds the first-backup flag
        // shown while copying.
        val hadIndex = IndexStore.load(fs, id) != null
        val entries = loadEntries(fs, id)
        counts.stored = entries.values
        emit(RunState.CheckingExisting(0, items.size))
        val pending = items.filterIndexed { i, item ->
            val e = entries[item.srcRelPath]
            emit(RunState.CheckingExisting(i + 1, items.size))
            // An item is skipped only when its entry has the same size and mtime and the
            // destination file exists. For example, the same size with a new mtime sends it to
            // copyOne again.
            !(e != null && e.sizeBytes == item.sizeBytes && e.mtimeMs == item.mtimeMs && fs.exists(e.destRelPath))
        }
        // Skipped items are counted as aliased.
        counts.aliased = items.size - pending.size
        emit(RunState.Planning(pending.size))

        // associateBy keeps the last entry for each hash, so duplicate hashes map to one
        // destination.
        val byHash = entries.values.associateBy { it.sha256 }.toMutableMap()
        // Lets copyOne hash a source only when some stored file has exactly the same size.
        val sizes = entries.values.mapTo(HashSet()) { it.sizeBytes }
        val bytesTotal = pending.sumOf { it.sizeBytes }
        var bytesDone = 0L
        for ((i, item) in pending.withIndex()) {
            // Cancellation is checked between files, and the index is saved so the files copied so
            // far stay recorded.
            if (synchronized(lock) { cancelRequested }) {
                saveIndex(fs, device, entries, settings)
                return RunState.Cancelled
            }
            if (!isMounted(ref)) throw DriveGone()
            val name = item.srcRelPath.substringAfterLast('/')
            emit(RunState.Copying(i, pending.size, name, bytesDone, bytesTotal, !hadIndex, counts.perCategory.toMap()))
            // Used when copyOne returns null, which means the verification failed.
            var failure = "verificação falhou"
            val copied = try {
                copyOne(fs, device, item, byHash, sizes, i + 1, pending.size)
            } catch (e: SourceFailure) {
                failure = e.cause?.message ?: "leitura falhou"
                null
            }
            // Failed files also add to bytesDone, so progress still reaches bytesTotal.
            bytesDone += item.sizeBytes
            if (copied == null) {
                // Each file gets a journal line before the index is saved, and loadEntries replays
                // those lines after an interruption.
                JournalStore.append(fs, id, JournalLine(JournalLine.OP_FAILED, now(), srcRelPath = item.srcRelPath, message = failure))
                counts.failed++
                continue
            }
            val entry = copied.entry
            JournalStore.append(fs, id, JournalLine(if (copied.aliased) JournalLine.OP_ALIASED else JournalLine.OP_COPIED, now(), entry))
            entries[item.srcRelPath] = entry
            // Adding the size lets later items in this run alias to this file.
            sizes += entry.sizeBytes
            // Aliased entries point to a file that is already indexed, so byHash is left
            // unchanged.
            if (copied.aliased) {
                counts.aliased++
            } else {
                byHash[entry.sha256] = entry
                counts.copied++
                counts.bytesWritten += entry.sizeBytes
                // Bytes per category feed the progress state, and file counts per category go to
                // history.
                counts.perCategory.merge(entry.category, entry.sizeBytes, Long::plus)
                counts.filesPerCategory.merge(entry.category, 1, Int::plus)
            }
        }
        saveIndex(fs, device, entries, settings)
        return RunState.Finished(counts.copied, counts.aliased, counts.failed)
    }

    private fun now() = clock().toString()

    // For example, name "Pixel" and id "1234abcd-…" give "Pixel-1234abcd". A name that is not a
    // valid segment gives "device-1234abcd".
    private fun newFolder(settings: AppSettings, id: String): String =
        "${resolvedDeviceName(settings)}-${id.take(8)}".takeIf { FsNames.isValidFolderNameSegment(it) } ?: "device-${id.take(8)}"

    /** Índice do device no drive, por srcRelPath, com o journal de uma execução interrompida reaplicado. */
    private fun loadEntries(fs: DriveFs, deviceId: String): MutableMap<String, IndexEntryV1> {
        // A LinkedHashMap keeps the index order, and journal entries with the same srcRelPath
        // replace index entries.
        val map = LinkedHashMap<String, IndexEntryV1>()
        IndexStore.load(fs, deviceId)?.entries?.forEach { map[it.srcRelPath] = it }
        // Journal lines without an entry, and entries whose file no longer exists on the drive,
        // are dropped.
        JournalStore.readAll(fs, deviceId).mapNotNull { it.entry }.filter { fs.exists(it.destRelPath) }
            .forEach { map[it.srcRelPath] = it }
        return map
    }

    /** Fecha uma execução limpa: grava índice e config do device e descarta o journal já incorporado. */
    private fun saveIndex(fs: DriveFs, device: Device, entries: Map<String, IndexEntryV1>, settings: AppSettings) {
        val now = now()
        // The index is written first and the journal deleted last. If the run stops before the
        // delete, replaying the journal only repeats entries already in the new index.
        IndexStore.save(fs, IndexV1(deviceId = device.id, updatedAt = now, entries = entries.values.toList()))
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        // createdAt is kept from the existing config, so only updatedAt changes between runs, and
        // a missing versionName is recorded as "0".
        ConfigMirror.save(
            fs,
            DeviceConfigV1(
                deviceId = device.id,
                deviceName = resolvedDeviceName(settings),
                folderName = device.folder,
                mode = if (settings.folderSelection.mode == SelectionMode.ALL_PHOTOS) ConfigMode.ALL_PHOTOS else ConfigMode.SELECTED_FOLDERS,
                folders = settings.folderSelection.folders,
                createdBy = CreatedByV1(version = version ?: "0"),
                createdAt = runCatching { ConfigMirror.load(fs, device.id) }.getOrNull()?.createdAt ?: now,
                updatedAt = now,
            ),
        )
        JournalStore.delete(fs, device.id)
    }

    private fun recordRun(driveId: String, ref: VolumeRef, end: RunState, counts: Counts, startedAt: Instant) {
        // Any end state other than Finished or Cancelled is recorded as FAILED.
        val status = when (end) {
            is RunState.Finished -> UsbExecutionStatus.FINISHED
            is RunState.Cancelled -> UsbExecutionStatus.CANCELLED
            else -> UsbExecutionStatus.FAILED
        }
        // For the fail reason, Unknown is stored as its message and the other reasons as their
        // toString().
        val record = UsbExecutionRecordV1(
            driveId = driveId,
            driveLabel = ref.label,
            status = status,
            startedAt = startedAt.toString(),
            finishedAt = now(),
            copied = counts.copied,
            aliased = counts.aliased,
            failed = counts.failed,
            bytesWritten = counts.bytesWritten,
            copiedByCategory = counts.filesPerCategory.toMap(),
            failReason = (end as? RunState.Failed)?.reason?.let { if (it is FailReason.Unknown) it.message else it.toString() },
        )
        // Free space is read again from the current mount, falling back to the value captured at
        // the start if the drive is gone.
        val free = mountedVolumes().firstOrNull { it.volumeUuid == ref.volumeUuid }?.freeBytes ?: ref.freeBytes
        // Aliased entries share a destination, so deduplicating by destRelPath counts and sums
        // every drive file once.
        val stored = counts.stored?.distinctBy { it.destRelPath }
        historyStore.recordExecution(
            record, free, stored?.size?.toLong(),
            stored?.groupBy { it.category }?.mapValues { (_, l) -> l.sumOf { it.sizeBytes } },
        )
    }

    private class Copied(val entry: IndexEntryV1, val aliased: Boolean)

    /** Copia um arquivo, ou o aponta para um conteúdo igual já no drive; null se a cópia não verificou. */
    private fun copyOne(
        fs: DriveFs, device: Device, item: PhotoItem, byHash: Map<String, IndexEntryV1>, sizes: Set<Long>, done: Int, total: Int,
    ): Copied? {
        /**
         * A source is hashed before copying only when a stored file has the same size. If the hash
         * is known, nothing is written and the existing destination is reused.
         */
        if (item.sizeBytes in sizes) {
            val hash = openSource(item).use { sha256(it, null) }
            byHash[hash]?.let { return Copied(entryFor(item, it.destRelPath, hash), aliased = true) }
        }
        /**
         * The destination mirrors the phone's relative path inside this device's folder.
         */
        val dest = "$BACKUP_ROOT/${device.folder}/${item.srcRelPath}"
        /**
         * Writing to ".part" and renaming afterwards means an interrupted copy never leaves a file
         * at dest, which the skip check would treat as already stored.
         */
        val part = "$dest.part"
        fs.mkdirs(dest.substringBeforeLast('/'))
        val hash = try {
            // The source is hashed while it is written, so it is read only once.
            openSource(item).use { input -> fs.openOut(part).use { out -> sha256(input, out) } }
        } catch (e: SourceFailure) {
            fs.delete(part)
            throw e
        }
        emit(RunState.Verifying(item.srcRelPath.substringAfterLast('/'), done, total))
        /**
         * The written copy is read back from the drive and compared with the source hash. On a
         * mismatch the partial file is deleted and null is returned.
         */
        if (fs.openIn(part).use { sha256(it, null) } != hash) {
            fs.delete(part)
            return null
        }
        fs.rename(part, dest)
        return Copied(entryFor(item, dest, hash), aliased = false)
    }

    private fun entryFor(item: PhotoItem, destRelPath: String, sha256: String) = IndexEntryV1(
        srcRelPath = item.srcRelPath,
        destRelPath = destRelPath,
        sizeBytes = item.sizeBytes,
        sha256 = sha256,
        category = mediaTypeOf(item.srcRelPath, item.mimeType),
        mediaId = item.mediaId,
        mtimeMs = item.mtimeMs,
        storedAt = now(),
    )

    // Errors while opening and reading become SourceFailure, which keeps phone-side failures apart
    // from drive IOExceptions. FilterInputStream.read(byte[]) goes through the overridden read.
    private fun openSource(item: PhotoItem): InputStream {
        val input = try {
            opener.open(item)
        } catch (e: IOException) {
            throw SourceFailure(e)
        }
        return object : java.io.FilterInputStream(input) {
            override fun read(b: ByteArray, off: Int, len: Int): Int = try {
                super.read(b, off, len)
            } catch (e: IOException) {
                throw SourceFailure(e)
            }
        }
    }

    // Reads in 64 KiB chunks, copies to out when given, and returns 64 lowercase hex characters.
    private fun sha256(input: InputStream, out: OutputStream?): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
            out?.write(buf, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun failReason(e: Throwable, ref: VolumeRef): FailReason {
        // Looks at the whole cause chain: errno comes from the first ErrnoException, and the text
        // joins every message.
        val chain = generateSequence(e) { it.cause }.toList()
        val text = chain.mapNotNull { it.message }.joinToString(" ")
        val errno = chain.filterIsInstance<ErrnoException>().firstOrNull()?.errno
        // Order matters. For example, an ENOSPC error while the drive is no longer mounted is
        // reported as DriveDisconnected, and a SecurityException anywhere in the chain wins over
        // everything else.
        return when {
            chain.any { it is SecurityException } -> FailReason.StorageAccessRevoked
            e is DriveGone || !isMounted(ref) -> FailReason.DriveDisconnected
            errno == OsConstants.ENOSPC || "ENOSPC" in text || "No space left" in text -> FailReason.DriveFull
            errno == OsConstants.EACCES || errno == OsConstants.EROFS || errno == OsConstants.EPERM ||
                "EACCES" in text || "EROFS" in text || "Permission denied" in text || "Read-only file system" in text ->
                FailReason.WriteDenied
            else -> FailReason.Unknown(e.message ?: e.javaClass.simpleName)
        }
    }

    // ---- restore ----

    private fun runRestore(ref: VolumeRef, fs: DriveFs, entries: List<IndexEntryV1>): RunState = try {
        restoreMissing(ref, fs, entries)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        RunState.Failed(failReason(e, ref))
    }

    private fun restoreMissing(ref: VolumeRef, fs: DriveFs, entries: List<IndexEntryV1>): RunState {
        val resolver = context.contentResolver
        // The set holds the srcRelPath of every media item currently on the phone.
        val onPhone = scanner.all { emit(RunState.Scanning(it)) }.mapTo(HashSet()) { it.srcRelPath }
        // An entry is missing when its path is not on the phone but its file still exists on the
        // drive.
        val missing = entries.filter { it.srcRelPath !in onPhone && fs.exists(it.destRelPath) }
        emit(RunState.Planning(missing.size))
        val bytesTotal = missing.sumOf { it.sizeBytes }
        var bytesDone = 0L
        var copied = 0
        var failed = 0
        val perCategory = HashMap<MediaType, Long>()
        for ((i, e) in missing.withIndex()) {
            // On cancel the run returns at once; restore writes nothing to the drive, so there is
            // no index to save.
            if (synchronized(lock) { cancelRequested }) return RunState.Cancelled
            if (!isMounted(ref)) throw DriveGone()
            val name = e.srcRelPath.substringAfterLast('/')
            emit(RunState.Copying(i, missing.size, name, bytesDone, bytesTotal, false, perCategory.toMap()))
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                // The directory part of srcRelPath plus "/". A path without '/' becomes "/".
                put(MediaStore.MediaColumns.RELATIVE_PATH, e.srcRelPath.substringBeforeLast('/', "") + "/")
                // IS_PENDING hides the new item until it has been verified.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = resolver.insert(collectionFor(e.category), values)
            val ok = uri != null && try {
                // The phone copy is read back and compared with the sha256 recorded in the index.
                // IS_PENDING is cleared only when they match.
                resolver.openOutputStream(uri)!!.use { out -> fs.openIn(e.destRelPath).use { sha256(it, out) } }
                emit(RunState.Verifying(name, i + 1, missing.size))
                (resolver.openInputStream(uri)!!.use { sha256(it, null) } == e.sha256).also { same ->
                    if (same) resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                }
            } catch (x: IOException) {
                // An IOException while the drive is unmounted aborts the run; otherwise it only
                // counts this file as failed.
                if (!isMounted(ref)) throw DriveGone()
                false
            }
            bytesDone += e.sizeBytes
            if (ok) {
                copied++
                perCategory.merge(e.category, e.sizeBytes, Long::plus)
            } else {
                failed++
                uri?.let { runCatching { resolver.delete(it, null, null) } }
            }
        }
        // Restore has no aliasing, so the aliased count is always 0.
        return RunState.Finished(copied, 0, failed)
    }

    /** Coleção do MediaStore onde a categoria volta; o MIME sai da extensão do nome. */
    private fun collectionFor(category: MediaType): Uri = when (category) {
        MediaType.PHOTO -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        MediaType.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        MediaType.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // Documents and messenger media go back into the generic external Files collection.
        MediaType.DOCUMENT, MediaType.MESSENGER_MEDIA -> MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
    }
}
