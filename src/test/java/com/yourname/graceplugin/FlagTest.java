/*
 * Checks region selection, region claims and region and global flags end to end. Each test writes
 * grace.yml, often through region(), then starts the server, drives it with console lines and
 * asserts on the printed output and the saved files. Players join at 0 64 0, outside the region,
 * so actions at 5 64 5 (inside) and at 0 64 0 (outside) compare a region flag with the global one.
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Region selection and claims, region and global flags, and what the flags guard. */
class FlagTest extends ServerTest {
    /** A region from 1 0 1 to 10 100 10 with these flags; players join at 0 64 0, outside it. */
    static String region(String flags) {
        // The braces are YAML flow maps, so callers pass comma-separated "key: value" pairs.
        return "regions: {spawn: {world: world, min: {x: 1, y: 0, z: 1}, max: {x: 10, y: 100, z: 10}, flags: {" + flags + "}}}";
    }

    @Test
    void toolsGoToPlayersAndSetTheCorners() throws Exception {
        start();
        // The console is not a player, so the tools are refused before anyone has joined.
        assertTrue(run("grace tools").contains("Only players can use this command."));
        run("op Alice", "join Alice");
        // show Alice runs in the same batch, so her inventory line is in the captured output.
        String given = run("run Alice grace tools", "show Alice");
        assertTrue(given.contains("[Alice] You have been given the Grace region selection tools."));
        assertTrue(given.contains("inventory [WOODEN_PICKAXE \"Grace Region Selector - Corner 1\", "
                + "WOODEN_SHOVEL \"Grace Region Selector - Corner 2\"]"));
        // A first argument of 0 sets corner 1 and 1 sets corner 2, and the clicked block is echoed
        // back.
        assertTrue(run("click Alice 0 10 64 -5").contains("[Alice] Selected corner 1 at X:10 Y:64 Z:-5"));
        assertTrue(run("click Alice 1 2 70 3").contains("[Alice] Selected corner 2 at X:2 Y:70 Z:3"));
    }

    @Test
    void claimSavesPerAxisBoundsWithEveryFlagOff() throws Exception {
        start();
        run("op Alice", "join Alice", "run Alice grace tools", "click Alice 0 10 64 -5");
        // Only corner 1 is set at this point, so the claim is refused; the usage message needs the
        // name left out.
        assertTrue(run("run Alice grace claim spawn").contains("[Alice] You must select two corners first using the tools."));
        assertTrue(run("run Alice grace claim").contains("[Alice] Usage: /grace claim <name>"));
        run("click Alice 1 2 70 3");
        assertTrue(run("run Alice grace claim spawn").contains("Region 'spawn' claimed successfully"));
        String saved = read("grace.yml");
        // Bounds are sorted per axis: corners (10,64,-5) and (2,70,3) give min (2,64,-5) and max
        // (10,70,3), not one whole corner each.
        assertTrue(saved.contains("min:\n      x: 2\n      y: 64\n      z: -5\n    max:\n      x: 10\n      y: 70\n      z: 3"), saved);
        // Splitting on ": false" gives one more piece than there are matches, so this expects
        // exactly ten false values in the file.
        assertEquals(10, saved.split(": false").length - 1);
    }

    @Test
    void regionFlagCommandSavesValidFlagsOnly() throws Exception {
        write("grace.yml", region(""));
        start();
        // Flag names match case-insensitively and are saved lowercase, so PVP is stored as pvp.
        assertTrue(run("grace spawn PVP true").contains("Flag 'PVP' for region 'spawn' set to true."));
        assertTrue(read("grace.yml").contains("pvp: true"));
        // Each bad argument has its own message: an unknown flag, an unknown region, or a value
        // other than true or false.
        assertTrue(run("grace spawn fly true").contains("Invalid flag name."));
        assertTrue(run("grace nowhere pvp true").contains("Region 'nowhere' does not exist."));
        assertTrue(run("grace spawn pvp maybe").contains("Flag value must be true or false."));
        run("join Bob");
        // Bob was never opped, so the flag command refuses him.
        assertTrue(run("run Bob grace spawn pvp false").contains("[Bob] You don't have permission"));
    }

    @Test
    void globalFlagCommandSavesAndAppliesAtOnce() throws Exception {
        start();
        run("join Alice");
        assertTrue(run("grace flag block-placing maybe").contains("Value must be 'true' or 'false'."));
        assertTrue(run("grace flag block-placing").contains("Usage: /grace flag <flagname> <true|false>"));
        // Global flag names are lowercased as well: Block-Placing is saved as block-placing.
        assertTrue(run("grace flag Block-Placing false").contains("Global flag 'block-placing' set to false."));
        assertTrue(read("grace.yml").contains("block-placing: false"));
        // No reload is needed; the new value guards the very next placement.
        assertTrue(run("place Alice 0 64 0").contains("[Alice] Block placing is disabled here."));
    }

    @Test
    void blockBreakingAndPlacingFollowTheirFlags() throws Exception {
        // In a region a true flag blocks the action, so breaking at 5 64 5 is cancelled. Outside,
        // the global false blocks placing; inside, the region's false lets placing through
        // although the global flag is off.
        write("grace.yml", "global-flags: {block-placing: false}", region("block-breaking: true, block-placing: false"));
        start();
        run("join Alice");
        // All four actions run in one batch, and each refusal message is printed just before its
        // cancelled event line.
        String result = run("break Alice 5 64 5", "break Alice 0 64 0", "place Alice 0 64 0", "place Alice 5 64 5");
        assertTrue(result.contains("[Alice] Block breaking is disabled here.\nAlice breaks the block at world 5 64 5: cancelled"));
        assertTrue(result.contains("Alice breaks the block at world 0 64 0\n"));
        assertTrue(result.contains("[Alice] Block placing is disabled here.\nAlice places a block at world 0 64 0: cancelled"));
        assertTrue(result.contains("Alice places a block at world 5 64 5\n"));
    }

    @Test
    void mobSpawningFollowsItsFlag() throws Exception {
        write("grace.yml", region("mob-spawning: true"));
        start();
        // mob-spawning: true cancels a spawn inside the region, while the zombie at 0 64 0,
        // outside, spawns.
        assertTrue(run("spawn zombie 5 64 5").contains("zombie spawns at world 5 64 5: cancelled"));
        assertTrue(run("spawn zombie 0 64 0").endsWith("zombie spawns at world 0 64 0\n"));
    }

    @Test
    void itemDropAndPickupFollowTheirFlags() throws Exception {
        write("grace.yml", region("item-drop: true, item-pickup: true"));
        start();
        // The first pickup happens at 0 64 0, outside the region, so Alice holds STONE before she
        // moves in.
        run("join Alice", "pickup Alice stone", "move Alice 5 64 5");
        assertTrue(run("pickup Alice stone").contains("Alice picks up STONE: cancelled"));
        assertTrue(run("drop Alice 0").contains("[Alice] You cannot drop items here.\nAlice drops STONE: cancelled"));
        // Both cancellations leave the stone in her inventory.
        assertTrue(run("show Alice").contains("inventory [STONE]"));
    }

    @Test
    void blockedCommandsAreCancelledWhereCommandBlockingIsOn() throws Exception {
        start("blocked-commands: [spawn]");
        run("join Alice");
        // The listed command goes through until the global command-blocking flag is set to false;
        // only after that is it cancelled.
        assertFalse(run("run Alice spawn").contains("cannot use that command"));
        run("grace flag command-blocking false");
        // Matching ignores a leading slash and case and allows arguments: /Spawn home is caught by
        // the entry spawn.
        assertTrue(run("run Alice /Spawn home").contains("[Alice] You cannot use that command here."));
        // Unlisted commands still reach the plug-in; grace status fails here only on permission.
        assertTrue(run("run Alice grace status").contains("[Alice] You don't have permission"));
    }

    @Test
    void flightFollowsAllowFlightOnJoinAndMoveExceptInCreative() throws Exception {
        write("grace.yml", region("allow-flight: false"));
        start();
        run("join Alice");
        // On joining Alice is outside the region, so she may fly.
        assertTrue(run("show Alice").contains("flight true"));
        // The move event comes before the move, so the flag applies from the next step on.
        run("move Alice 5 64 5", "move Alice 6 64 6");
        assertTrue(run("show Alice").contains("flight false"));
        // Outside the region flight would be switched back on as it is on join, but in creative
        // the moves leave it false.
        run("gamemode Alice creative", "move Alice 0 64 0", "move Alice -1 64 -1");
        assertTrue(run("show Alice").contains("flight false, CREATIVE"));
    }
}
