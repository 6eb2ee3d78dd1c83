/*
 * Tests the ObtaVex review plugin by feeding text lines to StandInServer and matching what it
 * prints and what it writes under plugins/ObtaVex. Each test starts the server in a fresh
 * temporary folder, and may stop and start it again to check what survives a restart. run() clears
 * the shared output first, so each result holds only the text from the lines it sent. The lines
 * cover joining, commands, GUI clicks, chat, signing a book, closing a view, op and waiting.
 */
package com.obtavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Drives ObtaVex through the stand-in server's console lines, as the start does. */
class ObtaVexTest {
    /**
     * The minute count may be 4 or 5, depending on how far the cooldown has run. (?s) lets .*
     * match across the newlines of multi-line output.
     */
    private static final String WAIT_MINUTES =
            "(?s).*You need to wait [45] minute\\(s\\) and \\d+ second\\(s\\) before submitting another review.*";
    /**
     * A full chat review: slot 11 is the Write Review book, the chat line is the review text, and
     * slot 15 submits it.
     */
    private static final String CHAT_REVIEW = "alice /review\nalice click 11\nalice chat Lovely server\nalice click 15";

    /**
     * JUnit gives each test a new folder, so config and review files never carry over from one
     * test to the next.
     */
    @TempDir
    File folder;

    /**
     * Holds console and player messages together, and is kept across restarts within a test
     * because start() reuses it.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    private File plugin(String path) {
        return new File(folder, "plugins/ObtaVex/" + path);
    }

    /** Starts the server, first writing config.yml when one is given. */
    private void start(String config) throws Exception {
        // With null no file is written, and the plugin creates its own default config.yml, as the
        // first test checks.
        if (config != null) {
            plugin("").mkdirs();
            Files.writeString(plugin("config.yml").toPath(), config);
        }
        // Autoflush is on so the buffer is complete as soon as handle returns.
        server = new StandInServer(folder, new PrintStream(output, true));
        server.start();
    }

    private String run(String lines) {
        // Clears the buffer so the returned text covers only these lines.
        output.reset();
        for (String line : lines.split("\n")) {
            server.handle(line);
        }
        return output.toString();
    }

    /**
     * File.list gives null for a missing folder, so callers rely on the folder existing once the
     * plugin has started.
     */
    private String[] reviews() {
        return plugin("reviews").list();
    }

    private String review() throws IOException {
        // The order of list() is not fixed, so this is used only where exactly one review file
        // exists.
        return Files.readString(plugin("reviews/" + reviews()[0]).toPath());
    }

    @Test
    void enableLoadsExistingReviewsAndDisableLogs() throws Exception {
        plugin("reviews").mkdirs();
        Files.writeString(plugin("reviews/old_review.txt").toPath(), "Kept from before");
        start(null);
        assertTrue(output.toString().contains("[ObtaVex] ObtaVex has been enabled!"));
        assertTrue(plugin("config.yml").exists());
        String read = run("/readreviews");
        assertTrue(read.contains("Review 1 of 1: old_review.txt") && read.contains("Kept from before"), read);
        output.reset();
        server.stop();
        assertTrue(output.toString().contains("ObtaVex has been disabled!"));
    }

    @Test
    void reviewOpensGuiAndConsoleIsRefused() throws Exception {
        start(null);
        assertTrue(run("/review").contains("[CONSOLE] Only players can use this command!"));
        String look = run("join alice\nalice /review\nalice look");
        assertTrue(look.contains("View: ObtaVex - Submit a Review"), look);
        for (String item : new String[] {"4 PAPER How to Submit a Review", "11 BOOK Write Review",
                "15 EMERALD_BLOCK Submit Review", "22 REDSTONE_BLOCK Cancel", "0 GRAY_STAINED_GLASS_PANE"}) {
            // The look dump prints each slot as two spaces, the slot number, the material and then
            // the name.
            assertTrue(look.contains("  " + item), item);
        }
    }

    @Test
    void chatReviewIsShownCutAndSavedToFile() throws Exception {
        start(null);
        String text = "This review is longer than forty characters, so it is cut";
        String chat = run("join alice\njoin bob\nalice /review\nalice click 11\nalice chat " + text + "\nalice look");
        assertFalse(chat.contains("<alice>"), "the review is not broadcast");
        assertTrue(chat.contains("View: Submit Your Review"), chat);
        // 37 characters plus "..." keep the shown text at 40 characters.
        assertTrue(chat.contains("11 WRITABLE_BOOK Your Review [" + text.substring(0, 37) + "...]"), chat);
        assertTrue(chat.contains("15 EMERALD_BLOCK Submit Review"), chat);
        // After the wait, no cancel notice may follow the submit, so submitting must end the
        // session.
        String submitted = run("alice click 15\nwait 20");
        assertTrue(submitted.contains("[alice] Your review has been submitted. Thank you!"), submitted);
        assertFalse(submitted.contains("Review cancelled"), submitted);
        assertEquals(1, reviews().length);
        assertTrue(reviews()[0].matches("alice_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"), reviews()[0]);
        // Header lines come first, then a blank line, then the raw text with nothing after it.
        assertTrue(review().matches("Player: alice\nUUID: [0-9a-f-]{36}\nTime: \\S+\nReview:\n\n" + text), review());
    }

    @Test
    void cancelFromEitherGuiAndReset() throws Exception {
        start(null);
        // Cancelling ends the session, so the expiry notice must not appear after 60.
        String first = run("join alice\nalice /review\nalice click 22\nwait 60");
        assertTrue(first.contains("[alice] Review cancelled.") && !first.contains("expired"), first);
        assertTrue(run("alice /review\nalice click 11\nalice click 22").contains("[alice] Review cancelled."));
        // The first /review opens a session, the second is refused, and reset clears that session.
        assertFalse(run("alice /review").contains("already writing"));
        assertTrue(run("alice /review").contains("You are already writing a review!"));
        assertTrue(run("alice /review reset").contains("Your review session has been reset."));
        assertFalse(run("alice /review").contains("already writing"));
        assertEquals(0, reviews().length);
    }

    @Test
    void cooldownHoldsASecondReview() throws Exception {
        start(null);
        String again = run("join alice\n" + CHAT_REVIEW + "\nalice /review\nalice look");
        // "View: Inventory" shows the review GUI was not opened.
        assertTrue(again.matches(WAIT_MINUTES), again);
        assertTrue(again.contains("View: Inventory"));
    }

    @Test
    void cooldownRules() throws Exception {
        start(null);
        run("join alice\n" + CHAT_REVIEW);
        server.stop();
        start(null);
        // The cooldown holds after a restart, so it must be kept on disk.
        assertTrue(run("join alice\nalice /review").matches(WAIT_MINUTES), "kept across a restart");
        server.stop();
        restartWithCooldown("0");
        // Only one review exists, made before the restart, so with a 0 cooldown nothing holds the
        // second.
        assertFalse(run("join alice\nalice /review").contains("You need to wait"), "0 turns it off");
        server.stop();
        restartWithCooldown("30");
        String seconds = run("join alice\nalice /review");
        // With a 30-second cooldown, [23]\d accepts any wait from 20 to 39 seconds.
        assertTrue(seconds.matches("(?s).*You need to wait [23]\\d second\\(s\\) before.*"), seconds);
        assertFalse(run("op alice\nalice /review").contains("You need to wait"), "an op is not held");
    }

    private void restartWithCooldown(String seconds) throws Exception {
        String config = Files.readString(plugin("config.yml").toPath());
        // Starts from the config the plugin wrote and changes only the cooldown number, so this
        // needs the key cooldown-time to be present.
        start(config.replaceFirst("cooldown-time: \\d+", "cooldown-time: " + seconds));
    }

    @Test
    void bookReviewIsSavedAndLeavesTheHand() throws Exception {
        start(null);
        String signed = run("join alice\nalice book ObtaVex:My review|Great builds|Kind staff\nalice look");
        assertTrue(signed.contains("[alice] Your review has been submitted. Thank you!"), signed);
        assertTrue(signed.contains("main hand AIR"), "the book leaves the hand");
        // Only the pages reach the file, each followed by a blank line; the book title is left
        // out.
        assertTrue(review().endsWith("Review:\n\nGreat builds\n\nKind staff\n\n"), review());
        assertTrue(run("alice /review").contains("You need to wait"));
        String again = run("alice book ObtaVex:Again|More");
        // The refused book must not add a second file.
        assertTrue(again.matches(WAIT_MINUTES) && reviews().length == 1, again);
    }

    @Test
    void readReviewsPermissionListAndEmpty() throws Exception {
        start(null);
        assertTrue(run("/readreviews").contains("There are no reviews to read!"));
        run("join alice\n" + CHAT_REVIEW);
        assertTrue(run("alice /readreviews").contains("You don't have permission to read reviews!"));
        String read = run("/readreviews\n/readreviews list");
        assertTrue(read.contains("Review 1 of 1: " + reviews()[0]) && read.contains("Lovely server"), read);
        assertTrue(read.contains("Available reviews: 1") && read.contains("[1] " + reviews()[0]), read);
    }

    @Test
    void readReviewsWrapsBothWays() throws Exception {
        plugin("reviews").mkdirs();
        Files.writeString(plugin("reviews/a.txt").toPath(), "first");
        Files.writeString(plugin("reviews/b.txt").toPath(), "second");
        start(null);
        // prev before any reading gives the last review, and next past the last gives the first.
        assertTrue(run("/readreviews prev").contains("Review 2 of 2"));
        assertTrue(run("/readreviews next").contains("Review 1 of 2"));
        assertTrue(run("/readreviews next").contains("Review 2 of 2"));
    }

    @Test
    void submissionCommandsAndStaffNotice() throws Exception {
        // Entries may start with console: or player:, and one with no prefix runs as the console,
        // as the last check shows.
        start("notify-admins-on-submit: true\nsubmission-commands:\n"
                + "- 'console:say {player} {uuid} {world}'\n- 'player:review reset'\n- 'say plain {player}'\n");
        String done = run("join alice\njoin boss\nop boss\n" + CHAT_REVIEW);
        assertTrue(done.contains("[boss] [ObtaVex] alice has submitted a new review!"), done);
        assertFalse(done.contains("[alice] [ObtaVex]"), "only staff are told");
        // The {player}, {uuid} and {world} placeholders become the name, a 36-character UUID and
        // the world name.
        assertTrue(done.matches("(?s).*CONSOLE issued server command: /say alice [0-9a-f-]{36} world\n.*"), done);
        assertTrue(done.contains("alice issued server command: /review reset"), done);
        assertTrue(done.contains("CONSOLE issued server command: /say plain alice"), done);
        String book = run("join carol\ncarol book ObtaVex:x|Nice");
        assertTrue(book.contains("[boss] [ObtaVex] carol has submitted") && !book.contains("[carol] [ObtaVex]"), book);
        assertTrue(book.contains("CONSOLE issued server command: /say plain carol"), book);
        server.stop();
        // A config holding only this key turns the staff notice off.
        start("notify-admins-on-submit: false\n");
        assertFalse(run("join alice\njoin boss\nop boss\n" + CHAT_REVIEW).contains("[boss]"));
    }

    @Test
    void emptyReviewsAreRefused() throws Exception {
        start(null);
        // Three empty cases give three different messages: submitting before writing, an empty
        // chat line, and a book with an empty page.
        assertTrue(run("join alice\nalice /review\nalice click 15").contains("You cannot submit an empty review!"));
        assertTrue(run("alice click 11\nalice chat\nalice click 15")
                .contains("Please type your review before submitting!"));
        assertTrue(run("alice book ObtaVex:x|").contains("Your review cannot be empty!"));
        assertEquals(0, reviews().length);
    }

    @Test
    void sessionsExpireAndClicksAreCancelled() throws Exception {
        start(null);
        String clicked = run("join alice\nalice /review\nalice click 0\nalice click 11\nalice click 0\nalice look");
        // The pane stays in slot 0 and the hand stays empty, so clicks on the filler are
        // cancelled.
        assertTrue(clicked.contains("  0 GRAY_STAINED_GLASS_PANE") && clicked.contains("main hand AIR"), clicked);
        assertFalse(run("wait 60").contains("expired"), "not expired while another GUI is open");
        // After typing and closing, 18 waited units pass without a cancel, and the cancel comes by
        // unit 19.
        assertFalse(run("alice chat Nice\nalice close\nwait 18").contains("Review cancelled"));
        assertTrue(run("wait 1").contains("Review cancelled. Use /review to start a new one."));
        // Closing the main GUI without any text ends in expiry after the wait, not a cancel.
        assertTrue(run("alice /review\nalice close\nwait 60").contains("Your review session has expired."));
    }
}
