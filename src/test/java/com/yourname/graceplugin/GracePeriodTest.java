/*
 * Checks the shared, server-wide grace period: its saving in config.yml and resuming across
 * restarts, automatic and command starts, the timed countdown, pause, status and reload. Tests
 * that need a real countdown set a three-second world duration and sleep, so their assertions
 * allow for the timer's one-second steps. The rest use WORLD's 300 seconds, which stays near five
 * minutes for the whole test.
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Enable and disable, and the commands that run the shared grace period. */
class GracePeriodTest extends ServerTest {
    @Test
    void firstStartWritesBundledFilesAndLaterStartsKeepEdits() throws Exception {
        start();
        assertTrue(printed().contains("GracePlugin has been enabled!"));
        // No config was written beforehand, so the bundled defaults are copied out on the first
        // start.
        assertTrue(read("config.yml").contains("grace-duration-seconds: 300"));
        assertTrue(read("grace.yml").contains("global-flags"));
        stop();

        // The stop above lets the next start read this file. Only the message is overridden, and
        // the time comes from WORLD's 300 s, shown as 5 minutes and 0 seconds.
        write("config.yml", WORLD, "messages: {grace-started: 'Go for %time%'}");
        start();
        assertTrue(run("grace start").contains("Go for 5 minute(s) and 0 second(s)"));
        // Starting a period saves config.yml yet keeps the edited message, placeholder included.
        assertTrue(read("config.yml").contains("Go for %time%"));
    }

    @Test
    void savedPeriodResumesUnlessItExpired() throws Exception {
        // The end time is in epoch milliseconds. 90 000 ms ahead shows as 1 minute and 29 seconds,
        // because a few milliseconds pass before status and the remainder is truncated.
        start(WORLD, "grace-active: true", "grace-end-time: " + (System.currentTimeMillis() + 90_000));
        assertTrue(run("grace status").contains("Time remaining: 1 minute(s) and 29 second(s)"));
        stop();

        // An end time already past makes the next start drop the period and save it as inactive.
        write("config.yml", WORLD, "grace-active: true", "grace-end-time: " + (System.currentTimeMillis() - 1000));
        start();
        assertTrue(run("grace status").contains("No active grace period."));
        assertTrue(read("config.yml").contains("grace-active: false"));
    }

    @Test
    void autoStartStartsAPeriodForEachGraceEnabledWorld() throws Exception {
        // auto-start-duration-seconds sets the length: 90 s is printed as 1 minute(s) and 30
        // second(s).
        start(WORLD, "auto-start: true", "auto-start-duration-seconds: 90");
        assertTrue(printed().contains("Grace period started for 1 minute(s) and 30 second(s)!"));
        assertTrue(read("config.yml").contains("grace-active: true"));
    }

    @Test
    void stopSavesStateThatTheNextStartReadsBack() throws Exception {
        start(WORLD, "per-player-grace-enabled: true", "extra-life-enabled: true");
        // Alice joins with per-player grace and extra lives on, so both saved maps get an entry
        // keyed by the id in ALICE.
        run("grace start", "join Alice");
        stop();
        String saved = read("config.yml");
        assertTrue(saved.contains("grace-active: true"));
        assertFalse(saved.contains("grace-end-time: 0"));
        assertTrue(saved.contains("player-grace-data:\n  " + ALICE + ": "));
        assertTrue(saved.contains("extra-life-data:\n  " + ALICE + ": false"));

        // start() with no lines keeps the saved file, so this run reads back what stop wrote.
        start();
        assertTrue(run("grace status").contains("Grace period is active!"));
        stop();
        // The second stop writes both maps again, although Alice did not join in this run.
        assertTrue(read("config.yml").contains("player-grace-data:\n  " + ALICE + ": "));
        assertTrue(read("config.yml").contains("extra-life-data:\n  " + ALICE + ": false"));
    }

    @Test
    void helpListsOnlyTheCommandsTheSenderMayUse() throws Exception {
        start();
        // The console's help includes the admin commands, while Bob, who is not opped, does not
        // see /grace start.
        String console = run("grace");
        assertTrue(console.contains("/grace start - Starts the grace period"));
        assertTrue(console.contains("/grace flag <flagname> <true|false> - Set a global flag"));
        run("join Bob");
        String player = run("run Bob grace help");
        assertTrue(player.contains("[Bob] /grace help - Shows this help menu"));
        assertFalse(player.contains("/grace start"));
    }

    @Test
    void startBroadcastsShowsTheBarAndSavesAndIsRefusedTwiceOrWithoutPermission() throws Exception {
        start(WORLD);
        run("join Alice");
        String started = run("grace start", "bars");
        assertTrue(started.contains("[Alice] Grace period started for 5 minute(s) and 0 second(s)!"));
        assertTrue(started.contains("[console] Grace period started for 5 minute(s) and 0 second(s)!"));
        // The title holds the time left, which may change between commands, so only its shape is
        // matched.
        assertTrue(started.matches("(?s).*bar \"Grace Period Ends In: [^\"]+\" progress [0-9.]+ shown to \\[Alice].*"), started);
        assertTrue(read("config.yml").contains("grace-active: true"));
        // A second start is refused while one period runs.
        assertTrue(run("grace start").contains("Grace period is already active!"));
        assertTrue(run("run Alice grace start").contains("[Alice] You don't have permission to use this command!"));
    }

    @Test
    void countdownFollowsTimeLeftAndTheEndIsAnnounced() throws Exception {
        // A three-second duration lets the whole countdown run during the test.
        start("worlds: {world: {grace-enabled: true, duration: 3}}");
        run("join Alice", "grace start");
        // Whole seconds are truncated on ticks that count from the start, so the 3 s end on the
        // third or the fourth run of the timer, depending on the millisecond.
        waitSeconds(1.5);
        // Halfway through, 1 or 2 whole seconds are left, so the progress is 1/3 or 2/3 of the 3
        // s.
        String bar = run("bars");
        // The title reads the clock again after the progress, so the two can straddle a second.
        assertTrue(bar.matches("(?s).*In: 0 minute\\(s\\) and [12] second\\(s\\)\" progress 0\\.(33|66).*"), bar);
        // Another 2 s carries the clock past 3 s, so the one-second warning, the end and its save
        // have all happened.
        waitSeconds(2);
        String end = printed();
        assertTrue(end.contains("[Alice] Grace ends in 1 second(s)!"));
        assertTrue(end.contains("[Alice] title: Grace Period Ended! / PVP is now enabled!"));
        assertTrue(end.contains("[Alice] GRACE IS OVER! PVP IS ENABLED!"));
        assertTrue(end.contains("[Alice] sound: ENTITY_ENDER_DRAGON_GROWL"));
        assertTrue(end.contains("[console] Grace period has ended! PVP is now enabled."));
        assertTrue(read("config.yml").contains("grace-active: false"));
        // The bar is removed when the period ends, so bars prints nothing.
        assertTrue(run("bars").isEmpty());
    }

    @Test
    void pauseKeepsTheTimeLeftAndTheProtectionUntilResume() throws Exception {
        start("worlds: {world: {grace-enabled: true, duration: 3}}");
        // With nothing running, pause is refused with the same message that a second pause gets.
        assertTrue(run("grace pause").contains("Grace is not active or is already paused."));
        run("join Alice", "join Bob", "grace start");
        assertTrue(run("grace pause").contains("Grace period has been paused."));
        assertTrue(run("grace pause").contains("Grace is not active or is already paused."));
        // Sleeping past the full 3 s shows that a paused period does not run out.
        waitSeconds(3.5);
        // A paused period still protects players.
        assertTrue(run("attack Alice Bob").contains("Alice attacks Bob: cancelled"));
        assertTrue(run("grace resume").contains("Grace period has been resumed."));
        // A little under 3 s was left at the pause, and truncation shows it as 2 seconds.
        assertTrue(run("grace status").contains("Time remaining: 0 minute(s) and 2 second(s)"));
        assertTrue(run("grace resume").contains("Grace is not active or is not paused."));
    }

    @Test
    void statusTellsTheTimeLeftOrThatNoPeriodRuns() throws Exception {
        start(WORLD);
        assertTrue(run("grace status").contains("[console] No active grace period."));
        run("grace start");
        // A moment passes after the start, so 300 s shows as 4 minutes and 59 seconds; only the
        // prefix up to the 5 is compared.
        assertTrue(run("grace status").contains("[console] Grace period is active! Time remaining: 4 minute(s) and 5"));
    }

    @Test
    void reloadAppliesEditedConfigAndGraceFiles() throws Exception {
        start(WORLD);
        run("op Alice", "join Alice");
        // Both files are rewritten while the server runs, and nothing changes until grace reload.
        write("config.yml", WORLD, "messages: {config-reloaded: 'Reloaded!', grace-started: 'Now %time%'}");
        write("grace.yml", "global-flags: {block-breaking: false}");
        assertTrue(run("grace reload").contains("[console] Reloaded!"));
        assertTrue(run("grace start").contains("Now 5 minute(s) and 0 second(s)"));
        // grace.yml now has no regions, so the reloaded global flag applies at 1 64 1.
        assertTrue(run("break Alice 1 64 1").contains("[Alice] Block breaking is disabled here."));
    }
}
