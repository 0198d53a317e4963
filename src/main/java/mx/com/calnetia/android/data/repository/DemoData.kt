/*
 * Supplies a fixed demo catalog of products, product variants and clients as lists built once,
 * when the object is first used. Each list entry calls a private factory function that has the
 * same name as its entity class. Because members of the object take precedence over imports, those
 * factories are what the entries call. They take the sheet's column names (companyId,
 * internalCode, stock, minStock, points, classification) and fill the data-layer fields storeId,
 * sku, serverStock, lowStockThreshold, creditScore and creditRating. Variants refer to their
 * product only through productId.
 */
package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.ClientEntity
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.ProductVariantEntity

/** Demo catalog (read-only seed data). */
object DemoData {
    /**
     * Every product sits under companyId 1, which the factory stores as storeId. Stock is set
     * against minStock, so most items start below it: Bonafont has 4 against 54, and Sabritas has
     * 0 against 62. Modelo Especial exactly equals it, at 77 and 77, and Cuartos Victoria is above
     * it, at 127 against 94. Quesillo is the one weighed item: it has unit "kilogram", a
     * fractional stock of 12.5 and an empty barcode. Every other item takes the "piece" default.
     * The keg and purchase prices given for Cuartos Corona are accepted by the factory but never
     * reach the entity.
     */
    val products: List<ProductEntity> = listOf(
        ProductEntity(
            id = 1L,
            companyId = 1L,
            name = "Cuartos Victoria 210 ml",
            internalCode = "VIC210",
            barcode = "7501064103010",
            categoryId = 1L,
            categoryName = "Bebidas",
            price = 12.0,
            cost = 5.0,
            stock = 127.0,
            minStock = 94.0,
        ),
        ProductEntity(
            id = 2L,
            companyId = 1L,
            name = "Cuartos Corona 210 ml",
            internalCode = "COR210",
            barcode = "7501064103100",
            categoryId = 1L,
            categoryName = "Bebidas",
            price = 12.0,
            cost = 5.0,
            stock = 112.0,
            minStock = 88.0,
            usesKegCost = true,
            kegSalePrice = 80.0,
            kegPurchasePrice = 32.0,
            cashPurchasePrice = 10.42,
        ),
        ProductEntity(
            id = 3L,
            companyId = 1L,
            name = "Modelo Especial 355 ml",
            internalCode = "MOD355",
            barcode = "7501064112546",
            categoryId = 1L,
            categoryName = "Bebidas",
            price = 20.0,
            cost = 5.0,
            stock = 77.0,
            minStock = 77.0,
        ),
        ProductEntity(
            id = 4L,
            companyId = 1L,
            name = "Bonafont 1.5 L",
            internalCode = "BON15",
            barcode = "758104000159",
            categoryId = 1L,
            categoryName = "Bebidas",
            price = 18.0,
            cost = 5.0,
            stock = 4.0,
            minStock = 54.0,
        ),
        ProductEntity(
            id = 5L,
            companyId = 1L,
            name = "Doritos Nacho 155 g",
            internalCode = "DOR155",
            barcode = "7501011123588",
            categoryId = 2L,
            categoryName = "Snacks",
            price = 20.0,
            cost = 5.0,
            stock = 3.0,
            minStock = 71.0,
        ),
        ProductEntity(
            id = 6L,
            companyId = 1L,
            name = "Six Ultra 355 ml",
            internalCode = "ULTRA355",
            barcode = "173092339112",
            categoryId = 1L,
            categoryName = "Bebidas",
            price = 25.0,
            cost = 5.0,
            stock = 24.0,
            minStock = 44.0,
        ),
        ProductEntity(
            id = 7L,
            companyId = 1L,
            name = "Marlboro Ice Mix 20 pz",
            internalCode = "MARLICE",
            barcode = "75063801",
            categoryId = 3L,
            categoryName = "Cigarrillos",
            price = 6.0,
            cost = 5.0,
            stock = 20.0,
            minStock = 41.0,
        ),
        ProductEntity(
            id = 8L,
            companyId = 1L,
            name = "Viki Chamoy 1 pieza",
            internalCode = "VIKICH",
            barcode = "7501064199769",
            categoryId = 2L,
            categoryName = "Snacks",
            price = 25.0,
            cost = 5.0,
            stock = 2.0,
            minStock = 39.0,
        ),
        ProductEntity(
            id = 9L,
            companyId = 1L,
            name = "Paleta Intenso 1 pieza",
            internalCode = "PALINT",
            barcode = "7622202373381",
            categoryId = 2L,
            categoryName = "Snacks",
            price = 3.0,
            cost = 5.0,
            stock = 4.0,
            minStock = 35.0,
        ),
        ProductEntity(
            id = 10L,
            companyId = 1L,
            name = "Quesillo fresco",
            internalCode = "QUESKG",
            barcode = "",
            categoryId = 4L,
            categoryName = "Lácteos",
            price = 180.0,
            cost = 1.0,
            stock = 12.5,
            minStock = 22.0,
            unit = "kilogram",
        ),
        ProductEntity(
            id = 11L,
            companyId = 1L,
            name = "Coca-Cola 600 ml",
            internalCode = "COCA600",
            barcode = "7501055300075",
            categoryId = 1L,
            categoryName = "Bebidas",
            price = 19.0,
            cost = 6.0,
            stock = 40.0,
            minStock = 105.0,
        ),
        ProductEntity(
            id = 12L,
            companyId = 1L,
            name = "Sabritas Original",
            internalCode = "SAB",
            barcode = "7501011115002",
            categoryId = 2L,
            categoryName = "Snacks",
            price = 24.0,
            cost = 5.0,
            stock = 0.0,
            minStock = 62.0,
        ),
    )

    /**
     * Both variants belong to product 12, Sabritas Original. They carry their own stock, 16 and 9,
     * while the parent product itself holds 0. Variant 1201 reuses the parent's barcode
     * 7501011115002 and price 24.0, so that barcode appears twice across the two lists. Variant
     * 1202 has a barcode of its own. Ids 1201 and 1202 do not collide with the product ids 1 to
     * 12.
     */
    val variants: List<ProductVariantEntity> = listOf(
        ProductVariantEntity(
            id = 1201L,
            productId = 12L,
            name = "105 g",
            internalCode = "SAB105",
            barcode = "7501011115002",
            price = 24.0,
            cost = 15.0,
            stock = 16.0,
        ),
        ProductVariantEntity(
            id = 1202L,
            productId = 12L,
            name = "170 g",
            internalCode = "SAB170",
            barcode = "7501011115019",
            price = 34.0,
            cost = 22.0,
            stock = 9.0,
        ),
    )

    /**
     * Client 1 passes only id and name, so it gets the defaults: empty phone and email,
     * creditScore 70 and creditRating "Bueno". Client 3 omits only email, which becomes an empty
     * string. Client 2 overrides every default, mapping to creditScore 85 and creditRating
     * "Excelente".
     */
    val clients: List<ClientEntity> = listOf(
        ClientEntity(id = 1L, name = "Público en general"),
        ClientEntity(id = 2L, name = "María López", phone = "6561234567", email = "maria@example.com", points = 85, classification = "Excelente"),
        ClientEntity(id = 3L, name = "José Hernández", phone = "6567654321", points = 72, classification = "Bueno"),
    )

    /**
     * Builds the entity from the demo sheet, which names its columns its own way: the company is the store, the internal code
     * the SKU and the minimum stock the low-stock threshold. ProductEntity keeps no keg or
     * purchase prices, so those columns are not loaded.
     */
    private fun ProductEntity(
        id: Long,
        companyId: Long,
        name: String,
        internalCode: String,
        barcode: String,
        categoryId: Long,
        categoryName: String,
        price: Double,
        cost: Double,
        stock: Double,
        minStock: Double,
        unit: String = "piece",
        @Suppress("UNUSED_PARAMETER") usesKegCost: Boolean = false,
        @Suppress("UNUSED_PARAMETER") kegSalePrice: Double = 0.0,
        @Suppress("UNUSED_PARAMETER") kegPurchasePrice: Double = 0.0,
        @Suppress("UNUSED_PARAMETER") cashPurchasePrice: Double = 0.0,
    ) = mx.com.calnetia.android.data.local.ProductEntity(
        id = id,
        storeId = companyId,
        name = name,
        sku = internalCode,
        barcode = barcode,
        categoryId = categoryId,
        categoryName = categoryName,
        unit = unit,
        serverStock = stock,
        cost = cost,
        price = price,
        lowStockThreshold = minStock,
    )

    /**
     * Renames the sheet's columns to the entity's fields, just as the product factory does:
     * internalCode becomes sku and stock becomes serverStock, while the other arguments pass
     * through by name. For example, variant 1202 ends up with sku "SAB170", serverStock 9.0, price
     * 34.0 and cost 22.0. The function takes no parameter for store, unit or threshold, so
     * whatever the entity holds for those comes from the entity class itself.
     */
    private fun ProductVariantEntity(
        id: Long,
        productId: Long,
        name: String,
        internalCode: String,
        barcode: String,
        price: Double,
        cost: Double,
        stock: Double,
    ) = mx.com.calnetia.android.data.local.ProductVariantEntity(
        id = id,
        productId = productId,
        name = name,
        sku = internalCode,
        barcode = barcode,
        price = price,
        cost = cost,
        serverStock = stock,
    )

    /** Points are the credit score and the classification its rating. */
    private fun ClientEntity(
        id: Long,
        name: String,
        phone: String = "",
        email: String = "",
        points: Int = 70,
        classification: String = "Bueno",
    ) = mx.com.calnetia.android.data.local.ClientEntity(id = id, name = name, phone = phone, email = email, creditScore = points, creditRating = classification)
}
