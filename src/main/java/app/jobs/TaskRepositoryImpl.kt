package app.jobs

import app.task.Task
import app.task.TaskDao
import java.util.concurrent.Callable
import java.util.concurrent.Executors

internal class TaskRepositoryImpl(
    private val taskDao: TaskDao
) : TaskRepository {
    /**
     * Every stream returned here is scheduled onto this one worker thread created for the
     * repository.
     */
    private val scheduler: o6.f_2 =
        b7.d_2(Executors.newSingleThreadExecutor { runnable -> Thread(runnable) }, false)
    /**
     * Starts holding Unit through lazySet before any change is signalled.
     */
    private val state: g7.a_2<Unit> = g7.a_2<Unit>().apply {
        j.lazySet(Unit)
    }

    override fun getTasksByStatus(vararg status: Int): o6.g_2<List<Task>> {
        return taskDao.getTasksByStatus(*status).d(scheduler)
    }

    override fun insertTask(task: Task): o6.g_2<Task> {
        // The DAO returns the new row id. The task is copied with that id, then the change signal
        // fires.
        return z6.b_2(
            z6.d_2(
                z6.c_2(Callable { taskDao.insertTask(task) }),
                { id: Long -> task.copy(id = id) }
            ),
            { _: Task -> signalChange(true) }
        ).d(scheduler)
    }

    override fun deleteTaskById(id: Long, notifyChange: Boolean): o6.a_2 {
        // signalChange always receives true here, so notifyChange only decides the extra wrapping
        // below.
        var completable: o6.a_2 = x6.a_2 { taskDao.deleteTaskById(id) }
            .a { signalChange(true) }
        // errors are swallowed when requested
        if (notifyChange) {
            completable = x6.b_2(completable, u6.a_2.f)
        }
        return completable.e(scheduler)
    }

    override fun updateTask(task: Task, notifyChange: Boolean): o6.a_2 {
        var completable: o6.a_2 = x6.a_2 { taskDao.updateTask(task) }
            .a { signalChange(true) }
        // errors are swallowed when requested
        if (notifyChange) {
            completable = x6.b_2(completable, u6.a_2.f)
        }
        return completable.e(scheduler)
    }

    override fun observeAllTasks(): o6.g_2<m6.a_2<Task>> {
        // A DAO error becomes an empty wrapper, so callers read null instead of receiving an
        // error.
        return z6.e_2(
            z6.d_2(taskDao.observe(), { task: Task -> m6.a_2(task) }),
            { _: Throwable -> m6.a_2<Task>(null) },
            null
        ).d(scheduler)
    }

    fun signalChange(notifyChange: Boolean) {
        if (notifyChange) {
            state.a(Unit)
        }
    }
}
