package com.zalvavio.videoreverse.db

import a1.c0_2
import app.task.TaskRepository

/**
 * Abstract accessor; a concrete subclass supplies the TaskRepository instance.
 */
abstract class MainDatabase : c0_2() {
    abstract fun jobDao(): TaskRepository
}
