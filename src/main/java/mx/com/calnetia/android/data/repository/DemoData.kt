package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.ClientEntity
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.ProductVariantEntity

/** Demo catalog (read-only seed data). */
object DemoData {
    /**
     * Every product belongs to store 1, and ids run from 1 to 12 with no gaps. Most entries
     * start with stock below lowStockThreshold, while id 3 sits exactly at it. Id 10 is the only one sold
     * by "kilogram", with fractional stock 12.5 and an empty barcode. Because categoryName is
     * copied on each row, it must stay consistent with categoryId.
     */
    val products: List<ProductEntity> = listOf(
        ProductEntity(
            id = 1L,
            storeId = 1L,
            name = "Cuartos Victoria 210 ml",
            sku = "VIC210",
            barcode = "7501064103010",
            categoryId = 1L,
            categoryName = "Bebidas",
            price = 12.0,
            cost = 5.0,
            serverStock = 127.0,
            lowStockThreshold = 94.0,
        ),
        ProductEntity(
            id = 2L,
            storeId = 1L,
            name = "Cuartos Corona 210 ml",
            sku = "COR210",
            barcode = "7501064103100",
            categoryId = 1L,
            categoryName = "Bebidas",
            price = 12.0,
            cost = 5.0,
            serverStock = 112.0,
            lowStockThreshold = 88.0,
        ),
        ProductEntity(
            id = 3L,
            storeId = 1L,
            name = "Modelo Especial 355 ml",
            sku = "MOD355",
            barcode = "7501064112546",
            categoryId = 1L,
            categoryName = "Bebidas",
            price = 20.0,
            cost = 5.0,
            serverStock = 77.0,
            lowStockThreshold = 77.0,
        ),
        ProductEntity(
            id = 4L,
            storeId = 1L,
            name = "Bonafont 1.5 L",
            sku = "BON15",
            barcode = "758104000159",
            categoryId = 1L,
            categoryName = "Bebidas",
            price = 18.0,
            cost = 5.0,
            serverStock = 4.0,
            lowStockThreshold = 54.0,
        ),
        ProductEntity(
            id = 5L,
            storeId = 1L,
            name = "Doritos Nacho 155 g",
            sku = "DOR155",
            barcode = "7501011123588",
            categoryId = 2L,
            categoryName = "Snacks",
            price = 20.0,
            cost = 5.0,
            serverStock = 3.0,
            lowStockThreshold = 71.0,
        ),
        ProductEntity(
            id = 6L,
            storeId = 1L,
            name = "Six Ultra 355 ml",
            sku = "ULTRA355",
            barcode = "173092339112",
            categoryId = 1L,
            categoryName = "Bebidas",
            price = 25.0,
            cost = 5.0,
            serverStock = 24.0,
            lowStockThreshold = 44.0,
        ),
        ProductEntity(
            id = 7L,
            storeId = 1L,
            name = "Marlboro Ice Mix 20 pz",
            sku = "MARLICE",
            barcode = "75063801",
            categoryId = 3L,
            categoryName = "Cigarrillos",
            price = 6.0,
            cost = 5.0,
            serverStock = 20.0,
            lowStockThreshold = 41.0,
        ),
        ProductEntity(
            id = 8L,
            storeId = 1L,
            name = "Viki Chamoy 1 pieza",
            sku = "VIKICH",
            barcode = "7501064199769",
            categoryId = 2L,
            categoryName = "Snacks",
            price = 25.0,
            cost = 5.0,
            serverStock = 2.0,
            lowStockThreshold = 39.0,
        ),
        ProductEntity(
            id = 9L,
            storeId = 1L,
            name = "Paleta Intenso 1 pieza",
            sku = "PALINT",
            barcode = "7622202373381",
            categoryId = 2L,
            categoryName = "Snacks",
            price = 3.0,
            cost = 5.0,
            serverStock = 4.0,
            lowStockThreshold = 35.0,
        ),
        ProductEntity(
            id = 10L,
            storeId = 1L,
            name = "Quesillo fresco",
            sku = "QUESKG",
            barcode = "",
            categoryId = 4L,
            categoryName = "Lácteos",
            price = 180.0,
            cost = 1.0,
            serverStock = 12.5,
            lowStockThreshold = 22.0,
            unit = "kilogram",
        ),
        ProductEntity(
            id = 11L,
            storeId = 1L,
            name = "Coca-Cola 600 ml",
            sku = "COCA600",
            barcode = "7501055300075",
            categoryId = 1L,
            categoryName = "Bebidas",
            price = 19.0,
            cost = 6.0,
            serverStock = 40.0,
            lowStockThreshold = 105.0,
        ),
        ProductEntity(
            id = 12L,
            storeId = 1L,
            name = "Sabritas Original",
            sku = "SAB",
            barcode = "7501011115002",
            categoryId = 2L,
            categoryName = "Snacks",
            price = 24.0,
            cost = 5.0,
            serverStock = 0.0,
            lowStockThreshold = 62.0,
        ),
    )

    /**
     * Both variants hang off product 12, whose own stock is 0.0, so the 16 + 9 = 25 units on hand
     * exist only at variant level. Variant 1201 reuses product 12's barcode, so a lookup by that
     * code can match both the product and this variant. Ids follow productId * 100 + n, for
     * example 12 * 100 + 1 = 1201.
     */
    val variants: List<ProductVariantEntity> = listOf(
        ProductVariantEntity(
            id = 1201L,
            productId = 12L,
            name = "105 g",
            sku = "SAB105",
            barcode = "7501011115002",
            price = 24.0,
            cost = 15.0,
            serverStock = 16.0,
        ),
        ProductVariantEntity(
            id = 1202L,
            productId = 12L,
            name = "170 g",
            sku = "SAB170",
            barcode = "7501011115019",
            price = 34.0,
            cost = 22.0,
            serverStock = 9.0,
        ),
    )

    /**
     * Client id 1 carries only a name, with no phone, email, score or rating. Only id 2
     * has an email. Ids 2 and 3 each pair a credit score with a rating label.
     */
    val clients: List<ClientEntity> = listOf(
        ClientEntity(id = 1L, name = "Público en general"),
        ClientEntity(id = 2L, name = "María López", phone = "6561234567", email = "maria@example.com", creditScore = 85, creditRating = "Excelente"),
        ClientEntity(id = 3L, name = "José Hernández", phone = "6567654321", creditScore = 72, creditRating = "Bueno"),
    )
}
