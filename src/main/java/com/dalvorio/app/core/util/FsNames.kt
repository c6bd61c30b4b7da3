package com.dalvorio.app.core.util

/** Regras de nomes de pasta seguros em FAT/exFAT/NTFS. */
object FsNames {
    private const val FORBIDDEN = "/\\:*?\"<>|"

    /** Um único segmento: não vazio, sem separadores nem caracteres proibidos, sem "."/"..", sem espaço ou ponto no fim. */
    fun isValidFolderNameSegment(s: String): Boolean =
        s.isNotBlank() && s.length <= 255 && s != "." && s != ".." &&
            s == s.trimStart() && !s.endsWith(' ') && !s.endsWith('.') &&
            s.none { it in FORBIDDEN || it.code < 0x20 }
}
