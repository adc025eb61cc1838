package util;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Runs shell commands and returns their output as (stdout, stderr), or null when the command
 * could not be run.
 */
public class ShellUtils {

    /**
     * The shell that runs root commands; each command is written to its standard input.
     */
    private static final String ROOT_SHELL = "su";

    /**
     * System property naming another root shell command line (a stand-in in runs and tests); it
     * is read on every call.
     */
    public static final String ROOT_SHELL_PROPERTY = "garnovan.ftpserver.RootShell";

    /**
     * Runs cmd as root through ROOT_SHELL.
     */
    public static Pair<String, String> runCommand(String cmd) {
        try {
            // The property is read on each call. exec splits the string on whitespace, so the
            // property may hold a command with arguments.
            Process process = Runtime.getRuntime().exec(System.getProperty(ROOT_SHELL_PROPERTY, ROOT_SHELL));
            OutputStream stdin = process.getOutputStream();
            // The trailing exit ends the shell after the command. Without it, the shell waits for
            // more input and the output never reaches end of stream.
            stdin.write((cmd + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            // Closing stdin also gives the shell end of input.
            stdin.close();
            return readOutput(process);
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    /**
     * Runs the program and arguments directly, without a shell.
     */
    public static Pair<String, String> run(List<String> argv) {
        try {
            // The first element is the program. Each argument is passed as-is, with no shell
            // quoting or expansion.
            return readOutput(new ProcessBuilder(argv).start());
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    private static Pair<String, String> readOutput(Process process) throws IOException, InterruptedException {
        String stdout = readAll(process.getInputStream());
        String stderr = readAll(process.getErrorStream());
        // Both streams have been read to their end before waiting, so the process has closed its
        // output by then.
        process.waitFor();
        return new Pair<>(stdout, stderr);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        // Decoding happens once all bytes are collected, so a UTF-8 character split across two
        // 4096-byte reads stays whole.
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
