package com.dalvorio.app.data.drive

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Acesso a arquivos do Drive por caminhos relativos à raiz dele. */
interface DriveFs {
    fun exists(relPath: String): Boolean
    fun mkdirs(relPath: String)
    fun openIn(relPath: String): InputStream
    /** Cria ou trunca. */
    fun openOut(relPath: String): OutputStream
    fun openAppend(relPath: String): OutputStream
    /** Substitui [toRelPath] se existir. */
    fun rename(fromRelPath: String, toRelPath: String)
    fun delete(relPath: String): Boolean
    /** Nomes dentro da pasta (vazio se não existir). */
    fun list(relDir: String): List<String>
    fun length(relPath: String): Long
}

/** [DriveFs] sobre a pasta raiz de um volume montado. */
class FileDriveFs(val root: File) : DriveFs {
    private fun file(relPath: String) = File(root, relPath)

    override fun exists(relPath: String) = file(relPath).exists()

    override fun mkdirs(relPath: String) {
        file(relPath).mkdirs()
    }

    override fun openIn(relPath: String): InputStream = file(relPath).inputStream()

    override fun openOut(relPath: String): OutputStream = SyncingOutputStream(file(relPath), append = false)

    override fun openAppend(relPath: String): OutputStream = SyncingOutputStream(file(relPath), append = true)

    override fun rename(fromRelPath: String, toRelPath: String) {
        val from = file(fromRelPath).toPath()
        val to = file(toRelPath).toPath()
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    override fun delete(relPath: String) = file(relPath).delete()

    override fun list(relDir: String): List<String> = file(relDir).list()?.sorted() ?: emptyList()

    override fun length(relPath: String) = file(relPath).length()

    /** Ao fechar, força os bytes para o dispositivo (um pendrive pode sair a qualquer momento). */
    private class SyncingOutputStream(file: File, append: Boolean) : FileOutputStream(file, append) {
        override fun close() {
            try {
                flush()
                fd.sync()
            } finally {
                super.close()
            }
        }
    }
}
