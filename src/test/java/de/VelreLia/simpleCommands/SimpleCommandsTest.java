package de.VelreLia.simpleCommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs the plug-in as the server stand-in loads it: lines are typed as the console or as Steve,
 * and the tests read what the senders were sent and what config.yml holds.
 */
class SimpleCommandsTest {

    /**
     * Expected as the second line of sc help and the third line of sc info.
     */
    private static final String CREDITS = "Created by ExampleCrafter | Discord: example_member";
    /**
     * The single refusal expected for every delay the plug-in cannot parse, in create and in add
     * alike.
     */
    private static final String BAD_DELAY = "Ungültige Verzögerung. Nutze z.B. 0ms, 500ms, 5s, 2m oder 1h.";

    /**
     * JUnit gives each test an empty folder, so no config.yml is carried over; the plug-in's data
     * folder is plugins/SimpleCommands inside it.
     */
    @TempDir
    File plugins;

    private Server server;
    private Player steve;

    @BeforeEach
    void start() throws Exception {
        // The Server constructor also sets Bukkit.server, so the plug-in's static Bukkit calls
        // reach the server of the current test.
        server = new Server();
        server.load(plugins);
        // Naming Steve brings him online as a non-operator; tests that need an operator type "op
        // Steve".
        steve = server.getPlayer("Steve");
    }

    /**
     * Disables the old plug-in and builds a new server on the same folder, so only what reached
     * config.yml survives.
     */
    private void restart() throws Exception {
        server.disable();
        start();
    }

    private CommandSender console() {
        return server.getConsoleSender();
    }

    // Types the line and returns what the receiver was sent meanwhile.
    private List<String> sent(CommandSender receiver, String line) {
        // Messages are only appended, so everything after the old size was sent by this line;
        // List.copyOf keeps later messages out of the returned list.
        int before = receiver.getMessages().size();
        server.type(line);
        return List.copyOf(receiver.getMessages().subList(before, receiver.getMessages().size()));
    }

    private void type(String... lines) {
        for (String line : lines) {
            server.type(line);
        }
    }

    private Path configFile() {
        // Matches JavaPlugin.init, which places config.yml under pluginsFolder/<name from
        // plugin.yml>.
        return plugins.toPath().resolve("SimpleCommands/config.yml");
    }

    private ConfigurationSection file() throws IOException {
        try (Reader reader = Files.newBufferedReader(configFile())) {
            // Parses the file from disk rather than the plug-in's config in memory, so the
            // assertions see only what was saved.
            return new ConfigurationSection(new Yaml().load(reader));
        }
    }

    private List<Map<?, ?>> actions(String name) throws IOException {
        return file().getMapList("commands." + name + ".actions");
    }

    @Test
    void enableWritesDefaultConfigAndRegistersStoredCommands() throws Exception {
        // The default config holds an empty commands section.
        assertTrue(file().getConfigurationSection("commands").getKeys(false).isEmpty());
        // Index 1 skips the credit line that sc list prints first; compare the three lines in
        // listShowsCommands.
        assertEquals("Es gibt noch keine SimpleCommands.", sent(console(), "sc list").get(1));

        server.disable();
        // Written while no plug-in is enabled; the next start reads it at enable time.
        Files.writeString(configFile(), "commands:\n  hi:\n    actions:\n    - {delay: 0, command: say hallo}\n");
        start();

        // A player line without a slash still runs the stored command, and the console receives
        // what say broadcasts.
        assertEquals(List.of("hallo"), sent(console(), "Steve: hi"));
    }

    @Test
    void createStoresAndRegistersCommand() throws Exception {
        // The reply shows the name lowercased and without its slash, and the stored command loses
        // its leading slash as well.
        assertEquals(List.of("SimpleCommand /hi wurde erstellt."), sent(console(), "sc create /Hi op 0s /say hallo"));

        assertEquals("op", file().getString("commands.hi.access", null));
        // Delays are stored as milliseconds, so 0s is 0; 2s in the next test is 2000.
        assertEquals(List.of(Map.of("delay", 0, "command", "say hallo")), actions("hi"));
        // The command also holds the label prefixed with the plug-in's name.
        assertNotNull(server.getCommandMap().getCommand("simplecommands:hi"));
    }

    @Test
    void addAppendsAction() throws Exception {
        type("sc create hi everyone 0s say eins");

        assertEquals(List.of("Aktion wurde zu /hi hinzugefügt."), sent(console(), "sc add hi 2s /say zwei"));
        assertEquals(Map.of("delay", 2000, "command", "say zwei"), actions("hi").get(1));
        // Adding to an unknown name changes nothing and gives a single refusal.
        assertEquals(List.of("Diesen SimpleCommand gibt es nicht."), sent(console(), "sc add ho 2s say zwei"));
    }

    @Test
    void setAccessStoresAccess() throws Exception {
        type("sc create hi everyone 0s say eins");

        // Access is matched without regard to case and stored lowercased.
        assertEquals(List.of("/hi darf jetzt benutzt werden von: op"), sent(console(), "sc setaccess hi OP"));
        assertEquals(List.of("Access muss everyone oder op sein."), sent(console(), "sc setaccess hi alle"));
        // The refused value "alle" left the earlier op in place.
        assertEquals("op", file().getString("commands.hi.access", null));
    }

    @Test
    void removeDropsNumberedAction() throws Exception {
        type("sc create hi everyone 0s say eins", "sc add hi 0s say zwei");

        // Actions are numbered from 1, so 1 removes the first, whose command is echoed back.
        assertEquals(List.of("Aktion entfernt: say eins"), sent(console(), "sc remove hi 1"));
        assertEquals(List.of(Map.of("delay", 0, "command", "say zwei")), actions("hi"));
    }

    @Test
    void deleteRemovesEntryAndCommand() throws Exception {
        type("sc create hi everyone 0s say eins");

        assertEquals(List.of("/hi wurde gelöscht."), sent(console(), "sc delete hi"));
        assertFalse(file().contains("commands.hi"));
        // Both the plain and the prefixed label must be gone; Command.unregister only detaches a
        // command and leaves its labels in the map.
        assertNull(server.getCommandMap().getCommand("hi"));
        assertNull(server.getCommandMap().getCommand("simplecommands:hi"));

        // A stored name that another command held at start was never ours to remove.
        server.disable();
        // The Server constructor registered minecraft:say first, and CommandMap.register keeps the
        // first holder of a label, so the stored say never took that label.
        Files.writeString(configFile(), "commands:\n  say:\n    actions:\n    - {delay: 0, command: say x}\n");
        start();
        type("sc delete say");
        // After sc delete say, the built-in say still answers, so deleting did not remove a label
        // held by another command.
        assertEquals(List.of("hallo"), sent(console(), "say hallo"));
    }

    @Test
    void listShowsCommands() {
        type("sc create hi op 0s say eins", "sc add hi 1s say zwei");

        // The list line gives the access in brackets and counts the actions.
        assertEquals(List.of("SimpleCommands by ExampleCrafter | Discord: example_member", "SimpleCommands:", "- /hi [op] 2 Aktion(en)"),
                sent(console(), "sc list"));
    }

    @Test
    void infoShowsAccessAndActions() {
        type("sc create hi everyone 0s say eins", "sc add hi 90s say zwei");

        // Lines are header, access, credits, then the actions numbered from 1 with their delays;
        // 90s is shown in seconds here, while 4min shows as 4m in the delay test.
        assertEquals(List.of("Info für /hi:", "Access: everyone", CREDITS, "1. [0s] say eins", "2. [90s] say zwei"),
                sent(console(), "sc info hi"));
    }

    @Test
    void reloadReadsEditedFile() throws Exception {
        type("sc create hi everyone 0s say eins");
        // The file is edited behind the running plug-in, so only sc reload can pick up the new
        // command.
        Files.writeString(configFile(), Files.readString(configFile()).replace("say eins", "say neu"));

        assertEquals(List.of("SimpleCommands wurde neu geladen."), sent(console(), "sc reload"));
        assertEquals(List.of("neu"), sent(console(), "Steve: hi"));
    }

    @Test
    void creditsNameTheMaker() {
        assertEquals(List.of("SimpleCommands Credits", "Minecraft: ExampleCrafter", "Discord: example_member"), sent(console(), "sc credits"));
    }

    @Test
    void helpForHelpBareAndUnknownSubCommand() {
        List<String> help = sent(console(), "sc help");

        // The help text is twelve lines long, and its first two lines are the header and the
        // credits.
        assertEquals(12, help.size());
        assertEquals(List.of("SimpleCommands Hilfe:", CREDITS), help.subList(0, 2));
        // The bare main label and an unknown sub-command both print the same help.
        assertEquals(help, sent(console(), "simplecommands"));
        assertEquals(help, sent(console(), "sc fly"));
    }

    @Test
    void playerCommandFillsPlaceholdersAndRunsActionsOnTime() {
        // The first action waits 1s; the second runs at once and uses every placeholder, including
        // @s.
        type("sc create hi everyone 1s say später %player%", "sc add hi 0ms say %player% %uuid% %world% %x% %y% %z% @s");

        // The Player stub stands in world "world" at block 0 64 0, which gives these values; @s
        // becomes the player's name.
        assertEquals(List.of("Steve " + steve.getUniqueId() + " world 0 64 0 Steve"), sent(console(), "Steve: /hi"));

        // 1s is 1000 ms, which is 20 ticks of 50 ms, so after 19 ticks the delayed action has not
        // run.
        server.getScheduler().advance(19);
        assertFalse(console().getMessages().contains("später Steve"));
        // The twentieth tick runs it.
        server.getScheduler().advance(1);
        assertTrue(console().getMessages().contains("später Steve"));
    }

    @Test
    void tabCompletesSubCommandsNamesAccessAndDelays() {
        type("sc create hi everyone 0s say eins");
        CommandSender console = console();

        // Sub-commands are matched by prefix without regard to case, so "SE" gives only setaccess.
        assertEquals(List.of("setaccess"), server.getCommandMap().tabComplete(console, "sc SE"));
        // A trailing space gives an empty last word, which lists every stored name.
        assertEquals(List.of("hi"), server.getCommandMap().tabComplete(console, "sc info "));
        // The third word of create is the access.
        assertEquals(List.of("everyone", "op"), server.getCommandMap().tabComplete(console, "sc create ho "));
        // Only the suggested delays that start with "5" remain.
        assertEquals(List.of("500ms", "5s"), server.getCommandMap().tabComplete(console, "sc add hi 5"));
        assertEquals(List.of("10s"), server.getCommandMap().tabComplete(console, "sc create ho op 10"));
        // Once the command part of an action begins, no completions are offered.
        assertEquals(List.of(), server.getCommandMap().tabComplete(console, "sc add hi 1s "));
    }

    @Test
    void oldFormatIsConvertedAtStart() throws Exception {
        server.disable();
        // An older layout holds the access plus a list of plain command strings under "commands"
        // instead of actions.
        Files.writeString(configFile(), "commands:\n  alt:\n    access: everyone\n    commands:\n    - /say eins\n    - say zwei\n");
        start();

        // Each string becomes an action with delay 0, with its leading slash dropped.
        assertEquals(List.of(Map.of("delay", 0, "command", "say eins"), Map.of("delay", 0, "command", "say zwei")), actions("alt"));
        // The old key is gone from the file, so the converted config was written back at start.
        assertFalse(file().contains("commands.alt.commands"));
    }

    @Test
    void restartKeepsCommands() throws Exception {
        type("sc create hi everyone 0s say eins");
        restart();

        assertEquals(List.of("eins"), sent(console(), "Steve: hi"));
    }

    @Test
    void onlyOperatorsUseAndCompleteSc() {
        // Steve is no operator, so the stub's hasPermission is false; he gets a refusal and no
        // completions.
        assertEquals(List.of("Dafür hast du keine Rechte."), sent(steve, "Steve: sc list"));
        assertEquals(List.of(), server.getCommandMap().tabComplete(steve, "sc "));

        type("op Steve");
        // Once Steve is an operator, a bare sc answers with the help.
        assertEquals("SimpleCommands Hilfe:", sent(steve, "Steve: sc").get(0));
    }

    @Test
    void createRefusesBadInput() throws Exception {
        type("sc create hi everyone 0s say eins");
        // Map.of has no fixed order, so each refusal must stand on its own; "hi" already exists,
        // which makes "HI" a duplicate, and "say" collides with the built-in say.
        Map<String, String> refusals = Map.of(
                "sc create ho everyone 0s", "Benutzung: /sc create <name> <everyone|op> <delay> <command>",
                "sc create h.o everyone 0s say x", "Der Name darf nur Buchstaben, Zahlen, _ und - enthalten.",
                "sc create /sc everyone 0s say x", "Diesen Namen kannst du nicht benutzen.",
                "sc create ho alle 0s say x", "Access muss everyone oder op sein.",
                "sc create ho everyone bald say x", BAD_DELAY,
                "sc create HI everyone 0s say x", "Diesen SimpleCommand gibt es schon.",
                "sc create say everyone 0s say x", "Es gibt bereits einen Server-Command mit diesem Namen.");

        // The typed line is passed as the assertion message to name the failing case; only the
        // first reply line is compared.
        refusals.forEach((line, message) -> assertEquals(message, sent(console(), line).get(0), line));
        // None of the refused lines added a key to the file.
        assertEquals(List.of("hi"), List.copyOf(file().getConfigurationSection("commands").getKeys(false)));
    }

    @Test
    void delaysParseEachUnitAndRoundUpToTicks() {
        type("sc create d everyone 1ms say x");
        // A comma works as a decimal point, sec, sek, min, std and h are accepted as units, and a
        // number without a unit is read as milliseconds.
        for (String delay : List.of("1,5s", "2sec", "3sek", "4min", "5m", "6std", "7h", "500", "2.5")) {
            type("sc add d " + delay + " say x");
        }

        // The first three lines of sc info are skipped. 1,5s shows as 1500ms, 2sec and 3sek show
        // in seconds, and 4min shows as 4m. 6std shows as 6h, 500 as 500ms, and 2.5 as 3ms.
        assertEquals(List.of("1. [1ms] say x", "2. [1500ms] say x", "3. [2s] say x", "4. [3s] say x", "5. [4m] say x", "6. [5m] say x",
                "7. [6h] say x", "8. [7h] say x", "9. [500ms] say x", "10. [3ms] say x"), sent(console(), "sc info d").subList(3, 13));
        // A negative delay with or without a unit, and a unit without a number, are each refused.
        for (String delay : List.of("-5s", "-5", "ms")) {
            assertEquals(List.of(BAD_DELAY), sent(console(), "sc add d " + delay + " say x"), delay);
        }

        // 120 ms are 2.4 ticks, so the action waits 3.
        type("sc create t everyone 120ms say spät", "Steve: t");
        // Two ticks are 100 ms, still short of the 120 ms delay.
        server.getScheduler().advance(2);
        assertFalse(console().getMessages().contains("spät"));
        server.getScheduler().advance(1);
        assertTrue(console().getMessages().contains("spät"));
    }

    @Test
    void removeRefusesNumbersOutOfRange() throws Exception {
        type("sc create hi everyone 0s say eins");

        // The only action is number 1, so both 0 and 2 fall outside the range.
        assertEquals(List.of("Diese Nummer gibt es nicht."), sent(console(), "sc remove hi 0"));
        assertEquals(List.of("Diese Nummer gibt es nicht."), sent(console(), "sc remove hi 2"));
        // Text that is not a number gets its own message, and nothing is removed.
        assertEquals(List.of("Bitte gib eine gültige Nummer ein."), sent(console(), "sc remove hi eins"));
        assertEquals(1, actions("hi").size());
    }

    @Test
    void accessLimitsWhoRunsCommand() {
        type("sc create geheim op 0s say geheim");

        // Access op turns away a player who is no operator.
        assertEquals(List.of("Diesen Command dürfen nur Operator benutzen."), sent(steve, "Steve: geheim"));
        type("op Steve");
        assertEquals(List.of("geheim"), sent(console(), "Steve: geheim"));
        // The console holds every permission but is still refused, because it is no player.
        assertEquals(List.of("Dieser Command kann nur von Spielern benutzt werden."), sent(console(), "geheim"));
    }

    @Test
    void deleteFreesName() {
        type("sc create hi everyone 0s say eins", "sc delete hi");

        // Creating the deleted name again succeeds, and the new action runs, not the old one.
        assertEquals(List.of("SimpleCommand /hi wurde erstellt."), sent(console(), "sc create hi everyone 0s say neu"));
        assertEquals(List.of("neu"), sent(console(), "Steve: hi"));
    }

    @Test
    void reloadDropsNameRemovedFromFile() throws Exception {
        type("sc create hi everyone 0s say eins");
        // The hand-edited file empties the commands section, and the reload must drop the old
        // name.
        Files.writeString(configFile(), "commands: {}\n");
        type("sc reload");

        // Both the plain and the prefixed label are gone after the reload.
        assertNull(server.getCommandMap().getCommand("hi"));
        assertNull(server.getCommandMap().getCommand("simplecommands:hi"));
    }
}
