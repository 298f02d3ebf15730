package ru.talterix.parts.data

/**
 * Разбор этикетки катушки или пакета по ANSI MH10.8.2 / ECIA: поля разделены GS (0x1D) или
 * RS (0x1E), в начале может стоять заголовок «[)>» RS «06». Поле «1P…» — партномер
 * производителя, «Q…» — количество. Код из одного такого поля («1PLM317T», «Q100») тоже
 * читается; у любого другого кода нет ни того, ни другого.
 */
object LabelParser {
    data class Parsed(val mpn: String?, val qty: Double?)

    fun parse(code: String): Parsed {
        val fields = code.removePrefix("[)>").split('\u001D', '\u001E')
        return Parsed(
            mpn = fields.firstOrNull { it.startsWith("1P") }?.drop(2)?.ifBlank { null },
            qty = fields.firstOrNull { it.startsWith("Q") }?.drop(1)?.toDoubleOrNull(),
        )
    }

    /** Число без лишнего «.0»: 5.0 -> «5», 1.5 -> «1.5». */
    fun trimNum(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
}
