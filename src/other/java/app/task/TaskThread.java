/*
 * Thread whose run calls method a once on the task given at construction.
 */
package app.task;

import u0.a_2;

public final class TaskThread extends Thread {
    public final a_2 task;

    public TaskThread(a_2 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.a();
    }
}
