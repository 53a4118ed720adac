/*
 * Buffers Counters in memory and writes them to a database in batches. create schedules a
 * PersistTask with a 2000 ms initial delay and 2000 ms between runs, keeping the future so
 * cancelFlush can stop it. add, size and flush hold the buffer's lock. add, size, flush, flushTo
 * and clear each run the config's thread checker first.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventBuffer {
   private final DatabaseProvider source;
   private ConfigProvider config;
   private final List<Counters> pending = new LinkedList<Counters>();
   private ScheduledFuture<?> flushTask;

   private EventBuffer(DatabaseProvider source, ConfigProvider config) {
      this.source = source;
      this.config = config;
   }

   public static EventBuffer create(DatabaseProvider source, ConfigProvider config, ScheduledExecutorService scheduledExecutorService) {
      EventBuffer buffer = new EventBuffer(source, config);

      buffer.flushTask = scheduledExecutorService.scheduleWithFixedDelay(new PersistTask(config, buffer), 2000, 2000, TimeUnit.MILLISECONDS);

      return buffer;
   }

   /**
    * cancel(false) does not interrupt a run already in progress; it only stops later runs.
    */
   public synchronized void cancelFlush(){
      this.flushTask.cancel(false);
   }

   public synchronized void add(Counters item) {
      config.getThreadChecker().check();
      pending.add(item);
   }

   public synchronized int size() {
      config.getThreadChecker().check();
      return pending.size();
   }

   public synchronized void flush() {
      config.getThreadChecker().check();
      if (!pending.isEmpty()) {
         // Disk writes are allowed on this thread only during the insert, and the finally block
         // restores the previous policy even if the write fails.
         StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
         try {
            // All pending items go in one transaction. setTransactionSuccessful is reached only
            // when insertAll returns normally, and endTransaction runs in every case.
            QueueProvider database = source.getStore().openTransaction();
            try {
               database.insertAll(pending);
               database.setTransactionSuccessful();
            }
            finally {
               database.endTransaction();
            }
         }
         finally {
            StrictMode.setThreadPolicy(oldPolicy);
         }
         // The list is cleared only after the write returns; if the write throws, the items stay
         // pending for the next flush.
         pending.clear();
      }
   }

   /**
    * Writes the pending events to the given database without clearing them.
    */
   public void flushTo(QueueProvider database) {
      config.getThreadChecker().check();
      // Unlike flush, this opens no transaction, holds no lock and leaves the items pending.
      if (!pending.isEmpty()) {
         database.insertAll(pending);
      }
   }

   /**
    * Drops the pending items without writing them.
    */
   public void clear() {
      config.getThreadChecker().check();
      pending.clear();
   }
}
