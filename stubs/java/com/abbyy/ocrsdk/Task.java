// Stand-in for the task object of the ABBYY Cloud OCR SDK client, which is not served by any
// repository this build can reach. It keeps the members AsyncProcessTask uses. Tasks of the
// stand-in Client finish at once, so none is ever active.
package com.abbyy.ocrsdk;

public class Task {

    /**
     * The SDK's enum has more statuses, for queued, running and failed tasks.
     */
    public enum TaskStatus {
        Completed,
        NotEnoughCredits
    }

    public String Id;
    public TaskStatus Status;

    public boolean isTaskActive() {
        return false;
    }
}
