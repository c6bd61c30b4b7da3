package com.dalvorio.app.data.index

import com.dalvorio.app.core.util.FsNames
import com.dalvorio.app.data.drive.DriveFs
import com.dalvorio.app.data.index.schema.JournalLine
import com.dalvorio.app.data.index.schema.dalvorioJsonLines
import java.io.FileNotFoundException
import kotlinx.serialization.SerializationException

private const val CONTROL_DIR = "BACK YOU AAPP/.dalvorio"

/**
 * Journal append-only em `.dalvorio/` no Drive.
 * Cada linha é escrita em **um único write** (`openAppend`), então uma queda deixa
 * no máximo uma linha truncada no fim. O leitor tolera UMA linha final inválida.
 */
object JournalStore {
    /**
     * Path relativo a raiz do Drive para o journal do device.
     * Valida que [deviceId] é um segmento seguro antes de interpolar.
     */
    fun relPath(deviceId: String): String {
        require(FsNames.isValidFolderNameSegment(deviceId)) { "deviceId inválido: \"$deviceId\"" }
        return "$CONTROL_DIR/journal-$deviceId.jsonl"
    }

    /** Append de uma linha ao journal do device. */
    @Throws(FileNotFoundException::class)
    fun append(
        fs: DriveFs,
        deviceId: String,
        line: JournalLine,
    ) {
        fs.mkdirs(CONTROL_DIR)
        val path = relPath(deviceId)
        // Each record ends in "\n", which separates it from the next append.
        val text = dalvorioJsonLines.encodeToString(JournalLine.serializer(), line) + "\n"
        // Único write por linha: uma interrupção deixa no pior caso a linha corrente truncada, tolerada na leitura.
        fs.openAppend(path).use { out -> out.write(text.toByteArray(Charsets.UTF_8)) }
    }

    /** Lê todas as linhas, tolerando UM registro truncado no final (queda no meio da escrita). */
    fun readAll(
        fs: DriveFs,
        deviceId: String,
    ): List<JournalLine> {
        val path = relPath(deviceId)
        // A journal that was never written reads as an empty list, not as an error.
        if (!fs.exists(path)) return emptyList()
        // UTF-8 explícito: coerente com toByteArray do append.
        val text = fs.openIn(path).use { String(it.readBytes(), Charsets.UTF_8) }
        // Blank lines are dropped, so the trailing "\n" of each append adds no empty entry. For
        // "a\nb\n", lines is [a, b] and b is the last.
        val lines = text.lineSequence().filter { it.isNotBlank() }.toList()
        val out = ArrayList<JournalLine>(lines.size)
        for ((index, line) in lines.withIndex()) {
            val lineNumber = index + 1
            val last = index == lines.lastIndex
            try {
                out += dalvorioJsonLines.decodeFromString(JournalLine.serializer(), line)
            } catch (e: SerializationException) {
                // Only the last non-blank line may fail to decode. A bad line before it throws,
                // and the caller gets no partial list.
                if (!last) {
                    // Corrupção no MEIO: não é a linha truncada esperada (write único
                    // do append só afeta o fim) — ignorar silenciosamente mascararia perda real.
                    throw IllegalStateException(
                        "Journal corrompido no meio (linha $lineNumber de ${lines.size}), não é uma linha final truncada.",
                        e,
                    )
                }
                // Queda no meio da escrita: uma linha truncada SÓ pode estar no fim — tolerar.
                break
            }
        }
        return out
    }

    /**
     * Deleting a journal that does not exist does nothing.
     */
    fun delete(fs: DriveFs, deviceId: String) {
        val path = relPath(deviceId)
        if (fs.exists(path)) fs.delete(path)
    }
}
