/*
 * Plays the chapter select and the start of rounds through Phone and checks what the round shows
 * and scores. The tests cover the chapter pictures and their wrap, the texts and wheel before
 * play, the hint vowel, letter cycling on keypad keys, and hits, misses and repeated letters. They
 * also cover a completed answer and the options bar. Several checks read GameScreen's private
 * statics, such as answer, revealedMask and guessedLetters, by reflection. One test steers the
 * round by replacing App.random and the category while the wheel step runs.
 */
package app;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.TitleScreen;

public class RoundTest {
    /** How many of the 40x40 pixels around the chapter picture's centre have the colour. */
    private static int pictureArea(int rgb) {
        // Counts pixels in x 100 to 139 and y 150 to 189 of the rendered menu whose low 24 bits
        // equal rgb, so alpha is ignored.
        int[] pixels = Phone.render(App.menuScreen);
        int count = 0;
        for (int y = 150; y < 190; y++) {
            for (int x = 100; x < 140; x++) {
                if ((pixels[y * 240 + x] & 0xFFFFFF) == rgb) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void chapterSelectWrapsShowsEachPictureAndOpensThatChapter() {
        Phone.open(0);
        assertEquals(9, TitleScreen.state);
        while (App.gameScreen.chapter != 1) {
            Phone.tap(Phone.LEFT);
        }
        // More than 1500 of the 1600 pixels in the area must show chapter 1's colour.
        assertTrue(pictureArea(0x40A040) > 1500);
        Phone.tap(Phone.RIGHT);
        assertEquals(2, App.gameScreen.chapter);
        assertTrue(pictureArea(0xA04040) > 1500);
        // Right from chapter 2 wraps to 1 and left from 1 wraps to 2, so the select cycles between
        // these two.
        Phone.tap(Phone.RIGHT);
        assertEquals(1, App.gameScreen.chapter);
        Phone.tap(Phone.LEFT);
        assertEquals(2, App.gameScreen.chapter);
        // The right soft key leaves the chapter select for the main menu.
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(4, TitleScreen.state);

        // The first fire reopens the chapter select and the second starts a round; the curtain
        // runs at once, and the menu still uses the title font.
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertTrue(App.transitionActive);
        assertSame(App.menuScreen.font, App.titleFont);
        Phone.waitFor(() -> GameView.instance.scene == App.gameScreen);
        int[] body = new int[1];
        // Reads the top-left pixel of the first frame of the chapter sprites loaded for the round.
        App.gameScreen.chapterSprites.frames[0].image.getRGB(body, 0, 1, 0, 0, 1, 1);
        assertEquals(0xA05020, body[0] & 0xFFFFFF);
        // Waits until the curtain has finished and risen to -52 or above.
        Phone.waitFor(() -> !App.transitionActive && App.curtainY <= -52);
    }

    @Test
    public void roundShowsItsTextsSpinsTheWheelAndLoadsAnAnswerOfThatCategoryAndLevel() throws Exception {
        Phone.open(0);
        Phone.tap(Phone.FIRE);
        String[] levelLines = App.loadLinesFromResource("/jmi", null, 0);
        // Entries 7 to 13 of App.texts are the names the wheel may show.
        List<String> names = Arrays.asList(App.texts).subList(7, 14);
        Phone.waitFor(() -> GameScreen.nextStep == 2 && App.items != null);
        Phone.waitFor(() -> shown(levelLines[0]) && GameScreen.nextStep == 4);
        Phone.waitFor(() -> GameScreen.step == 5);
        Phone.waitFor(() -> GameScreen.nextStep == 7 && App.items != null && names.contains(App.items[0]));
        Phone.waitFor(() -> GameScreen.step == 8);

        byte category = (Byte) Phone.get(GameScreen.class, null, "category");
        String[] answers = Phone.answers(((String[]) Phone.get(GameScreen.class, null, "categoryFiles"))[category]);
        String answer = Phone.answer();
        // The answer must come from the first tenth of its category file; for example, with 30
        // answers only the first 3 qualify.
        assertTrue(answer, Arrays.asList(answers).subList(0, answers.length / 10).contains(answer));
        // One vowel is revealed as the hint, wherever it stands, and the spaces.
        long revealed = (Long) Phone.get(GameScreen.class, null, "revealedMask");
        // Removing the hidden letters and the spaces leaves only copies of the revealed hint.
        char hint = answer.replaceAll("[" + Phone.hiddenLetters() + " ]", "").charAt(0);
        assertTrue("AEIOU".indexOf(hint) >= 0);
        for (int i = 0; i < answer.length(); i++) {
            char c = answer.charAt(i);
            // Bit i of revealedMask is set only at the hint's positions and at spaces.
            assertEquals(c == hint || c == ' ', (revealed & (1 << i)) != 0);
        }
        // countdown / 16 is the whole seconds shown; a round opens at 118 or more and then counts
        // down.
        assertTrue(App.gameScreen.countdown / 16 >= 118);
        Phone.waitFor(() -> App.gameScreen.countdown / 16 < 118);
    }

    private static boolean shown(String line) {
        String[] items = App.items;
        return items != null && line.startsWith(items[0]);
    }

    @Test
    public void lettersCycleOnTheirKeysAndAHitScoresWhileAMissCostsASlot() {
        Phone.startRound(1);
        // Key '6' cycles through M, N, O and Ñ, and wraps to M on the fifth tap.
        for (char letter : "MNO\u00d1M".toCharArray()) {
            Phone.tap('6');
            assertEquals(letter, App.gameScreen.currentLetter);
        }
        assertTrue(App.gameScreen.keyPending);

        String answer = Phone.answer();
        char miss = 'A';
        while (answer.indexOf(miss) >= 0) {
            miss++;
        }
        // The first letter from A that is not in the answer is sure to miss.
        Phone.type(miss);
        Phone.tap(Phone.FIRE);
        // Waits for the miss pose and then for the return to step 8.
        Phone.waitFor(() -> App.gameScreen.pose >= 2);
        Phone.waitFor(() -> GameScreen.step == 8);
        // remainingMask starts with ten bits (1023, as the completed-answer test shows) and loses
        // one per miss.
        assertEquals(9, Integer.bitCount(App.gameScreen.remainingMask));
        char[] listed = (char[]) Phone.get(GameScreen.class, null, "guessedLetters");
        // guessedLetters is length-prefixed: element 0 is the count and element 1 the first letter
        // tried.
        assertEquals(1, listed[0]);
        assertEquals(miss, listed[1]);
        // The missed slot falls as a one-shot animation that ends and frees its sprite slot.
        assertEquals(2, App.gameScreen.scene.sprites[15].state);
        Phone.waitFor(() -> App.gameScreen.scene.sprites[15].state != 2);
        Phone.waitFor(() -> App.gameScreen.pose == 0);

        // A letter tried before stays pending on fire.
        Phone.type(miss);
        Phone.tap(Phone.FIRE);
        // No check starts for a repeated letter, so the round stays at step 8.
        assertEquals(8, GameScreen.step);
        assertTrue(App.gameScreen.keyPending);

        String hidden = Phone.hiddenLetters();
        char hit = hidden.charAt(0);
        int before = GameScreen.score;
        Phone.guess(hit);
        // Each hit earns 10 points; the last hidden letter also completes the answer for 100 more,
        // so it earns 110.
        assertEquals(before + (hidden.length() == 1 ? 110 : 10), GameScreen.score);
        long revealed = (Long) Phone.get(GameScreen.class, null, "revealedMask");
        // Every position holding the hit letter is revealed.
        for (int i = 0; i < answer.length(); i++) {
            if (answer.charAt(i) == hit) {
                assertTrue((revealed & (1 << i)) != 0);
            }
        }
    }

    @Test
    public void completedAnswerHoldingEnyeAddsItsPointsAndSpinsForTheNextLevel() {
        Phone.open(0);
        Phone.tap(Phone.FIRE);
        // Once the wheel stops, the round is steered to the first answer of Geografía e Historia,
        // ESPAÑA, with its E as the hint.
        Phone.waitFor(() -> GameView.instance.scene == App.gameScreen && GameScreen.step == 5);
        Phone.waitFor(() -> GameScreen.nextStep == 7);
        Random random = App.random;
        // Only nextInt() is overridden, so every call returns 0 until the real generator is put
        // back once the answer has loaded.
        App.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        Phone.set(GameScreen.class, null, "category", (byte) 2);
        Phone.waitFor(() -> GameScreen.step == 8);
        App.random = random;
        assertEquals("ESPA\u00d1A", Phone.answer());
        String left = Phone.hiddenLetters();
        // E is the revealed hint, which leaves S, P, A and Ñ, each once.
        assertEquals("SPA\u00d1", left);
        int before = GameScreen.score;
        for (int i = 0; i < left.length(); i++) {
            Phone.guess(left.charAt(i));
        }
        // The list of tried letters is emptied once the answer is complete.
        assertEquals(0, ((char[]) Phone.get(GameScreen.class, null, "guessedLetters"))[0]);
        assertEquals(9, GameScreen.step);
        // 10 points per letter plus 100 for the answer: 4 letters give 140.
        assertEquals(before + 10 * left.length() + 100, GameScreen.score);
        assertEquals((byte) 2, Phone.get(GameScreen.class, null, "level"));
        Phone.waitFor(() -> GameScreen.step == 5);
        // All ten slot bits (2^10 - 1 = 1023) are back for the next answer.
        assertEquals(1023, App.gameScreen.remainingMask);
    }

    @Test
    public void optionsBarResumesOnTheRightSoftKeyAndLeavesOnTheLeft() {
        Phone.startRound(1);
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(App.gameScreen.optionsShown);
        // While the bar is shown, a digit key is not taken as a letter.
        Phone.tap('2');
        assertFalse(App.gameScreen.keyPending);
        Phone.tap(Phone.RIGHT_SOFT);
        assertFalse(App.gameScreen.optionsShown);
        Phone.tap('2');
        assertTrue(App.gameScreen.keyPending);

        Phone.tap(Phone.RIGHT_SOFT);
        // With the bar open, the left soft key leaves the round; the curtain runs, and the title
        // music plays on the menu.
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(App.transitionActive);
        Phone.waitFor(() -> GameView.instance.scene == App.menuScreen && TitleScreen.state == 4);
        assertEquals("/title.mid", App.currentMidi);
    }

    @Test
    public void hidingTheCanvasHoldsTheRoundAndShowingItReturnsToTheOptionsBar() {
        Phone.startRound(1);
        assertEquals("/play.mid", App.currentMidi);
        // Hiding the canvas pauses the loop, stops the music and opens the options bar.
        Phone.setCanvasShown(false);
        assertTrue(GameView.instance.paused);
        assertNull(App.currentMidi);
        assertTrue(App.gameScreen.optionsShown);

        Phone.setCanvasShown(true);
        assertFalse(GameView.instance.paused);
        assertEquals("/play.mid", App.currentMidi);
        assertTrue(App.gameScreen.optionsShown);
        // After the canvas is shown again the bar stays open and the countdown holds; only the
        // right soft key resumes it.
        int countdown = App.gameScreen.countdown;
        Phone.pause(100);
        assertEquals(countdown, App.gameScreen.countdown);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> App.gameScreen.countdown < countdown);
    }
}
