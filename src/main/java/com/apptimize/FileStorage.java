/*
 * lock and unlock must be paired on the same thread. A ReentrantLock shared by every instance on
 * that path counts nested calls. Only the outermost lock opens the file and takes the channel
 * lock, storing it in the static fileLocks map by absolute path. Only the outermost unlock
 * releases it and closes its channel. The file lock therefore belongs to whichever thread holds
 * the shared in-process lock.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

// The storage lock shared by the app's processes: an exclusive lock on the given file. Threads of this
// process (and every FileStorage on the same path) first take one in-process lock, since a JVM may hold
// only one lock on a file; the file is locked when the outermost holder locks.
class FileStorage implements Storage {
    /**
     * One ReentrantLock per absolute path, made on first use. A plain HashMap is enough because
     * every access to it is inside synchronized(threadLocks).
     */
    private static final Map<String, ReentrantLock> threadLocks = new HashMap<String, ReentrantLock>();
    /**
     * Holds the channel lock for each path; an entry exists only while some thread holds the
     * outermost lock.
     */
    private static final Map<String, FileLock> fileLocks = new ConcurrentHashMap<String, FileLock>();
    private final File file;
    private final ReentrantLock threadLock;

    FileStorage(File file) {
        this.file = file;
        synchronized (threadLocks) {
            ReentrantLock lock = threadLocks.get(file.getAbsolutePath());
            if (lock == null) {
                lock = new ReentrantLock();
                threadLocks.put(file.getAbsolutePath(), lock);
            }
            threadLock = lock;
        }
    }

    @Override
    public void lock() throws IOException {
        threadLock.lock();
        // A nested call by the same thread already owns the file lock. Locking the file again from
        // the same JVM would throw OverlappingFileLockException.
        if (threadLock.getHoldCount() > 1) {
            return;
        }
        RandomAccessFile access = null;
        try {
            access = new RandomAccessFile(file, "rw");
            // lock() blocks until no other process holds the file. The RandomAccessFile itself is
            // not kept; its channel is closed later through fileLock.channel().
            fileLocks.put(file.getAbsolutePath(), access.getChannel().lock());
        } catch (IOException e) {
            // On failure the file is closed and the in-process lock is released, so the hold count
            // is as before the call and the caller must not call unlock.
            if (access != null) {
                access.close();
            }
            threadLock.unlock();
            throw e;
        }
    }

    @Override
    public void unlock() throws IOException {
        try {
            // Only the outermost holder releases the file. For example, after lock, lock, unlock,
            // the file stays locked until the second unlock.
            if (threadLock.getHoldCount() == 1) {
                FileLock fileLock = fileLocks.remove(file.getAbsolutePath());
                if (fileLock != null) {
                    fileLock.release();
                    fileLock.channel().close();
                }
            }
        } finally {
            // Runs even if release or close throws, so the hold count always drops by one. Calling
            // unlock without a matching lock makes ReentrantLock throw
            // IllegalMonitorStateException.
            threadLock.unlock();
        }
    }
}
