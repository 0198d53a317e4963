/*
 * Click callback for one client row that reports that client's id to onSelect.
 */
package mx.com.calnetia.android.ui.screens

import mx.com.calnetia.android.data.local.ClientEntity

internal class ClientPickerClientAction(
  private val onSelect: (Long?) -> Unit,
  private val client: ClientEntity,
) : Function0<Unit> {
  public override fun invoke() {
    onSelect(client.id)
  }
}
