/*
 * Backs up and restores the menu database's product, order and receipt-counter tables as one JSON
 * document, kept as the only row of a table inside a snapshot database, with product images stored
 * as zip entries. capture reads the tables inside a transaction, copies each product's images into
 * the zip, swaps their references for entry names and stores the JSON. remap turns those entry
 * names into file URIs of the extracted images. restore then loads the JSON back, replacing the
 * menu tables in one transaction.
 */
package sa.zalmetra.pos.backup

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.menu.MenuStore

internal object MenuBackup {
  private const val TABLE = "smco_backup_menu"
  fun capture(context: Context, snapshot: File, zip: ZipOutputStream) {
    // Without the menu database nothing is written to the zip or the snapshot.
    if (!context.getDatabasePath("menu-bridge.db").exists()) return
    val root = JSONObject()
    MenuStore(context, context.getDatabasePath("menu-bridge.db").absolutePath).use { store ->
      val db = store.writableDatabase
      // The three tables are read inside one transaction, so they come out as one matching set.
      db.beginTransaction()
      try {
        listOf("product_menu", "orders", "menu_receipt_sequences").forEach { table ->
          val rows = JSONArray()
          db.rawQuery("SELECT * FROM $table", null).use { c ->
            while (c.moveToNext()) {
              val row = JSONObject()
              // Integers are kept as longs and NULL becomes JSON null. Every other column type is
              // read as a string.
              for (i in 0 until c.columnCount) row.put(c.getColumnName(i), when (c.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                else -> c.getString(i)
              })
              rows.put(row)
            }
          }
          root.put(table, rows)
        }
        db.setTransactionSuccessful()
      } finally {
        db.endTransaction()
      }
    }
    // Copy each product image into the archive and point the product at its entry name.
    val menu = root.getJSONArray("product_menu")
    for (i in 0 until menu.length()) {
      val row = menu.getJSONObject(i)
      val product = JSONObject(row.getString("json"))
      val images = product.optJSONArray("images") ?: JSONArray()
      for (j in 0 until images.length()) {
        val source = images.getString(j)
        // The name comes from the product's row position and the image's position, so the third
        // product's second image becomes menu-images/2-1.img, unique within one archive.
        val entry = "menu-images/$i-$j.img"
        zip.putNextEntry(ZipEntry(entry))
        context.contentResolver.openInputStream(Uri.parse(source)).use {
          // If the image cannot be opened, this throws and aborts the whole capture.
          require(it != null) { "تعذر نسخ صورة المنيو" }
          it.copyTo(zip)
        }
        zip.closeEntry()
        // The source URI is replaced in place, so the stored JSON refers only to archive entries.
        images.put(j, entry)
      }
      product.put("images", images)
      row.put("json", product.toString())
    }
    // The snapshot must already be an SQLite file, because it is opened without the create flag.
    SQLiteDatabase.openDatabase(snapshot.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
      db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (json TEXT NOT NULL)")
      // Clearing any earlier row keeps this capture's JSON as the only row, which read relies on.
      db.delete(TABLE, null, null)
      db.insertOrThrow(TABLE, null, ContentValues().apply { put("json", root.toString()) })
    }
  }
  // Replaces archive entry names with URIs of the extracted image files.
  fun remap(db: SQLiteDatabase, images: File) {
    val root = read(db) ?: return
    val menu = root.getJSONArray("product_menu")
    for (i in 0 until menu.length()) {
      val row = menu.getJSONObject(i)
      val product = JSONObject(row.getString("json"))
      val files = product.optJSONArray("images") ?: JSONArray()
      for (j in 0 until files.length()) {
        val entry = files.getString(j)
        // Only names in the shape capture writes are accepted, so the lookup below stays a plain
        // file name inside the images directory.
        require(entry.matches(Regex("menu-images/[0-9]+-[0-9]+\\.img"))) { "صورة منيو غير صالحة داخل النسخة" }
        // For example, menu-images/2-1.img maps to menu-2-1.img in the images directory.
        val file = File(images, "menu-" + entry.substringAfterLast('/'))
        require(file.exists()) { "صورة منيو مفقودة من النسخة" }
        files.put(j, Uri.fromFile(file).toString())
      }
      product.put("images", files)
      row.put("json", product.toString())
    }
    // There is no where clause, because the table holds the single row written by capture.
    db.update(TABLE, ContentValues().apply { put("json", root.toString()) }, null, null)
  }
  private fun read(db: SQLiteDatabase): JSONObject? {
    // A snapshot without this table yields null, and callers then leave the menu data alone.
    db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", arrayOf(TABLE)).use {
      if (!it.moveToFirst()) return null
    }
    return db.rawQuery("SELECT json FROM $TABLE LIMIT 1", null).use {
      if (it.moveToFirst()) JSONObject(it.getString(0)) else null
    }
  }
  fun restore(context: Context, database: File) {
    // A null root returns before the menu database is opened, so it stays unchanged.
    val root = SQLiteDatabase.openDatabase(database.path, null, SQLiteDatabase.OPEN_READONLY).use(::read) ?: return
    MenuStore(context, context.getDatabasePath("menu-bridge.db").absolutePath).use { store ->
      val db = store.writableDatabase
      db.beginTransaction()
      try {
        // Devices are cleared but never refilled from the backup.
        db.delete("devices", null, null)
        listOf("product_menu", "orders", "menu_receipt_sequences").forEach { table ->
          db.delete(table, null, null)
          // A missing sequence array counts as empty. The other two arrays are required, and
          // getJSONArray throws if one is absent.
          val rows = if (table == "menu_receipt_sequences") root.optJSONArray(table) ?: JSONArray() else root.getJSONArray(table)
          for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val values = ContentValues()
            val allowed = when (table) {
              "product_menu" -> setOf("id", "json")
              "menu_receipt_sequences" -> setOf("shiftId", "nextNumber")
              else -> setOf("id", "device", "json", "status", "created", "archived")
            }
            if (table == "menu_receipt_sequences") {
              require(row.getString("shiftId").isNotBlank())
              require(row.getLong("nextNumber") in 1..Int.MAX_VALUE)
            }
            row.keys().forEach {
              // An unexpected key throws. setTransactionSuccessful is then never reached, so every
              // delete and insert is rolled back.
              require(it in allowed); when (it) {
                "archived", "nextNumber", "created" -> values.put(it, row.getLong(it))
                else -> values.put(it, row.getString(it))
              }
            }
            db.insertOrThrow(table, null, values)
          }
        }
        // Make sure every shift's receipt counter is past the highest restored receipt number.
        val next = mutableMapOf<String, Long>()
        db.rawQuery("SELECT json FROM orders", null).use {
          while (it.moveToNext()) {
            val order = JSONObject(it.getString(0))
            val shift = order.optString("receiptShiftId")
            val number = order.optLong("receiptNumber")
            if (shift.isNotBlank() && number > 0L) {
              require(number < Int.MAX_VALUE)
              // Orders of shift A numbered 5 and 9 give next[A] = 10. The check above keeps number
              // + 1 within the Int range.
              next[shift] = maxOf(next[shift] ?: 1L, number + 1L)
            }
          }
        }
        // The insert only creates a missing row, and the update only raises a counter: a restored
        // 12 stays 12, while a 7 becomes 10.
        next.forEach { (shift, value) ->
          db.insertWithOnConflict("menu_receipt_sequences", null, ContentValues().apply { put("shiftId", shift); put("nextNumber", value) }, SQLiteDatabase.CONFLICT_IGNORE)
          db.execSQL("UPDATE menu_receipt_sequences SET nextNumber=MAX(nextNumber,?) WHERE shiftId=?", arrayOf(value, shift))
        }
        db.setTransactionSuccessful()
      } finally {
        db.endTransaction()
      }
    }
  }
}
