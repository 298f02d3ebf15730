package ru.talterix.parts

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.datamatrix.DataMatrixWriter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.talterix.parts.data.AppLog

/** Работы приложения, как их делает человек: MainActivity под Robolectric против заглушки сервера. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [OpenedCamera::class], qualifiers = "w411dp-h891dp")
class AppTest {
    @get:Rule(order = 0) val env = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun type(label: String, text: String) {
        rule.onNodeWithText(label).performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun login(login: String = "sklad", secret: String = "sklad123") {
        type("Адрес сервера", env.server.url + "/") // лишний «/» настройки срезают
        type("Логин", login)
        type("Пароль или PIN", secret)
        click("Войти")
        waitFor("Каталог обновлён: 6 позиций")
    }

    @Test fun startShowsLogin() {
        rule.onNodeWithText("Склад — вход").assertExists()
        rule.onNodeWithText("Адрес сервера").assert(hasText("https://warehouse.example"))
    }

    @Test fun logsInWithPasswordThenPin() {
        login()
        rule.onNodeWithText("онлайн").assertExists()
        click("Выход")
        waitFor("Войти")
        rule.onNodeWithText("Логин").assert(hasText("sklad"))
        type("Логин", "ivanov")
        type("Пароль или PIN", "5678")
        click("Войти")
        waitFor("ваша роль — инженер") // инженер приход не оформляет
        rule.onNodeWithText("Принять").assertDoesNotExist()
    }

    @Test fun receivesKnownAndNewCode() {
        login()
        type("Код или этикетка", "4600000000017")
        click("Опознать")
        waitFor("Стабилизатор LM317T")
        type("Количество", "5")
        click("Принять")
        waitFor("Принято: Стабилизатор LM317T — остаток 30 шт")

        type("Код или этикетка", "NEW-RELAY-1")
        click("Опознать")
        waitFor("Новая позиция")
        type("Наименование", "Реле РЭС-55")
        type("Количество", "2")
        click("Принять")
        waitFor("Заведено и принято: Реле РЭС-55 — остаток 2 шт")
    }

    @Test fun writesOffAndForcesShortage() {
        login()
        click("Списание")
        type("Код, партномер или название", "NE555P")
        click("Найти")
        waitFor("Таймер NE555")
        type("Количество", "5")
        click("Списать")
        waitFor("Списано: Таймер NE555 — остаток 35 шт")

        type("Код, партномер или название", "NE555P")
        click("Найти")
        waitFor("Таймер NE555")
        type("Количество", "50")
        click("Списать")
        waitFor("Не хватает: на складе 35, списывается 50 шт")
        click("Списать в минус")
        waitFor("Списано: Таймер NE555 — остаток -15 шт")
    }

    @Test fun searchOpensPickedPartForWriteOff() {
        login()
        click("Поиск")
        type("Наименование, партномер, производитель", "bc847")
        click("Искать")
        waitFor("Транзистор BC847 (Nexperia)")
        click("Транзистор BC847 (Nexperia)")
        waitFor("Списать")
        rule.onNodeWithText("Транзистор BC847 (Nexperia)").assertExists()
    }

    @Test fun queueSendsRetriesAndDiscards() {
        login()
        click("Списание")
        type("Код, партномер или название", "NE555P")
        click("Найти")
        waitFor("Таймер NE555")
        type("Количество", "100")
        click("Списать")
        waitFor("Не хватает") // отклонено сервером: в очереди «не получилось»

        env.point(DEAD_URL)
        type("Количество", "1")
        click("Списать")
        waitFor("Нет связи — списание в очереди")
        waitFor("оффлайн")

        env.point(env.server.url)
        rule.onNodeWithText("Очередь", substring = true).performClick()
        waitFor("Ждут отправки: 1, не получилось: 1")
        click("Отправить")
        waitFor("Отправлено операций: 1")
        waitFor("Ждут отправки: 0, не получилось: 1")
        waitFor("онлайн")
        click("Повторить")
        waitFor("Ждут отправки: 1, не получилось: 0")
        click("Синхр.")
        waitFor("Ждут отправки: 0, не получилось: 1")
        click("Убрать")
        waitFor("Ждут отправки: 0, не получилось: 0")
    }

    @Test fun logScreenFiltersSharesAndClears() {
        click("Журнал")
        waitFor("← Назад")
        click("Только ОШ/ПРЕД")
        val problems = AppLog.entries.value.count { it.level == AppLog.Level.W || it.level == AppLog.Level.E }
        waitFor("Записей: $problems")

        click("Поделиться")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertEquals("content://ru.talterix.parts.files/share/sklad-log.txt", uri.toString())

        click("Очистить")
        click("Только ОШ/ПРЕД")
        waitFor("Записей: 1")
        click("← Назад")
        waitFor("Войти")
    }

    @Test fun harmlessMistakesAreExplained() {
        click("Войти")
        waitFor("Заполните логин и пароль")
        login()
        click("Принять")
        waitFor("Нужен код")
        type("Код или этикетка", "4600000000017")
        type("Количество", "0")
        click("Принять")
        waitFor("Количество должно быть больше нуля")
    }

    @Test fun scannerReadsLabelIntoReceive() {
        shadowOf(env.app).grantPermissions(Manifest.permission.CAMERA)
        login()
        click("Сканировать")
        waitFor("Сканирование для прихода")
        rule.waitUntil(5_000) { OpenedCamera.last != null }

        // Кадр NV21 640×480: DataMatrix с этикеткой ECIA на белом поле.
        val label = "[)>\u001E06\u001D1PLM317T\u001DQ100\u001E\u0004"
        val code = DataMatrixWriter().encode(label, BarcodeFormat.DATA_MATRIX, 200, 200)
        val frame = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) -1 else -128 }
        for (y in 0 until code.height) for (x in 0 until code.width) {
            if (code[x, y]) frame[(y + 140) * 640 + x + 220] = 0
        }
        rule.runOnUiThread { shadowOf(OpenedCamera.last).invokePreviewCallback(frame) }

        waitFor("Стабилизатор LM317T")
        rule.onNodeWithText("Количество").assert(hasText("100"))
        rule.onNodeWithText("Код или этикетка").assert(hasText("1PLM317T", substring = true))
    }
}
