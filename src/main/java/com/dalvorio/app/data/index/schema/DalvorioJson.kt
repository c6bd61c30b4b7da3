package com.dalvorio.app.data.index.schema

import kotlinx.serialization.json.Json

/** JSON dos arquivos de controle no Drive (config, índice, marca). */
val dalvorioJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** JSON do journal: um registro por linha, nunca com quebra de linha dentro. */
val dalvorioJsonLines: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
    prettyPrint = false
}
