package ru.talterix.parts.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.talterix.parts.data.model.Part

/**
 * Item content for the `items` list in `SearchScreen`. Captures `items` and `vm`
 * and renders the part at the given index as a [PartRow].
 */
class SearchItemContent(
    private val items: List<Part>,
    private val vm: MainViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must stay below items.size, so the lazy list's item count has to match this
        // list, otherwise this throws.
        val part = items[index]
        // Click handler is recreated only when the view model instance changes
        val onPartClick: (Part) -> Unit = remember(vm) { { clicked: Part -> vm.onPartSelected(clicked) } }
        PartRow(part = part, onPart = onPartClick)
    }
}
