package com.dalvorio.app.core.util

import com.dalvorio.app.data.drive.DriveFs

/**
 * JSON no Drive sem meia escrita: grava em `<relPath>.tmp` e renomeia por cima do arquivo.
 * A leitura só devolve texto que [accept] aceita; se o arquivo principal falta ou não vale,
 * tenta o `.tmp` (queda entre a escrita completa e a troca de nome).
 */
object AtomicJson {
    fun read(fs: DriveFs, relPath: String, accept: (String) -> Boolean): String? {
        for (path in listOf(relPath, tmpPath(relPath))) {
            if (!fs.exists(path)) continue
            val text = runCatching { fs.openIn(path).use { String(it.readBytes(), Charsets.UTF_8) } }.getOrNull()
            if (text != null && accept(text)) return text
        }
        return null
    }

    fun write(fs: DriveFs, relPath: String, json: String) {
        val tmp = tmpPath(relPath)
        fs.openOut(tmp).use { it.write(json.toByteArray(Charsets.UTF_8)) }
        fs.rename(tmp, relPath)
    }

    private fun tmpPath(relPath: String) = "$relPath.tmp"
}
