/*
 * Keeps a till's point-of-sale data in local SQLite and records each change as a pending event in
 * an outbox next to the working tables for products, stock movements, sales and archived products.
 * Each write checks the actor's role, appends an event through addEvent and updates the tables
 * inside one transaction, so the event and its effect commit or roll back together. An uploader
 * reads pending events, reports failures with markError, and passes server acknowledgements plus a
 * snapshot to applySnapshot, which marks events synced and merges server state. Shown stock is
 * cloud_stock plus the deltas of movements whose events are still unsynced. The generation counter
 * lets clearForNewBusiness invalidate snapshots fetched before a wipe.
 */
package com.lanlero.retailpos

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class Store private constructor(context: Context) : SQLiteOpenHelper(
    context,
    "retail-pos.db",
    null,
    2
) {

    @Volatile var generation = 0L
        private set

    companion object {
        @Volatile
        private var instance: Store? = null

        /**
         * Double-checked locking: the unlocked read skips the monitor once created, and the second
         * read inside synchronized stops two threads from each building a helper;
         * applicationContext keeps a short-lived Context from being retained.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: Store(context.applicationContext).also { instance = it }
        }
    }

    /**
     * Money columns hold integer cents and tax_bps holds basis points; products.version_id stores
     * the id of the event that last wrote the row.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE products(" +
                "id TEXT PRIMARY KEY," +
                "version_id TEXT NOT NULL," +
                "sku TEXT NOT NULL UNIQUE COLLATE NOCASE," +
                "name TEXT NOT NULL," +
                "price INTEGER NOT NULL," +
                "cost INTEGER NOT NULL," +
                "tax_bps INTEGER NOT NULL," +
                "low_stock INTEGER NOT NULL," +
                "cloud_stock INTEGER NOT NULL DEFAULT 0)"
        )
        // seq fixes upload order, synced is 0 until acknowledged, and id is the event id, which
        // also serves as the movement id for stock adjustments and as the sale id for sales.
        db.execSQL(
            "CREATE TABLE events(" +
                "seq INTEGER PRIMARY KEY AUTOINCREMENT," +
                "id TEXT NOT NULL UNIQUE," +
                "actor TEXT NOT NULL," +
                "type TEXT NOT NULL," +
                "body TEXT NOT NULL," +
                "synced INTEGER NOT NULL DEFAULT 0," +
                "error TEXT NOT NULL DEFAULT '')"
        )
        // A manual adjustment has id equal to event_id, while sale lines use "saleId:index";
        // stockReport relies on this difference to split sold from removed.
        db.execSQL(
            "CREATE TABLE movements(" +
                "id TEXT PRIMARY KEY," +
                "event_id TEXT NOT NULL," +
                "product_id TEXT NOT NULL," +
                "delta INTEGER NOT NULL," +
                "note TEXT NOT NULL," +
                "created_at TEXT NOT NULL," +
                "actor TEXT NOT NULL)"
        )
        // body holds the full receipt JSON without its id; a void is written into body, not into a
        // column.
        db.execSQL(
            "CREATE TABLE sales(" +
                "id TEXT PRIMARY KEY," +
                "actor TEXT NOT NULL," +
                "created_at TEXT NOT NULL," +
                "total INTEGER NOT NULL," +
                "tax INTEGER NOT NULL," +
                "cost INTEGER NOT NULL," +
                "payment TEXT NOT NULL," +
                "body TEXT NOT NULL)"
        )
        // Supports the synced=0 lookups ordered by seq used by pending, pendingCount and errors.
        db.execSQL("CREATE INDEX event_pending ON events(synced,seq)")
        db.execSQL("CREATE INDEX movement_product ON movements(product_id)")
        db.execSQL("CREATE INDEX sale_created ON sales(created_at)")
        // Fresh installs create the version 2 table here; onUpgrade adds it for files created at
        // version 1.
        createArchivedProducts(db)
    }

    private fun createArchivedProducts(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE IF NOT EXISTS archived_products(product_id TEXT PRIMARY KEY NOT NULL)"
    )

    /**
     * IF NOT EXISTS in createArchivedProducts makes running this step twice harmless.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createArchivedProducts(db)
    }

    private fun isArchived(id: String) = rows(
        "SELECT product_id FROM archived_products WHERE product_id=?", arrayOf(id)
    ).isNotEmpty()

    /**
     * The product row stays in products and is only hidden by the archived_products lookup;
     * archiving an already archived id writes no second event.
     */
    @Synchronized
    fun archiveProduct(actor: JSONObject, id: String) = transaction {
        require(actor.canManage()) { "Manager access required" }
        if (!isArchived(id)) {
            val payload = JSONObject().put("id", id)
            addEvent(actor, "ARCHIVE_PRODUCT", payload)
            writableDatabase.execSQL(
                "INSERT INTO archived_products(product_id) VALUES(?)", arrayOf(id)
            )
        }
    }

    /**
     * Every read goes through here: each row becomes a JSONObject keyed by column name, with
     * INTEGER as Long, REAL as Double and anything else read as a string. SQLiteOpenHelper
     * normally returns the same database object for readableDatabase and writableDatabase, so
     * reads made inside transaction see its uncommitted writes.
     */
    private fun rows(
        sql: String,
        args: Array<String> = emptyArray()
    ) = buildList {
        readableDatabase.rawQuery(sql, args).use { cursor ->
            while (cursor.moveToNext()) {
                add(
                    JSONObject().also { item ->
                        for (column in 0 until cursor.columnCount) {
                            item.put(
                                cursor.getColumnName(column),
                                when (cursor.getType(column)) {
                                    // JSONObject.NULL is used because putting a Kotlin null would
                                    // remove the key instead of storing it.
                                    Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                                    Cursor.FIELD_TYPE_INTEGER ->
                                        cursor.getLong(column)
                                    Cursor.FIELD_TYPE_FLOAT ->
                                        cursor.getDouble(column)
                                    else -> cursor.getString(column)
                                }
                            )
                        }
                    }
                )
            }
        }
    }

    /**
     * setTransactionSuccessful runs only if block returns normally, so a failed require or a
     * constraint error rolls back the event row together with the table changes.
     */
    private fun <T> transaction(block: () -> T): T {
        val database = writableDatabase
        database.beginTransaction()
        return try {
            block().also { database.setTransactionSuccessful() }
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Example: cloud_stock 10 plus an unsynced sale movement of -3 gives stock 7; movements whose
     * event is synced or absent locally add nothing, because the inner JOIN or synced=0 excludes
     * them.
     */
    @Synchronized
    fun products() = rows(
        "SELECT p.*,p.cloud_stock+COALESCE((" +
            "SELECT SUM(m.delta) FROM movements m " +
            "JOIN events e ON e.id=m.event_id " +
            "WHERE m.product_id=p.id AND e.synced=0),0) AS stock " +
            "FROM products p " +
            "WHERE NOT EXISTS (" +
            "SELECT 1 FROM archived_products a WHERE a.product_id=p.id) " +
            "ORDER BY name COLLATE NOCASE"
    ).map {
        // Argument order must follow the Product constructor; stock is the computed column, not
        // cloud_stock.
        Product(
            it.getString("id"),
            it.getString("version_id"),
            it.getString("sku"),
            it.getString("name"),
            it.getLong("price"),
            it.getLong("cost"),
            it.getInt("tax_bps"),
            it.getInt("low_stock"),
            it.getLong("stock")
        )
    }

    /**
     * Must run inside a caller's transaction; the event body wraps id, type and payload, and the
     * returned id becomes a version_id, a movement id or, when checkout passes its own id, the
     * sale id.
     */
    private fun addEvent(
        actor: JSONObject,
        type: String,
        payload: JSONObject,
        id: String = uid()
    ): String {
        val body = JSONObject()
            .put("id", id)
            .put("type", type)
            .put("payload", payload)
        writableDatabase.execSQL(
            "INSERT INTO events(id,actor,type,body) VALUES(?,?,?,?)",
            arrayOf(id, actor.getString("id"), type, body.toString())
        )
        return id
    }

    /**
     * Returns the product id; an existing product gets a new version_id each save, and cloud_stock
     * is never written here, so a new row starts at the column default 0 and an edit keeps its
     * value.
     */
    @Synchronized
    fun saveProduct(
        actor: JSONObject,
        old: Product?,
        sku: String,
        name: String,
        price: Long,
        cost: Long,
        tax: Int,
        low: Int
    ) = transaction {
        require(actor.canManage()) { "Manager access required" }
        require(sku.isNotBlank() && sku.length <= 40 && name.isNotBlank() && name.length <= 100) {
            "Name or SKU invalid"
        }
        // price and cost are cents; tax is basis points, so 10_000 means 100%.
        require(price in 0..10_000_000 && cost in 0..10_000_000 && tax in 0..10_000 && low in 0..1_000_000) {
            "Check prices, tax and stock threshold"
        }
        val id = old?.id ?: uid()
        // A freshly generated id can never be archived; this check matters only when editing an
        // existing product.
        require(!isArchived(id)) { "Product has been deleted" }
        val payload = JSONObject()
            .put("id", id)
            .put("sku", sku.trim())
            .put("name", name.trim())
            .put("price", price)
            .put("cost", cost)
            .put("taxBps", tax)
            .put("lowStock", low)
        val version = addEvent(actor, "PRODUCT", payload)
        val values = ContentValues().apply {
            put("id", id)
            put("version_id", version)
            put("sku", sku.trim())
            put("name", name.trim())
            put("price", price)
            put("cost", cost)
            put("tax_bps", tax)
            put("low_stock", low)
        }
        // On a new product, insertOrThrow raises on a duplicate sku (case-insensitive through
        // COLLATE NOCASE), which rolls back the event as well.
        if (old == null) writableDatabase.insertOrThrow("products", null, values)
        else writableDatabase.update("products", values, "id=?", arrayOf(id))
        id
    }

    /**
     * The movement reuses the event id as its own id, marking it as a manual change rather than a
     * sale line.
     */
    @Synchronized
    fun changeStock(
        actor: JSONObject,
        product: Product,
        delta: Int,
        note: String
    ) = transaction {
        require(actor.canManage()) { "Manager access required" }
        require(!isArchived(product.id)) { "Product has been deleted" }
        require(delta in -1_000_000..1_000_000 && delta != 0) {
            "Enter a quantity other than zero"
        }
        val entry = stockNote(delta, note)
        // The limit is checked after stockNote has collapsed whitespace or supplied the default
        // label.
        require(entry.length <= 200) { "Keep the note under 200 characters" }
        val stamp = now()
        val payload = JSONObject()
            .put("productId", product.id)
            .put("delta", delta)
            .put("note", entry)
            .put("createdAt", stamp)
        val id = addEvent(actor, "STOCK", payload)
        writableDatabase.execSQL(
            "INSERT INTO movements VALUES(?,?,?,?,?,?,?)",
            arrayOf(id, id, product.id, delta, entry, stamp, actor.getString("id"))
        )
    }

    /**
     * Prices, costs and stock are re-read from products() inside this transaction, so cart
     * supplies only product ids and quantities; an archived or unknown id throws.
     */
    @Synchronized
    fun checkout(
        actor: JSONObject,
        cart: Map<String, Int>,
        payment: String,
        tendered: Long,
        receiptEmail: String = "",
        discount: Discount? = null
    ): JSONObject = transaction {
        require(cart.isNotEmpty() && cart.size <= 100) { "Add items first" }
        require(payment in listOf("CASH", "CARD", "OTHER"))
        val products = products().associateBy { it.id }
        val lines = JSONArray()
        var subtotal = 0L
        var saleTax = 0L
        var saleCost = 0L

        for ((productId, quantity) in cart) {
            val product = products[productId]
                ?: throw IllegalStateException("Product no longer available")
            // stock already includes unsynced sales, so repeated offline sales cannot take the
            // computed stock below zero.
            require(quantity in 1..10_000 && quantity <= product.stock) {
                "Insufficient stock: ${product.name}"
            }
            val lineSubtotal = product.price * quantity
            // Per-line tax rounds half up by adding 5_000 before integer division. Example: price
            // 199 × 3 = 597 at 1600 bps gives (955200 + 5000) / 10000 = 96.
            val lineTax = (lineSubtotal * product.tax + 5_000) / 10_000
            subtotal += lineSubtotal
            saleTax += lineTax
            saleCost += product.cost * quantity
            lines.put(
                JSONObject()
                    .put("productId", productId)
                    .put("versionId", product.version)
                    .put("sku", product.sku)
                    .put("name", product.name)
                    .put("qty", quantity)
                    .put("price", product.price)
                    .put("cost", product.cost)
                    .put("taxBps", product.tax)
                    .put("tax", lineTax)
            )
        }

        // The discount comes off after tax: subtotal 1000, tax 160 and discount 200 give total
        // 960. Any non-zero discount needs an ADMIN actor or an approvalId, even for a manager.
        val amount = discount?.amount ?: 0L
        require(amount in 0..subtotal + saleTax) { "The discount is more than the basket total" }
        require(
            amount == 0L || actor.isAdmin() || discount?.approvalId != null
        ) { "An administrator must approve this discount" }
        val total = subtotal + saleTax - amount
        // Cash may be overpaid up to the cap, and change is tendered minus total; CARD and OTHER
        // must tender exactly the total.
        require(total <= 1_000_000_000 && tendered in total..1_000_000_000) {
            "Tendered amount is below total or sale is too large"
        }
        require(payment == "CASH" || tendered == total)

        val saleId = uid()
        val saleTime = now()
        // The receipt number is "R-", the UTC date of saleTime with its hyphens removed, a hyphen,
        // then the first 12 characters of the sale UUID in upper case.
        val receipt = "R-${saleTime.take(10).replace("-", "")}-${
            saleId.take(12).uppercase(Locale.ROOT)
        }"
        val body = JSONObject()
            .put("receipt", receipt)
            .put("createdAt", saleTime)
            .put("payment", payment)
            .put("subtotal", subtotal)
            .put("tax", saleTax)
            .put("total", total)
            .put("cost", saleCost)
            .put("tendered", tendered)
            .put("change", tendered - total)
            .put("lines", lines)
            .put("cashier", actor.getString("name"))
            .put("shareToken", newShareToken())
            .put("timeZone", TimeZone.getDefault().id)
        if (receiptEmail.isNotBlank())
            body.put("receiptEmail", receiptEmail.trim())
        if (discount != null && amount > 0) {
            body.put("discount", amount).put(
                "discountReason", discount.reason
            ).put("discountApprovedBy", discount.approvedBy)
            discount.approvalId?.let {
                body.put("discountApproval", it)
            }
        }
        // The event id equals saleId, so acknowledging the sale marks the event that all its
        // movements join on.
        addEvent(actor, "SALE", body, saleId)
        // Each line becomes a negative movement with id "saleId:index", which differs from
        // event_id and counts as sold in stockReport.
        lines.objects().forEachIndexed { index, line ->
            writableDatabase.execSQL(
                "INSERT INTO movements VALUES(?,?,?,?,?,?,?)",
                arrayOf(
                    "$saleId:$index",
                    saleId,
                    line.getString("productId"),
                    -line.getInt("qty"),
                    "Sale $receipt",
                    saleTime,
                    actor.getString("id")
                )
            )
        }
        writableDatabase.execSQL(
            "INSERT INTO sales VALUES(?,?,?,?,?,?,?,?)",
            arrayOf(
                saleId,
                actor.getString("id"),
                saleTime,
                total,
                saleTax,
                saleCost,
                payment,
                body.toString()
            )
        )
        // The id is added only to the returned object, after body was stored; sales() adds it back
        // when reading.
        body.put("id", saleId)
    }

    /**
     * Oldest first by seq, which is the order events must be uploaded in.
     */
    @Synchronized
    fun pending() = rows("SELECT * FROM events WHERE synced=0 ORDER BY seq")

    /**
     * COUNT always returns exactly one row, so indexing row 0 cannot be empty.
     */
    @Synchronized
    fun pendingCount() = rows(
        "SELECT COUNT(*) AS n FROM events WHERE synced=0"
    )[0].getInt("n")

    /**
     * The event stays unsynced; the message is truncated to 300 characters and cleared when
     * applySnapshot acknowledges the event.
     */
    @Synchronized
    fun markError(id: String, message: String) = writableDatabase.execSQL(
        "UPDATE events SET error=? WHERE id=?",
        arrayOf(message.take(300), id)
    )

    /**
     * At most five failed events, oldest first, each with only its type and error text.
     */
    @Synchronized
    fun errors(): List<JSONObject> =
        rows("SELECT type,error FROM events WHERE synced=0 AND error<>'' ORDER BY seq LIMIT 5")

    /**
     * from is inclusive and until exclusive; the timestamps are compared as text, which orders
     * correctly because now() always writes the same fixed-width UTC format. A non-manager sees
     * only sales recorded under their own id, and voided sales are removed after the query unless
     * includeVoided is set.
     */
    @Synchronized
    fun sales(
        actor: JSONObject,
        from: String,
        until: String,
        includeVoided: Boolean = false
    ): List<JSONObject> {
        val cashierQuery = if (actor.canManage()) "" else " AND actor=?"
        val args = if (actor.canManage()) {
            arrayOf(from, until)
        } else {
            arrayOf(from, until, actor.getString("id"))
        }

        return rows(
            "SELECT id,body FROM sales WHERE created_at>=? AND created_at<?$cashierQuery ORDER BY created_at DESC",
            args
        ).map {
            JSONObject(it.getString("body")).put("id", it.getString("id"))
        }.filter { includeVoided || !it.optBoolean("voided") }
    }

    /**
     * An unknown id is ignored; the void is recorded only in the stored body, with no event and no
     * stock movement written.
     */
    @Synchronized
    fun markSaleVoided(
        id: String,
        reason: String,
        time: String
    ) {
        val body = rows(
            "SELECT body FROM sales WHERE id=?", arrayOf(id)
        ).firstOrNull() ?: return
        val voided = JSONObject(body.getString("body"))
            .put("voided", true)
            .put("voidReason", reason)
            .put("voidedAt", time)
        writableDatabase.execSQL(
            "UPDATE sales SET body=? WHERE id=?",
            arrayOf(voided.toString(), id)
        )
    }

    /**
     * Each product aggregates all its movements. Example: cloud_stock 50 with an unsynced -5 gives
     * current stock 45; if movements since from total +20 and -5, opening is 45 - 15 = 30. The
     * nine arguments fill the placeholders in order: one for opening, then a from and until pair
     * for each of the other four columns. Archived products appear only if they moved within the
     * period.
     */
    @Synchronized
    fun stockReport(
        actor: JSONObject,
        from: String,
        until: String
    ): List<StockReportRow> {
        require(actor.canManage()) { "Manager access required" }
        return rows(
            "SELECT p.id, p.name, p.sku, a.product_id IS NOT NULL AS archived,\n" +
                "    p.cloud_stock + COALESCE(SUM(CASE WHEN e.synced=0 THEN m.delta ELSE 0 END),0)\n" +
                "        - COALESCE(SUM(CASE WHEN m.created_at>=? THEN m.delta ELSE 0 END),0) AS opening,\n" +
                "    COALESCE(SUM(CASE WHEN m.created_at>=? AND m.created_at<? AND m.delta>0 THEN m.delta ELSE 0 END),0) AS added,\n" +
                "    COALESCE(SUM(CASE WHEN m.created_at>=? AND m.created_at<? AND m.id!=m.event_id AND m.delta<0 THEN -m.delta ELSE 0 END),0) AS sold,\n" +
                "    COALESCE(SUM(CASE WHEN m.created_at>=? AND m.created_at<? AND m.id=m.event_id AND m.delta<0 THEN -m.delta ELSE 0 END),0) AS removed,\n" +
                "    COUNT(CASE WHEN m.created_at>=? AND m.created_at<? THEN 1 END) AS period_movements\n" +
                "FROM products p\n" +
                "LEFT JOIN archived_products a ON a.product_id=p.id\n" +
                "LEFT JOIN movements m ON m.product_id=p.id\n" +
                "LEFT JOIN events e ON e.id=m.event_id\n" +
                "GROUP BY p.id\n" +
                "HAVING archived=0 OR period_movements>0\n" +
                "ORDER BY p.name COLLATE NOCASE, p.sku",
            arrayOf(
                from, from, until, from, until,
                from, until, from, until
            )
        ).map {
            StockReportRow(
                it.getString("name"),
                it.getString("sku"),
                it.getInt("archived") == 1,
                it.getLong("opening"),
                it.getLong("added"),
                it.getLong("sold"),
                it.getLong("removed")
            )
        }
    }

    // Returns the generation that was current before the wipe.
    @Synchronized
    fun clearForNewBusiness() = transaction {
        // Wiping with unsynced events would lose them, so it is refused until the outbox is empty.
        require(pendingCount() == 0) {
            "Changes on this till are still waiting to upload. Let them sync before switching business."
        }
        listOf("events", "movements", "sales", "archived_products", "products").forEach {
            writableDatabase.execSQL("DELETE FROM $it")
        }
        // The postfix increment yields the old value as the transaction result, and any snapshot
        // tagged with that value is now rejected by applySnapshot.
        generation++
    }

    /**
     * Callers should read generation before fetching and pass it in; the default always equals the
     * current value, so the check then never skips. The order is: acknowledgements, products,
     * movements, sales, then voids.
     */
    @Synchronized
    fun applySnapshot(
        snapshot: JSONObject,
        acknowledgements: List<String>,
        expectedGeneration: Long = generation
    ): Unit = transaction {
        // A snapshot fetched before the data was cleared is stale.
        if (expectedGeneration != generation) return@transaction
        // Acknowledging first means products whose PRODUCT events were just confirmed drop out of
        // unsynced and take the server values below.
        acknowledgements.forEach {
            writableDatabase.execSQL(
                "UPDATE events SET synced=1,error='' WHERE id=?", arrayOf(it)
            )
        }
        // Products with a local edit still waiting to upload keep their local fields; only
        // cloud_stock is taken from the snapshot.
        val unsynced = pending().filter {
            it.getString("type") == "PRODUCT"
        }.map {
            JSONObject(it.getString("body")).getJSONObject("payload")
                .getString("id")
        }.toSet()
        for (product in snapshot.getJSONArray("products").objects()) {
            val id = product.getString("id")
            // The archived flag is only ever added here, never removed.
            if (product.optInt("archived", 0) == 1)
                writableDatabase.execSQL(
                    "INSERT OR IGNORE INTO archived_products(product_id) VALUES(?)",
                    arrayOf(id)
                )
            if (id in unsynced) {
                writableDatabase.execSQL(
                    "UPDATE products SET cloud_stock=? WHERE id=?",
                    arrayOf(product.getLong("stock"), id)
                )
            } else {
                // When the snapshot omits cost, the existing local cost is kept, or 0 for a new
                // row.
                val existing = rows("SELECT cost FROM products WHERE id=?", arrayOf(id)).firstOrNull()
                val values = ContentValues().apply {
                    put("id", id)
                    put("version_id", product.getString("version_id"))
                    put("sku", product.getString("sku"))
                    put("name", product.getString("name"))
                    put("price", product.getLong("price"))
                    put(
                        "cost", product.optLong("cost", existing?.getLong("cost") ?: 0L)
                    )
                    put("tax_bps", product.getInt("tax_bps"))
                    put("low_stock", product.getInt("low_stock"))
                    put("cloud_stock", product.getLong("stock"))
                }
                if (existing == null) writableDatabase.insertOrThrow("products", null, values)
                else writableDatabase.update("products", values, "id=?", arrayOf(id))
            }
        }
        // INSERT OR IGNORE keeps any movement whose id already exists, including the ones this
        // till wrote itself.
        snapshot.optJSONArray("movements")?.objects()?.forEach {
            writableDatabase.execSQL(
                "INSERT OR IGNORE INTO movements VALUES(?,?,?,?,?,?,?)",
                arrayOf(
                    it.getString("id"),
                    it.getString("event_id"),
                    it.getString("product_id"),
                    it.getInt("delta"),
                    it.getString("note"),
                    it.getString("created_at"),
                    it.getString("user_id")
                )
            )
        }
        // Each sale body is rebuilt from the snapshot's columns, so fields that exist only in a
        // locally created body, such as receiptEmail or timeZone, are not part of it.
        for (sale in snapshot.getJSONArray("sales").objects()) {
            val lines = JSONArray(sale.getString("lines_json"))
            val body = JSONObject()
                .put("receipt", sale.getString("receipt"))
                .put("createdAt", sale.getString("created_at"))
                .put("payment", sale.getString("payment"))
                .put("subtotal", sale.getLong("subtotal"))
                .put("tax", sale.getLong("tax"))
                .put("total", sale.getLong("total"))
                .put("cost", sale.optLong("cost", 0))
                .put("tendered", sale.getLong("tendered"))
                .put("change", sale.getLong("change_due"))
                .put("lines", lines)
                .put("cashier", sale.getString("cashier"))
                .put("invoiced", sale.optInt("invoiced") == 1)
            // 24 random bytes in unpadded base64url give 32 characters, the length newShareToken
            // produces; other values are dropped.
            sale.optString("share_token").takeIf { it.length == 32 }?.let {
                body.put("shareToken", it)
            }
            if (sale.optLong("discount", 0) > 0) {
                body.put("discount", sale.getLong("discount")).put(
                    "discountReason", sale.optString("discount_reason")
                )
                if (!sale.isNull("discount_by_name"))
                    body.put("discountApprovedBy", sale.optString("discount_by_name"))
            }
            val values = ContentValues().apply {
                put("id", sale.getString("id"))
                put("actor", sale.getString("user_id"))
                put("created_at", sale.getString("created_at"))
                put("total", sale.getLong("total"))
                put("tax", sale.getLong("tax"))
                put("cost", sale.optLong("cost", 0))
                put("payment", sale.getString("payment"))
                put("body", body.toString())
            }
            // A known sale is rewritten only when the snapshot carries cost; a rewrite replaces
            // the body, and the voids applied next restore void fields for sales the snapshot
            // lists as voided.
            val existing = rows(
                "SELECT id FROM sales WHERE id=?", arrayOf(sale.getString("id"))
            ).isNotEmpty()
            if (!existing) writableDatabase.insertOrThrow("sales", null, values)
            else if (sale.has("cost")) writableDatabase.update(
                "sales", values, "id=?", arrayOf(sale.getString("id"))
            )
        }
        // Runs inside this transaction; the lock markSaleVoided needs is already held by this
        // thread and can be re-entered.
        snapshot.optJSONArray("voids")?.objects()?.forEach {
            markSaleVoided(
                it.getString("sale_id"),
                it.getString("reason"),
                it.getString("created_at")
            )
        }
    }
}

/**
 * Fixed-width UTC with milliseconds, so string order matches time order in the created_at range
 * queries.
 */
fun now(): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())

/**
 * Random UUID string used for event, product and sale ids.
 */
fun uid(): String = UUID.randomUUID().toString()

/**
 * Example: 123450 cents becomes BigDecimal 1234.50 and prints as "KES 1,234.50"; the US locale
 * fixes the comma and the point.
 */
fun money(cents: Long): String = "KES " + NumberFormat.getNumberInstance(Locale.US).apply {
    minimumFractionDigits = 2
    maximumFractionDigits = 2
}.format(BigDecimal.valueOf(cents, 2))

// Parses a decimal amount into exact cents; money is never a Double. More than two decimals throws.
fun cents(value: String): Long =
    BigDecimal(value.trim()).setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).longValueExact()

/**
 * Throws if an element is not a JSON object.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * getString throws if the actor has no role, so a malformed actor fails rather than being treated
 * as a cashier.
 */
fun JSONObject.canManage(): Boolean = getString("role") in listOf("ADMIN", "MANAGER")

fun JSONObject.isAdmin(): Boolean = getString("role") == "ADMIN"

// Whitespace is collapsed, and an empty note falls back to a label for the direction
// of the change — removing must not be labelled "Stock received".
fun stockNote(delta: Int, note: String): String {
    // Example: "  two   boxes " becomes "two boxes"; a note of only whitespace becomes empty and
    // takes the default label.
    val normalized = note.trim().replace(Regex("\\s+"), " ")
    return normalized.ifEmpty { if (delta > 0) "Stock received" else "Stock removed" }
}

/**
 * 24 bytes from SecureRandom encode to 32 URL-safe characters with no padding or line breaks.
 */
fun newShareToken(): String = ByteArray(24).also { SecureRandom().nextBytes(it) }
    .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
