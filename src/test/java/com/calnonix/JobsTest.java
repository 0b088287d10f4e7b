/*
 * End-to-end tests that start a MinecraftServer in target/jobs-run with a config written from the
 * defaults. They drive it with console lines such as join, place, channel, move and received, then
 * check the text each line prints. Each test gets its own instance, output buffer and server. run
 * reads only the bytes printed after the line it sent, so lines must run one at a time. Waiting is
 * done by tick count, not wall time.
 */
package com.calnonix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnonix.config.RuntimeConfig;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each job from the start: the stand-in server loads the mod (mixins applied by the agent) and runs console lines. */
class JobsTest {
    private static final Path GAME_DIR = Path.of("target", "jobs-run");
    private static final Path CONFIG = GAME_DIR.resolve("config/calnonix.json");
    /**
     * Matches one machine position in a received report. Group 1 is the position, group 2 follows
     * "TICK x", and group 3 follows "last progress". The tests treat equal numbers as every update
     * reaching the player, and a smaller group 2 as coalescing.
     */
    private static final Pattern TICK_LINE = Pattern.compile("@ (\\S+) TICK x(\\d+), last progress (\\d+)");

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private MinecraftServer server;

    @AfterEach
    void stop() throws Exception {
        // The stop test has already stopped its server, so stop is only sent when the server still
        // runs; awaitStop is needed either way.
        if (server.isRunning()) run("stop");
        server.awaitStop();
    }

    @Test
    void loadAppliesTheMixinsWhenTheOritechChainMatches() throws Exception {
        start("ENFORCE");
        run("join Alice overworld 0 0");
        run("place overworld 1 1");
        // Ten ticks with a player and a machine give every hook a chance to be hit, so each group
        // can show APPLIED/HIT and not just APPLIED.
        awaitTicks(10);
        assertTrue(run("calnonix status").matches("(?s).*Oritech supported.*oritech-source APPLIED/HIT.*"
                + "oritech-capture APPLIED/HIT.*chunk-tracking APPLIED/HIT.*netty-writable APPLIED/HIT.*"));
    }

    @Test
    void startWritesTheDefaultConfigAndArms() throws Exception {
        // The config is deleted and the server started directly, skipping start, which would write
        // a config first. One tick is enough for the mod to write the defaults.
        Files.deleteIfExists(CONFIG);
        server = MinecraftServer.start(GAME_DIR, new PrintStream(output, true, StandardCharsets.UTF_8));
        awaitTicks(1);
        assertTrue(Files.readString(CONFIG).contains("\"mode\": \"ENFORCE\""));
        assertTrue(run("calnonix status").startsWith("CalnoNix ENFORCE mode, Oritech supported"));
    }

    @Test
    void enforceSendsEachPlayerItsMachinesCoalescedAndBundled() throws Exception {
        start("ENFORCE");
        run("join Alice overworld 0 0");
        run("join Bob overworld 200 0");
        // The two players stand 200 blocks apart, so each is near only its own two machines.
        for (String machine : new String[]{"1 1", "2 2", "201 1", "202 2"}) run("place overworld " + machine);
        awaitTicks(40);
        // Each row holds a player, the two positions that player must receive, and one that must
        // not appear. The leading space in " 1," stops it from matching inside "201,".
        for (String[] player : new String[][]{{"Alice", "1,64,1", "2,64,2", "201,"}, {"Bob", "201,64,1", "202,64,2", " 1,"}}) {
            String received = run("received " + player[0]);
            assertTrue(received.contains(player[1] + " TICK") && received.contains(player[2] + " TICK"), received);
            assertFalse(received.contains(player[3]), received);
            assertTrue(number(received, "\\((\\d+) bundles\\)") > 0, received);
            Matcher tick = TICK_LINE.matcher(received);
            while (tick.find()) assertTrue(Integer.parseInt(tick.group(2)) < Integer.parseInt(tick.group(3)), received);
        }
        assertTrue(number(run("calnonix status"), "ORITECH_TICK: requested \\d+, encoded \\d+, coalesced (\\d+)") > 0);
    }

    @Test
    void observeCountsAndLetsEveryUpdateThrough() throws Exception {
        String status = everyUpdatePassesAfterReloadTo("OBSERVE");
        assertTrue(number(status, "ORITECH_TICK: requested (\\d+)") > 0, status);
        assertTrue(number(status, "ORITECH_TICK: .*, sent (\\d+)") > 0, status);
    }

    @Test
    void offLeavesEverythingUntouched() throws Exception {
        String status = everyUpdatePassesAfterReloadTo("OFF");
        // Metrics were reset right after the reload, so OFF must leave every ORITECH_TICK counter
        // at zero.
        assertTrue(status.contains("ORITECH_TICK: requested 0, encoded 0, coalesced 0, sent 0, deferred 0"), status);
    }

    @Test
    void unwritablePlayerRisesInPressureGetsNothingAndRecovers() throws Exception {
        start("ENFORCE");
        run("join Alice overworld 0 0");
        run("place overworld 1 1");
        run("channel Alice unwritable");
        run("received Alice");
        awaitTicks(10);
        // Ten unwritable ticks is past the default pressureUnwritableTicks of 5 but below
        // criticalUnwritableTicks of 40, so the level is PRESSURE and not the critical one.
        assertTrue(run("calnonix player Alice").contains("writable false, pressure PRESSURE"));
        assertTrue(run("received Alice").startsWith("Alice received 0 payloads"));
        run("channel Alice writable");
        // After 45 writable ticks, more than the default recoveryWritableTicks of 20, the player
        // is back to NORMAL and the held payloads go out.
        awaitTicks(45);
        assertTrue(run("calnonix player Alice").contains("writable true, pressure NORMAL"));
        assertTrue(number(run("received Alice"), "received (\\d+) payloads") > 0);
    }

    @Test
    void leaveMoveAwayAndDimensionChangeDropPendingEntries() throws Exception {
        start("ENFORCE");
        for (String name : new String[]{"Alice", "Bob", "Carol"}) {
            run("join " + name + " overworld 0 0");
            // Every player is made unwritable so its entries stay pending until it moves or
            // leaves.
            run("channel " + name + " unwritable");
        }
        run("place overworld 1 1");
        awaitTicks(10);
        assertTrue(number(run("calnonix player Alice"), "pending (\\d+)") > 0);
        // Block x 2000 lies in chunk 125, far from the machine's chunk 0. The test expects the
        // move away, the dimension change and the leave to each empty a player's pending entries,
        // and the dimension change to raise the tracking epoch to 1.
        run("move Alice overworld 2000 0");
        run("move Bob the_nether 0 0");
        run("leave Carol");
        assertTrue(run("calnonix player Alice").contains("pending 0,"));
        assertTrue(run("calnonix player Bob").matches("(?s).*pending 0,.*epoch 1.*"));
        assertTrue(run("calnonix player Carol").contains("No player named Carol is online"));
    }

    @Test
    void failOpenLetsUpdatesThroughWhenTablesAreFullOrSourcesGone() throws Exception {
        // The compact JSON from writeConfig has no space after the colon, so these pairs match and
        // cut the limits to 2 global sources and 1 pending entry per player.
        start("ENFORCE", "\"maxPendingGlobalSources\":16384", "\"maxPendingGlobalSources\":2",
                "\"maxPendingPerPlayer\":4096", "\"maxPendingPerPlayer\":1");
        run("join Alice overworld 0 0");
        for (String machine : new String[]{"1 1", "2 2", "3 3"}) run("place overworld " + machine);
        awaitTicks(30);
        String received = run("received Alice");
        Matcher tick = TICK_LINE.matcher(received);
        // Two sources fill the table: the third passes every update; the full player queue sends at once.
        while (tick.find()) {
            // Only the third machine, which found the table full, must show a payload for every
            // progress step.
            assertEquals(tick.group(1).equals("3,64,3"), tick.group(2).equals(tick.group(3)), received);
        }
        // Splitting on " TICK " and subtracting one counts the TICK lines, so exactly three
        // machines reached the player.
        assertEquals(3, received.split(" TICK ").length - 1, received);
        run("channel Alice unwritable");
        awaitTicks(5);
        // The machine is removed while its entry is still held for an unwritable player. The
        // status then has to show a positive invalidated count alongside fail-open and queue-full.
        run("remove overworld 1 1");
        run("channel Alice writable");
        awaitTicks(5);
        String status = run("calnonix status");
        assertTrue(number(status, "invalidated (\\d+)") > 0, status);
        assertTrue(number(status, "fail-open (\\d+)") > 0 && number(status, "queue-full (\\d+)") > 0, status);
    }

    @Test
    void stopLeavesTheSchedulerHoldingNothing() throws Exception {
        start("ENFORCE");
        run("join Alice overworld 0 0");
        run("channel Alice unwritable");
        run("place overworld 1 1");
        awaitTicks(10);
        // Pending work is made non-zero first, so the zero checks after stop prove that stopping
        // emptied the scheduler.
        assertTrue(CalnoNix.scheduler().globalPending() > 0);
        run("stop");
        server.awaitStop();
        assertEquals(0, CalnoNix.scheduler().globalPending());
        assertTrue(CalnoNix.scheduler().playerSnapshots().isEmpty());
    }

    @Test
    void operatorCommandsReportClearResetAndReload() throws Exception {
        start("ENFORCE");
        run("join Alice overworld 0 0");
        run("channel Alice unwritable");
        run("place overworld 1 1");
        awaitTicks(10);
        // The [1-9] makes sure the single player has a non-zero pending count.
        assertTrue(run("calnonix players").matches("(?s)CalnoNix players: 1\nAlice: pending [1-9].*"));
        // The machine at block 1,1 lies in chunk 0,0, so with a limit of 1 the only line ends with
        // that chunk key.
        assertTrue(run("calnonix top chunks 60 1").endsWith("  minecraft:overworld @ 0,0"));
        // 61 is outside the 1 to 60 range on seconds, so Brigadier rejects the line before the
        // command runs.
        assertTrue(run("calnonix top channels 61").contains("Integer must be between 1 and 60"));
        run("calnonix clear");
        assertTrue(run("calnonix player Alice").contains("pending 0,"));
        run("calnonix reset");
        assertTrue(run("calnonix status").contains("invalidated 0, fail-open 0, queue-full 0"));
        // The test expects SOMETIMES to be refused as a mode, so the reload fails and ENFORCE
        // stays in use.
        Files.writeString(CONFIG, "{\"mode\": \"SOMETIMES\"}");
        assertTrue(run("calnonix reload").startsWith("CalnoNix config not reloaded, still in ENFORCE mode"));
        List<String> replies = new ArrayList<>();
        // A source at permission level 0 fails the level-2 check on the root, so Brigadier reports
        // the command as unknown.
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, 0, replies::add), "/calnonix clear");
        assertEquals(List.of("Unknown or incomplete command at 'calnonix'"), replies);
    }

    /** Switches an ENFORCE server by file and reload; a machine placed then reaches the player on every tick. */
    private String everyUpdatePassesAfterReloadTo(String mode) throws Exception {
        start("ENFORCE");
        run("join Alice overworld 0 0");
        writeConfig(mode);
        assertTrue(run("calnonix reload").contains("reloaded: " + mode + " mode"));
        run("calnonix reset");
        run("place overworld 1 1");
        awaitTicks(25);
        String received = run("received Alice");
        Matcher tick = TICK_LINE.matcher(received);
        assertTrue(tick.find() && tick.group(2).equals(tick.group(3)), received);
        assertEquals(0, number(received, "\\((\\d+) bundles\\)"));
        return run("calnonix status");
    }

    private void start(String mode, String... replacements) throws Exception {
        writeConfig(mode, replacements);
        server = MinecraftServer.start(GAME_DIR, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    private static void writeConfig(String mode, String... replacements) throws Exception {
        // Plain Gson prints compact JSON, so the mode is swapped as the quoted "ENFORCE" and each
        // pair in replacements is applied in order: text to find, then its replacement.
        String json = new Gson().toJson(RuntimeConfig.DEFAULTS).replace("\"ENFORCE\"", "\"" + mode + "\"");
        for (int i = 0; i < replacements.length; i += 2) json = json.replace(replacements[i], replacements[i + 1]);
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, json);
    }

    /** Runs a console line on the server thread and returns what it printed. */
    private String run(String line) {
        // The buffer size taken before the line marks where that line's output starts; strip drops
        // the trailing newline.
        int before = output.size();
        server.console(line).join();
        return output.toString(StandardCharsets.UTF_8).substring(before).strip();
    }

    private void awaitTicks(int ticks) throws InterruptedException {
        // Polls every 5 ms until the server's tick count has moved on by the number asked for.
        int target = server.getTickCount() + ticks;
        while (server.getTickCount() < target) Thread.sleep(5);
    }

    private static int number(String text, String regex) {
        // Fails the test, showing the whole text, when the pattern is absent; otherwise parses
        // capture group 1.
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), text);
        return Integer.parseInt(matcher.group(1));
    }
}
