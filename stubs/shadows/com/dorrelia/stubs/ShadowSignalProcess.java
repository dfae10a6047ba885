package com.dorrelia.stubs;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * Robolectric shadow standing in for the Android host's Process.sendSignal, which does nothing
 * under Robolectric: the signal goes to the process through this machine's kill. The rest stays
 * Robolectric's ShadowProcess.
 */
@Implements(Process.class)
public class ShadowSignalProcess extends ShadowProcess {

    @Implementation
    protected static void sendSignal(int pid, int signal) {
        // Here kill takes 0 and below as process groups, this test run among them: no daemon is there.
        if (pid <= 0) {
            return;
        }
        try {
            new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).inheritIO().start().waitFor();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
