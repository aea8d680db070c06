/*
 * Tells whether a process id is still alive by sending it signal zero.
 */
package unnamed;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

public abstract class ProcessUtils {
    // Signal 0 only checks whether the process exists.
    public static final boolean isProcessAlive(int pid) {
        try {
            Os.kill(pid, 0);
            return true;
        } catch (ErrnoException e) {
            // Only ESRCH, meaning no such process, counts as dead; any other errno, such as EPERM
            // for another user's process, is treated as alive.
            if (e.errno == OsConstants.ESRCH) {
                return false;
            }
            return true;
        } catch (SecurityException unused) {
            // A SecurityException is also treated as alive.
            return true;
        }
    }
}
