/*
 * Consumes a marker file in app storage: if it is present, its text and modification time are
 * published into a shared AtomicReference as a CachedResponse and the file is deleted, and when
 * reset is set an empty file is created again for the next check. Disk access is allowed under
 * StrictMode for the duration, and the previous policy is restored on every exit path.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
* Checks for the existence of a "flag file," and optionally recreates it
*/
final class FileFlagTask extends Task {
    final Context ctx;
    final String filename;
    /**
     * Holder that receives the result; it is written only when the file exists, otherwise its
     * earlier value stays.
     */
    final AtomicReference<CachedResponse> fileFlagInfo;
    final boolean reset;
    private static final String[] strings;

    static {
        // Index 1 prefixes the log line for a consumed file, index 0 the log line for a recreated
        // one.
        strings = new String[] { decode(""), decode("") };
    }

    FileFlagTask(Context context, String filename, AtomicReference<CachedResponse> info, boolean reset) {
        this.ctx = context;
        this.filename = filename;
        this.fileFlagInfo = info;
        this.reset = reset;
    }

    // Strings are stored XOR-encoded with a five-character key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }


    @Override
    public void run() {
        // Returns the policy in force before this call, which the finally block reinstates.
        StrictMode.ThreadPolicy mode = StrictMode.allowThreadDiskWrites();
        try {
            // Check if the file exists, and if it does, shuffle the contents into the file flag info
            // If not, do nothing
            File file = StorageUtils.getFile(ctx,filename);
            if (file.exists()) {
                String fileContents = FileUtil.readText(file);
                // lastModified is read while building the response, before the delete, because a
                // file that no longer exists reports a timestamp of 0.
                fileFlagInfo.set(new CachedResponse(DeviceInfoUtils.toDate(file.lastModified()), fileContents, null));
                file.delete();
                Logger.verbose(StorageUtils.TAG, (new StringBuilder()).append(strings[1]).append(file.getAbsolutePath()).toString());
            }

            // If requested, recreate the file
            if (reset) {
                try {
                    // createNewFile returns false rather than throwing when the file is already
                    // there, for example after a failed delete, and the log line below is still
                    // written.
                    file.createNewFile();
                    Logger.verbose(StorageUtils.TAG, (new StringBuilder()).append(strings[0]).append(file.getAbsolutePath()).toString());
                } catch (Exception e) {
                    // Any failure to create the file ends the task quietly; the finally block
                    // still restores the StrictMode policy.
                    return;
                }
            }
        } catch (IOException e) {
            Logger.warn(StorageUtils.TAG, "Can't read " + filename, e);
        } finally {
            StrictMode.setThreadPolicy(mode);
        }
    }
}
