/*
 * Thread base carrying the cancelled and failed flags its subclasses set and read.
 */
package app.image.task;

public abstract class WorkerThread extends Thread {
    public boolean cancelled;
    public boolean failed;
}
