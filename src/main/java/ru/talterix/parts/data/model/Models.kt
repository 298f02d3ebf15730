package ru.talterix.parts.data.model

/** Фатальные коды сервера. */
val FATAL_CODES: Set<String> = setOf(
    "auth", "no_op_id", "bad_qty", "no_part", "archived", "ambiguous",
    "forbidden_move", "forbidden_catalog", "insufficient", "insufficient_forbidden",
    "http_400", "http_401", "http_403", "http_404", "http_409", "http_422",
)
