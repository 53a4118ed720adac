package com.apptimize;

import android.os.SystemClock;
import android.text.format.DateUtils;

import java.util.concurrent.atomic.AtomicLong;

public class SyncedClock {
   // Common base date-stamp, shared across all clocks in the process.
   private static final AtomicLong SHARED_BASE = new AtomicLong(0);

   private long wallBase;
   long elapsedBase;

   public SyncedClock() {
      this.wallBase = 0;
      this.elapsedBase = 0;
   }

   // 'Wall clock' time derived from the shared base and elapsed realtime
   public long now() {
      return getBaseTime() + tickElapsed();
   }

   // Wall clock time in milliseconds, or an incrementing counter once a base is set
   public long tickWallClock() {
      if (this.wallBase != 0) {
         return this.wallBase++;
      }
      else {
         return System.currentTimeMillis();
      }
   }

   public long getSyncedSeconds() {
      return tickWallClock() / 1000;
   }

   // Elapsed realtime in milliseconds, or an incrementing counter once a base is set
   public long tickElapsed() {
      if (this.elapsedBase != 0) {
         return this.elapsedBase++;
      }
      else {
         return SystemClock.elapsedRealtime();
      }
   }

   public long getElapsed() {
      return tickElapsed();
   }

   public long elapsedSince(long start) {
      return tickElapsed() - start;
   }

   public long getBaseTime() {
      long value = SHARED_BASE.get();
      if (value == 0) {
         // Only the first computed base is kept; all callers read the stored value.
         long time = tickWallClock() - tickElapsed();
         SHARED_BASE.compareAndSet(0, time);
         value = SHARED_BASE.get();
      }
      return value;
   }

   public long clampSince(long time) {
      return Math.min(time - getBaseTime(), tickElapsed());
   }

   /**
    * One hour before the base time.
    *
    * @return the floor time
    */
   public long getFloorTime() {
      return getBaseTime() - DateUtils.HOUR_IN_MILLIS;
   }

   /**
    * Translates a client's point-in-time clock value into a value derived from local time.
    *
    * @param time The clock value to translate
    * @param timeRecorded The clock value at which the time was recorded
    * @return A translation, or the value of getFloorTime()
    */
   public long translateTime(long time, long timeRecorded) {
      long myBaseTime = getBaseTime();
      long elapsedSinceBaseTime = now() - myBaseTime;

      final long elapsedUntilTime = time - timeRecorded;

      // The translation is accepted only if...
      // - the difference is not larger than the time elapsed since the base time
      // - the recording time lies within the allowed distance of the base time
      // Otherwise the floor time is returned.
      final long maxElapsedLimit = 10 * 60 * 1000; // 10 minutes
      final long maxElapsedUntilTime = Math.min(elapsedUntilTime, maxElapsedLimit);
      if (elapsedUntilTime > elapsedSinceBaseTime || timeRecorded < myBaseTime - maxElapsedUntilTime || timeRecorded > myBaseTime + maxElapsedUntilTime) {
         return getFloorTime();
      }
      else {
         return myBaseTime + elapsedUntilTime;
      }
   }
}
