/*
 * States of a PendingOp; PendingOpDao matches these names as SQL string literals.
 */
package ru.talterix.parts.data.db

enum class OpStatus { PENDING, SENT, FAILED }
