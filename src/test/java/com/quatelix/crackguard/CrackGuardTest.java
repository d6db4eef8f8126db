/*
 * Loads the compiled plug-in into a StandInServer over a fresh temporary plugins folder and drives
 * it with console lines, asserting on the text it prints. Before each test, start builds a new
 * server; after it, stop disables the plug-in and shuts down the local profile endpoint. run
 * clears the captured output first, so each assertion sees only what its own lines printed.
 */
package com.quatelix.crackguard;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.UUID;

import com.quatelix.standin.StandInServer;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrackGuardTest {

    private static final String NOTCH = "069a79f4-44e9-4726-a5be-fca90e38aaf5";
    /**
     * The upper 64 bits of this UUID are zero, which is what the FloodgateApi used here treats as
     * a Bedrock player.
     */
    private static final String BEDROCK = "join .Bedrock 00000000-0000-0000-0009-01f64f65c7c3";

    @TempDir
    File plugins;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // The classes folder serves as the plug-in jar: its directory URL ends in a slash, so
        // plugin.yml and the classes load from it as they would from a jar.
        server = new StandInServer(new File("target/classes"), plugins, new PrintStream(output, true, UTF_8));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String run(String... lines) {
        output.reset();
        for (String line : lines) server.run(line);
        return output.toString(UTF_8);
    }

    @Test
    void loginTagsPlayersAndRefusesLockedNames() {
        assertEquals("Notch joined as Notch, listed as Notch\n", run("account Notch " + NOTCH, "join Notch " + NOTCH));
        assertTrue(run("join notch").contains("belongs to a verified player"));
        assertEquals("Steve joined as [Cracked Client] Steve, listed as [Cracked Client] Steve\n", run("join Steve"));
        run("lock .bedrock");
        assertTrue(run(BEDROCK).contains("joined as [Bedrock] .Bedrock"));

        run("quit Steve");
        // This is the UUID a join without one gets; after quit, the listener must hold no tag for
        // it.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(UTF_8));
        assertNull(CrackGuard.getInstance().getJoinGuardListener().getTag(steve));
    }

    @Test
    void mojangLookupTellsOwnerOtherOwnerNoAccountAndFailure() throws Exception {
        run("account Notch " + NOTCH);
        MojangLookup lookup = new MojangLookup();
        assertEquals(MojangLookup.Status.MATCH, lookup.check("notch", UUID.fromString(NOTCH)));
        assertEquals(MojangLookup.Status.OTHER_OWNER, lookup.check("Notch", UUID.randomUUID()));
        assertEquals(MojangLookup.Status.NO_ACCOUNT, lookup.check("Steve", UUID.randomUUID()));
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the request is refused and check answers FAILED. The next server's constructor resets
        // the property.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("crackguard.mojang-url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        assertEquals(MojangLookup.Status.FAILED, lookup.check("Notch", UUID.fromString(NOTCH)));
    }

    @Test
    void commandsLockInfoListUnlock() {
        assertEquals("Usage: /lock <username>\nUsage: /unlock <username>\nUsage: /info <username>\n"
                + "Usage: /list <cracked|safe>\n", run("lock", "unlock a b", "info", "list all"));
        run("account Notch " + NOTCH, "join Notch " + NOTCH, "join Steve");
        assertFalse(run("lock Notch").contains("kicked"));
        assertTrue(run("lock Steve").contains("Steve was kicked"));
        assertTrue(run("info STEVE").contains("cracked use): true\nSeen as cracked this session: true\n"
                + "Current session status: offline"));
        assertTrue(run("list SAFE", "list cracked")
                .endsWith("(2) ---\nnotch, steve\n--- Cracked names this session (1) ---\nsteve\n"));
        assertEquals("Steve has been unlocked.\nSteve was not locked.\n", run("unlock Steve", "unlock Steve"));

        PluginCommand lock = CrackGuard.getInstance().getCommand("lock");
        run("join Alex");
        lock.getExecutor().onCommand(Bukkit.getPlayerExact("alex"), lock, "lock", new String[]{"Alex"});
        // output is read directly because run was not used, so it still holds the join line; hence
        // endsWith.
        assertTrue(output.toString(UTF_8).endsWith("to Alex: You don't have permission to do that.\n"));
    }

    @Test
    void tabCompletesListArgumentsLockedNamesAndOnlinePlayers() {
        run("lock Alex", "lock Bob", "join Steve");
        // tab list C passes [C]. tab lock passes [""] and gets the online players. tab unlock a b
        // passes two arguments and gets none. Locked names come back lowercase.
        assertEquals("[cracked]\n[alex]\n[Steve]\n[]\n", run("tab list C", "tab info A", "tab lock", "tab unlock a b"));
    }

    @Test
    void locksAndTagFormatSurviveRestart() throws Exception {
        run("lock Alex");
        server.stop();
        // The new config.yml holds only tag-format, while the second server reads locked-names.txt
        // from the first run again.
        Files.writeString(new File(plugins, "CrackGuard/config.yml").toPath(), "tag-format: '[Offline] '\n");
        start();
        assertTrue(run("join Alex").contains("Alex could not join"));
        assertTrue(run("join Steve").contains("as [Offline] Steve"));
        // bedrock-tag-format is gone from the file, so its default applies.
        assertTrue(run(BEDROCK).contains("as [Bedrock] .Bedrock"));
    }
}
