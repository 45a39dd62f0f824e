package app.jobs

import app.task.Task

/**
 * Errors from observeAllTasks surface as an empty wrapper, not as a failure.
 */
interface TaskRepository {
    fun observeAllTasks(): o6.g_2<m6.a_2<Task>>
    fun insertTask(task: Task): o6.g_2<Task>
    fun deleteTaskById(id: Long, notifyChange: Boolean): o6.a_2
    fun updateTask(task: Task, notifyChange: Boolean): o6.a_2
    fun getTasksByStatus(vararg status: Int): o6.g_2<List<Task>>
}
