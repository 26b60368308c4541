package com.fenvidor;

import java.io.IOException;

/**
 * Runs external commands, such as the parser after a transfer.
 */
public class ProcessUtil {

    /**
     * Starts the command with this program's standard streams.
     * @return the exit code when wait is set, else 0 at once
     */
    public static int exec(String[] cmd, boolean wait) throws IOException, InterruptedException {
        // inheritIO sends the child's output to this program's console, so the child never blocks
        // on an unread pipe.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Without waiting the exit code is unknown, so 0 is returned.
        return wait ? p.waitFor() : 0;
    }
}
