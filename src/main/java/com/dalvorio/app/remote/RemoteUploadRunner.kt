package com.dalvorio.app.remote

import java.io.IOException
import java.io.InputStream
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Orquestra o upload remoto dos itens de uma fila. Os itens são tratados em
 * janelas de até [WINDOW_SIZE]; dentro de cada janela, até `concurrency` itens
 * abrem sessão e sobem em paralelo. A progressão de cada item é:
 *
 * 1. ABRIR: usa o resultado do `batchOpenUpload` da janela ou abre/retoma a
 *    sessão por item.
 * 2. SUBIR: envia os chunks restantes na sessão do Google.
 * 3. COMMIT: as confirmações da janela são agrupadas em `batchCompleteUpload`.
 * 4. CHECKPOINT: após o commit confirmado, grava o item como `STORED`.
 *
 * Se o item já tiver `uploadId` e `sessionUri` persistidos (retomada), consulta
 * o status da sessão no Google antes de alocar uma nova.
 *
 * Erros `InvalidPayload`, `TooLarge` e `DeviceRevoked` fecham o item como
 * `FAILED_PERMANENT`; `RemoteDeletedSuppressed` fecha como `SUPPRESSED`; os
 * demais viram `FAILED_TRANSIENT` até o limite de tentativas transientes. Cada
 * item persiste o próprio erro (`lastError`/`errorCode`) em vez de abortar o
 * lote inteiro.
 *
 * O cancelamento é cooperativo: o runner checa o sinal entre chunks e, ao vê-lo,
 * para preservando o checkpoint/progresso reais.
 *
 * `nowIso` é injetável; o default usa `OffsetDateTime.now()` em
 * `ISO_OFFSET_DATE_TIME`.
 */
class RemoteUploadRunner(
    private val gateway: RemoteGateway,
    private val driveUpload: DriveUploadGateway,
    private val source: RemoteSource,
    private val credential: RemoteCredential,
    private val nowIso: () -> String =
        { OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) },
    private val isAllowedSessionUri: (String) -> Boolean = RemoteUrlPolicy::isAllowedGoogleSessionUri,
    /**
     * Quantos `processOne` rodam em paralelo dentro de uma janela (mínimo 1).
     */
    private val concurrency: Int = 4,
) {
    /**
     * Processa [entries] em janelas de até [WINDOW_SIZE] itens e devolve a fila
     * final na mesma ordem de entrada. [onCheckpoint] é o gancho de durabilidade:
     * o chamador persiste cada transição de estado aqui. [onItemUpdated] recebe o
     * estado atualizado de cada item tratado. [isCancelled] é o sinal cooperativo
     * de cancelamento, checado entre chunks.
     *
     * Um item que falha vira `FAILED_TRANSIENT` ou `FAILED_PERMANENT` pelo próprio
     * `withFailure`, sem abortar a janela; os demais itens seguem normalmente.
     */
    fun run(
        entries: List<RemoteQueueEntry>,
        isCancelled: () -> Boolean = { false },
        onCheckpoint: (RemoteQueueEntry) -> Unit = {},
        onItemUpdated: (RemoteQueueEntry) -> Unit = {},
    ): List<RemoteQueueEntry> {
        val finals = ArrayList<RemoteQueueEntry>(entries.size)
        // newFixedThreadPool rejects zero or fewer threads, so concurrency is raised to at least
        // 1.
        val pool: ExecutorService = Executors.newFixedThreadPool(concurrency.coerceAtLeast(1))
        try {
            var offset = 0
            while (offset < entries.size) {
                // Example: 120 entries give the windows [0,50), [50,100) and [100,120).
                val windowEnd = (offset + WINDOW_SIZE).coerceAtMost(entries.size)
                val window = entries.subList(offset, windowEnd)
                // Windows run one after another. The next one starts only after this window's
                // workers and confirmations are done.
                finals.addAll(processWindow(window, isCancelled, onCheckpoint, onItemUpdated, pool))
                offset = windowEnd
            }
        } finally {
            // shutdown runs even if a window throws. The workers are not interrupted, and all
            // tasks have already finished inside invokeAll.
            pool.shutdown()
        }
        return finals
    }

    /**
     * Processa uma janela, até [concurrency] itens em paralelo, e devolve os itens
     * finais na mesma ordem da janela de entrada.
     *
     * Falhas de item (`IOException` de origem desaparecida, `RemoteApiException` ou
     * qualquer outra `Exception` em [processOne]) viram falha do próprio item via
     * [withFailure], sem abortar os demais itens da janela. `InterruptedException`
     * continua propagando.
     */
    private fun processWindow(
        window: List<RemoteQueueEntry>,
        isCancelled: () -> Boolean,
        onCheckpoint: (RemoteQueueEntry) -> Unit,
        onItemUpdated: (RemoteQueueEntry) -> Unit,
        pool: ExecutorService,
    ): List<RemoteQueueEntry> {
        val finals = arrayOfNulls<RemoteQueueEntry>(window.size)
        // The map is keyed by sha256, so entries with the same hash in one window share one open
        // outcome. It is fully written before invokeAll and only read by the workers.
        val preOpenedBySha = mutableMapOf<String, BatchOpenOutcome>()
        // Confirmações de commit acumuladas na janela corrente, com o índice do
        // slot para que cada item termine na posição correta de `finals`.
        val awaiting = ArrayList<AwaitingComplete>()
        // Monitor compartilhado: os callbacks chegam de dentro dos workers e são
        // serializados aqui; o mesmo monitor protege `awaiting`.
        val checkpointLock = Any()
        val synchronizedCheckpoint: (RemoteQueueEntry) -> Unit = { entry ->
            synchronized(checkpointLock) { onCheckpoint(entry) }
        }
        val synchronizedItemUpdated: (RemoteQueueEntry) -> Unit = { entry ->
            synchronized(checkpointLock) { onItemUpdated(entry) }
        }

        // Um único `batchOpenUpload` por janela para os itens que ainda precisam
        // de trabalho e não têm sessão persistida. Retomadas ficam fora do lote.
        val batchCandidates = window.filter { entry ->
            entry.needsWork() &&
                (entry.uploadId == null || entry.sessionUri == null)
        }
        // When cancelled, no batch open is made. Each task then sees the cancellation and returns
        // its entry unchanged.
        if (batchCandidates.isNotEmpty() && !isCancelled()) {
            try {
                val outcomes = gateway.batchOpenUpload(
                    credential,
                    batchCandidates.map { it.toUploadItem() },
                )
                // zip stops at the shorter list. Candidates with no outcome get no map entry,
                // receive null in processOne, and open per item.
                batchCandidates.zip(outcomes).forEach { (entry, outcome) ->
                    preOpenedBySha[entry.sha256] = outcome
                }
            } catch (_: RemoteApiException) {
                // Falha do lote inteiro: cada item cai no caminho por item.
            }
        }

        // Executa `batchCompleteUpload` para os itens acumulados e aplica a
        // confirmação por índice: uma confirmação inválida reprova só a própria
        // entrada, sem rebaixar o resto.
        fun finishAwaiting(awaiting: List<AwaitingComplete>) {
            if (awaiting.isEmpty()) return
            val outcomes = try {
                // A single call confirms every queued uploadId, in the order of awaiting.
                gateway.batchCompleteUpload(credential, awaiting.map { it.uploadId })
            } catch (error: RemoteApiException) {
                // Falha da chamada inteira: aplica `withFailure` a todos eles.
                awaiting.forEach { pending ->
                    val failed = pending.entry.copy(
                        uploadId = pending.uploadId,
                        bytesSent = pending.bytesSentAtComplete,
                    )
                    // The uploadId and bytesSent are kept on the failed entry, so a retry can
                    // resume the same upload instead of starting from nothing.
                    val checkpointed = withFailure(failed, error)
                    synchronizedCheckpoint(checkpointed)
                    synchronizedItemUpdated(checkpointed)
                    finals[pending.slot] = checkpointed
                }
                return
            }
            awaiting.forEachIndexed { index, pending ->
                // Entrada faltante ou não processada não marca STORED: fica em
                // COMPLETING com `uploadId`/`bytesSent` persistidos.
                val resultForEntry = outcomes.getOrNull(index)
                val checkpointed = when (resultForEntry) {
                    BatchCompleteOutcome.NotProcessed,
                    null -> pending.entry.copy(
                        state = "COMPLETING",
                        uploadId = pending.uploadId,
                        bytesSent = pending.bytesSentAtComplete,
                        updatedAt = nowIso(),
                    )

                    is BatchCompleteOutcome.Ok -> {
                        val item = pending.item
                        val result = resultForEntry.result
                        // Um `driveFileId` vazio ou um `verifiedSize` diferente de
                        // `item.size` não pode virar STORED: reprova esta entrada.
                        if (result.driveFileId.isBlank() ||
                            result.verifiedSize != item.size
                        ) {
                            withFailure(
                                pending.entry.copy(
                                    uploadId = pending.uploadId,
                                    bytesSent = pending.bytesSentAtComplete,
                                ),
                                RemoteApiException(
                                    RemoteFailReason.Unknown(
                                        "confirmação do servidor inválida " +
                                            "(driveFileId vazio ou tamanho divergente)",
                                    ),
                                    "invalid_complete_response",
                                ),
                            )
                        } else {
                            // STORED drops the sessionUri and sets bytesSent to the full planned
                            // size.
                            pending.entry.copy(
                                state = "STORED",
                                uploadId = pending.uploadId,
                                sessionUri = null,
                                bytesSent = item.size,
                                driveFileId = result.driveFileId,
                                lastError = null,
                                updatedAt = nowIso(),
                            )
                        }
                    }

                    // Falha isolada de confirmação: só esta entrada é reprovada.
                    is BatchCompleteOutcome.Failed -> withFailure(
                        pending.entry.copy(
                            uploadId = pending.uploadId,
                            bytesSent = pending.bytesSentAtComplete,
                        ),
                        resultForEntry.error,
                    )
                }
                synchronizedCheckpoint(checkpointed)
                synchronizedItemUpdated(checkpointed)
                finals[pending.slot] = checkpointed
            }
        }

        // Drena as confirmações acumuladas quando houver pelo menos [minSize].
        fun drainConfirmations(minSize: Int) {
            // The snapshot is taken under the lock, but finishAwaiting runs outside it. That way
            // the batch call does not block workers that are waiting to checkpoint or to enqueue.
            val ready = synchronized(checkpointLock) {
                // This return leaves drainConfirmations itself, not just the synchronized block.
                // Workers pass CONFIRMATION_FLUSH_THRESHOLD (10); the final drain passes 1 so
                // nothing is left in awaiting.
                if (awaiting.size < minSize) return
                val snapshot = awaiting.toList()
                awaiting.clear()
                snapshot
            }
            finishAwaiting(ready)
        }

        val tasks = window.indices.map { index ->
            Callable<Unit> {
                val entry = window[index]
                // Entries are skipped when cancelled or already STORED/FAILED_PERMANENT, and they
                // keep their input state.
                if (isCancelled() || !entry.needsWork()) {
                    finals[index] = entry
                    return@Callable
                }
                val outcome = try {
                    processOne(entry, isCancelled, synchronizedCheckpoint, preOpenedBySha[entry.sha256])
                } catch (error: IOException) {
                    // Origem desapareceu/ilegível: falha do item, não da janela.
                    ItemOutcome.Final(withFailure(entry, sourceVanished(entry.toUploadItem(), error)))
                } catch (error: RemoteApiException) {
                    ItemOutcome.Final(withFailure(entry, error))
                } catch (error: InterruptedException) {
                    // Interrupção da thread não é erro de item: propaga.
                    throw error
                } catch (error: Exception) {
                    // Qualquer outra falha inesperada fica restrita a este item.
                    ItemOutcome.Final(withUnexpectedFailure(entry, error))
                }
                when (outcome) {
                    is ItemOutcome.Final -> {
                        synchronizedItemUpdated(outcome.entry)
                        finals[index] = outcome.entry
                    }

                    is ItemOutcome.NeedsComplete -> {
                        val committing = outcome.entry.copy(
                            state = "COMPLETING",
                            uploadId = outcome.uploadId,
                            bytesSent = outcome.bytesSentAtComplete,
                            updatedAt = nowIso(),
                        )
                        // COMPLETING with the uploadId is persisted before the item is queued. If
                        // the batch call never happens, the stored state still carries the
                        // uploadId and bytesSent.
                        synchronizedCheckpoint(committing)
                        synchronizedItemUpdated(committing)
                        finals[index] = committing
                        // The item is added under the same monitor that drainConfirmations uses to
                        // snapshot and clear awaiting.
                        synchronized(checkpointLock) {
                            awaiting.add(
                                AwaitingComplete(
                                    slot = index,
                                    entry = committing,
                                    uploadId = outcome.uploadId,
                                    bytesSentAtComplete = outcome.bytesSentAtComplete,
                                    item = outcome.item,
                                ),
                            )
                        }
                        // Drena também durante os uploads, sem esperar todos os
                        // workers da janela terminarem.
                        drainConfirmations(CONFIRMATION_FLUSH_THRESHOLD)
                    }
                }
            }
        }
        // invokeAll returns only when every task has finished. The next drain therefore sees every
        // confirmation queued in this window.
        val futures = pool.invokeAll(tasks)
        // Com todos os workers terminados, drena o que sobrou em `awaiting`.
        drainConfirmations(1)
        // Relança o erro original da thread, não o ExecutionException embrulhado
        // por Future.get().
        futures.forEach { future ->
            try {
                future.get()
            } catch (error: ExecutionException) {
                // Only InterruptedException or non-Exception throwables can escape a task, because
                // everything else was turned into an item failure. The drain above has already
                // applied the confirmations by this point.
                throw error.cause ?: error
            }
        }
        // A slot stays null only when its task threw before writing a value. That slot falls back
        // to the unchanged input entry.
        return finals.mapIndexed { index, entry -> entry ?: window[index] }
    }

    // Only STORED and FAILED_PERMANENT end the work. FAILED_TRANSIENT, SUPPRESSED and the
    // in-progress states are processed again.
    private fun RemoteQueueEntry.needsWork(): Boolean =
        state != "STORED" && state != "FAILED_PERMANENT"

    private fun RemoteQueueEntry.toUploadItem(): RemoteUploadItem = RemoteUploadItem(
        src = src,
        dst = dst,
        sha256 = sha256,
        size = size,
        mime = mime,
        mtime = mtime,
        takenAt = takenAt,
        mediaId = mediaId,
        mediaType = mediaType,
    )

    /**
     * Resultado interno de [processOne]: fim completo ([Final]) ou uma confirmação
     * ([NeedsComplete]) ainda pendente, que pode ser atendida agrupada com o commit
     * de outros itens da mesma janela.
     */
    private sealed interface ItemOutcome {
        data class Final(val entry: RemoteQueueEntry) : ItemOutcome
        data class NeedsComplete(
            val entry: RemoteQueueEntry,
            val uploadId: String,
            val bytesSentAtComplete: Long,
            val item: RemoteUploadItem,
        ) : ItemOutcome
    }

    private fun processOne(
        entry: RemoteQueueEntry,
        isCancelled: () -> Boolean,
        onCheckpoint: (RemoteQueueEntry) -> Unit,
        preOpened: BatchOpenOutcome?,
    ): ItemOutcome {
        val item = entry.toUploadItem()
        var current = entry

        // An item that is already cancelled returns unchanged, without being moved to OPENING.
        if (isCancelled()) return ItemOutcome.Final(current)

        // Persiste OPENING antes de abrir a sessão, para que um erro de abertura
        // nunca deixe a entrada no estado anterior.
        current = entry.copy(state = "OPENING", updatedAt = nowIso())
        onCheckpoint(current)

        // Usa o resultado pré-calculado pelo `batchOpenUpload` da janela quando
        // existir; senão abre ou retoma por item.
        val opened = try {
            when (preOpened) {
                is BatchOpenOutcome.Ok -> interpretOpened(preOpened.result)
                is BatchOpenOutcome.Failed -> throw preOpened.error
                // NotProcessed, or no batch result at all (a failed batch, a resumed entry, or a
                // missing outcome), means the item opens or resumes by itself.
                BatchOpenOutcome.NotProcessed, null -> openOrResume(entry, item)
            }
        } catch (error: RemoteApiException) {
            return ItemOutcome.Final(withFailure(current, error))
        }

        val uploadId: String
        val bytesSentAtComplete: Long
        when (opened) {
            is Opened.Duplicate -> {
                // Duplicata só vira STORED com `driveFileId` não vazio.
                if (opened.driveFileId.isBlank()) {
                    // The failure is built from the input entry, not from the OPENING copy.
                    return ItemOutcome.Final(
                        withFailure(
                            entry,
                            RemoteApiException(
                                RemoteFailReason.Unknown(
                                    "confirmação de duplicata inválida (driveFileId vazio)",
                                ),
                                "invalid_duplicate_response",
                            ),
                        ),
                    )
                }
                val done = current.copy(
                    state = "STORED",
                    uploadId = opened.uploadId,
                    sessionUri = null,
                    bytesSent = entry.size,
                    driveFileId = opened.driveFileId,
                    lastError = null,
                    updatedAt = nowIso(),
                )
                onCheckpoint(done)
                return ItemOutcome.Final(done)
            }

            is Opened.DriveConfirmedPendingServerSync -> {
                uploadId = opened.uploadId
                // The file is already complete on Drive, so the commit reports the full planned
                // size.
                bytesSentAtComplete = entry.size
                current = current.copy(
                    state = "COMPLETING",
                    uploadId = opened.uploadId,
                    bytesSent = entry.size,
                    updatedAt = nowIso(),
                )
                onCheckpoint(current)
            }

            is Opened.Session -> {
                uploadId = opened.uploadId
                // Grava UPLOADING antes do primeiro chunk.
                current = current.copy(
                    state = "UPLOADING",
                    uploadId = opened.uploadId,
                    sessionUri = opened.sessionUri,
                    bytesSent = opened.bytesSent,
                    updatedAt = nowIso(),
                    chunkBytes = opened.chunkBytes,
                )
                onCheckpoint(current)
                // The return value becomes bytesSentAtComplete. It equals item.size whenever the
                // loop finishes normally.
                bytesSentAtComplete = try {
                    uploadRemaining(item, current, isCancelled) { checkpoint ->
                        current = checkpoint
                        onCheckpoint(checkpoint)
                    }
                } catch (interrupted: RemoteUploadInterrupted) {
                    // Cancellation returns the last checkpoint as it is. It does not go through
                    // withFailure, so attempts does not grow.
                    return ItemOutcome.Final(interrupted.checkpoint)
                } catch (error: RemoteApiException) {
                    return ItemOutcome.Final(withFailure(current, error))
                } catch (error: IOException) {
                    // A origem pode desaparecer/ficar ilegível no meio do upload:
                    // vira erro classificado + lastError.
                    return ItemOutcome.Final(withFailure(current, sourceVanished(item, error)))
                }
            }
        }

        // Cancelado entre o upload e o commit: devolve o checkpoint atual sem
        // confirmar.
        if (isCancelled()) return ItemOutcome.Final(current)

        // O commit fica com `processWindow`, que agrupa as confirmações da janela
        // num `batchCompleteUpload`.
        return ItemOutcome.NeedsComplete(
            entry = current,
            uploadId = uploadId,
            bytesSentAtComplete = bytesSentAtComplete,
            item = item,
        )
    }

    // Confirmação de commit acumulada numa janela até ser drenada via
    // `batchCompleteUpload`. `bytesSentAtComplete`/`item` são um snapshot do
    // estado no momento em que o upload terminou.
    private data class AwaitingComplete(
        val slot: Int,
        val entry: RemoteQueueEntry,
        val uploadId: String,
        val bytesSentAtComplete: Long,
        val item: RemoteUploadItem,
    )

    /** Resultado da abertura para transferir (vide [interpretOpened]/[openOrResume]). */
    private sealed interface Opened {
        data class Duplicate(
            val uploadId: String,
            val driveFileId: String,
        ) : Opened

        data class Session(
            val uploadId: String,
            val sessionUri: String,
            val chunkBytes: Int,
            val bytesSent: Long,
        ) : Opened

        /**
         * Recuperação enxergou um arquivo completo no Drive, mas não recebeu
         * confirmação do servidor. É aceito como `COMPLETING`; o caminho de commit
         * continua responsável pelo fechamento local.
         */
        data class DriveConfirmedPendingServerSync(val uploadId: String) : Opened
    }

    private fun interpretOpened(result: OpenUploadResult): Opened = when (result) {
        is OpenUploadResult.Duplicate -> Opened.Duplicate(result.uploadId, result.driveFileId)
        is OpenUploadResult.Ready -> {
            requireAllowedSessionUri(result.sessionUri)
            // A freshly opened session has received nothing yet, so bytesSent starts at 0.
            Opened.Session(
                result.uploadId,
                result.sessionUri,
                RemoteUploadRunnerDefaults.normalizeChunkBytes(result.chunkBytes),
                bytesSent = 0L,
            )
        }
    }

    /**
     * Abre (ou retoma) a sessão do item. Nunca reusa uma sessão persistida sem
     * antes consultar o progresso real no Google: o arquivo pode estar parcial ou
     * já completo sem o servidor ter confirmado o commit.
     */
    private fun openOrResume(entry: RemoteQueueEntry, item: RemoteUploadItem): Opened {
        val existingUploadId = entry.uploadId
        val existingSessionUri = entry.sessionUri
        if (existingUploadId != null && existingSessionUri != null) {
            requireAllowedSessionUri(existingSessionUri)
            // Entrada sem `chunkBytes` usa o tamanho padrão de 8 MiB.
            val chunkBytes = entry.chunkBytes?.let(RemoteUploadRunnerDefaults::normalizeChunkBytes)
                ?: RemoteUploadRunnerDefaults.DEFAULT
            return when (val status = driveUpload.queryStatus(existingSessionUri, item.size)) {
                is DriveChunkResult.Complete ->
                    Opened.DriveConfirmedPendingServerSync(existingUploadId)
                is DriveChunkResult.Incomplete -> Opened.Session(
                    uploadId = existingUploadId,
                    sessionUri = existingSessionUri,
                    chunkBytes = chunkBytes,
                    // `receivedUpToInclusive` é um último byte inclusivo; o próximo
                    // byte ausente é exclusivo, que é o formato usado por `bytesSent`.
                    bytesSent = status.receivedUpToInclusive + 1,
                )
                DriveChunkResult.NotStarted -> Opened.Session(
                    uploadId = existingUploadId,
                    sessionUri = existingSessionUri,
                    chunkBytes = chunkBytes,
                    bytesSent = 0L,
                )
                // A refreshed session carries no progress, so it starts again at byte 0.
                DriveChunkResult.SessionExpired -> {
                    // A renovação mantém o uploadId e troca só a URI da sessão.
                    val recovered = gateway.refreshSession(credential, existingUploadId)
                    requireAllowedSessionUri(recovered.sessionUri)
                    Opened.Session(
                        uploadId = recovered.uploadId,
                        sessionUri = recovered.sessionUri,
                        chunkBytes = RemoteUploadRunnerDefaults.normalizeChunkBytes(recovered.chunkBytes),
                        bytesSent = 0L,
                    )
                }
            }
        }

        return interpretOpened(gateway.openUpload(credential, item))
    }

    /**
     * A URI da sessão vem de resposta da API; exige a allowlist oficial antes de
     * usá-la, inclusive em retomada e em troca de sessão expirada.
     */
    private fun requireAllowedSessionUri(sessionUri: String) {
        // The check runs on every sessionUri before it is used: fresh, resumed and refreshed
        // alike.
        if (!isAllowedSessionUri(sessionUri)) {
            throw RemoteApiException(
                RemoteFailReason.InvalidPayload,
                "sessionUri fora da allowlist oficial do Google: host não permitido",
            )
        }
    }

    /** Interrompe o upload preservando [checkpoint] quando cancelado. */
    private fun ensureRunning(isCancelled: () -> Boolean, checkpoint: RemoteQueueEntry) {
        // The exception carries the last persisted checkpoint, which processOne returns as the
        // item's result.
        if (isCancelled()) throw RemoteUploadInterrupted(checkpoint)
    }

    // This returns the updated copy and has already passed it to onCheckpoint.
    private fun persist(
        entry: RemoteQueueEntry,
        sessionUri: String,
        chunkBytes: Int,
        bytesSent: Long,
        uploadId: String,
        onCheckpoint: (RemoteQueueEntry) -> Unit,
        state: RemoteItemState = RemoteItemState.UPLOADING,
    ): RemoteQueueEntry = entry.copy(
        state = state.name,
        uploadId = uploadId,
        sessionUri = sessionUri,
        chunkBytes = chunkBytes,
        bytesSent = bytesSent,
        updatedAt = nowIso(),
    ).also(onCheckpoint)

    /**
     * Envia os bytes restantes da sessão e devolve o total enviado. Uma sessão
     * expirada é renovada via `refreshSession`, conservando o uploadId, até
     * [MAX_SESSION_RESTARTS] vezes; a allowlist re-valida a URI recebida.
     */
    private fun uploadRemaining(
        item: RemoteUploadItem,
        initial: RemoteQueueEntry,
        isCancelled: () -> Boolean,
        onCheckpoint: (RemoteQueueEntry) -> Unit,
    ): Long {
        val uploadId = requireNotNull(initial.uploadId)
        var sessionUri = requireNotNull(initial.sessionUri)
        // With no chunkBytes persisted, this falls back to 8 MiB (8388608 bytes).
        var chunkBytes = initial.chunkBytes ?: RemoteUploadRunnerDefaults.DEFAULT
        var bytesSent = initial.bytesSent
        var current = initial
        var sessionRestarts = 0

        while (true) {
            try {
                // The source is reopened on every pass of the outer loop so that skipFully can
                // place the stream at the current bytesSent, including after a session restart.
                source.open(item).use { input ->
                    skipFully(input, bytesSent)
                    while (bytesSent < item.size) {
                        ensureRunning(isCancelled, current)
                        // wanted is at most chunkBytes, so the toInt() cannot overflow. Example:
                        // size = 20971520 and bytesSent = 16777216 give a last chunk of 4194304
                        // bytes.
                        val wanted = minOf(chunkBytes.toLong(), item.size - bytesSent).toInt()
                        var chunk = readFully(input, wanted)
                        // A short read means the file is now smaller than planned. InvalidPayload
                        // makes the item FAILED_PERMANENT.
                        if (chunk.size < wanted) {
                            throw RemoteApiException(
                                RemoteFailReason.InvalidPayload,
                                "origem tem menos bytes que o tamanho declarado no planejamento (mudou desde então)",
                            )
                        }
                        var chunkCommitted = false
                        var chunkAttemptsLeft = MAX_ATTEMPTS_PER_CHUNK
                        while (!chunkCommitted) {
                            ensureRunning(isCancelled, current)
                            if (chunkAttemptsLeft <= 0) {
                                // The limit is checked before each send. After three attempts
                                // without a full ACK, the chunk fails as DriveUnavailable, which
                                // is transient.
                                throw RemoteApiException(
                                    RemoteFailReason.DriveUnavailable,
                                    "chunk não confirmado após $MAX_ATTEMPTS_PER_CHUNK tentativas",
                                )
                            }
                            chunkAttemptsLeft -= 1
                            when (
                                val result = driveUpload.uploadChunk(
                                    sessionUri = sessionUri,
                                    chunk = chunk,
                                    chunkStart = bytesSent,
                                    totalSize = item.size,
                                )
                            ) {
                                // NotStarted resends the same chunk at the same offset and uses up
                                // one attempt.
                                DriveChunkResult.NotStarted -> Unit
                                is DriveChunkResult.Complete -> {
                                    bytesSent = item.size
                                    chunkCommitted = true
                                }
                                is DriveChunkResult.Incomplete -> {
                                    // O recebido conta só até o último byte deste
                                    // chunk; um ACK parcial reenvia apenas o restante.
                                    val chunkLast = bytesSent + chunk.size - 1
                                    // The server's value is capped at this chunk's last byte, so
                                    // bytesSent never passes the bytes actually sent. Example:
                                    // bytesSent = 8388608 and a chunk of 8388608 bytes give
                                    // chunkLast = 16777215.
                                    val safeReceived = minOf(result.receivedUpToInclusive, chunkLast)
                                    if (safeReceived >= chunkLast) {
                                        bytesSent = safeReceived + 1
                                        chunkCommitted = true
                                        current = persist(
                                            current,
                                            sessionUri,
                                            chunkBytes,
                                            bytesSent,
                                            uploadId,
                                            onCheckpoint,
                                        )
                                    } else {
                                        // A partial ACK trims the chunk to the bytes the server
                                        // has not received. Example: bytesSent = 0, an 8 MiB chunk
                                        // (8388608 bytes) and receivedUpToInclusive = 3145727 give
                                        // skip = 3145728, a new chunk of 5242880 bytes and
                                        // bytesSent = 3145728.
                                        val skip = (safeReceived + 1 - bytesSent).toInt()
                                        chunk = chunk.copyOfRange(skip.coerceAtLeast(0), chunk.size)
                                        bytesSent = safeReceived + 1
                                        current = persist(
                                            current,
                                            sessionUri,
                                            chunkBytes,
                                            bytesSent,
                                            uploadId,
                                            onCheckpoint,
                                        )
                                        // A partial ACK that made progress starts the attempt
                                        // budget again. Only attempts without progress count
                                        // toward MAX_ATTEMPTS_PER_CHUNK.
                                        if (skip > 0) chunkAttemptsLeft = MAX_ATTEMPTS_PER_CHUNK
                                    }
                                }
                                DriveChunkResult.SessionExpired -> throw SessionExpiredRestart()
                            }
                        }
                    }
                }
                // After the last byte the state becomes COMPLETING with the sessionUri still kept,
                // so a later resume can ask the session for its status.
                current = persist(
                    current,
                    sessionUri,
                    chunkBytes,
                    bytesSent,
                    uploadId,
                    onCheckpoint,
                    state = RemoteItemState.COMPLETING,
                )
                return bytesSent
            } catch (_: SessionExpiredRestart) {
                sessionRestarts += 1
                // Three renewals are allowed per call. The fourth expiry fails the item as
                // DriveUnavailable.
                if (sessionRestarts > MAX_SESSION_RESTARTS) {
                    throw RemoteApiException(
                        RemoteFailReason.DriveUnavailable,
                        "sessão expirou repetidamente ($sessionRestarts vezes) sem conseguir progresso",
                    )
                }
                val recovered = gateway.refreshSession(credential, uploadId)
                requireAllowedSessionUri(recovered.sessionUri)
                sessionUri = recovered.sessionUri
                chunkBytes = RemoteUploadRunnerDefaults.normalizeChunkBytes(recovered.chunkBytes)
                // The renewed session starts at byte 0. The outer loop then reopens the source and
                // skips nothing, so the whole file is sent again.
                bytesSent = 0L
                current = persist(current, sessionUri, chunkBytes, bytesSent, uploadId, onCheckpoint)
            }
        }
    }

    /** Converte uma falha inesperada em falha classificada do próprio item. */
    private fun withUnexpectedFailure(entry: RemoteQueueEntry, error: Exception): RemoteQueueEntry {
        val reason = RemoteFailReason.Unknown(error.javaClass.simpleName)
        return withFailure(
            entry,
            RemoteApiException(
                reason,
                "falha inesperada neste item: ${error.javaClass.simpleName}: ${error.message}",
            ),
        )
    }

    // InvalidPayload makes a missing or unreadable source a permanent failure.
    private fun sourceVanished(item: RemoteUploadItem, error: IOException): RemoteApiException =
        RemoteApiException(
            RemoteFailReason.InvalidPayload,
            "origem desapareceu ou ficou ilegível antes do envio: ${item.src} " +
                "(${error.message ?: error.javaClass.simpleName})",
        )

    // Após MAX_TRANSIENT_ATTEMPTS falhas transientes, o item desiste em
    // FAILED_PERMANENT em vez de ficar preso em retentativa infinita. Erros
    // permanentes fecham na hora.
    private fun withFailure(entry: RemoteQueueEntry, error: RemoteApiException): RemoteQueueEntry {
        // SUPPRESSED is returned before the attempt count is raised, so suppression never uses up
        // transient attempts.
        if (error.reason is RemoteFailReason.RemoteDeletedSuppressed) {
            return entry.copy(
                state = "SUPPRESSED",
                lastError = error.message,
                errorCode = coarseReasonCode(error.reason),
                updatedAt = nowIso(),
            )
        }
        val permanent =
            error.reason is RemoteFailReason.InvalidPayload ||
            error.reason is RemoteFailReason.TooLarge ||
            error.reason is RemoteFailReason.DeviceRevoked
        // Permanent errors also raise attempts, although they close the item either way.
        val attempts = entry.attempts + 1
        // Example: an entry with attempts = 7 and a transient error reaches 8 =
        // MAX_TRANSIENT_ATTEMPTS and becomes FAILED_PERMANENT.
        val state = if (permanent || attempts >= MAX_TRANSIENT_ATTEMPTS) {
            RemoteItemState.FAILED_PERMANENT
        } else {
            RemoteItemState.FAILED_TRANSIENT
        }
        // The "desistiu" prefix is added only when the transient limit closed the item, not for
        // errors that are permanent by type.
        val message = if (!permanent && attempts >= MAX_TRANSIENT_ATTEMPTS) {
            "desistiu após $attempts tentativas transientes: ${error.message}"
        } else {
            error.message
        }
        return entry.copy(
            state = state.name,
            lastError = message,
            errorCode = coarseReasonCode(error.reason),
            updatedAt = nowIso(),
            attempts = attempts,
        )
    }

    // skip() may return 0 before EOF, so a one-byte read() checks for more data. At EOF the loop
    // stops without an error; a source that is too short is caught later by the readFully size
    // check.
    private fun skipFully(input: InputStream, bytes: Long) {
        var remaining = bytes
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped > 0) {
                remaining -= skipped
            } else if (input.read() >= 0) {
                remaining -= 1
            } else {
                break
            }
        }
    }

    private fun readFully(input: InputStream, size: Int): ByteArray {
        val output = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val read = input.read(output, offset, size - offset)
            // At EOF this returns only the bytes read. Callers compare the size with what they
            // asked for.
            if (read < 0) return output.copyOf(offset)
            offset += read
        }
        return output
    }

    companion object {
        /**
         * This counts sends of one chunk without progress, not the whole file.
         */
        private const val MAX_ATTEMPTS_PER_CHUNK = 3
        private const val MAX_SESSION_RESTARTS = 3
        private const val MAX_TRANSIENT_ATTEMPTS = 8
    }
}

/**
 * Quantos itens da fila formam uma janela; os commits de uma janela acumulam
 * antes de um `batchCompleteUpload`.
 */
private const val WINDOW_SIZE = 50

/**
 * Número de confirmações acumuladas que dispara um `batchCompleteUpload` antes de
 * a janela terminar.
 */
private const val CONFIRMATION_FLUSH_THRESHOLD = 10
