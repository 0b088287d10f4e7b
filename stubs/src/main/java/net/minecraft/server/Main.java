// Stand-in for Minecraft's dedicated server entry point: java -javaagent:stubs/target/calnonix-stubs.jar
// -cp mod/target/calnonix.jar net.minecraft.server.Main [gameDir]. Console lines are read from standard input until
// "stop" or its end.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = MinecraftServer.start(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (server.isRunning() && (line = input.readLine()) != null) {
            if (!line.isBlank()) server.console(line).join();
        }
        server.halt();
        server.awaitStop();
    }
}
