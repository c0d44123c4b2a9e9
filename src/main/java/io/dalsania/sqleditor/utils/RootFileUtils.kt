/*
 * Runs shell commands through a root shell and returns their output through ShellListener
 * callbacks rather than as return values. Each public method builds a Command whose commandOutput
 * gathers lines and whose commandCompleted reports once, then queues it on the root shell from
 * getShell(true). setPermissions stores in AppPreferences whether busybox and symbolic chmod modes
 * work, and setDatabasePermissions reads those flags to choose its chmod form, so the probe should
 * have finished first. listDirectory turns ls -l lines into sorted FileEntry objects, and
 * findDatabases gathers database paths from find output.
 */
package io.dalsania.sqleditor.utils

import android.content.Context
import android.util.Log
import com.stericson.RootShell.RootShell
import com.stericson.RootShell.execution.Command
import io.dalsania.sqleditor.config.Settings
import java.io.File

object RootFileUtils {

    // Wraps a value in single quotes so the shell treats it as one literal argument
    private fun shellQuote(value: String?): String {
        // Each embedded quote becomes '\'' (close the quote, add an escaped quote, reopen), so
        // it's becomes 'it'\''s'.
        return "'" + value.toString().replace("'", "'\\''") + "'"
    }

    //probes which chmod variants work and stores the results in the preferences
    fun setPermissions(context: Context){
        // Nothing is probed unless root access was recorded. Both probes are only queued, so the
        // flags are written later, when each command completes, not by the time this returns.
        if (AppPreferences.instance.getBoolean(Settings.rootAccessGiven, false)){
            runCommand("busybox whoami", object : ShellListener() {
                override fun onListResultCode(result: ArrayList<*>, code: Int) {
                    try {
                        if (code == 0) {
                            AppPreferences.instance.putValue(Settings.busyboxExists, true)
                        } else {
                            AppPreferences.instance.putValue(Settings.busyboxExists, false)
                        }
                    } catch (e: Throwable) {
                        Log.d("Error, ", e.message)
                    }
                }
            })
            val filesDir = context.filesDir
            // A symbolic mode that succeeds on the app's own files dir sets chmodAdvanced, which
            // setDatabasePermissions uses to avoid numeric modes.
            runCommand("chmod o+r $filesDir", object : ShellListener() {
                override fun onListResultCode(result: ArrayList<*>, code: Int) {
                    try {
                        if (code == 0) {
                            AppPreferences.instance.putValue(Settings.chmodAdvanced, true)
                        } else {
                            AppPreferences.instance.putValue(Settings.chmodAdvanced, false)
                        }
                    } catch (e: Throwable) {
                        Log.d("Error, ", e.message)
                    }
                }
            })
        }
    }

    /**
     * The whole input runs as one shell line with command id 0. Every output line is kept in
     * arrival order and passed with the exit code to onListResultCode.
     */
    fun runCommand(input: String, listener: ShellListener){

        val cmd = object : Command(0, input) {

            private val list = ArrayList<String>()

            //called when a line of output is reached
            override fun commandOutput(id: Int, line: String) {
                list.add(line)
                super.commandOutput(id, line)
            }

            //called when the command completes
            override fun commandCompleted(id: Int, exitCode: Int) {
                listener.onListResultCode(list, getExitCode())
                super.commandCompleted(id, exitCode)
            }

        }
        RootShell.getShell(true).add(cmd)
    }

    fun listDirectory(path: String, listener: ShellListener){

        // Both commands run in the same shell, so the cd makes ls -l list the quoted path.
        val cmd = object : Command(0, "cd ${shellQuote(path)}", "ls -l") {

            private val list = ArrayList<FileEntry>()

            override fun commandOutput(id: Int, line: String) {

                var fe: FileEntry? = null
                // The first character of an ls -l line gives the entry kind. Lines starting with
                // anything other than l, d, - or c, such as the "total 12" header, add no entry.
                val indicator = line.first()
                if (indicator == 'l'){
                    val split = line.split("\\s+".toRegex())
                    val size = split.size
                    // lines starting with "ls" are error output, not symlinks
                    if (!line.startsWith("ls")){
                        // ls -l prints a link as "date time name -> target", so the date and time
                        // are fields 5 and 6 and the last field is the target. File follows it, so
                        // the target's type decides file or directory.
                        val modified = split[5] + " " + split[6]
                        // A relative link target is resolved against the listed directory, so "->
                        // ../x" under /data/a becomes /data/a/../x.
                        val file = File(split[size - 1]).let { if (it.isAbsolute) it else File(path, it.path) }
                        // The target is checked with java.io.File in the app's own process. A link
                        // whose target does not exist, or is neither a file nor a directory, adds
                        // no entry.
                        if (file.exists()){
                            if (file.isFile){
                                fe = FileEntry(isFile = true,
                                    permissions = split[0].replace('l', '-'),
                                    fileName = split[7],
                                    modified = modified)
                            } else if (file.isDirectory){
                                fe = FileEntry(isFile = false,
                                    permissions = split[0].replace('l', 'd'),
                                    fileName = split[7],
                                    modified = modified)
                            }
                        }
                    }

                } else if (indicator == 'd') {
                    val split = line.split("\\s+".toRegex())
                    val size = split.size
                    // The name is the last field and the date and time are the two fields before
                    // it, so "drwx 3 root root 4096 D T data" gives modified "D T" and name
                    // "data".
                    val modified = split[size - 3] + " " + split[size - 2]

                    fe = FileEntry(isFile = false,
                        permissions = split[0],
                        fileName = split[size - 1],
                        modified = modified)
                } else if (indicator == '-' || indicator == 'c'){
                    val split = line.split("\\s+".toRegex())
                    val size = split.size
                    val modified = split[size - 3] + " " + split[size - 2]

                    fe = FileEntry(isFile = true,
                        permissions = split[0],
                        fileName = split[size - 1],
                        modified = modified)
                }
                if (fe != null) list.add(fe)

                super.commandOutput(id, line)
            }

            override fun commandCompleted(id: Int, exitCode: Int) {

                // Entries are sorted by FileEntry.compareTo, which compares names ignoring case,
                // and the list is delivered once, after all output.
                list.sort()
                listener.onListResult(list)
                super.commandCompleted(id, exitCode)
            }

        }
        RootShell.getShell(true).add(cmd)
    }

    fun findDatabases(primaryDir: String?, secondaryDir: String?, listener: ShellListener){
        // With no primary directory, no shell command runs and the listener gets an empty set
        // right away.
        if (primaryDir != null){
            val cmd = object : Command(0,
                "find ${shellQuote(primaryDir)} -name '*.db' -o -name '*-journal'",
                "find ${shellQuote(secondaryDir)} -name '*.db' -o -name '*-journal'") {

                private val results = HashSet<String>()

                override fun commandOutput(id: Int, line: String) {
                    if (line.endsWith(".db")){
                        results.add(line)
                    } else if (line.endsWith("-journal")){
                        // Journal paths map back to their database, so /d/app.db-journal becomes
                        // /d/app.db. The set keeps only one copy when both files are found.
                        results.add(line.substringBefore("-journal"))
                    }
                    super.commandOutput(id, line)
                }

                override fun commandCompleted(id: Int, exitCode: Int) {
                    listener.onSetResult(results)
                    super.commandCompleted(id, exitCode)
                }

            }
            RootShell.getShell(true).add(cmd)
        } else {
            listener.onSetResult(HashSet())
        }
    }

    fun setDatabasePermissions(sqlPath: String, restrict: Boolean, listener: ShellListener){
        val fileCommand: String
        val dirCommand: String
        // The busybox flag is checked before the symbolic-chmod flag. Both come from
        // setPermissions and default to false, which leads to numeric modes.
        if (AppPreferences.instance.getBoolean(Settings.busyboxExists, false)){
            fileCommand = if (restrict) "busybox chmod o-rwx " else "busybox chmod o+rwx "
            dirCommand = "busybox chmod o+x "
        } else if (AppPreferences.instance.getBoolean(Settings.chmodAdvanced, false)){
            fileCommand = if (restrict) "chmod o-rwx " else "chmod o+rwx "
            dirCommand = "chmod o+x "
        } else {
            // Unlike the symbolic forms, these numeric modes also reset the owner and group bits.
            // 660 leaves others no access, and 771 lets others traverse a directory.
            fileCommand = if (restrict) "chmod 660 " else "chmod 777 "
            dirCommand = "chmod 771 "
        }
        val commands = ArrayList<String>()
        // The database file and its -journal, -shm and -wal companions all get the same mode. A
        // companion that does not exist makes that chmod fail.
        commands.addAll(arrayOf(fileCommand + shellQuote(sqlPath),
            fileCommand + shellQuote("$sqlPath-journal"),
            fileCommand + shellQuote("$sqlPath-shm"),
            fileCommand + shellQuote("$sqlPath-wal")))
        if (!restrict){
            // make every parent directory traversable
            var dir = sqlPath.substringBeforeLast("/", "xxmissingxx")
            while (dir != "" && dir != "xxmissingxx"){
                commands.add(dirCommand + shellQuote(dir))
                dir = dir.substringBeforeLast("/", "xxmissingxx")
            }
        }

        val cmd = object : Command(0, *commands.toTypedArray()) {

            override fun commandOutput(id: Int, line: String?) {
                super.commandOutput(id, line)
            }

            override fun commandCompleted(id: Int, exitCode: Int) {
                // Only one exit code comes back for the whole batch of chmod commands.
                listener.onResultCode(exitCode)
                super.commandCompleted(id, exitCode)
            }

        }
        RootShell.getShell(true).add(cmd)
    }

    /**
     * Ordering uses only the file name, ignoring case, which lets listDirectory sort its list.
     */
    class FileEntry(
        val isFile: Boolean = false,
        private var linkCount: Int = 0,
        val permissions: String = "",
        val fileName: String = "",
        val modified: String = ""
    ) : Comparable<FileEntry> {
        override fun compareTo(other: FileEntry): Int {
            return this.fileName.compareTo(other.fileName, ignoreCase = true)
        }
    }

    /**
     * Every callback is a no-op by default. runCommand calls onListResultCode, listDirectory calls
     * onListResult, findDatabases calls onSetResult and setDatabasePermissions calls onResultCode.
     */
    open class ShellListener {

        open fun onResultCode(code: Int){}
        open fun onListResult(result: ArrayList<FileEntry>){}
        open fun onListResultCode(result: ArrayList<*>, code: Int){}
        open fun onSetResult(result: HashSet<String>){}

    }

}
