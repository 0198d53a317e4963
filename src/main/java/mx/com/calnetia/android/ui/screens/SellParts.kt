/*
 * Provides the building blocks of the point-of-sale sell screen: money and quantity formatting,
 * tab and chip visuals, cart lines with the totals panel, catalog cards, the search box and picker
 * rows. Composables read a PosUiState snapshot and send every user action back as a PosViewModel
 * call, such as setQuantity, removeProduct, addProduct, scanBarcode or setQuery. beginAdd and
 * searchSubmitHandler share caller-owned state holders: optionProduct opens the presentation
 * choice, quantityChoice opens the weight entry, and searchFocusKey is a counter. Each time
 * searchFocusKey is incremented, the LaunchedEffect in SearchBox restarts and moves focus back to
 * the search field, so the next scan can be typed straight away.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.com.calnetia.android.data.local.CartItemEntity
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.ui.PosUiState
import mx.com.calnetia.android.ui.PosViewModel
import mx.com.calnetia.android.ui.theme.GuendaDanger
import mx.com.calnetia.android.ui.theme.GuendaSoftGreen
import java.text.NumberFormat
import java.util.Locale

/** Pesos as the shop shows them: $1,234.50. */
internal val mxMoney: NumberFormat = NumberFormat.getCurrencyInstance(Locale("es", "MX"))

/**
 * Whole values print with no decimals, so 3.0 gives "3". Other values are printed with three
 * decimals and then trailing zeros are trimmed, so 1.5 becomes "1.500" and then "1.5", while 0.125
 * stays "0.125". Locale.US keeps the decimal separator a dot whatever the device locale.
 */
internal fun formatQty(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else "%.3f".format(Locale.US, value).trimEnd('0')

// Accents of the sell screen's tabs, each with a soft shade for its background.
internal val TabBlue = Color(0xFF2F6FDE)
internal val TabBlueSoft = Color(0xFFEAF1FD)
internal val TabAmber = Color(0xFFC77C02)
internal val TabAmberSoft = Color(0xFFFFF5E0)
internal val TabPurple = Color(0xFF7B4FD6)
internal val TabPurpleSoft = Color(0xFFF2ECFD)
internal val TabOrange = Color(0xFFE0641B)
internal val TabOrangeSoft = Color(0xFFFDEEE4)

/** How the all-products grid orders the catalog. */
internal enum class ProductSort(val label: String) {
    // Each constant only carries the Spanish text shown for its order; the enum holds no
    // comparison logic.
    BEST_SELLERS("Más vendidos"),
    NAME("Nombre"),
    PRICE("Precio"),
    STOCK("Existencia"),
}

/**
 * A small clickable pill. The accent tints both the icon and the title, while background and
 * border come from the caller, typically an accent such as TabBlue with its Soft shade. compact
 * shrinks the padding, icon and font for narrow layouts.
 */
@Composable
internal fun ActionTab(
    title: String,
    icon: ImageVector,
    accent: Color,
    background: Color,
    border: Color,
    compact: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(11.dp),
        color = background,
        border = BorderStroke(1.dp, border),
    ) {
        Row(
            Modifier.padding(horizontal = if (compact) 9.dp else 12.dp, vertical = if (compact) 6.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the title beside it already names the
            // tab.
            Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(if (compact) 14.dp else 16.dp))
            Spacer(Modifier.width(5.dp))
            Text(title, color = accent, fontSize = if (compact) 10.sp else 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

// Texts and icons of the ticket options menu.
internal val withdrawalMenuText: @Composable () -> Unit = { Text("Retiro de caja") }
/**
 * These are kept as composable lambdas so they can be handed directly to slot parameters. The
 * icons have no content description since the paired text names the action.
 */
internal val withdrawalMenuIcon: @Composable () -> Unit = { Icon(Icons.Default.Payments, contentDescription = null) }
internal val pendingTicketsMenuText: @Composable () -> Unit = { Text("Tickets pendientes") }
internal val pendingTicketsMenuIcon: @Composable () -> Unit = { Icon(Icons.Default.ReceiptLong, contentDescription = null) }
internal val clearCartMenuText: @Composable () -> Unit = { Text("Vaciar carrito") }
internal val clearCartMenuIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteSweep, contentDescription = null) }

/** One cart line: name, unit price, quantity stepper (0 removes) and a remove button. */
@Composable
internal fun CartRow(item: CartItemEntity, viewModel: PosViewModel) {
    // A kilogram item moves by half a kilo per tap, so 1.5 kg becomes 1.0 or 2.0. Every other unit
    // moves by one. The new quantity goes to setQuantity unclamped.
    val step = if (item.unit == "kilogram") 0.5 else 1.0
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.name, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Shows the unit price, then the line total. For example, price 20 with quantity 1.5
            // shows "$20.00 · $30.00".
            Text("${mxMoney.format(item.price)} · ${mxMoney.format(item.price * item.quantity)}", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        IconButton(onClick = { viewModel.setQuantity(item, item.quantity - step) }, modifier = Modifier.size(30.dp)) {
            Icon(Icons.Default.Remove, contentDescription = "Menos")
        }
        Text(formatQty(item.quantity), fontWeight = FontWeight.Bold, fontSize = 12.sp)
        IconButton(onClick = { viewModel.setQuantity(item, item.quantity + step) }, modifier = Modifier.size(30.dp)) {
            Icon(Icons.Default.Add, contentDescription = "Más")
        }
        // Drops the whole line at once, whatever its quantity.
        IconButton(onClick = { viewModel.removeProduct(item) }, modifier = Modifier.size(30.dp)) {
            Icon(Icons.Default.Close, contentDescription = "Quitar", tint = GuendaDanger)
        }
    }
}

@Composable
internal fun CartPanelEmptyContent() {
    // Fills the panel and centers the icon and message both ways.
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Icon(Icons.Default.ShoppingCart, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("El carrito está vacío", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

@Composable
internal fun QuickCartButton(label: String, icon: ImageVector, modifier: Modifier, compact: Boolean, onClick: () -> Unit) {
    // The tight 4.dp content padding lets icon and label fit inside narrow buttons; compact
    // shrinks both further.
    OutlinedButton(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(10.dp), contentPadding = PaddingValues(4.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(if (compact) 13.dp else 15.dp))
        Spacer(Modifier.width(3.dp))
        Text(label, fontSize = if (compact) 9.sp else 10.sp, maxLines = 1)
    }
}

/** Subtotal, discount, tax and total of the active ticket. */
@Composable
internal fun CartPanelBorderedContent(compact: Boolean, phoneInline: Boolean, state: PosUiState) {
    // Shared by every line except the total, which gets its own larger size.
    val size = if (compact || phoneInline) 11.sp else 12.sp
    Column(Modifier.fillMaxWidth().padding(if (compact) 8.dp else 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        TotalLine("Subtotal", mxMoney.format(state.subtotal), size)
        // The discount line appears only when the discount is positive, and it is capped at the
        // subtotal. With subtotal 100 and discount 150 it reads "-$100.00". The tax label uses
        // formatQty, so a rate of 16.0 shows as "IVA 16%".
        if (state.discount > 0) TotalLine("Descuento", "-${mxMoney.format(state.discount.coerceAtMost(state.subtotal))}", size)
        if (state.session.taxEnabled) TotalLine("IVA ${formatQty(state.session.taxPercent)}%", mxMoney.format(state.tax), size)
        // The total is read from state as is; nothing is recomputed here.
        TotalLine("Total", mxMoney.format(state.total), if (compact) 14.sp else 16.sp, bold = true)
    }
}

@Composable
private fun TotalLine(label: String, value: String, size: androidx.compose.ui.unit.TextUnit, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), fontSize = size, fontWeight = if (bold) FontWeight.ExtraBold else FontWeight.Normal)
        Text(value, fontSize = size, fontWeight = if (bold) FontWeight.ExtraBold else FontWeight.SemiBold)
    }
}

@Composable
internal fun SelectorBox(label: String, value: String, icon: ImageVector, modifier: Modifier, compact: Boolean, onClick: () -> Unit) {
    // The caller's modifier comes first and clickable is appended to it, so caller sizing such as
    // weight still applies to the whole box.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(Modifier.padding(if (compact) 6.dp else 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(5.dp))
            Column {
                Text(label, fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The value stays on one line and is cut with an ellipsis, so long names cannot
                // grow the box.
                Text(value, fontSize = if (compact) 10.sp else 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * The same compact switch drives the notes label, the placeholder and the cancel text below.
 */
@Composable
internal fun CartPanelNotesLabel(compact: Boolean) { Text("Notas", fontSize = if (compact) 10.sp else 12.sp) }

@Composable
internal fun CartPanelNotesPlaceholder(compact: Boolean) { Text("Notas de la venta", fontSize = if (compact) 10.sp else 12.sp) }

@Composable
internal fun CartPanelSubmitContent(state: PosUiState, compact: Boolean) {
    // The charge button reads the current total. A total of 250 shows "Cobrar $250.00".
    Text("Cobrar ${mxMoney.format(state.total)}", fontSize = if (compact) 13.sp else 15.sp, fontWeight = FontWeight.ExtraBold)
}

@Composable
internal fun CartPanelCancelContent(compact: Boolean) { Text("Cancelar venta", fontSize = if (compact) 11.sp else 13.sp) }

@Composable
internal fun CartPanelWarningContent(compact: Boolean) {
    Text(
        "Abre la caja para poder cobrar.",
        modifier = Modifier.padding(8.dp),
        color = Color(0xFF8A5A00),
        fontSize = if (compact) 10.sp else 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A catalog card: name, price and the stock that can be sold. */
@Composable
internal fun ProductCard(product: ProductEntity, sellableStock: Double, height: Dp, short: Boolean, onClick: () -> Unit) {
    // Height is fixed by the caller so grid cells line up. short shrinks padding and fonts and
    // drops the category line.
    Surface(
        modifier = Modifier.fillMaxWidth().height(height).clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(Modifier.padding(if (short) 7.dp else 10.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Text(product.name, fontWeight = FontWeight.Bold, fontSize = if (short) 11.sp else 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (!short) Text(product.categoryName, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(mxMoney.format(product.price), Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.ExtraBold, fontSize = if (short) 11.sp else 13.sp)
                // The suffix is "kg" for kilogram products and "disp." otherwise. The stock turns
                // the danger color at or below lowStockThreshold, so with a threshold of 5 and 5
                // left it already shows red.
                Text(
                    "${formatQty(sellableStock)} ${if (product.unit == "kilogram") "kg" else "disp."}",
                    fontSize = 10.sp,
                    color = if (sellableStock <= product.lowStockThreshold) GuendaDanger else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Starts adding a product: one with presentations asks which, one sold by the kilogram asks how
 * much, any other goes straight to the cart.
 */
internal fun beginAdd(
    state: PosUiState,
    viewModel: PosViewModel,
    optionProduct: MutableState<ProductEntity?>,
    quantityChoice: MutableState<ProductChoice?>,
    searchFocusKey: MutableIntState,
    product: ProductEntity,
) {
    // The selection check runs first, so a kilogram product that also needs a presentation asks
    // for the presentation before any weight. The weight dialog gets the sellable stock as its
    // available amount. Only the direct add bumps searchFocusKey; the two dialog branches leave
    // focus alone.
    when {
        state.productRequiresSelection(product) -> optionProduct.value = product
        product.unit == "kilogram" -> quantityChoice.value = ProductChoice(product, available = state.productSellableStock(product))
        else -> {
            viewModel.addProduct(product)
            searchFocusKey.intValue++
        }
    }
}

/**
 * A plain pass-through, so typing updates the view model query on every keystroke.
 */
internal fun queryChangeHandler(viewModel: PosViewModel): (String) -> Unit = { value -> viewModel.setQuery(value) }

/**
 * Enter in the search box: a single match is added, anything else is read as a scanned code.
 */
internal fun searchSubmitHandler(
    viewModel: PosViewModel,
    state: PosUiState,
    quantityChoice: MutableState<ProductChoice?>,
    searchFocusKey: MutableIntState,
    optionProduct: MutableState<ProductEntity?>,
): (String) -> Unit = { text ->
    val code = text.trim()
    val single = state.products.singleOrNull()
    when {
        // Blank input adds nothing, but the query is still cleared below.
        code.isBlank() -> Unit
        // singleOrNull gives null for an empty list and for two or more products. Exactly one
        // product in state.products is added through beginAdd, whatever was typed. Otherwise the
        // trimmed text goes to scanBarcode.
        single != null -> beginAdd(state, viewModel, optionProduct, quantityChoice, searchFocusKey, single)
        else -> viewModel.scanBarcode(code)
    }
    viewModel.setQuery("")
}

@Composable
internal fun SearchBox(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onSubmit: (String) -> Unit,
    showScanner: Boolean,
    focusKey: Int,
) {
    // remember keeps one requester across recompositions, so the effect below targets the field
    // that is on screen.
    val focus = remember { FocusRequester() }
    // The effect restarts whenever focusKey changes. Key 0 is skipped, so the field does not grab
    // focus on first show. runCatching swallows any exception that requestFocus throws if the
    // requester is not attached yet.
    LaunchedEffect(focusKey) { if (focusKey > 0) runCatching { focus.requestFocus() } }
    // The IME shows a Search action, and both Search and Done submit the current query. The
    // scanner icon appears only when showScanner is true and calls onSearch rather than
    // submitting.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        placeholder = { Text("Buscar por nombre, código o SKU", fontSize = 12.sp) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = if (showScanner) {
            { IconButton(onClick = onSearch) { Icon(Icons.Default.QrCodeScanner, contentDescription = "Escanear") } }
        } else null,
        singleLine = true,
        shape = RoundedCornerShape(13.dp),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSubmit(query) }, onDone = { onSubmit(query) }),
    )
}

/** Best sellers as chips, behind a button that opens the category picker. */
@Composable
internal fun SuggestionsRow(state: PosUiState, viewModel: PosViewModel, activeCategory: Boolean, onCategoryOpen: () -> Unit) {
    // Takes only store products that still have stock, orders them by soldQuantity from highest to
    // lowest, and keeps at most the first eight.
    val suggestions = state.storeProducts.filter { state.productHasStock(it) }
        .sortedByDescending { it.soldQuantity }.take(8)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The category chip leads the row only while a category filter is active; tapping it
        // reopens the picker.
        if (activeCategory) {
            item {
                AssistChip(
                    onClick = onCategoryOpen,
                    label = { Text(state.category, fontSize = 10.sp) },
                    leadingIcon = { Icon(Icons.Default.Category, contentDescription = "Categorías", modifier = Modifier.size(14.dp)) },
                )
            }
        }
        items(
            suggestions.size,
            key = SuggestionsRowKeyAt({ it.id }, suggestions),
            contentType = SuggestionsRowContentTypeAt(SuggestionsRowNullContentType, suggestions),
        ) { index -> SuggestionChipCompact(suggestions[index], viewModel, compact = true) }
    }
}

/** The phone's short product list, shown until "Mostrar todos los productos". */
@Composable
internal fun MobileProductPreview(products: List<ProductEntity>, stockForProduct: (ProductEntity) -> Double, onAdd: (ProductEntity) -> Unit) {
    // This is a plain Column rather than a lazy list, so every product passed in is composed at
    // once, which suits the short phone preview.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        products.forEach { product ->
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { onAdd(product) },
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(product.name, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        // The stock figure comes from the caller's callback rather than the
                        // entity, matching the sellable amount shown on grid cards.
                        Text("${formatQty(stockForProduct(product))} disponibles", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Text(mxMoney.format(product.price), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.ExtraBold)
                    Icon(Icons.Default.AddCircle, contentDescription = "Agregar", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

/** One choice of a picker dialog, with a check when selected. */
@Composable
internal fun PickerRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // clickable comes before background and padding, so the touch area and ripple cover the full
    // padded row. The soft green background marks the selected choice.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .background(if (selected) GuendaSoftGreen else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        if (selected) Icon(Icons.Default.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
}
