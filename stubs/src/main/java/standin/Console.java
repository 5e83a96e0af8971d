// Stand-in for a Paper server's console start: loads a plug-in jar into the stand-in server and reads
// console lines that act as the server's console and as its players.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class Console {

    private static final String USAGE = "lines: join NAME | quit NAME | op NAME | perm NAME NODE true|false"
            + " | NAME /casino ... | casino ... | tab NAME /casino ... | click NAME SLOT [right] | close NAME"
            + " | view NAME | tick N | stop";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        String jar = null;
        String dir = "run";
        String bridges = "none";
        String economy = null;
        boolean register = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = args[++i];
                case "--bridges" -> bridges = args[++i];
                case "--economy" -> economy = args[++i];
                case "--unregistered" -> register = false;
                default -> jar = args[i];
            }
        }
        if (jar == null) {
            out.println("usage: java -jar paper-standin-console.jar PLUGIN.jar [--dir FOLDER]"
                    + " [--bridges none|vault|vaultunlocked|both] [--economy NAME] [--unregistered]");
            System.exit(2);
        }
        Server server = new Server(new File(dir), out::println);
        try {
            server.install(bridges, economy, register);
            server.load(new File(jar));
        } catch (IOException | IllegalArgumentException ex) {
            out.println(ex.getMessage());
            System.exit(2);
        }
        server.tick(1);
        out.println("Ready. " + USAGE);
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.stripLeading();  // a trailing space matters to tab
            if (line.isBlank() || line.startsWith("#")) continue;
            if (echo) out.println("> " + line);
            if (line.equals("stop")) break;
            try {
                run(server, line, out);
            } catch (RuntimeException ex) {
                out.println(ex.getMessage() != null ? ex.getMessage() : USAGE);
            }
            // Ticks advance only here, one after each line, and once at start, whereas a real
            // server ticks on its own clock; so a task from runTask has run before the next line
            // is read.
            server.tick(1);
        }
        server.stop();
    }

    private static void run(Server server, String line, PrintStream out) {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join" -> server.join(arg(words, 1));
            case "quit" -> server.quit(player(server, arg(words, 1)));
            case "op" -> player(server, arg(words, 1)).setOp(true);
            case "perm" -> player(server, arg(words, 1)).setPermission(arg(words, 2), Boolean.parseBoolean(arg(words, 3)));
            case "casino" -> server.dispatch(server.getConsoleSender(), line);
            case "tab" -> {
                Player player = player(server, arg(words, 1));
                if (words.length < 3) throw new IllegalArgumentException(USAGE);
                // The command keeps its trailing space, which asks for the next argument's completions.
                out.println(server.tabComplete(player, line.substring(line.indexOf(' ', line.indexOf(' ') + 1) + 1)));
            }
            case "click" -> server.click(player(server, arg(words, 1)), number(arg(words, 2)),
                    words.length > 3 && words[3].equals("right"));
            case "close" -> player(server, arg(words, 1)).closeInventory();
            case "view" -> server.view(player(server, arg(words, 1))).forEach(out::println);
            case "tick" -> server.tick(number(arg(words, 1)));
            default -> {
                if (words.length < 2 || !words[1].startsWith("/")) throw new IllegalArgumentException(USAGE);
                server.dispatch(player(server, words[0]), line.substring(line.indexOf(' ') + 1));
            }
        }
    }

    private static String arg(String[] words, int index) {
        if (index >= words.length) throw new IllegalArgumentException(USAGE);
        return words[index];
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online; use: join " + name);
        return player;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("not a number: " + text);
        }
    }
}
