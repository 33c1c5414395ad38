// Stand-in for the client of the ABBYY Cloud OCR SDK, which is not served by any repository this
// build can reach (and needs a paid cloud account). It keeps the members AsyncProcessTask uses and
// does no recognition: every business card task completes at once and its result is a vCard with
// no fields.
package com.abbyy.ocrsdk;

import java.io.OutputStream;

public class Client {
    private static final String EMPTY_VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nEND:VCARD\r\n";

    public String applicationId;
    public String password;

    /**
     * No server to register with; the device id stands in for the installation id.
     */
    public String activateNewInstallation(String deviceId) throws Exception {
        return deviceId;
    }

    /**
     * filePath is never read and the id is always "1"; the SDK uploads the file.
     */
    public Task processBusinessCard(String filePath, BusCardSettings settings) throws Exception {
        return completedTask("1");
    }

    public Task getTaskStatus(String taskId) throws Exception {
        return completedTask(taskId);
    }

    public void downloadResult(Task task, OutputStream outputStream) throws Exception {
        outputStream.write(EMPTY_VCARD.getBytes("UTF-8"));
    }

    private Task completedTask(String id) {
        Task task = new Task();
        task.Id = id;
        task.Status = Task.TaskStatus.Completed;
        return task;
    }
}
