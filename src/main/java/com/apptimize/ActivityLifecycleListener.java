/*
 * Forwards lifecycle callbacks into a ClientSession, and each callback does nothing while the
 * session is disabled. Resume and pause refresh the activity tracker and report state 1, and
 * resume may also apply changes. Session stop halts the tracker, cancels the timer and reports
 * state -1.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener implements LifecycleListener {
   final ClientSession session;

   ActivityLifecycleListener(ClientSession session) {
      this.session = session;
   }

   @Override
   public void onSessionStop() {
      if (session.disabled) {
         return;
      }
      session.activityTracker.stop();
      session.sessionTimer.cancel();
      ClientSession.updateState(session, -1);
   }

   @Override
   public void onActivityResumed(Activity activity) {
      if (session.disabled) {
         return;
      }
      session.activityTracker.touch();
      // When enabledActivitiesOnly is set, changes are applied only to activities that
      // DeviceInfoUtils reports as explicitly enabled; the state update below runs either way.
      if (!session.enabledActivitiesOnly || DeviceInfoUtils.isExplicitlyEnabled(activity)) {
         session.applyChanges();
      }

      ClientSession.updateState(session, 1);
   }

   @Override
   public void onActivityPaused(Activity activity) {
      if (session.disabled) {
         return;
      }
      session.activityTracker.touch();

      ClientSession.updateState(session, 1);
   }
}
