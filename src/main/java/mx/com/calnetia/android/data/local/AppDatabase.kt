/*
 * Defines the Room database for the point-of-sale data and the only builder that opens it. It also
 * holds the schema upgrades that carry an older file from version 1 up to 4. Room runs the
 * registered migrations in a chain, so a version-1 file passes through MIGRATION_1_2, then
 * MIGRATION_2_3, then MIGRATION_3_4. Each step must leave tables and index names exactly as the
 * entity classes declare them, or Room rejects the file when it opens. Callers reach every table
 * through the DAO accessors on the built instance.
 */
package mx.com.calnetia.android.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version requires a new Migration whose end matches it, added to the addMigrations list
 * in build; without one, Room cannot open a file written at the older version.
 */
@Database(
    entities = [
        ProductEntity::class,
        ProductVariantEntity::class,
        CategoryEntity::class,
        SyncOperationEntity::class,
        AppMetaEntity::class,
        CartItemEntity::class,
        SaleEntity::class,
        SaleItemEntity::class,
        ClientEntity::class,
        CashSessionEntity::class,
        SaleTicketEntity::class,
        CashWithdrawalEntity::class
    ],
    version = 4,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates each accessor's implementation, and all DAOs share the connection of the
     * instance they come from.
     */
    abstract fun products(): ProductDao
    abstract fun productVariants(): ProductVariantDao
    abstract fun categories(): CategoryDao
    abstract fun syncOperations(): SyncOperationDao
    abstract fun meta(): AppMetaDao
    abstract fun cart(): CartDao
    abstract fun sales(): SaleDao
    abstract fun saleItems(): SaleItemDao
    abstract fun clients(): ClientDao
    abstract fun cashSessions(): CashSessionDao
    abstract fun tickets(): TicketDao
    abstract fun cashWithdrawals(): CashWithdrawalDao

    /**
     * Each call to build returns a new instance over the named file, opened with the application
     * context so no Activity context is retained.
     */
    companion object {
        /** The one place that builds the database, with every migration registered. */
        fun build(context: Context, name: String = "guenda_pos.db"): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, name)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build()

        /**
         * Adds sold quantity to products and moves clients to server/offline ids. It introduces
         * sale tickets and rekeys the cart so each line belongs to a ticket.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The NOT NULL column needs a DEFAULT so existing product rows get 0 instead of
                // failing the ALTER.
                db.execSQL("ALTER TABLE products ADD COLUMN soldQuantity REAL NOT NULL DEFAULT 0")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_products_storeId ON products(storeId)")
                // Backfill de clientes cacheados antes de guardar serverId y
                // offlineId local.
                db.execSQL("ALTER TABLE clients ADD COLUMN serverId INTEGER")
                db.execSQL("ALTER TABLE clients ADD COLUMN offlineId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE clients ADD COLUMN syncStatus TEXT NOT NULL DEFAULT 'SYNCED'")
                db.execSQL("ALTER TABLE clients ADD COLUMN syncError TEXT")
                // serverIds were all null right after the ALTER, so every existing client is
                // filled in; a client with id 7 gets serverId 7 and offlineId 'server-7'.
                db.execSQL("UPDATE clients SET serverId=id, offlineId='server-' || id WHERE serverId IS NULL")
                // SQLite treats NULLs as distinct in a unique index, so many clients may still
                // have no serverId.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_clients_serverId ON clients(serverId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_clients_offlineId ON clients(offlineId)")
                // Sales that existed before this step get an empty clientOfflineId.
                db.execSQL("ALTER TABLE sales ADD COLUMN clientOfflineId TEXT NOT NULL DEFAULT ''")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_sales_storeId ON sales(storeId)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS sale_tickets (
                        uuid TEXT NOT NULL,
                        name TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        isActive INTEGER NOT NULL,
                        PRIMARY KEY(uuid)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_sale_tickets_isActive ON sale_tickets(isActive)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_sale_tickets_updatedAt ON sale_tickets(updatedAt)")
                // INSERT OR IGNORE skips the seed if that uuid already exists.
                // strftime('%s','now') gives epoch seconds, and multiplying by 1000 stores
                // milliseconds.
                db.execSQL(
                    "INSERT OR IGNORE INTO sale_tickets(uuid,name,createdAt,updatedAt,isActive) " +
                        "VALUES('migrated-ticket-1','Ticket 1',CAST(strftime('%s','now') AS INTEGER)*1000,CAST(strftime('%s','now') AS INTEGER)*1000,1)"
                )

                // The primary key changes to (ticketId, productId), which SQLite ALTER TABLE
                // cannot do, so the table is copied into a new one.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS cart_items_new (
                        ticketId TEXT NOT NULL,
                        productId INTEGER NOT NULL,
                        name TEXT NOT NULL,
                        barcode TEXT NOT NULL,
                        unit TEXT NOT NULL,
                        price REAL NOT NULL,
                        quantity REAL NOT NULL,
                        imageUrl TEXT NOT NULL,
                        addedAt INTEGER NOT NULL,
                        PRIMARY KEY(ticketId, productId)
                    )
                    """.trimIndent()
                )
                // Every old cart line is attached to the ticket seeded above, so an in-progress
                // cart survives the upgrade.
                db.execSQL(
                    """
                    INSERT INTO cart_items_new(ticketId,productId,name,barcode,unit,price,quantity,imageUrl,addedAt)
                    SELECT 'migrated-ticket-1',productId,name,barcode,unit,price,quantity,imageUrl,addedAt FROM cart_items
                    """.trimIndent()
                )
                // Dropping the old table frees its name for the rename; its indexes go with it,
                // which is why they are created again below.
                db.execSQL("DROP TABLE cart_items")
                db.execSQL("ALTER TABLE cart_items_new RENAME TO cart_items")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cart_items_ticketId ON cart_items(ticketId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cart_items_addedAt ON cart_items(addedAt)")
            }
        }

        /**
         * Splits product stock into ambient and cold buckets and adds variants. It also tags sale
         * items and cart lines with variant and inventory state, scopes sync operations by store,
         * and creates local cash withdrawals.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE products ADD COLUMN temperatureEnabled INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE products ADD COLUMN ambientServerStock REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE products ADD COLUMN ambientPendingDelta REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE products ADD COLUMN coldServerStock REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE products ADD COLUMN coldPendingDelta REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE products ADD COLUMN coldPrice REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE products ADD COLUMN coldMinimum REAL NOT NULL DEFAULT 0")
                // Existing stock moves into the ambient bucket; the cold columns stay at 0 for old
                // products.
                db.execSQL("UPDATE products SET ambientServerStock=serverStock")

                db.execSQL("ALTER TABLE sale_items ADD COLUMN variantId INTEGER")
                // Older sale items become 'ambient', the same state CartItemEntity uses by
                // default.
                db.execSQL("ALTER TABLE sale_items ADD COLUMN inventoryState TEXT NOT NULL DEFAULT 'ambient'")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_sale_items_variantId ON sale_items(variantId)")

                // Sync operations created before this step get storeId 0.
                db.execSQL("ALTER TABLE sync_operations ADD COLUMN storeId INTEGER NOT NULL DEFAULT 0")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_sync_operations_storeId_status ON sync_operations(storeId,status)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS product_variants (
                        id INTEGER NOT NULL,
                        productId INTEGER NOT NULL,
                        name TEXT NOT NULL,
                        sku TEXT NOT NULL,
                        barcode TEXT NOT NULL,
                        price REAL NOT NULL,
                        cost REAL NOT NULL,
                        serverStock REAL NOT NULL,
                        pendingStockDelta REAL NOT NULL,
                        isActive INTEGER NOT NULL,
                        PRIMARY KEY(id)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_product_variants_productId ON product_variants(productId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_product_variants_barcode ON product_variants(barcode)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_product_variants_sku ON product_variants(sku)")

                // The key becomes (ticketId, lineKey), so one ticket can hold several rows for the
                // same productId as long as their lineKey differs.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS cart_items_new (
                        ticketId TEXT NOT NULL,
                        lineKey TEXT NOT NULL,
                        productId INTEGER NOT NULL,
                        variantId INTEGER,
                        inventoryState TEXT NOT NULL,
                        name TEXT NOT NULL,
                        barcode TEXT NOT NULL,
                        unit TEXT NOT NULL,
                        price REAL NOT NULL,
                        quantity REAL NOT NULL,
                        imageUrl TEXT NOT NULL,
                        addedAt INTEGER NOT NULL,
                        PRIMARY KEY(ticketId,lineKey)
                    )
                    """.trimIndent()
                )
                // Each old line gets a key built from its product; productId 42 becomes
                // 'p42:v0:sambient', with no variant and the ambient state.
                db.execSQL(
                    """
                    INSERT INTO cart_items_new(ticketId,lineKey,productId,variantId,inventoryState,name,barcode,unit,price,quantity,imageUrl,addedAt)
                    SELECT ticketId, 'p' || productId || ':v0:sambient', productId, NULL, 'ambient', name, barcode, unit, price, quantity, imageUrl, addedAt
                    FROM cart_items
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE cart_items")
                db.execSQL("ALTER TABLE cart_items_new RENAME TO cart_items")
                // Index names follow Room's index_<table>_<column> pattern and match the four
                // indices declared on CartItemEntity.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cart_items_ticketId ON cart_items(ticketId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cart_items_productId ON cart_items(productId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cart_items_variantId ON cart_items(variantId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cart_items_addedAt ON cart_items(addedAt)")

                // A withdrawal is keyed by its local uuid. serverId may be null, and syncStatus
                // and syncError hold its upload state.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS cash_withdrawals_local (
                        uuid TEXT NOT NULL,
                        serverId INTEGER,
                        storeId INTEGER NOT NULL,
                        amount REAL NOT NULL,
                        details TEXT NOT NULL,
                        createdBy INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        syncStatus TEXT NOT NULL,
                        syncError TEXT,
                        PRIMARY KEY(uuid)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cash_withdrawals_local_storeId ON cash_withdrawals_local(storeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cash_withdrawals_local_createdAt ON cash_withdrawals_local(createdAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cash_withdrawals_local_syncStatus ON cash_withdrawals_local(syncStatus)")
            }
        }

        // Agrega las columnas de desglose de pago mixto.
        val MIGRATION_3_4 = object : Migration(3, 4) {
            // Runs after MIGRATION_2_3, so product_variants already exists here for the rebuild
            // below.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Sales recorded before this step get 0 in each of the three payment columns.
                db.execSQL("ALTER TABLE sales ADD COLUMN mixedCash REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE sales ADD COLUMN mixedCard REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE sales ADD COLUMN mixedTransfer REAL NOT NULL DEFAULT 0")
                // MIGRATION_2_3 made product_variants without its foreign key: the table is rebuilt
                // with it, so deleting a product deletes its variants. Orphan variants are dropped.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS product_variants_new (
                        id INTEGER NOT NULL,
                        productId INTEGER NOT NULL,
                        name TEXT NOT NULL,
                        sku TEXT NOT NULL,
                        barcode TEXT NOT NULL,
                        price REAL NOT NULL,
                        cost REAL NOT NULL,
                        serverStock REAL NOT NULL,
                        pendingStockDelta REAL NOT NULL,
                        isActive INTEGER NOT NULL,
                        PRIMARY KEY(id),
                        FOREIGN KEY(productId) REFERENCES products(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // The INSERT has no column list, so the SELECT must name the columns in the same
                // order as the CREATE above.
                db.execSQL(
                    "INSERT INTO product_variants_new SELECT id, productId, name, sku, barcode, price, cost, serverStock, " +
                        "pendingStockDelta, isActive FROM product_variants WHERE productId IN (SELECT id FROM products)"
                )
                // The drop removes the old variant indexes too; the three CREATE INDEX lines after
                // the rename restore them under the same names.
                db.execSQL("DROP TABLE product_variants")
                db.execSQL("ALTER TABLE product_variants_new RENAME TO product_variants")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_product_variants_productId ON product_variants(productId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_product_variants_barcode ON product_variants(barcode)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_product_variants_sku ON product_variants(sku)")
            }
        }
    }
}
