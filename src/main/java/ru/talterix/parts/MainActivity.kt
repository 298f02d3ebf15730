/*
 * Hosts the whole UI in one activity: onCreate sets Compose content inside PartsTheme, and Root
 * picks what to draw from view-model state plus two local flags. Root checks the log flag, then
 * authorization, then a pending scan target, and returns early after each, so only one full-screen
 * view is drawn at a time. Otherwise it shows a scaffold with the online status, sync and logout
 * in the top bar and four tabs in the bottom bar. A scanned code is handed back to the view model
 * through the tab that opened the scanner.
 */
package ru.talterix.parts

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.talterix.parts.data.db.PendingOp
import ru.talterix.parts.ui.IssueScreen
import ru.talterix.parts.ui.LogScreen
import ru.talterix.parts.ui.LoginScreen
import ru.talterix.parts.ui.MainViewModel
import ru.talterix.parts.ui.QueueScreen
import ru.talterix.parts.ui.ReceiveScreen
import ru.talterix.parts.ui.ScanScreen
import ru.talterix.parts.ui.SearchScreen
import ru.talterix.parts.ui.Tab

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PartsTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    Root()
                }
            }
        }
    }
}

/** Корневой Compose-UI. Навигация: вход -> 4 вкладки + полноэкранный сканер. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Root() {
    // The cast only works if the manifest names PartsApp as the application class; any other class
    // makes it throw ClassCastException.
    val app = LocalContext.current.applicationContext as PartsApp
    // viewModel returns the same MainViewModel for this activity across recompositions, so the
    // factory runs only when one is first created.
    val vm: MainViewModel = viewModel(factory = MainViewModel.Factory(app))
    val state by vm.state.collectAsState()
    // These flows are collected with initial values, so the first frame shows 0 and an empty list
    // until they emit.
    val pendingCount by vm.pendingCount.collectAsState(initial = 0)
    val queue by vm.queue.collectAsState(initial = emptyList<PendingOp>())
    // scanFor holds the tab that opened the scanner, and null means no scanner. Plain remember
    // keeps it only while Root stays in composition, so it is lost when the activity is recreated.
    var scanFor by remember { mutableStateOf<Tab?>(null) }
    var showLog by remember { mutableStateOf(false) }

    // The log view takes precedence even over login, so it can be reached before the user signs
    // in.
    if (showLog) { LogScreen { showLog = false }; return }

    if (!state.settings.isAuthorized) {
        LoginScreen(vm, state) { showLog = true }
        return
    }
    // A local copy is needed because a delegated var cannot be smart-cast; it also fixes which tab
    // the onDetected lambda acts on.
    val scanTab = scanFor
    if (scanTab != null) {
        val title = if (scanTab == Tab.RECEIVE) "Сканирование для прихода" else "Сканирование для списания"
        // onDetected clears scanFor first so the next recomposition returns to the tabs. A receive
        // scan sets the code and resolves it, and an issue scan sets the query and runs the
        // search.
        ScanScreen(
            title = title,
            onDetected = { code ->
                scanFor = null
                if (scanTab == Tab.RECEIVE) { vm.setInCode(code); vm.resolveIn() }
                else { vm.setOutQuery(code); vm.findOut() }
            },
            onClose = { scanFor = null },
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Example Parts", style = MaterialTheme.typography.titleMedium)
                        Text(if (state.online) "онлайн" else "оффлайн", style = MaterialTheme.typography.labelSmall)
                    }
                },
                actions = {
                    TextButton(onClick = { vm.syncNow() }) { Text("Синхр.") }
                    TextButton(onClick = { vm.logout() }) { Text("Выход") }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // The queue label carries the pending count, so 3 gives "Очередь ·3" and 0 gives
                // the plain label.
                val items = listOf(
                    Tab.RECEIVE to "Приход", Tab.ISSUE to "Списание",
                    Tab.SEARCH to "Поиск", Tab.QUEUE to if (pendingCount > 0) "Очередь ·$pendingCount" else "Очередь",
                )
                items.forEach { (t, label) ->
                    NavigationBarItem(
                        selected = state.tab == t,
                        onClick = { vm.goto(t) },
                        icon = {}, label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            when (state.tab) {
                // The receive and issue screens get a callback that sets scanFor, which swaps Root
                // to the scanner on its next recomposition.
                Tab.RECEIVE -> ReceiveScreen(vm, state) { scanFor = Tab.RECEIVE }
                Tab.ISSUE -> IssueScreen(vm, state) { scanFor = Tab.ISSUE }
                Tab.SEARCH -> SearchScreen(vm, state)
                // This callback opens the same log view that the login screen can open.
                Tab.QUEUE -> QueueScreen(vm, state, queue) { showLog = true }
            }
        }
    }
}
