/*
 * The two kinds of PendingOp, stored by name through Converters.
 */
package ru.talterix.parts.data.db

enum class OpKind { RECEIVE, ISSUE }
