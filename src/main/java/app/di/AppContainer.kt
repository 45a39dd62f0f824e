/*
 * Builds the app's shared objects in dependency order: the Room database in "main.db", a task
 * repository over its job DAO, the preferences, and the JobManager using both.
 */
package app.di

import android.content.Context
import androidx.room.Room
import app.jobs.JobManager
import app.jobs.TaskRepository
import app.jobs.TaskRepositoryImpl
import app.prefs.PreferencesHelper
import com.zalvavio.videoreverse.db.MainDatabase

/**
 * The app's shared objects, created once by the Application.
 */
class AppContainer(context: Context) {
    val database: MainDatabase = Room.databaseBuilder(context, MainDatabase::class.java, "main.db").build()
    val taskRepository: TaskRepository = TaskRepositoryImpl(database.jobDao())
    val preferences = PreferencesHelper(context)
    /**
     * Initializers run top to bottom, so this must stay below the repository and preferences it is
     * given.
     */
    val jobManager = JobManager(context, taskRepository, preferences)

    companion object {
        // Assigned once by MainApplication; being lateinit, reading it before that throws.
        lateinit var INSTANCE: AppContainer
    }
}
