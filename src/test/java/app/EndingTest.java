/*
 * Drives rounds to their end through Phone and checks what follows: a win at level 10 with its
 * falling-sprite scene, a loss by ten misses, and a loss when the countdown runs out. Each test
 * starts a round from the main menu and sets GameScreen fields, directly or by reflection, to
 * reach the end quickly. It then waits on App.items, GameScreen.nextStep and TitleScreen.state
 * until the menu returns. Saved best scores are checked in App.bestScore and, for a loss, in the
 * first record of the store.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.Sprite;
import unnamed.TitleScreen;

public class EndingTest {
    private static String[] lines() {
        return App.loadLinesFromResource("/jmi", null, 0);
    }

    /** Waits until the round shows one of the lines first to last of /jmi before nextStep. */
    private static void waitForLine(int first, int last, int nextStep) {
        // Loaded once before polling, so the polled condition only compares strings.
        String[] lines = lines();
        Phone.waitFor(() -> {
            String[] items = App.items;
            // The step check ties the match to the line shown before that nextStep, not to any
            // line the round shows at another step.
            if (items == null || GameScreen.nextStep != nextStep) {
                return false;
            }
            // The range is inclusive at both ends; a match means the first shown item is a prefix
            // of one of those lines.
            for (int i = first; i <= last; i++) {
                if (lines[i].startsWith(items[0])) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void lastLevelWinsAndItsChapterSceneRainsSpritesUntilAKeyOpensAbout() {
        Phone.startRound(2);
        // level is a private static byte, so it is set by reflection before any letter is guessed.
        Phone.set(GameScreen.class, null, "level", (byte) 10);
        String letters = Phone.hiddenLetters();
        // hiddenLetters lists each distinct hidden letter once, so every guess is a hit and no
        // letter is tried twice.
        for (int i = 0; i < letters.length(); i++) {
            Phone.guess(letters.charAt(i));
        }
        assertEquals(14, GameScreen.step);
        // Ten points per hit letter plus 6100 for the completed answer; for example, 4 hidden
        // letters give 40 + 6100 = 6140.
        assertEquals(10 * letters.length() + 6100, GameScreen.score);
        waitForLine(17, 17, 13);
        Phone.waitFor(() -> GameView.instance.scene == App.menuScreen && TitleScreen.state == 7);
        assertEquals(GameScreen.score, App.bestScore);
        // Slot 5 of the round's scene layer is still playing (state 2) after the menu has
        // returned.
        assertEquals(2, App.gameScreen.scene.sprites[5].state);

        // Falling sprites leave below the view and free their slots for new ones, so far more
        // than the layer's 16 fall while the scene runs.
        GameView.instance.paused = true;
        // The test steps the menu screen itself while GameView is paused, so each of the 3000
        // updates is counted.
        Sprite[] sprites = App.gameScreen.scene.sprites;
        int[] lastY = new int[16];
        int spawned = 0;
        for (int tick = 0; tick < 3000; tick++) {
            App.menuScreen.update();
            for (int i = 0; i < 16; i++) {
                // Only playing sprites in mode 1 count as falling.
                boolean falling = sprites[i].state == 2 && sprites[i].mode == 1;
                // A new fall is counted when a slot was not falling on the last tick (marked by
                // MIN_VALUE) or its y went up. A reused slot starts above where its previous
                // sprite had fallen to.
                if (falling && (lastY[i] == Integer.MIN_VALUE || sprites[i].posY < lastY[i])) {
                    spawned++;
                }
                // posY is in 1/256 pixel and is only compared with the same slot's previous value.
                lastY[i] = falling ? sprites[i].posY : Integer.MIN_VALUE;
            }
        }
        GameView.instance.paused = false;
        // More than 40 starts over 3000 ticks with 16 slots means that slots are freed and reused.
        assertTrue("spawned " + spawned, spawned > 40);

        Phone.waitFor(() -> !App.transitionActive);
        // After the curtain, any key opens state 5 and the round's scene is released.
        Phone.tap(Phone.UP);
        assertEquals(5, TitleScreen.state);
        assertNull(App.gameScreen.scene);
    }

    @Test
    public void tenthMissLosesSavesTheBestScoreAndReturnsToTheMenu() {
        Phone.startRound(1);
        // The stored best score of 200 is below the score of 5000 set here, so the loss must save
        // the new score.
        App.bestScore = 200;
        GameScreen.score = 5000;
        String answer = Phone.answer();
        char letter = 'A';
        // Each of the ten letters is absent from the answer: the letter starts at A and skips past
        // any letter the answer holds, so every guess is a miss.
        for (int miss = 0; miss < 10; miss++, letter++) {
            while (answer.indexOf(letter) >= 0) {
                letter++;
            }
            Phone.guess(letter);
        }
        assertEquals(10, GameScreen.step);
        waitForLine(11, 15, 11);
        Phone.waitFor(() -> App.transitionActive);
        Phone.waitFor(() -> GameView.instance.scene == App.menuScreen && TitleScreen.state == 4);
        assertEquals(5000, App.bestScore);
        // The score is stored as an int at offset 1 of the first record.
        assertEquals(5000, GameView.readInt(GameView.readRecords("AHORCADO")[0], 1));
    }

    /** The 50x30 pixels where the round draws its timer, at x 40 and 20 above the bottom. */
    private static int[] timer() {
        int[] pixels = Phone.render(App.gameScreen);
        int[] timer = new int[50 * 30];
        for (int y = 0; y < 30; y++) {
            // Row 285 + y of the 240-wide buffer starts at (285 + y) * 240 + 40. For example, y =
            // 0 copies from index 68440.
            System.arraycopy(pixels, (285 + y) * 240 + 40, timer, y * 50, 50);
        }
        return timer;
    }

    @Test
    public void timerReachingZeroLoses() {
        Phone.startRound(1);
        // With the loop held, the last second's 15 ticks show as 0", as 0 does.
        GameView.instance.paused = true;
        App.gameScreen.countdown = 15;
        int[] lastSecond = timer();
        App.gameScreen.countdown = 0;
        assertArrayEquals(timer(), lastSecond);
        // Two ticks are left when the loop resumes, so the countdown runs out almost at once.
        App.gameScreen.countdown = 2;
        GameView.instance.paused = false;
        // The loss is seen either as step 10 or as a pending nextStep 11.
        Phone.waitFor(() -> GameScreen.step == 10 || GameScreen.nextStep == 11);
        waitForLine(11, 15, 11);
        Phone.waitFor(() -> GameView.instance.scene == App.menuScreen && TitleScreen.state == 4);
    }
}
