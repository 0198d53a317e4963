/*
 * Pairs an already built CatalogState with the sales list to form a CoreState, the middle layer of
 * state assembly.
 */
package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.SaleEntity

internal suspend fun PosRepository.buildCoreState(
    catalog: PosRepository.CatalogState,
    sales: List<SaleEntity>
): PosRepository.CoreState {
    return PosRepository.CoreState(
        catalog = catalog,
        sales = sales
    )
}
