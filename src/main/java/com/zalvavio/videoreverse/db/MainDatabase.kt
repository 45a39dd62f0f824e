package com.zalvavio.videoreverse.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.task.Command
import app.task.Task
import app.task.TaskDao

/**
 * Abstract accessor; Room generates the subclass that supplies the TaskDao instance.
 */
@Database(entities = [Task::class], version = 1, exportSchema = false)
@TypeConverters(Command.Converter::class)
abstract class MainDatabase : RoomDatabase() {
    abstract fun jobDao(): TaskDao
}
