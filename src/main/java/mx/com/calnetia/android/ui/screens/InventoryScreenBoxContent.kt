/*
 * Lays out the inventory screen's search-and-filter header inside a box whose width is known, and
 * picks one of two arrangements on every composition. The width read from the scope decides the
 * branch. Under 620 dp, a column stacks a full-width search field over a row of two filter chips.
 * Otherwise, a single vertically centred row puts a weighted search field beside the chips. Both
 * branches read and write the same two MutableState holders given at construction: typing writes
 * query, the chips flip showLowOnly, and each write recomposes whatever reads them. Every layout
 * node is opened, configured and closed in strict nesting, and each source marker start has a
 * matching end in reverse order.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ChipKt
import androidx.compose.material3.OutlinedTextFieldKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp

/**
 * Holds the two state holders that the header reads and writes. Instances are invoked as the
 * content of a box with constraints and receive its scope, the composer and the incoming change
 * flags.
 */
internal class InventoryScreenBoxContent(
    private val query: MutableState<String>,
    private val showLowOnly: MutableState<Boolean>,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    override fun invoke(
        scope: BoxWithConstraintsScope,
        composer: Composer,
        flags: Int,
    ) {
        // Skip recomposition when the scope has not changed
        var dirty = flags
        // When the caller passed no change information for the scope (the low two bits are zero),
        // the composer is asked whether the scope changed: the result is 0x4 if it did and 0x2 if
        // it did not.
        if (flags and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // The body runs unless the masked bits match the unchanged pattern exactly while the
        // composer is skipping. For example, dirty 0x12 masks to 0x12 and the xor gives 0, so a
        // skipping composer jumps to the group end. Dirty 0x14 masks to 0x10 and the xor gives
        // 0x02, so the header is rebuilt.
        if (dirty and 0x13 xor 0x12 != 0 || !composer.skipping) {
            // Tracing calls are paired: the start runs only when a trace is in progress, and the
            // end at the bottom runs under the same check.
            if (isTraceInProgress()) {
                traceEventStart(1112540068, dirty, -1, "mx.com.calnetia.android.ui.screens.InventoryScreen.<anonymous>.<anonymous> (MainShell.kt:376)")
            }
            // A width of 619.9 dp takes the stacked column, while exactly 620 dp and above takes
            // the single row. Each branch is its own replace group with its own key, so a change
            // of width discards the other branch's nodes instead of reusing them.
            if (scope.maxWidth < 620.dp) {
                // Narrow layout: search field above the filter chips
                composer.startReplaceGroup(1058742904)
                val verticalArrangement = Arrangement.spacedBy(8.dp)
                // The state holders are copied into locals so that the remembered callbacks below
                // capture the holders themselves.
                val query = this.query
                val showLowOnly = this.showLowOnly
                sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
                // The column puts 8 dp gaps between its children and aligns them to the start
                // edge.
                val rememberColumnMeasurePolicy = ColumnKt.columnMeasurePolicy(verticalArrangement, Alignment.Start, composer, 6)
                sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
                val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
                val currentCompositionLocalMap = composer.currentCompositionLocalMap
                // The plain Modifier is materialized against the composer so that
                // composition-local modifiers are resolved before it is set on the node.
                val materializeModifier = composer.materializeModifier(Modifier)
                val constructor = ComposeUiNode.Constructor
                sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                // Guard: a composer without an Applier fails through invalidApplier before any
                // node is emitted.
                if (composer.applier !is Applier<*>) {
                    ComposablesKt.invalidApplier()
                }
                // On first composition (inserting), a new UI node is created. On recomposition,
                // the existing node at this position is reused, and the setters below push only
                // values that differ.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                val constructorImpl = Updater.constructor_impl(composer)
                Updater.set_impl_2(constructorImpl, rememberColumnMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
                Updater.set_impl_2(constructorImpl, currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                // The composite key hash is written only when the node is new or the stored hash
                // differs, which avoids a redundant apply on every recomposition.
                if (constructorImpl.inserting || constructorImpl.rememberedValue() != currentCompositeKeyHash) {
                    constructorImpl.updateRememberedValue(currentCompositeKeyHash)
                    constructorImpl.apply(currentCompositeKeyHash, setCompositeKeyHash)
                }
                // The modifier is set last, after the measure policy, the locals and the key hash.
                Updater.set_impl_2(constructorImpl, materializeModifier, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
                val columnScopeInstance = ColumnScopeInstance
                val value = query.value
                val modifier = Modifier.fillMaxWidth()
                composer.startReplaceGroup(-1438303601)
                // The change callback is created once, while the slot is still empty, and is
                // reused unchanged after that. It stores every edit straight into query, so the
                // field shows query.value on the next composition.
                var rememberedValue = composer.rememberedValue()
                if (rememberedValue == Composer.Empty) {
                    rememberedValue = { it: String -> query.value = it }
                    composer.updateRememberedValue(rememberedValue)
                }
                val onQueryChange = rememberedValue as (String) -> Unit
                composer.endReplaceGroup()
                // The search field fills the full width and is bound to query. Its two slot
                // contents come from the shared singleton lambdas.
                OutlinedTextFieldKt.OutlinedTextField(value, onQueryChange, modifier, false, false, null, null, `ComposableSingletons$MainShellKt`.INSTANCE.`getLambda_3$app_release`(), `ComposableSingletons$MainShellKt`.INSTANCE.`getLambda_4$app_release`(), null, null, null, null, false, null, null, null,
                true, 0, 0, null, null, null, composer, 113246640, 12582912, 0, 8257144)
                val horizontalArrangement = Arrangement.spacedBy(8.dp)
                sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
                // The chip row puts 8 dp gaps between chips and aligns them to the top.
                val rememberRowMeasurePolicy = RowKt.rowMeasurePolicy(horizontalArrangement, Alignment.Top, composer, 6)
                sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
                val currentCompositeKeyHash2 = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
                val currentCompositionLocalMap2 = composer.currentCompositionLocalMap
                val materializeModifier2 = composer.materializeModifier(Modifier)
                val constructor2 = ComposeUiNode.Constructor
                sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                if (composer.applier !is Applier<*>) {
                    ComposablesKt.invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor2)
                } else {
                    composer.useNode()
                }
                val constructorImpl2 = Updater.constructor_impl(composer)
                Updater.set_impl_2(constructorImpl2, rememberRowMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
                Updater.set_impl_2(constructorImpl2, currentCompositionLocalMap2, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash2 = ComposeUiNode.SetCompositeKeyHash
                if (constructorImpl2.inserting || constructorImpl2.rememberedValue() != currentCompositeKeyHash2) {
                    constructorImpl2.updateRememberedValue(currentCompositeKeyHash2)
                    constructorImpl2.apply(currentCompositeKeyHash2, setCompositeKeyHash2)
                }
                Updater.set_impl_2(constructorImpl2, materializeModifier2, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
                val rowScopeInstance = RowScopeInstance
                // The first chip is selected exactly when the low-stock filter is off, so the two
                // chips always show opposite selection states.
                val z4 = !showLowOnly.value
                composer.startReplaceGroup(1409112311)
                // The click callback is rebuilt on first composition, or when composer.changed
                // reports a different showLowOnly holder. Tapping it sets the filter off, and when
                // the filter is already off it stays off.
                val changed = composer.changed(showLowOnly)
                var rememberedValue2 = composer.rememberedValue()
                if (changed || rememberedValue2 == Composer.Empty) {
                    rememberedValue2 = { showLowOnly.value = false }
                    composer.updateRememberedValue(rememberedValue2)
                }
                val onShowAll = rememberedValue2 as () -> Unit
                composer.endReplaceGroup()
                ChipKt.FilterChip(z4, onShowAll, `ComposableSingletons$MainShellKt`.INSTANCE.`getLambda_5$app_release`(), null, false, null, null, null, null, null, null, null,
                composer, 384, 0, 4088)
                // The second chip mirrors the first: it is selected when showLowOnly is true, and
                // its callback sets it to true.
                val z5 = showLowOnly.value
                composer.startReplaceGroup(1409116182)
                val changed2 = composer.changed(showLowOnly)
                var rememberedValue3 = composer.rememberedValue()
                if (changed2 || rememberedValue3 == Composer.Empty) {
                    rememberedValue3 = { showLowOnly.value = true }
                    composer.updateRememberedValue(rememberedValue3)
                }
                val onShowLowOnly = rememberedValue3 as () -> Unit
                composer.endReplaceGroup()
                // Only this chip passes a leading-icon slot in addition to its label.
                ChipKt.FilterChip(z5, onShowLowOnly, `ComposableSingletons$MainShellKt`.INSTANCE.`getLambda_6$app_release`(), null, false, `ComposableSingletons$MainShellKt`.INSTANCE.`getLambda_7$app_release`(), null, null, null, null, null, null,
                composer, 196992, 0, 4056)
                // The closing sequence reverses the openings: the row content marker, the row
                // node, then the row's node, layout and row markers, the column content marker,
                // and finally the column node and its remaining markers. Dropping or reordering
                // any end breaks the composer's group structure.
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                // This ends the narrow branch's replace group, keyed separately from the wide one.
                composer.endReplaceGroup()
            } else {
                // Wide layout: search field and filter chips in one row
                composer.startReplaceGroup(1059675384)
                // The wide layout uses 10 dp gaps and centres the field and chips vertically on
                // one line.
                val spaceBy = Arrangement.spacedBy(10.dp)
                val centerVertically = Alignment.CenterVertically
                val showLowOnly2 = this.showLowOnly
                val query2 = this.query
                sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
                // This builds the measure policy for the single row from the 10 dp spacing and
                // centre alignment.
                val rowMeasurePolicy = RowKt.rowMeasurePolicy(spaceBy, centerVertically, composer, 54)
                sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
                val currentCompositeKeyHash3 = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
                val compositionLocalMap = composer.currentCompositionLocalMap
                val materializeModifier3 = composer.materializeModifier(Modifier)
                val constructor3 = ComposeUiNode.Constructor
                sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                if (composer.applier !is Applier<*>) {
                    ComposablesKt.invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor3)
                } else {
                    composer.useNode()
                }
                val constructorImpl3 = Updater.constructor_impl(composer)
                Updater.set_impl_2(constructorImpl3, rowMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
                Updater.set_impl_2(constructorImpl3, compositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash3 = ComposeUiNode.SetCompositeKeyHash
                if (constructorImpl3.inserting || constructorImpl3.rememberedValue() != currentCompositeKeyHash3) {
                    constructorImpl3.updateRememberedValue(currentCompositeKeyHash3)
                    constructorImpl3.apply(currentCompositeKeyHash3, setCompositeKeyHash3)
                }
                Updater.set_impl_2(constructorImpl3, materializeModifier3, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
                val rowScopeInstance2 = RowScopeInstance
                val value2 = query2.value
                // weight(1f) gives the search field all the width left over after the two chips
                // are measured at their natural size.
                val modifier2 = with(rowScopeInstance2) { Modifier.weight(1.0f) }
                // As in the narrow branch, this text callback is created once when its slot is
                // empty and writes every edit into query.
                composer.startReplaceGroup(-1438271921)
                var rememberedValue4 = composer.rememberedValue()
                if (rememberedValue4 == Composer.Empty) {
                    rememberedValue4 = { it: String -> query2.value = it }
                    composer.updateRememberedValue(rememberedValue4)
                }
                val onQueryChange2 = rememberedValue4 as (String) -> Unit
                composer.endReplaceGroup()
                OutlinedTextFieldKt.OutlinedTextField(value2, onQueryChange2, modifier2, false, false, null, null, `ComposableSingletons$MainShellKt`.INSTANCE.`getLambda_8$app_release`(), `ComposableSingletons$MainShellKt`.INSTANCE.`getLambda_9$app_release`(), null, null, null, null, false, null, null, null,
                true, 0, 0, null, null, null, composer, 113246256, 12582912, 0, 8257144)
                // This is the same chip pair as in the narrow branch, bound to the same
                // showLowOnly holder, so the filter selection survives a change of width.
                val z6 = !showLowOnly2.value
                composer.startReplaceGroup(-1438260872)
                val changed3 = composer.changed(showLowOnly2)
                var rememberedValue5 = composer.rememberedValue()
                if (changed3 || rememberedValue5 == Composer.Empty) {
                    rememberedValue5 = { showLowOnly2.value = false }
                    composer.updateRememberedValue(rememberedValue5)
                }
                val onShowAll2 = rememberedValue5 as () -> Unit
                composer.endReplaceGroup()
                ChipKt.FilterChip(z6, onShowAll2, `ComposableSingletons$MainShellKt`.INSTANCE.`getLambda_10$app_release`(), null, false, null, null, null, null, null, null, null,
                composer, 384, 0, 4088)
                val z7 = showLowOnly2.value
                composer.startReplaceGroup(-1438257129)
                val changed4 = composer.changed(showLowOnly2)
                var rememberedValue6 = composer.rememberedValue()
                if (changed4 || rememberedValue6 == Composer.Empty) {
                    rememberedValue6 = { showLowOnly2.value = true }
                    composer.updateRememberedValue(rememberedValue6)
                }
                val onShowLowOnly2 = rememberedValue6 as () -> Unit
                composer.endReplaceGroup()
                ChipKt.FilterChip(z7, onShowLowOnly2, `ComposableSingletons$MainShellKt`.INSTANCE.`getLambda_11$app_release`(), null, false, `ComposableSingletons$MainShellKt`.INSTANCE.`getLambda_12$app_release`(), null, null, null, null, null, null,
                composer, 196992, 0, 4056)
                // Closes the row content marker, the row node, and then its node, layout and row
                // markers, in reverse of the order they were opened.
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // With nothing to redraw, the composer skips past this group and keeps the nodes
            // emitted earlier.
            composer.skipToGroupEnd()
        }
    }
}
