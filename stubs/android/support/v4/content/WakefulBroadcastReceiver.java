// Stand-in for the support library's WakefulBroadcastReceiver, for running the app here; not the
// real library. startWakefulService holds a partial wake lock, numbered in the intent, until the
// service passes that intent to completeWakefulIntent (or a minute has gone by).
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_LOCK_ID = "wakeful_lock_id";
    private static final SparseArray<PowerManager.WakeLock> sLocks = new SparseArray<PowerManager.WakeLock>();
    private static int sNextId = 1;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:wakeful");
        lock.acquire(60 * 1000);
        synchronized (sLocks) {
            sLocks.put(sNextId, lock);
            // Unlike the library, which restarts at 1 when the counter overflows, this id is never
            // wrapped.
            intent.putExtra(EXTRA_LOCK_ID, sNextId++);
        }
        ComponentName comp = context.startService(intent);
        if (comp == null) {
            completeWakefulIntent(intent);
        }
        return comp;
    }

    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_LOCK_ID, 0);
        PowerManager.WakeLock lock;
        synchronized (sLocks) {
            lock = sLocks.get(id);
            sLocks.remove(id);
        }
        if (lock == null) {
            return false;
        }
        if (lock.isHeld()) {
            lock.release();
        }
        return true;
    }
}
