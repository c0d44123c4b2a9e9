// Stand-in for RootShell's shell (com.stericson.RootShell.execution.Shell): runs each command's
// lines in /bin/sh, started in /, hands every output line and then the exit code to the command.
package com.stericson.RootShell.execution;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Ignores the root flag and runs add on the calling thread, whereas RootShell queues commands for
 * a shell thread that runs through su when root is asked for.
 */
public class Shell {

    public Shell(boolean root) {
    }

    public Command add(Command command) {
        int exitCode;
        try {
            ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command.getCommand());
            builder.directory(new File("/"));
            builder.environment().put("TIME_STYLE", "long-iso");
            builder.redirectErrorStream(true);
            Process process = builder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                command.output(line);
            }
            exitCode = process.waitFor();
        } catch (Exception e) {
            exitCode = -1;
        }
        command.finish(exitCode);
        return command;
    }
}
