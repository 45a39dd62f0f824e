/*
 * Contract for task storage, built on RxJava: reads return a Single and writes return a
 * Completable that do nothing until subscribed. observeAllTasks yields at most one task, wrapped
 * in an Optional.
 */
package app.jobs

import app.task.Task
import app.util.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface TaskRepository {
    fun observeAllTasks(): Single<Optional<Task>>
    fun insertTask(task: Task): Single<Task>
    fun deleteTaskById(id: Long, notifyChange: Boolean): Completable
    fun updateTask(task: Task, notifyChange: Boolean): Completable
    fun getTasksByStatus(vararg status: Int): Single<List<Task>>
}
