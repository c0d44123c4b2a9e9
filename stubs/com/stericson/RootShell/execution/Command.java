// Stand-in for RootShell's command (com.stericson.RootShell.execution.Command): lines to run, with
// callbacks for each output line and for the exit code.
package com.stericson.RootShell.execution;

public class Command {

    private final int id;
    private final String[] command;
    private int exitCode = -1;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public String getCommand() {
        return String.join("\n", command);
    }

    public int getExitCode() {
        return exitCode;
    }

    public void commandOutput(int id, String line) {
    }

    public void commandCompleted(int id, int exitCode) {
    }

    void output(String line) {
        commandOutput(id, line);
    }

    void finish(int exitCode) {
        this.exitCode = exitCode;
        commandCompleted(id, exitCode);
    }
}
