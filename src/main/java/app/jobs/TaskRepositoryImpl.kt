/*
 * Implements task storage over TaskDao with RxJava types. Every operation subscribes on one
 * private single-thread scheduler, so database calls run in the order they are subscribed and off
 * the caller's thread. Successful inserts, updates and deletes push Unit into a BehaviorSubject as
 * a change signal.
 */
package app.jobs

import app.task.Task
import app.task.TaskDao
import app.util.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.Executors

internal class TaskRepositoryImpl(
    private val taskDao: TaskDao
) : TaskRepository {
    /**
     * Its own thread lets JobManager block on these Singles from its scheduler thread without
     * waiting on itself.
     */
    private val scheduler: Scheduler =
        Schedulers.from(Executors.newSingleThreadExecutor { runnable -> Thread(runnable) }, false)
    /**
     * Starts holding Unit before any change is signalled.
     */
    private val state: BehaviorSubject<Unit> = BehaviorSubject.createDefault(Unit)

    override fun getTasksByStatus(vararg status: Int): Single<List<Task>> {
        return taskDao.getTasksByStatus(*status).subscribeOn(scheduler)
    }

    override fun insertTask(task: Task): Single<Task> {
        // The DAO returns the new row id, which is copied into the returned task; the task passed
        // in keeps its old id.
        return Single.fromCallable { taskDao.insertTask(task) }
            .map { id: Long -> task.copy(id = id) }
            .doOnSuccess { _: Task -> signalChange(true) }
            .subscribeOn(scheduler)
    }

    override fun deleteTaskById(id: Long, notifyChange: Boolean): Completable {
        // The change signal fires on any successful delete whatever notifyChange holds; the flag
        // only controls error swallowing.
        var completable: Completable = Completable.fromAction { taskDao.deleteTaskById(id) }
            .doOnComplete { signalChange(true) }
        // errors are swallowed when requested
        if (notifyChange) {
            // onErrorComplete turns a DAO failure into normal completion, so the caller sees
            // success but the change signal, placed before it, is skipped.
            completable = completable.onErrorComplete()
        }
        return completable.subscribeOn(scheduler)
    }

    override fun updateTask(task: Task, notifyChange: Boolean): Completable {
        // As in deleteTaskById, a successful update always signals a change, and notifyChange only
        // decides whether errors are swallowed.
        var completable: Completable = Completable.fromAction { taskDao.updateTask(task) }
            .doOnComplete { signalChange(true) }
        // errors are swallowed when requested
        if (notifyChange) {
            completable = completable.onErrorComplete()
        }
        return completable.subscribeOn(scheduler)
    }

    override fun observeAllTasks(): Single<Optional<Task>> {
        // A failing DAO query becomes an empty Optional, so a caller reads "no task" instead of an
        // error.
        return taskDao.observe().map { task: Task -> Optional(task) }
            .onErrorReturn { _: Throwable -> Optional<Task>(null) }
            .subscribeOn(scheduler)
    }

    /**
     * Every call here passes true, so each successful write emits one Unit.
     */
    fun signalChange(notifyChange: Boolean) {
        if (notifyChange) {
            state.onNext(Unit)
        }
    }
}
