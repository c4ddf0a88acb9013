/*
 * Deletes each regular file in one directory whose extension, as returned by
 * FileExtensions.getFileExtension(name, true), equals ".raw" or ".png", walking the listed names
 * from last to first. Each deletion posts message 0x01 with the File. A failed deletion or a
 * thrown exception goes through reportError. sendDone posts 0x02 at the end whatever happened.
 */
package app.image.task;

import android.os.Handler;

import app.camera.FileExtensions;

import java.io.File;

public final class FileCleanupTask extends WorkerThread {
    public File directory;
    public Handler handler;

    /**
     * Sets failed and posts message 0x03 carrying the undeletable File or the Throwable that
     * stopped the scan; once sendDone has cleared the handler, only the flag is set.
     */
    public final void reportError(Object object) {
        this.failed = true;

        if (this.handler != null) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(0x03, object), 0L);
        }
    }

    @Override
    public final void run() {
        try {
            String[] names = this.directory.list();
            // list() returns null when the path is not a readable directory; nothing is deleted
            // then, but the done message is still sent.
            if (names != null) {
                int index = names.length - 1;

                while (true) {
                    if (index <= -1) {
                        break;
                    }
                    String name = names[index];
                    if (name != null) {
                        String extension = FileExtensions.getFileExtension(name, true);
                        if (!".raw".equals(extension) && !".png".equals(extension)) {
                            // skip files that don't end with .raw or .png
                        } else {
                            File file = new File(this.directory, name);
                            if (file.isFile()) {
                                if (file.delete()) {
                                    if (this.handler != null) {
                                        this.handler.sendMessageDelayed(this.handler.obtainMessage(0x01, file), 0L);
                                    }
                                } else {
                                    reportError(file);
                                }
                            }
                        }
                    }
                    index--;
                }
            }
        } catch (Throwable t) {
            reportError(t);
        } finally {
            sendDone();
        }
    }

    public FileCleanupTask(File directory, Handler handler) {
        super();
        setName(new String(new char[0]));
        this.directory = directory;
        this.handler = handler;
    }

    /**
     * Posts 0x02 only once, because the handler is dropped afterwards.
     */
    public final void sendDone() {
        if (this.handler != null) {
            this.handler.sendEmptyMessageDelayed(0x02, 0L);
            this.handler = null;
        }
    }
}
