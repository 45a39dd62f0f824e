/*
 * Room queries for the tasks table; reads return RxJava Singles, while insert, update and delete
 * are plain calls that run on the caller's thread, which Room refuses on the main thread.
 */
package app.task

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import io.reactivex.rxjava3.core.Single

@Dao
interface TaskDao {
    @Insert
    fun insertTask(task: Task): Long

    @Update
    fun updateTask(task: Task)

    @Query("DELETE FROM tasks WHERE id = :id")
    fun deleteTaskById(id: Long)

    /**
     * The vararg becomes the IN list, and ordering by id gives insertion order; passing 0 through
     * 5 returns every task.
     */
    @Query("SELECT * FROM tasks WHERE status IN (:status) ORDER BY id")
    fun getTasksByStatus(vararg status: Int): Single<List<Task>>

    /**
     * The oldest task waiting to run (status 2 or 3); the Single errors when there is none.
     */
    @Query("SELECT * FROM tasks WHERE status IN (2, 3) ORDER BY id LIMIT 1")
    fun observe(): Single<Task>
}
