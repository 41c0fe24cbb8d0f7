/*
 * Runs a letter-guessing game screen. A step-driven state machine in update() walks through
 * scrolling intro text, a spinning category wheel, a question loaded from that category's
 * resource, multi-tap letter entry, and the letter check. A correct letter reveals positions; a
 * wrong one uses one of ten slots. Each round ends in the next level, a loss, or a win. Drawing
 * uses two off-screen buffers (a 52-pixel top band and the rest below) that are rebuilt only when
 * their static dirty flags are set, and the sprite layer is painted on top of them. loadResources
 * must run before start(), update() or draw(), because start() measures the loaded font.
 */
package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    public boolean paused;
    public BitmapFont font;
    /**
     * start() sets this to -1, so the first setMode(0) in step 0 sees a change and runs its stop
     * and repaint work.
     */
    public byte mode;           // 0=menu, 1=game
    /**
     * Current state of update(). Step 100 animates a wrong guess, and step 101 waits out a delay
     * before moving to nextStep.
     */
    public static byte step;
    /**
     * Frame countdown used by steps 9, 10, 14 and 101. Their test `timer == 0 || --timer == 0`
     * fires at once on zero, and fires on the 48th call when started at 48.
     */
    public static short timer = 0;
    /**
     * Step entered when the step-101 delay expires; set only by scheduleStep.
     */
    public static byte nextStep;
    /**
     * When true, the board shows the answer, the wrong letters, the category icon and the timer.
     */
    public boolean questionActive;
    /**
     * While set, the soft-key bar is drawn and handleKey treats keys only as resume or leave.
     */
    public boolean optionsShown;
    /**
     * Read as 450 big-endian 16-bit values. drawWheel multiplies an entry by a radius and shifts
     * right by 8, so entries act as fractions of 256.
     */
    public static short[] sinTable;
    /**
     * Width of 'W', used as the fixed cell width when drawWord lays out letters.
     */
    public static int charWidth;

    // keypad handling
    private char[][] keypadLetters = {
        null, null,
        {'A','B','C'}, {'D','E','F'}, {'G','H','I'},
        {'J','K','L'}, {'M','N','O','\u00d1'}, {'P','Q','R','S'}, {'T','U','V'}, {'W','X','Y','Z'}
    };
    /**
     * Stays true after a confirm that names an already used letter, so the cursor keeps showing it
     * with the used mark.
     */
    public boolean keyPending;   // a letter is selected and not yet confirmed
    public char currentLetter;
    /**
     * Holds key - '0', which indexes keypadLetters. loadQuestion sets it to -1, so the next press
     * always starts a fresh letter cycle.
     */
    public int lastKey;          // last keypad digit pressed (2-9)
    /**
     * Position inside keypadLetters[lastKey]. Repeated presses of the same key advance it and wrap
     * to 0.
     */
    public int letterIndex;

    // category selector wheel
    private static byte category;  // selected theme category index

    // challenge state
    private static byte level;
    private static byte slot;      // number of wrong guesses used
    /**
     * With 17 entries, an answer holds at most 16 characters.
     */
    private static final char[] answer = new char[17];   // [0]=len, [1..n]=letters
    /**
     * Bit i-1 is set once answer[i] is shown. loadQuestion presets the bits of spaces.
     */
    private static long revealedMask;
    /**
     * Has one bit per answer character, so the answer is complete when revealedMask covers it.
     */
    private static long fullMask;
    /**
     * [0] is the count and later entries are wrong letters in guess order. The whole array is
     * drawn with mask -1L, so all entries show.
     */
    private static final char[] guessedLetters = new char[11];
    /**
     * One bit per letter ever used in the current question, indexed through letterToIndex.
     */
    private static int letterMask;
    public static short score;
    /**
     * drawTimer divides by 16, so 16 ticks make one shown second. loadQuestion's 1920 shows as
     * 120.
     */
    public int countdown;  // game timer

    // sprite sets
    public SpriteSet spriteSheet;
    public AnimationSet animations;
    /**
     * Seven wheel item frames start here. The highlighted versions of the same items sit 7 frames
     * later.
     */
    public byte wheelFrameBase;
    public byte frameBoard;
    public byte frameBackgroundPlay;
    public byte frameBackgroundMenu;
    public byte frameOverlay;
    public byte frameHud;
    public byte frameCursor;
    public byte frameTitle;
    public byte frameDigitBase;    // frame index for digit 0
    public byte frameWrong;
    public byte chapter = 1; // chapter sprite file index
    public SpriteSet chapterSprites;
    public AnimationSet chapterAnimations;
    public SpriteSet introSprites;
    public AnimationSet introAnimations;
    public String[] introLines;

    /**
     * Its slots form three groups of five: 0-4 for the main pose, 5-9 for the chapter pose, and
     * 10-14 for the intro pose.
     */
    public SpriteLayer scene;
    /**
     * Index into poseAnimations. Step 100 treats values below 2 as "no wrong-guess animation
     * started yet".
     */
    public byte pose;
    /**
     * Indexed by pose. setPose plays the listed animation ids in scene slots 0-4.
     */
    public static final byte[][] poseAnimations = {
        {1},
        {2},
        {10,11},
        {10,12},
        {10,13}
    };
    /**
     * Ten consecutive frames, one per slot bit. drawRemaining draws each one whose bit is still
     * set.
     */
    public byte frameLetterBase;
    public byte frameFull;
    /**
     * Bits 0-9 mark slots not yet used. useSlot clears them in slotOrder sequence.
     */
    public short remainingMask;
    /**
     * Order in which wrong guesses clear slot bits. The first wrong guess clears bit 6, the second
     * bit 7, and so on.
     */
    public static final byte[] slotOrder = {6, 7, 2, 3, 9, 8, 1, 0, 4, 5};

    // music save/restore
    private String savedTrack = null;
    // category wheel animation vars                 
    private int wheelAngle;          // current wheel angle, 0-1791 (7 segments * 256)
    /**
     * Last angle at which a segment crossing was noticed, so tickWheel can detect the next
     * crossing.
     */
    private int lastWheelAngle;
    /**
     * Added to wheelAngle on every tick and scaled down each time; the wheel stops when it reaches
     * 0.
     */
    private int wheelSpeed;

    // question data per category
    private static final String[] categoryFiles = {
        "/musica", "/literatura", "/geo-hist", "/deportes",
        "/cuerpo-humano", "/cine", "/arte"
    };
    /**
     * Caches the entry-length table at the head of each category resource. unloadResources clears
     * it, so a later session reads it again.
     */
    private static final byte[][] categoryData = new byte[categoryFiles.length][];
    private Object midiPlayer = null;
    /**
     * Scratch list for pickHintLetter, sized like answer so every character can be a candidate.
     */
    private static final byte[] candidates = new byte[17];

    // animation ids per chapter pose
    public static byte[][] chapterPoses = {
        {10, 20},
        {10, 20, 50},
        {10, 20, 51, 70},
        {10, 20, 60},
        {10, 20, 54, 73},
        {10, 20, 72},
        {10, 20, 52},
        {12, 20, 53, 71},
        {12, 20, 56},
        {10, 22, 57, 74},
        {11, 21, 55}
    };
    /**
     * Chapter pose that updateIdle restores whenever the slot 5 animation is no longer in state 2.
     */
    public byte idlePose;
    /**
     * Value 10 marks a confirmed letter still waiting to be checked. Step 12 waits until
     * updateIdle replaces it with idlePose.
     */
    public byte chapterPose;
    public byte idleIntroPose;
    /**
     * Step 0 sets this to -1, so the next setIntroPose call always differs and replays slots
     * 10-14.
     */
    public byte introPose;
    public static byte[][] introPoses = {
        {10, 11, 12},
        {10, 11, 20},
        {10, 11},
        {10, 25},
        {10, 11, 30}
    };

    /**
     * Fixed-point value with 8 fraction bits, shifted right by 8 when drawn. Decreasing it moves
     * the text up.
     */
    public int scrollY;
    public int scrollSpeed;
    /**
     * Created on first use, contentWidth by 52 pixels. It holds the board or the scrolling text
     * band.
     */
    public Image topBuffer = null;
    public Graphics topGraphics;
    public Image bottomBuffer = null;
    public Graphics bottomGraphics;
    /**
     * Static so any step can request a rebuild. draw() re-renders the buffer and clears the flag.
     */
    public static boolean topDirty;
    public static boolean bottomDirty;

    /**
     * Returns the main figure to pose 0 once slot 0 is no longer in state 2. Step 100 relies on
     * this to see pose below 2 again.
     */
    private void refreshIdle() {
        if (scene.sprites[0].state != 2) {
            setPose((byte) 0);
        }
    }

    /**
     * Coordinates are relative to the bottom centre of the content area, where draw() places the
     * scene origin. The figure sits at x -20 during play and at x 96 otherwise.
     */
    private void setPose(byte newPose) {
        pose = newPose;
        if (mode == 1) {
            playAnimations(0, animations, poseAnimations[newPose], -20, -69);
        } else {
            playAnimations(0, animations, poseAnimations[newPose], 96, -69);
        }
    }

    /**
     * Each group has 5 scene slots. Slots beyond the pose's animation count are stopped, so layers
     * from the previous pose do not linger.
     */
    public final void playAnimations(int startIndex, AnimationSet set, byte[] animationIds, int x, int y) {
        for (int i = 0; i < 5; i++) {
            if (i < animationIds.length) {
                // Animation i of the list goes to slot startIndex + i, keeping each group inside
                // its own five slots.
                scene.play(set, startIndex + i, animationIds[i], x, y, 0, 0, 1);
            } else {
                scene.stop(startIndex + i);
            }
        }
    }

    private void stopAnimations(int startIndex) {
        for (int i = 0; i < 5; i++) {
            scene.stop(startIndex + i);
        }
    }

    /**
     * Called with false on suspend: it remembers the playing track and forces the options bar
     * open. Called with true on resume: it only restarts that track. paused stays true until the
     * player presses the resume key in handleKey.
     */
    public final void setActive(boolean playing) {
        if (playing) {
            if (savedTrack != null) {
                App.playMusic(savedTrack, -1);
                savedTrack = null;
            }
        } else {
            savedTrack = App.currentMidi;
            App.stopMusic();
            paused = true;
            optionsShown = true;
        }
        GameView.instance.paused = !playing;
    }

    /**
     * Resets the run to level 1 with score 0 and step 0; update() takes it from there. The font
     * must already be loaded because charWidth is measured here.
     */
    public final boolean start() {
        paused = false;
        level = 1;
        score = 0;
        mode = -1;
        idleIntroPose = 0;
        step = 0;
        optionsShown = false;
        charWidth = font.charWidth('W');
        if (App.transitionState == 3) {
            App.startTransition((byte) 2, null, 16);
        }
        App.titleFont = font;
        bottomDirty = true;
        topDirty = true;
        return true;
    }

    /**
     * An exception in any load stops the rest of the try block, but super.loadResources is called
     * in every case.
     */
    public final void loadResources() {
        System.gc();
        try {
            // load font
            font = new BitmapFont("/fnt.f");

            // load sin table
            sinTable = new short[450];
            InputStream sinStream = getClass().getResourceAsStream("/st");
            for (int i = 0; i < 450; i++) {
                // Two bytes per entry, high byte first.
                sinTable[i] = (short) (((sinStream.read() & 0xff) << 8) | (sinStream.read() & 0xff));
            }
            sinStream.close();

            // load main sprite set and animations
            spriteSheet = new SpriteSet().load("/juego.s");
            animations = new AnimationSet().load("/juego.a", spriteSheet);
            // Maps sprite ids to frame indices once, so drawing code can use the indices directly.
            wheelFrameBase = (byte) spriteSheet.frameIndex(42);
            frameBoard = (byte) spriteSheet.frameIndex(10);
            frameBackgroundPlay = (byte) spriteSheet.frameIndex(11);
            frameBackgroundMenu = (byte) spriteSheet.frameIndex(12);
            frameCursor = (byte) spriteSheet.frameIndex(17);
            frameTitle = (byte) spriteSheet.frameIndex(18);
            frameOverlay = (byte) spriteSheet.frameIndex(14);
            frameHud = (byte) spriteSheet.frameIndex(16);
            frameWrong = (byte) spriteSheet.frameIndex(30);
            frameDigitBase = (byte) spriteSheet.frameIndex(61);
            frameLetterBase = (byte) spriteSheet.frameIndex(101);
            frameFull = (byte) spriteSheet.frameIndex(15);

            // load chapter-specific sprites
            chapterSprites = new SpriteSet().load("/ch" + chapter + ".s");
            chapterAnimations = new AnimationSet().load("/ch1.a", chapterSprites);

            // load intro sprites
            introSprites = new SpriteSet().load("/jmi.s");
            introAnimations = new AnimationSet().load("/jmi.a", introSprites);
            introLines = App.loadLinesFromResource("/jmi", null, 0);

            // load audio
            if (App.soundEnabled) {
                // The player exists only with sound on. Every use of it below checks the same
                // flag.
                midiPlayer = GameView.instance.loadPlayer("/note.mid", "audio/midi");
            }

            // create scene with 16 sprite slots (groups of 5: 0-4, 5-9, 10-14)
            scene = new SpriteLayer(16);
        } catch (Exception e) {
        }
        super.loadResources();
    }

    /**
     * Step 13 sets TitleScreen.state to 7 before leaving for the menu. In that case the chapter
     * sprites and the scene are kept and not released.
     */
    public final void unloadResources() {
        font.release();
        font = null;
        sinTable = null;
        App.clearItems();
        spriteSheet.release();
        spriteSheet = null;
        animations.release();
        animations = null;
        if (TitleScreen.state != 7) {
            chapterSprites.release();
            chapterSprites = null;
            chapterAnimations.release();
            chapterAnimations = null;
            scene.release();
            scene = null;
        }
        introSprites.release();
        introSprites = null;
        introAnimations.release();
        introAnimations = null;
        for (int i = 0; i < introLines.length; i++) {
            introLines[i] = null;
        }
        introLines = null;
        for (int i = categoryData.length - 1; i >= 0; i--) {
            categoryData[i] = null;
        }
        if (App.soundEnabled) {
            GameView.instance.releasePlayer(midiPlayer);
            midiPlayer = null;
        }
        System.gc();
        super.unloadResources();
    }

    // maps key presses
    public final void handleKey(int key) {
        if (App.transitionActive) {
            return;
        }
        short keys = GameView.instance.keyState;
        if (optionsShown) {
            if ((keys & 16384) != 0) {
                paused = false;
                optionsShown = false;
            } else if ((keys & 8192) != 0) {
                App.startTransition((byte) 1, App.menuScreen, 16);
                paused = false;
                optionsShown = false;
            }
            // Clearing the key state keeps the same press from also acting after the bar closes.
            GameView.instance.keyState = 0;
            return;
        }
        if ((keys & 16384) != 0) {
            optionsShown = true;
            GameView.instance.keyState = 0;
            return;
        }
        if (step != 8) {
            return;
        }
        if ((keys & 12288) != 0) { // confirm the selected letter
            // Clears the confirm bits so a held key does not confirm twice.
            GameView.instance.keyState &= ~12288;
            releaseKey();
            return;
        }
        // KEY_NUM2 to KEY_NUM9 are the character codes '2' to '9', which pressKey turns into
        // digits.
        if (key >= Canvas.KEY_NUM2 && key <= Canvas.KEY_NUM9) {
            pressKey(key);
        }
    }

    // init category wheel
    private void initWheel() {
        // Runs before every question, so the ten wrong-guess slots are full again for each level.
        resetSlots();
        lastWheelAngle = App.randomBelow(360);
        wheelAngle = lastWheelAngle;
        // The random start and speed make the stopping segment vary from spin to spin.
        wheelSpeed = App.randomRange(384, 512);
    }

    // category wheel
    private boolean tickWheel() {
        // Advances the spin by one tick and returns false once it has stopped, after storing the
        // stopped segment in category.
        if (wheelSpeed == 0) {
            return false;
        }
        wheelAngle += wheelSpeed;
        wheelAngle %= 1792; // 7 segments * 256
        // Multiplying by 245/256 slows the wheel about 4% a tick: 512 becomes 490, then 468. Any
        // speed from 1 upward shrinks, so it reaches 0.
        wheelSpeed = (wheelSpeed * 245) >> 8; // decelerate (~95%)
        // Only the segments of the two angles are compared. The tick sound
        // plays once each time the wheel crosses into a new segment.
        if ((wheelAngle >> 8) != (lastWheelAngle >> 8)) {
            if (App.soundEnabled) {
                GameView.instance.startPlayerLoop(midiPlayer, 1, 0);
            }
            lastWheelAngle = wheelAngle;
        }
        if (wheelSpeed == 0) {
            // wheelAngle is below 1792, so the segment is 0 to 6 and indexes the seven categories
            // and frames.
            category = (byte) (wheelAngle >> 8);
            if (App.soundEnabled) {
                GameView.instance.deallocatePlayer(midiPlayer);
            }
            return false;
        }
        return true;
    }

    // draw rotating category wheel as 7 items in a circle
    private void drawWheel(Graphics graphics, int x, int y) {
        // Example: a 176 by 208 content area gives min(176, 156) = 156, halved to 78, minus 20 for
        // a radius of 58.
        int radius = (Math.min(App.contentWidth, App.contentHeight - 52) >> 1) - 20;
        int angle = 270;
        for (int i = 0; i < 7; i++) {
            // x uses the entry 90 ahead of the one used for y. Since y is subtracted, larger
            // entries place items higher.
            int px = x + ((radius * sinTable[angle + 90]) >> 8);
            int py = y - ((radius * sinTable[angle]) >> 8);
            // Items stay fixed. Only the highlight moves, following the segment of the current
            // wheelAngle.
            if (i != (wheelAngle >> 8)) {
                spriteSheet.drawFrame(graphics, wheelFrameBase + i, px, py, 0);
            } else {
                spriteSheet.drawFrame(graphics, wheelFrameBase + 7 + i, px, py, 0);
            }
            // Angles go 270, 321, 12, 63, 114, 165, 216, so the index stays within the 450-entry
            // table even after adding 90.
            angle += 51; // 360/7 ≈ 51.4
            if (angle > 360) {
                angle %= 360;
            }
        }
    }

    // select random question
    private void loadQuestion(int categoryIndex, int levelIndex) {
        // Each category resource holds a 2-byte count N, then N bytes giving each entry's length,
        // then the entries end to end. The table is read once; later calls skip it. Level L picks
        // from the L-th tenth of the entries: N = 50 at level 3 gives randomRange(10, 14). The
        // lengths of earlier entries are summed to skip to the pick.
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(categoryFiles[categoryIndex]));
            if (categoryData[categoryIndex] == null) {
                short length = stream.readShort();
                categoryData[categoryIndex] = new byte[length];
                GameView.readFully(stream, categoryData[categoryIndex], 0, length);
            } else {
                stream.skipBytes(2 + categoryData[categoryIndex].length);
            }
            int pick = App.randomRange((levelIndex - 1) * categoryData[categoryIndex].length / 10, (levelIndex * categoryData[categoryIndex].length / 10) - 1);
            int skip = 0;
            for (int i = 0; i < pick; i++) {
                skip += categoryData[categoryIndex][i];
            }
            stream.skipBytes(skip);
            answer[0] = (char) categoryData[categoryIndex][pick];
            for (int i = 1; i <= answer[0]; i++) {
                // Each byte becomes one char through & 0xFF, so the stored characters must match
                // what letterToIndex and the font use.
                answer[i] = (char) (stream.readByte() & 0xFF);
            }
            stream.close();
        } catch (IOException e) {
        }
        // Spaces are revealed from the start, so they never need guessing.
        revealedMask = 0L;
        for (int i = 1; i <= answer[0]; i++) {
            if (answer[i] == ' ') {
                revealedMask |= 1 << (i - 1);
            }
        }
        // A 5-letter answer gives (1 << 5) - 1 = 31.
        fullMask = (1 << answer[0]) - 1;
        guessedLetters[0] = 0;
        letterMask = 0;
        keyPending = false;
        lastKey = -1;
        // Reveals one letter at the start and marks it used, so it cannot be entered again.
        pickHintLetter();
        idlePose = 5;
        setChapterPose((byte) 5);
        // Starts at 1920 ticks; the immediate tick leaves 1919, shown as 119.
        countdown = 1920;
        tickCountdown();
    }

    // timer
    private void tickCountdown() {
        if (countdown > 0) {
            countdown--;
        }
        if (countdown == 320) {
            idlePose = 2;
            if (chapterPose == 5) {
                setChapterPose((byte) 2);
            }
        }
        if (countdown == 0) {
            timer = 48;
            setChapterPose((byte) 3);
            step = 10;
        }
    }

    // bit index of a letter in the used-letter mask
    private static final int letterToIndex(char c) {
        switch (c) {
            case '\u00c4': // Ä
                return 28;
            case '\u00dc': // Ü
                return 30;
            case '\u00d6': // Ö
                return 29;
            case '\u00d1': // Ñ
                return 26;
            case '\u00c7': // Ç
                return 27;
            default:
                return c - 'A';
        }
    }

    // whether the letter's bit is set in letterMask
    private static boolean hasLetter(char c) {
        if ((letterMask & (1 << letterToIndex(c))) != 0) {
            return true;
        }
        return false;
    }

    // mark letter as used; wrong letters are listed on the board
    private static void markLetter(char c, boolean wrong) {
        // Wrong letters are listed only while slot is below 9.
        letterMask |= 1 << letterToIndex(c);
        if (wrong && slot < 9) {
            guessedLetters[++guessedLetters[0]] = c;
        }
    }

    // reveal a hint letter, preferring vowels
    private void pickHintLetter() {
        // The mask selects indices 0, 4, 8, 14 and 20, which letterToIndex gives for A, E, I, O
        // and U. Each occurrence is a candidate, so a vowel appearing twice is twice as likely.
        // With no vowel, any answer position is picked.
        int count = 0;
        for (int i = 1; i <= answer[0]; i++) {
            if ((0x104111L & (1 << letterToIndex(answer[i]))) != 0) {
                candidates[count++] = (byte) answer[i];
            }
        }
        if (count != 0) {
            revealLetter((char) candidates[App.randomBelow(count)]);
        } else {
            revealLetter(answer[1 + App.randomBelow(answer[0])]);
        }
    }

    // multi-tap letter entry on keys 2-9
    private void pressKey(int key) {
        // Multi-tap entry: pressing 6 four times gives M, N, O, Ñ, and a fifth press wraps to M. A
        // different key, or any key after a confirm, starts at the key's first letter.
        int index = key - '0';
        if (keyPending && index == lastKey) {
            if (++letterIndex >= keypadLetters[lastKey].length) {
                letterIndex = 0;
            }
        } else {
            lastKey = index;
            letterIndex = 0;
        }
        currentLetter = keypadLetters[lastKey][letterIndex];
        keyPending = true;
        setChapterPose((byte) 4);
    }

    /**
     * A confirm on an already used letter does nothing. Otherwise it plays chapter pose 10 and
     * moves to step 12, which checks the letter after that animation.
     */
    private final void releaseKey() {
        if (!keyPending) {
            return;
        }
        if (!hasLetter(currentLetter)) {
            setChapterPose((byte) 10);
            step = 12;
            keyPending = false;
        }
    }

    /**
     * Sets the bit of every matching position. It then marks the letter used, listing it as wrong
     * only when no position matched.
     */
    private boolean revealLetter(char c) {
        boolean found = false;
        for (int i = 1; i <= answer[0]; i++) {
            if (c == answer[i]) {
                revealedMask |= 1 << (i - 1);
                found = true;
            }
        }
        markLetter(c, !found);
        return found;
    }

    private static boolean isAnswerComplete() {
        if ((revealedMask & fullMask) == fullMask) {
            return true;
        }
        return false;
    }

    // draw score as 4 digits, 20px apart
    private void drawScore(Graphics graphics, int x, int y) {
        // Draws exactly four digits with leading zeros, so 230 shows as 0, 2, 3, 0. Each digit is
        // 20 pixels right of and 2 pixels below the previous one.
        int remaining = score;
        int divisor = 1000;
        for (int i = 4; i != 0; i--) {
            int digit = remaining / divisor;
            remaining -= digit * divisor;
            spriteSheet.drawFrame(graphics, frameDigitBase + digit, x, y, 0);
            divisor /= 10;
            x += 20;
            y += 2;
        }
    }

    // draw word, '_' for hidden letters
    private void drawWord(Graphics graphics, char[] word, long mask, int x, int y) {
        // Letters are centred in fixed cells charWidth wide. A clear mask bit shows '_' in place
        // of the letter.
        int cursor = x + (charWidth >> 1);
        for (int i = 0; i < word[0]; i++) {
            char c = (mask & (1 << i)) != 0 ? word[i + 1] : '_';
            font.drawChar(graphics, c, cursor, y, 1);
            cursor += charWidth;
        }
    }

    /**
     * Draws the ten slot frames whose bits are still set. Once all ten are used, it draws the
     * single frameFull image.
     */
    private void drawRemaining(Graphics graphics, int x, int y) {
        if (slot < 10) {
            for (int i = 0; i < 10; i++) {
                if ((remainingMask & (1 << i)) != 0) {
                    spriteSheet.drawFrame(graphics, frameLetterBase + i, x, y, 0);
                }
            }
        } else {
            spriteSheet.drawFrame(graphics, frameFull, x, y, 0);
        }
    }

    private void resetSlots() {
        slot = 0;
        remainingMask = 1023; // bits 0-9 all set
    }

    /**
     * The burst animation is centred on the cleared letter frame. Its -88, -212 offset matches
     * drawRemaining in play mode, because the bottom buffer and the scene share the bottom-centre
     * origin.
     */
    private void useSlot() {
        byte index = slotOrder[slot];
        remainingMask &= ~(1 << index);
        SpriteFrame frame = spriteSheet.frames[frameLetterBase + index];
        scene.play(animations, -1, 20,
                -88 - frame.anchorX + (frame.width >> 1),
                -212 - frame.anchorY + (frame.height >> 1), 0, 0, 1);
        slot++;
    }

    private void setChapterPose(byte newChapterPose) {
        chapterPose = newChapterPose;
        playAnimations(5, chapterAnimations, chapterPoses[newChapterPose], 0, 0);
    }

    private void updateIdle() {
        if (mode != 1) {
            return;
        }
        // Only the chapter group is watched. Once its animation leaves state 2, the current idle
        // pose is played again.
        if (scene.sprites[5].state != 2) {
            setChapterPose(idlePose);
        }
    }

    /**
     * The same pose is not restarted, so calling this every tick keeps a running animation intact.
     */
    private void setIntroPose(byte newPose) {
        if (newPose != introPose) {
            introPose = newPose;
            playAnimations(10, introAnimations, introPoses[newPose], 0, 0);
        }
    }

    /**
     * In menu mode it moves the text up by scrollSpeed, or 10 pixels (2560) a tick while a confirm
     * key is held. When the last line has passed the top, the text and the intro animations are
     * cleared. Step 101 waits for that before counting down.
     */
    private void updateScroll() {
        if (mode != 0) {
            return;
        }
        if (App.items != null) {
            if ((GameView.instance.keyState & 12288) == 0) {
                scrollY -= scrollSpeed;
            } else {
                scrollY -= 2560;
            }
            if ((scrollY >> 8) < -(App.items.length * font.lineHeight)) {
                App.clearItems();
                stopAnimations(10);
            }
        }
        if (scene.sprites[10].state != 2) {
            setIntroPose(idleIntroPose);
        }
        topDirty = true;
    }

    private void showMessages(String[] messages, int speed) {
        App.setItems(font, messages, App.contentWidth, 48);
        // 12288 is 48 pixels, so the text starts just below the 48-pixel band and scrolls into it.
        scrollY = 3072 << 2;
        scrollSpeed = speed;
        setIntroPose((byte) 1);
        // Cleared so a confirm key still held from earlier does not fast-scroll the new text.
        GameView.instance.keyState = 0;
    }

    private void showText(String text, int speed) {
        showMessages(App.loadLinesFromResource(text, font, App.contentWidth), speed);
    }

    private void showLine(int line, int speed) {
        showMessages(App.loadLinesFromBytes(introLines[line].getBytes(), font, App.contentWidth), speed);
    }

    /**
     * Entering play stops the intro group; leaving it stops the chapter group. Group 0-4 is always
     * stopped and refreshIdle restarts it on the next update.
     */
    private void setMode(byte newMode) {
        if (newMode != mode) {
            mode = newMode;
            if (newMode == 1) {
                stopAnimations(10);
            } else {
                stopAnimations(5);
            }
            stopAnimations(0);
            bottomDirty = true;
            topDirty = true;
        }
    }

    /**
     * A non-zero delay first waits in step 101 until any scrolling text is gone, then counts the
     * delay down.
     */
    private void scheduleStep(int nextValue, int delay) {
        if (delay == 0) {
            step = (byte) nextValue;
        } else {
            timer = (short) delay;
            nextStep = (byte) nextValue;
            step = 101;
        }
    }

    /**
     * Step logic runs first, then the scene advances, then the idle poses and the scroll update,
     * so poses that end this tick are replaced at once.
     */
    public final void update() {
        if (paused) {
            return;
        }
        switch (step) {
            case 0: // reset round state
                App.stopMusic();
                idleIntroPose = 0;
                introPose = -1;
                idlePose = 5;
                chapterPose = -1;
                resetSlots();
                questionActive = false;
                setMode((byte) 0);
                // Stays in step 0 until the screen transition ends, so the intro text starts on a
                // visible screen.
                if (!App.transitionActive) {
                    step = 1;
                    App.playMusic("/play.mid", -1);
                }
                bottomDirty = true;
                topDirty = true;
                break;
            case 1: // intro text
                showText("/jmi0", 256);
                scheduleStep(2, 16);
                break;
            case 2: // level intro line
                showLine(level == 1 ? 0 : App.randomRange(1, 3), 512);
                idleIntroPose = 2;
                scheduleStep(4, 16);
                break;
            case 4: // start category selection
                App.stopMusic();
                initWheel();
                step = 5;
                break;
            case 5: // spinning wheel
                if (!tickWheel()) {
                    idleIntroPose = 0;
                    step = 6;
                }
                break;
            case 6: // wheel stopped, show category name
                App.playMusic("/theme.mid", 1);
                showMessages(new String[]{App.texts[7 + category]}, 512);
                scheduleStep(7, 16);
                break;
            case 7: // load question and start round
                loadQuestion(category, level);
                setMode((byte) 1);
                questionActive = true;
                step = 8;
                App.playMusic("/play.mid", -1);
                break;
            case 8: // active gameplay
                tickCountdown();
                break;
            case 9: // level complete → next level
                // Reached 48 ticks after a completed answer. It shows a success line and loops
                // back to step 2 for the next level.
                if (timer == 0 || --timer == 0) {
                    setMode((byte) 0);
                    questionActive = false;
                    showLine(App.randomRange(5, 9), 256);
                    scheduleStep(2, 16);
                }
                break;
            case 10: // time's up or out of tries
                if (timer == 0 || --timer == 0) {
                    setMode((byte) 0);
                    questionActive = false;
                    showLine(App.randomRange(11, 15), 256);
                    idleIntroPose = 3;
                    scheduleStep(11, 32);
                }
                break;
            case 11: // lose → main menu
                if (!App.transitionActive) {
                    App.saveSettings();
                    setMode((byte) 1);
                    setChapterPose((byte) 3);
                    App.startTransition((byte) 1, App.menuScreen, 16);
                }
                break;
            case 12: // check the entered letter
                // Waits until updateIdle has replaced pose 10, so the confirm animation finishes
                // before the result shows.
                if (chapterPose != 10) {
                    if (revealLetter(currentLetter)) {
                        setChapterPose((byte) 8);
                        // Scoring: 10 per correct letter, 100 more for a finished answer, and 6000
                        // more when the answer at level 10 is finished.
                        score += 10;
                        if (isAnswerComplete()) {
                            score += 100;
                            level++;
                            if (level > 10) {
                                score += 6000;
                                timer = 48;
                                setChapterPose((byte) 9);
                                step = 14;
                            } else {
                                timer = 48;
                                setChapterPose((byte) 1);
                                step = 9;
                            }
                        } else {
                            step = 8;
                        }
                    } else {
                        setChapterPose((byte) 7);
                        // slot counts wrong guesses before this one, so the sixth wrong guess
                        // moves the idle pose to 2.
                        if (slot == 5) {
                            idlePose = 2;
                        }
                        step = 100;
                    }
                    bottomDirty = true;
                    topDirty = true;
                }
                break;
            case 13: // win → main menu
                if (!App.transitionActive) {
                    App.saveSettings();
                    setMode((byte) 1);
                    setChapterPose((byte) 9);
                    // Makes unloadResources keep the chapter sprites and the scene.
                    TitleScreen.state = 7;
                    App.startTransition((byte) 1, App.menuScreen, 2);
                }
                break;
            case 14: // game won, show final line
                if (timer == 0 || --timer == 0) {
                    setMode((byte) 0);
                    questionActive = false;
                    showLine(App.randomRange(17, 17), 256);
                    idleIntroPose = 4;
                    scheduleStep(13, 32);
                }
                break;
            case 100: // slot filling
                // The first pass starts a wrong-guess pose chosen by the slots used: 0-3 gives
                // pose 4, 4-8 pose 3, 9 pose 2. Later passes wait for flag 4 on slot 1 before
                // using the slot.
                if (pose < 2) {
                    if (slot < 4) {
                        setPose((byte) 4);
                    } else if (slot < 9) {
                        setPose((byte) 3);
                    } else {
                        setPose((byte) 2);
                    }
                } else if ((scene.sprites[1].flags & 4) != 0) {
                    useSlot();
                    bottomDirty = true;
                    if (slot >= 10) {
                        timer = 48;
                        setChapterPose((byte) 3);
                        step = 10;
                        // Returning skips the scene update and the idle refreshers for this tick.
                        return;
                    } else {
                        step = 8;
                    }
                }
                break;
            case 101: // delay wait
                // The delay does not count while text is still scrolling.
                if (App.items == null) {
                    setIntroPose(idleIntroPose);
                    if (timer == 0 || --timer == 0) {
                        step = nextStep;
                    }
                }
                break;
        }
        scene.update();
        refreshIdle();
        updateIdle();
        updateScroll();
    }

    // draw remaining seconds followed by a " mark
    private void drawTimer(Graphics graphics, int x, int y) {
        int top = y - (font.lineHeight >> 1);
        int zeroAdvance = font.charAdvance('0');
        if (countdown / 16 != 0) {
            int leading = 0;
            int value = countdown / 16;
            int divisor = 100;
            for (int i = 3; i != 0; i--) {
                int digit = value / divisor;
                if (leading != 0 || digit != 0) {
                    value -= digit * divisor;
                    font.drawChar(graphics, (char) ('0' + digit), x, top, 0);
                    x += zeroAdvance;
                    leading = 1;
                }
                divisor /= 10;
            }
        } else {
            // Under 16 ticks, the last second, the loop above would print no digit, so a single 0
            // is drawn here instead.
            font.drawChar(graphics, '0', x, top, 0);
            x += zeroAdvance;
        }
        font.drawChar(graphics, '\"', x, top, 0);
    }

    /**
     * Play mode draws the board with the wrong letters and the centred answer. With width 176, 8
     * letters and charWidth 10, the answer starts at (176 - 80) >> 1 = 48. Otherwise it draws the
     * scrolling text on white in the top 48 pixels, a 4-pixel black rule below, and the title.
     */
    private void renderTop() {
        if (topBuffer == null) {
            topBuffer = Image.createImage(App.contentWidth, 52);
            topGraphics = topBuffer.getGraphics();
        }
        if (mode == 1) {
            spriteSheet.drawFrame(topGraphics, frameBoard, App.halfContentWidth, 0, 0);
            if (questionActive) {
                drawWord(topGraphics, guessedLetters, -1L, 54, 28);
                drawWord(topGraphics, answer, revealedMask, (App.contentWidth - answer[0] * charWidth) >> 1, 5);
            }
        } else {
            if (App.items != null) {
                App.drawScrolling(topGraphics, 0, 0, scrollY >> 8, 0xffffff);
            } else {
                topGraphics.setColor(0xffffff);
                topGraphics.fillRect(0, 0, App.contentWidth, 48);
            }
            topGraphics.setColor(0x000000);
            topGraphics.fillRect(0, 48, App.contentWidth, 4);
            spriteSheet.drawFrame(topGraphics, frameTitle, 0, 0, 0);
        }
    }

    /**
     * The buffer is contentHeight - 52 tall. Translating to its bottom centre lets frames use the
     * same offsets as the scene; the translation is undone at the end.
     */
    private void renderBottom() {
        if (bottomBuffer == null) {
            bottomBuffer = Image.createImage(App.contentWidth, App.contentHeight - 52);
            bottomGraphics = bottomBuffer.getGraphics();
        }
        int halfWidth = App.halfContentWidth;
        int baseY = bottomBuffer.getHeight();
        bottomGraphics.translate(halfWidth, baseY);
        spriteSheet.drawFrame(bottomGraphics, (mode == 1 ? frameBackgroundPlay : frameBackgroundMenu), 0, 0, 0);
        if (mode == 1) {
            drawRemaining(bottomGraphics, -88, -212);
            drawScore(bottomGraphics, 6, -44);
            if (questionActive) {
                spriteSheet.drawFrame(bottomGraphics, wheelFrameBase + category, -halfWidth + 20, -20, 0);
            }
        } else {
            drawRemaining(bottomGraphics, 37, -212);
        }
        bottomGraphics.translate(-halfWidth, -baseY);
    }

    /**
     * Resets any translation, blacks out the margins when the content area is smaller than the
     * screen, rebuilds dirty buffers, then draws the scene and the overlays with the bottom-centre
     * origin.
     */
    public final void draw(Graphics graphics) {
        if (!App.layoutReady) {
            App.updateLayout();
        }
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
        if (App.contentWidth < App.screenWidth || App.contentHeight < App.screenHeight) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, App.screenWidth, App.screenHeight);
        }
        graphics.translate(App.contentX, App.contentY);
        int halfWidth = App.halfContentWidth;
        int baseY = App.contentHeight;
        if (topDirty) {
            renderTop();
            topDirty = false;
        }
        if (bottomDirty) {
            renderBottom();
            bottomDirty = false;
        }
        graphics.drawImage(topBuffer, 0, 0, 0);
        // The bottom buffer starts at y 52, so its bottom edge is contentHeight, the same origin
        // used for the scene.
        graphics.drawImage(bottomBuffer, 0, 52, 0);
        graphics.translate(halfWidth, baseY);
        scene.paint(graphics);
        graphics.translate(-halfWidth, -baseY);
        if (mode == 1) {
            spriteSheet.drawFrame(graphics, frameHud, halfWidth, baseY, 0);
            spriteSheet.drawFrame(graphics, frameOverlay, halfWidth, baseY, 0);
            if (questionActive) {
                drawTimer(graphics, 40, App.contentHeight - 20);
            }
            // Shows the pending multi-tap letter, with the used mark when it was already tried.
            if (step == 8 && keyPending) {
                spriteSheet.drawFrame(graphics, frameCursor, halfWidth + 37, baseY - 182, 0);
                font.drawChar(graphics, currentLetter, halfWidth + 13, baseY - 201, 17);
                if (hasLetter(currentLetter)) {
                    spriteSheet.drawFrame(graphics, frameWrong, halfWidth + 13, baseY - 201, 0);
                }
            }
        } else {
            spriteSheet.drawFrame(graphics, frameHud, halfWidth, baseY, 1);
            spriteSheet.drawFrame(graphics, frameTitle, 0, 0, 0);
        }
        if (step == 5) {
            // The vertical centre equals 52 + (contentHeight - 52) / 2 when halfContentHeight is
            // half the height, the middle of the area below the top band.
            drawWheel(graphics, App.halfContentWidth, 52 + App.halfContentHeight - 26);
        }
        if (optionsShown) {
            graphics.setColor(0);
            graphics.fillRect(0, App.contentHeight - font.lineHeight - 2, App.contentWidth, font.lineHeight + 2);
            font.drawString(graphics, App.texts[3], 1, App.contentHeight - 1, 32);
            font.drawString(graphics, App.texts[5], App.halfContentWidth, App.contentHeight - 1, 33);
            font.drawString(graphics, App.texts[4], App.contentWidth - 1, App.contentHeight - 1, 34);
        }
        // The transition is painted last, with translation and clip reset, so it covers the whole
        // screen.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
        App.paintTransition(graphics);
    }
}
