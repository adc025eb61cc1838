package rootshell;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import util.ShellUtils;

/**
 * Stand-in for the device's root shell (su) and its iptables: root-shell.sh beside this file keeps
 * the tables in files of a directory of its own, so no run or test touches this machine's firewall.
 * {@code RootShell.install()} gives it a fresh directory with the nat table and makes it the app's
 * root shell (util.ShellUtils.ROOT_SHELL_PROPERTY); {@link #rules()} reads the nat table back.
 * Paths are taken from the project root (the working directory of the build and the start).
 */
public final class RootShell {
    private static File tables;

    private RootShell() {}

    public static File install() {
        return install("nat");
    }

    /** A root shell whose kernel has exactly these netfilter tables, each empty. */
    public static File install(String... tableNames) {
        File dir;
        try {
            dir = Files.createTempDirectory("root-shell").toFile();
            dir.deleteOnExit();
            for (String name : tableNames) {
                File table = new File(dir, name);
                table.createNewFile();
                table.deleteOnExit();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty(ShellUtils.ROOT_SHELL_PROPERTY,
                "sh " + new File("stubs/rootshell/root-shell.sh").getAbsolutePath() + " " + dir.getAbsolutePath());
        tables = dir;
        return dir;
    }

    /** The rules of the nat table, as "-A CHAIN rule" lines. */
    public static List<String> rules() throws IOException {
        return Files.readAllLines(new File(tables, "nat").toPath());
    }
}
