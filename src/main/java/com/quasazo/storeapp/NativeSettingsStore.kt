/*
 * Keeps the app's settings and login state in a SQLite database built from a bundled schema
 * script. onCreate seeds one notification_settings row per catalog setting, and bootstrap later
 * copies Boolean settings from a JSON object once, guarded by a SharedPreferences flag. snapshot,
 * updateSetting and canSound read and write the mute flag and the per-type switches. The login
 * methods keep the cached account rows and the current-account pointer in login_state. Every
 * public method apart from the helper callbacks is synchronized on the store, and multi-step
 * writes run inside one transaction.
 */
package com.quasazo.storeapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * databaseName and importNamespace choose the database file and the preferences file. Both are
 * opened through the application context.
 */
class NativeSettingsStore(
    context: Context,
    databaseName: String = DB_NAME,
    importNamespace: String = "native-settings-import"
) : SQLiteOpenHelper(
    context.applicationContext,
    databaseName,
    null,
    DB_VERSION
) {
    private val appContext = context.applicationContext
    /**
     * Holds only the "completed" flag. bootstrap sets it once its first import has committed.
     */
    private val importState = appContext.getSharedPreferences(importNamespace, Context.MODE_PRIVATE)

    /**
     * Runs each time a connection is configured, before onCreate or onUpgrade, so foreign keys are
     * enforced even while the schema is built.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        val sql = appContext.assets.open("sql/schema.sql")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        // Strip "--" comments, split into statements and skip PRAGMAs.
        sql.lineSequence().joinToString("\n") { it.substringBefore("--") }
            .split(';').map { it.trim() }
            .filter { it.isNotBlank() && !it.startsWith("PRAGMA", ignoreCase = true) }
            .forEach(db::execSQL)
        // One pass per distinct settingKey. The insert adds an enabled row, and a conflict leaves
        // an existing row untouched. The update then sets fixed_sound_asset either way, so an
        // existing row keeps its enabled value but takes the catalog asset.
        NotificationCatalog.settings.forEach { type ->
            db.insertWithOnConflict(
                "notification_settings",
                null,
                ContentValues().apply {
                    put("event_type", type.event)
                    put("enabled", 1)
                    if (type.asset == null) putNull("fixed_sound_asset") else put("fixed_sound_asset", type.asset)
                },
                SQLiteDatabase.CONFLICT_IGNORE
            )
            db.update(
                "notification_settings",
                ContentValues().apply {
                    if (type.asset == null) putNull("fixed_sound_asset") else put("fixed_sound_asset", type.asset)
                },
                "event_type=?",
                arrayOf(type.event)
            )
        }
    }

    /**
     * Opening a database stored with a version below DB_VERSION always throws here, so raising
     * DB_VERSION stops existing installs from opening.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        throw IllegalStateException("DB migration required: $oldVersion -> $newVersion")
    }

    /**
     * The first successful call applies only entries that are Booleans and known setting keys. For
     * example, {"muted": true, "newsEnabled": "no", "foo": false} updates muted alone; autoLogin
     * is applied in the same transaction. After that, both arguments are ignored and only the
     * snapshot is returned.
     */
    @Synchronized
    fun bootstrap(webSettings: JSONObject?, autoLogin: Boolean): JSONObject {
        if (!importState.getBoolean("completed", false)) {
            writableDatabase.beginTransaction()
            try {
                webSettings?.keys()?.let { keys ->
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = webSettings.opt(key)
                        // The nested synchronized calls re-enter the monitor this thread already
                        // holds, and their writes join the open transaction.
                        if (value is Boolean && isSettingKey(key)) updateSetting(key, webSettings.getBoolean(key))
                    }
                }
                setAutoLogin(autoLogin)
                writableDatabase.setTransactionSuccessful()
            } finally {
                writableDatabase.endTransaction()
            }
            // Written only after the transaction ends without an exception, so a failed import is
            // retried on the next call.
            importState.edit().putBoolean("completed", true).apply()
        }
        return snapshot()
    }

    private fun isSettingKey(key: String) =
        key == "muted" || NotificationCatalog.settings.any { it.settingKey == key }

    /**
     * Yields "muted" plus one key per catalog setting. A missing app_settings row reads as not
     * muted, while a missing notification row reads as enabled.
     */
    @Synchronized
    fun snapshot(): JSONObject = JSONObject().apply {
        readableDatabase.rawQuery("SELECT muted FROM app_settings WHERE singleton_id=1", null).use { cursor ->
            put("muted", cursor.moveToFirst() && cursor.getInt(0) == 1)
        }
        NotificationCatalog.settings.forEach { type ->
            readableDatabase.rawQuery(
                "SELECT enabled FROM notification_settings WHERE event_type=?",
                arrayOf(type.event)
            ).use { cursor ->
                put(type.settingKey, !cursor.moveToFirst() || cursor.getInt(0) == 1)
            }
        }
    }

    /**
     * Throws IllegalArgumentException for any other key. An update that matches no row changes
     * nothing and reports no error.
     */
    @Synchronized
    fun updateSetting(key: String, value: Boolean) {
        require(isSettingKey(key)) { "Unknown setting" }
        val values = ContentValues().apply { put("updated_at_ms", System.currentTimeMillis()) }
        if (key == "muted") {
            values.put("muted", if (value) 1 else 0)
            writableDatabase.update("app_settings", values, "singleton_id=1", null)
        } else {
            // Cannot fail here because require has already matched a catalog settingKey.
            val type = NotificationCatalog.settings.first { it.settingKey == key }
            values.put("enabled", if (value) 1 else 0)
            writableDatabase.update("notification_settings", values, "event_type=?", arrayOf(type.event))
        }
    }

    /**
     * Muting overrides every type. Otherwise the type's own switch decides, and an absent key
     * counts as enabled.
     */
    @Synchronized
    fun canSound(type: AlertType): Boolean {
        val snapshot = snapshot()
        return !snapshot.optBoolean("muted") && snapshot.optBoolean(type.settingKey, true)
    }

    /**
     * Only updates the existing singleton row and never inserts one.
     */
    @Synchronized
    fun setAutoLogin(value: Boolean) {
        writableDatabase.update(
            "login_state",
            ContentValues().apply { put("auto_login", if (value) 1 else 0) },
            "singleton_id=1",
            null
        )
    }

    @Synchronized
    fun autoLogin(): Boolean =
        readableDatabase.rawQuery("SELECT auto_login FROM login_state WHERE singleton_id=1", null)
            .use { it.moveToFirst() && it.getInt(0) == 1 }

    /**
     * Returns an empty string when login_state has no current account or the referenced account
     * row is gone.
     */
    @Synchronized
    fun loginId(): String = readableDatabase.rawQuery(
        """SELECT a.login_id FROM login_state s
           JOIN account_cache a ON a.account_id=s.current_account_id
           WHERE s.singleton_id=1""", null
    ).use { if (it.moveToFirst()) it.getString(0) else "" }

    /**
     * Prefixes the login ID to form the account ID, so "abc" is stored under "preview:store:abc".
     */
    @Synchronized
    fun recordPreviewLogin(loginId: String) = recordVerifiedLogin("preview:store:$loginId", loginId)

    /**
     * In one transaction, every other cached account is removed, this account is inserted or
     * refreshed, and only then is login_state pointed at it.
     */
    @Synchronized
    fun recordVerifiedLogin(accountId: String, loginId: String) {
        require(accountId.isNotBlank() && loginId.isNotBlank())
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("account_cache", "account_id<>?", arrayOf(accountId))
            val values = ContentValues().apply {
                put("account_id", accountId); put("login_id", loginId)
                put("fetched_at_ms", System.currentTimeMillis())
            }
            writableDatabase.insertWithOnConflict(
                "account_cache",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
            )
            // After an ignored insert, this update refreshes login_id and fetched_at_ms on the
            // existing row.
            writableDatabase.update("account_cache", values, "account_id=?", arrayOf(accountId))
            writableDatabase.update(
                "login_state",
                ContentValues().apply { put("current_account_id", accountId) },
                "singleton_id=1",
                null
            )
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    @Synchronized
    fun logout() {
        // The current-account reference and auto-login are cleared before the cached account rows
        // are deleted.
        writableDatabase.beginTransaction()
        try {
            writableDatabase.update(
                "login_state",
                ContentValues().apply { putNull("current_account_id"); put("auto_login", 0) },
                "singleton_id=1",
                null
            )
            writableDatabase.delete("account_cache", null, null)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    companion object {
        /**
         * Passed to SQLiteOpenHelper. A stored version below it routes opening to onUpgrade.
         */
        const val DB_VERSION = 1
        const val DB_NAME = "quasazo_merchant.db"
    }
}
