package sqlstatements

import androidx.room.RoomDatabase
import sqlite.CompiledStatement

/** Hands out a compiled statement for [sql] on [database]; release closes it. */
class SharedStatement(private val database: RoomDatabase, private val sql: String) {
    fun acquire(): CompiledStatement = CompiledStatement(database.compileStatement(sql))

    fun release(statement: CompiledStatement) {
        statement.statement.close()
    }
}
