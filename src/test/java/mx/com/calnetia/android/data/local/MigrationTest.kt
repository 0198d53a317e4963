/*
 * Builds SQLite files in the shape of versions 2 and 3 by editing Room's exported version-4 create
 * statements. Columns are cut with a regex, indices on removed columns are filtered out, and
 * tables are dropped or replaced by hand-written definitions. Each file is filled with raw INSERTs
 * and its user version is set. AppDatabase.build then opens it, and the assertions read migrated
 * rows through the DAOs.
 */
package mx.com.calnetia.android.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Older databases, told from the version-4 schema Room exports less what each migration adds,
 * open at version 4 through AppDatabase.build with their rows kept.
 */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Table name → (create statement, index statements) of the exported version-4 schema. */
    private val schema: Map<String, Pair<String, List<String>>> by lazy {
        // The relative path resolves against the working directory, so the tests must run from the
        // folder that contains schemas/.
        val json = JsonParser.parseString(File("schemas/mx.com.calnetia.android.data.local.AppDatabase/4.json").readText())
        json.asJsonObject.getAsJsonObject("database").getAsJsonArray("entities").associate { element ->
            val entity = element.asJsonObject
            val table = entity.get("tableName").asString
            // Room writes `${TABLE_NAME}` in exported SQL in place of the table name, and
            // substituting it makes each statement runnable as is. An entity with no indices array
            // gets an empty list.
            val indices = entity.getAsJsonArray("indices")?.map { it.asJsonObject.get("createSql").asString.replace("\${TABLE_NAME}", table) }.orEmpty()
            table to (entity.get("createSql").asString.replace("\${TABLE_NAME}", table) to indices)
        }
    }

    private fun withoutColumns(sql: String, vararg columns: String) =
        columns.fold(sql) { acc, column -> acc.replace(Regex("`$column` [^,]*, ?"), "") }

    private fun createDatabase(name: String, version: Int, tables: Map<String, Pair<String, List<String>>>, rows: List<String>) {
        // The old file is deleted first, so each run starts from an empty database and not from
        // one migrated earlier.
        val file = context.getDatabasePath(name).apply { parentFile?.mkdirs(); delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            tables.values.forEach { (create, indices) -> db.execSQL(create); indices.forEach(db::execSQL) }
            rows.forEach(db::execSQL)
            // The user version is written last; AppDatabase.build reads it to choose which
            // migrations to run.
            db.version = version
        }
    }

    private fun version3(): Map<String, Pair<String, List<String>>> = schema.toMutableMap().apply {
        val (sales, salesIndices) = getValue("sales")
        put("sales", withoutColumns(sales, "mixedCash", "mixedCard", "mixedTransfer") to salesIndices)
        val (variants, variantIndices) = getValue("product_variants")
        // The greedy pattern cuts from the first ", FOREIGN KEY" to the statement's final
        // parenthesis, and the replacement restores that parenthesis, so the version-3 table has
        // no foreign key.
        put("product_variants", variants.replace(Regex(", FOREIGN KEY.*\\)"), ")") to variantIndices)
    }

    /**
     * The products statement has two %s slots, one after the column list and one after the values,
     * so each version appends only the columns it has. The sales row leaves out the mixed-payment
     * columns that version3 removes.
     */
    private val rows = listOf(
        "INSERT INTO products(id,storeId,name,sku,barcode,categoryName,unit,serverStock,pendingStockDelta,cost,price,lowStockThreshold,imageUrl,soldQuantity,wholesaleEnabled,wholesaleMinQty,wholesalePrice,hasImei,isActive,isDeleted,updatedAt%s) " +
            "VALUES(1,1,'Agua','AG','111','Bebidas','piece',8,0,5,12,3,'',0,0,0,0,0,1,0,''%s)",
        "INSERT INTO sales(uuid,localNumber,storeId,userId,clientOfflineId,clientName,subtotal,discount,tax,total,paymentMethod,amountReceived,changeDue,notes,createdAt,syncStatus) " +
            "VALUES('s1',1,1,7,'','Público en general',24,0,0,24,'Efectivo',30,6,'',1,'PENDING')",
        "INSERT INTO sale_tickets(uuid,name,createdAt,updatedAt,isActive) VALUES('t1','Ticket 1',1,1,1)",
    )

    @Test
    fun version3OpensAtVersion4WithItsRows() = runBlocking {
        // Version 3 already holds split stock: the appended values set temperatureEnabled to 0,
        // ambientServerStock to 8 and every cold field to 0.
        val temperature = ",temperatureEnabled,ambientServerStock,ambientPendingDelta,coldServerStock,coldPendingDelta,coldPrice,coldMinimum"
        createDatabase("v3.db", 3, version3(), listOf(
            rows[0].format(temperature, ",0,8,0,0,0,0,0"), rows[1], rows[2],
            "INSERT INTO product_variants(id,productId,name,sku,barcode,price,cost,serverStock,pendingStockDelta,isActive) VALUES(11,1,'1 L','','',12,5,4,0,1)",
        ))
        val db = AppDatabase.build(context, "v3.db")
        assertEquals(0.0, db.sales().get("s1")!!.mixedCash, 0.0)
        assertEquals("1 L", db.productVariants().byProduct(1).single().name)
        assertEquals(4, db.openHelper.readableDatabase.version)
        db.close()
    }

    @Test
    fun version2OpensAtVersion4WithItsRows() = runBlocking {
        val tables = version3().toMutableMap().apply {
            val (products, productIndices) = getValue("products")
            put("products", withoutColumns(products, "temperatureEnabled", "ambientServerStock", "ambientPendingDelta",
                "coldServerStock", "coldPendingDelta", "coldPrice", "coldMinimum") to productIndices)
            val (items, itemIndices) = getValue("sale_items")
            // Index statements naming a removed column are dropped too, because creating them on
            // the older table would fail.
            put("sale_items", withoutColumns(items, "variantId", "inventoryState") to itemIndices.filterNot { it.contains("variantId") })
            val (operations, operationIndices) = getValue("sync_operations")
            // The extra replace handles storeId as the last column, where no comma follows and
            // withoutColumns leaves it.
            put("sync_operations", withoutColumns(operations, "storeId").replace(", `storeId` INTEGER NOT NULL", "") to operationIndices.filterNot { it.contains("storeId") })
            remove("product_variants")
            remove("cash_withdrawals_local")
            // In version 2, cart lines are keyed by ticket and product only; the migrated row must
            // gain the line key checked below.
            put("cart_items", "CREATE TABLE cart_items (ticketId TEXT NOT NULL, productId INTEGER NOT NULL, name TEXT NOT NULL, barcode TEXT NOT NULL, " +
                "unit TEXT NOT NULL, price REAL NOT NULL, quantity REAL NOT NULL, imageUrl TEXT NOT NULL, addedAt INTEGER NOT NULL, PRIMARY KEY(ticketId, productId))" to
                listOf("CREATE INDEX index_cart_items_ticketId ON cart_items(ticketId)", "CREATE INDEX index_cart_items_addedAt ON cart_items(addedAt)"))
        }
        createDatabase("v2.db", 2, tables, listOf(
            rows[0].format("", ""), rows[1], rows[2],
            "INSERT INTO cart_items VALUES('t1',1,'Agua','111','piece',12,2,'',5)",
            "INSERT INTO sale_items(saleUuid,productId,itemName,quantity,priceEach) VALUES('s1',1,'Agua',2,12)",
        ))
        val db = AppDatabase.build(context, "v2.db")
        val product = db.products().getById(1)!!
        // Version 2 has no ambient column, so the migration must carry serverStock 8 into
        // ambientServerStock.
        assertEquals(8.0, product.ambientServerStock, 0.0)
        assertEquals(8.0, product.ambientAvailable(), 0.0)
        val line = db.cart().byTicket("t1").single()
        assertEquals("p1:v0:sambient", line.lineKey)
        assertEquals(2.0, line.quantity, 0.0)
        assertEquals("ambient", db.saleItems().bySale("s1").single().inventoryState)
        assertTrue(db.productVariants().byProduct(1).isEmpty())
        // The withdrawals table removed above must exist after migration and be empty, so the
        // total is 0.
        assertEquals(0.0, db.cashWithdrawals().totalSince(1, 0), 0.0)
        db.close()
    }
}
