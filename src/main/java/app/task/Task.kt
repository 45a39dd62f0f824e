package app.task

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A reverse job. Status: 0 failed, 1 done, 3 waiting (new), 2 waiting to be prepared again,
 * 4 preparing, 5 running.
 */
@Entity(tableName = "tasks")
data class Task(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val status: Int = 3,
    val statusDetail: String? = null,
    val command: Command
)
