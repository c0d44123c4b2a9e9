// Stand-in for the RootShell library (com.stericson.RootShell), a device's root shell: commands run
// in this machine's /bin/sh, and root access is given only when this process runs as root.
package com.stericson.RootShell;

import com.stericson.RootShell.execution.Shell;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class RootShell {

    public static boolean isAccessGiven() {
        try {
            // Runs id without su, unlike the library, which opens a root shell first.
            Process process = new ProcessBuilder("id", "-u").start();
            String uid = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            process.waitFor();
            return "0".equals(uid != null ? uid.trim() : null);
        } catch (Exception e) {
            return false;
        }
    }

    public static Shell getShell(boolean root) {
        return new Shell(root);
    }
}
