package app.tasks

import functions.Task

/** Background work: each task runs on a thread of its own, named after the task. */
object TaskQueue {
    fun submit(taskName: String, task: Task) {
        Thread({ task.call() }, taskName).start()
    }
}
