package app.tasks

import java.util.concurrent.Callable

/** Background work: each task runs on a thread of its own, named after the task. */
object TaskQueue {
    fun submit(taskName: String, task: Callable<*>) {
        Thread({ task.call() }, taskName).start()
    }
}
