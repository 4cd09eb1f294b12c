/*
 * Checks what the grace rules do to single players: the message and boss bar on join, personal
 * grace, which hits and damage are cancelled, hunger, the extra life and the deathban. Each test
 * turns one feature on in config.yml, joins players with console lines and reads the printed
 * events. A trailing ": cancelled" marks an event the plug-in stopped, and "X has N health" shows
 * damage that went through.
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Joining and leaving, personal grace, damage, hunger, extra lives and deathbans. */
class PlayerTest extends ServerTest {
    @Test
    void joiningPlayerIsToldTheTimeLeftAndSeesTheBarUntilQuitting() throws Exception {
        start(WORLD);
        run("grace start");
        String joined = run("join Alice", "bars");
        // She joins a moment after the start, so about 4 minutes and 59 seconds are left; only the
        // prefix is compared.
        assertTrue(joined.contains("[Alice] Grace period is active! Time remaining: 4 minute(s) and 5"));
        assertTrue(joined.contains("shown to [Alice]"));
        // After quitting, bars lists no bar at all.
        assertFalse(run("quit Alice", "bars").contains("bar "));
    }

    @Test
    void personalGraceStartsOnJoinGuardsBothSidesThroughAReloadAndItsEndIsAnnounced() throws Exception {
        start(WORLD, "per-player-grace-enabled: true", "per-player-grace-duration: 2");
        // Personal grace lasts 2 s, so the seconds shown depend on timing; only the prefix is
        // checked.
        assertTrue(run("join Alice").contains("[Alice] Personal grace period is active! Time remaining: 0 minute(s) and "));
        // The reload comes before the attack, so the checks below show that personal grace
        // survives it.
        run("join Bob", "grace reload");
        assertTrue(run("attack Alice Bob").contains("[Alice] PVP is disabled during personal grace period!"));
        // Bob, also in personal grace, is shielded from plain damage too, not only from players.
        assertTrue(run("damage Bob 4").contains("Bob takes damage: cancelled"));
        // 3.5 s outlasts both players' 2 s grace, whatever the timer's step.
        waitSeconds(3.5);
        String ended = printed();
        assertTrue(ended.contains("[Alice] title: Personal Grace Ended! / PVP is now enabled for you!"));
        assertTrue(ended.contains("[Bob] YOUR PERSONAL GRACE HAS ENDED! PVP IS NOW ENABLED FOR YOU!"));
        assertTrue(ended.contains("[Bob] sound: ENTITY_ENDER_DRAGON_GROWL"));
        // With grace over the hit lands and takes Bob from 20 to 19 health.
        assertTrue(run("attack Alice Bob").contains("Bob has 19.0 health"));
        stop();

        // This run leaves out per-player-grace-enabled; grace-starts-from-join alone gives each
        // joining player the 2 s grace.
        start(WORLD, "grace-starts-from-join: true", "per-player-grace-duration: 2");
        run("join Alice", "join Bob");
        assertTrue(run("attack Alice Bob").contains("[Alice] PVP is disabled during personal grace period!"));
        waitSeconds(3.5);
        // Only output after the last Enabling line, from the second start, is searched, so the
        // first run's end message cannot satisfy it.
        assertTrue(printed().substring(printed().lastIndexOf("Enabling")).contains("[Bob] YOUR PERSONAL GRACE HAS ENDED!"));
    }

    @Test
    void hitsOnPlayersAreCancelledByWorldGraceWithTheMessageOncePerCooldown() throws Exception {
        start(WORLD);
        run("join Alice", "join Bob", "grace start");
        // Melee and arrow hits are cancelled, but plain damage still lands: 20 - 4 = 16.
        String hits = run("attack Alice Bob", "attack Alice Bob", "shoot Alice Bob", "damage Bob 4");
        assertTrue(hits.contains("[Alice] PVP is disabled during grace period!"));
        // The PVP message is printed once for the three hits, held back by a cooldown.
        assertTrue(hits.indexOf("PVP is disabled") == hits.lastIndexOf("PVP is disabled"));
        assertTrue(hits.contains("Alice attacks Bob: cancelled\nAlice attacks Bob: cancelled\nAlice's arrow hits Bob: cancelled\nBob takes damage\nBob has 16.0 health"));
        stop();

        // no-damage-everything cancels all damage, and then no PVP message is sent.
        start(WORLD, "no-damage-everything: true");
        run("join Alice", "join Bob", "grace start");
        hits = run("attack Alice Bob", "damage Bob 4");
        assertTrue(hits.contains("Alice attacks Bob: cancelled\nBob takes damage: cancelled"));
        assertFalse(hits.contains("PVP is disabled"));
    }

    @Test
    void withoutGraceThePvpMobDamageAndInvincibleFlagsDecide() throws Exception {
        start();
        run("join Alice", "join Bob", "spawn zombie 0 64 0");
        // With default flags every hit lands: Bob goes from 20 to 19, the zombie from 20 to 19,
        // and Alice from 20 - 4 to 16.
        assertTrue(run("attack Alice Bob", "attack Bob zombie", "damage Alice 4")
                .contains("Bob has 19.0 health\nBob attacks zombie\nzombie has 19.0 health\nAlice takes damage\nAlice has 16.0 health"));
        // These three false values block player hits, hits on mobs and any damage to players.
        run("grace flag pvp false", "grace flag mob-damage false", "grace flag invincible-players false");
        String hits = run("attack Alice Bob", "attack Bob zombie", "shoot Bob zombie", "damage Alice 4");
        assertTrue(hits.contains("[Alice] PVP is disabled!\nAlice attacks Bob: cancelled"));
        assertTrue(hits.contains("[Bob] Mob damage is disabled.\nBob attacks zombie: cancelled\nBob's arrow hits zombie: cancelled"));
        assertTrue(hits.contains("Alice takes damage: cancelled"));
    }

    @Test
    void noHungerLossHoldsFoodOnlyDuringGrace() throws Exception {
        start(WORLD, "no-hunger-loss: true");
        run("join Alice");
        // Outside grace, hunger is left alone.
        assertTrue(run("hunger Alice").endsWith("Alice gets hungry\n"));
        run("grace start");
        assertTrue(run("hunger Alice").contains("Alice gets hungry: cancelled"));
        // The hunger before the start took food from 20 to 19; the cancelled loss during grace
        // kept it at 19.
        assertTrue(run("show Alice").contains("food 19,"));
    }

    @Test
    void extraLifeSavesTheFirstDeathInGraceWithoutDropsEvenAcrossAReloadAndRejoin() throws Exception {
        // ban-delay 0 and ban-time 0 make a death after the extra life ban at once and, as bans
        // shows, forever.
        start(WORLD, "extra-life-enabled: true", "deathban: {ban-delay: 0, ban-time: 0}");
        // The damage and the stone set up what the extra life should refill or keep.
        run("grace start", "join Alice", "join Bob", "pickup Alice stone", "damage Alice 5");
        // no-hunger-loss is not set, so hunger still applies.
        assertTrue(run("hunger Alice").endsWith("Alice gets hungry\n"));
        String saved = run("die Alice");
        // The first death in grace is neither announced nor dropped on the ground.
        assertFalse(saved.contains("Alice died") || saved.contains("drop on the ground"));
        // The extra-life messages come a moment later, so the test waits before reading them.
        waitSeconds(0.3);
        assertTrue(printed().contains("[Alice] You used your extra life! Be more careful next time!"));
        assertTrue(printed().contains("[Bob] Alice used their extra life during the grace period!"));
        // Health, food and saturation are full again and the stone is kept.
        assertTrue(run("show Alice").contains("health 20.0/20.0, food 20, saturation 20.0, flight true, SURVIVAL at world 0 64 0, inventory [STONE]"));

        // The used extra life must survive a reload and a rejoin, so this death counts.
        run("grace reload", "quit Alice", "join Alice");
        assertTrue(run("die Alice").contains("[Bob] Alice died"));
        waitSeconds(0.3);
        // Name bans are keyed in lowercase, so Alice is listed as alice.
        assertTrue(run("bans").contains("NAME ban alice: You have been eliminated!, forever"));
    }

    @Test
    void deathInGraceBansNameAndAddressAfterTheDelayUnlessGraceEnded() throws Exception {
        // The 4 s period ends between 3 and 4 s in (whole seconds are truncated on the timer's ticks).
        start("worlds: {world: {grace-enabled: true, duration: 4}}", "deathban: {ban-delay: 2, ban-time: 3600, ban-ip: true}");
        // Alice dies right after the start, while grace is on.
        run("grace start", "join Alice", "join Bob", "die Alice");
        // ban-delay 2 holds the ban back, so none exists yet.
        assertTrue(run("bans").isEmpty());
        waitSeconds(2.2);
        // Bob dies 2.2 s in. His ban would fall at about 4.2 s, after the 4 s period has ended, so
        // it is never issued.
        run("die Bob");
        String banned = run("bans", "show Bob", "quit Alice", "join Alice", "join Mallory 127.0.0.1");
        assertTrue(printed().contains("[Bob] Alice was deathbanned for dying during the grace period: You have been eliminated!"));
        // ban-time 3600 gives a timed ban, printed with its expiry.
        assertTrue(banned.contains("NAME ban alice: You have been eliminated!, until "));
        // ban-ip also bans the address, which keeps out Mallory, who joins from 127.0.0.1.
        assertTrue(banned.contains("IP ban 127.0.0.1"));
        assertTrue(banned.contains("cannot see [Alice]"));
        assertTrue(banned.contains("Alice cannot join, banned: You have been eliminated!"));
        assertTrue(banned.contains("Mallory cannot join, banned"));

        waitSeconds(2.2);
        // By about 4.4 s grace is over, so Bob's delayed ban was dropped.
        assertFalse(run("bans").contains("bob"));
    }
}
