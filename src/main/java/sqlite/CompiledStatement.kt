package sqlite

import androidx.sqlite.db.SupportSQLiteStatement

/** A compiled SQL statement of the database. */
class CompiledStatement(@JvmField val statement: SupportSQLiteStatement) {
    fun executeUpdateDelete(): Int = statement.executeUpdateDelete()
}
