/*
 * A reusable no-argument callback that, when invoked, passes its fixed category string to the view
 * model's setCategory.
 */
package mx.com.calnetia.android.ui.screens

import mx.com.calnetia.android.ui.PosViewModel

/**
 * Selecciona [category] en [viewModel] mediante [PosViewModel.setCategory].
 */
internal class CategoryRowSelect(
  private val viewModel: PosViewModel,
  private val category: String,
) : () -> Unit {
  override fun invoke() {
    viewModel.setCategory(category)
  }
}
