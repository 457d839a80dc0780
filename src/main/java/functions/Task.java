package functions;

/** A unit of background work; see app.tasks.TaskQueue. */
public interface Task {
    Object call();
}
