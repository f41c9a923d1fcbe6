/*
 * Runs a MIDP game canvas for a two-wheeled vehicle race. A thread started by the constructor runs
 * a loop. Each tick it measures elapsed time, turns key flags into actions, advances the logic of
 * the current screen and repaints. Screens are integer codes entered through setScreen, which also
 * builds each screen's menu as a list of item codes that handleMenuKey dispatches on. Racing
 * happens on screen 1000 in updateRace, which drives the shared vehicle and map, power-ups,
 * countdown, crash, blackout, multi-car turns, the tutorial and a camera fly-over. High score
 * tables and settings live in two RMS record stores, and a qualifying result leads to multi-tap
 * name entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Key events only set flags and currentKey. The game thread acts on them once per tick in
 * updateInput and handleScreenAction, and clears them in applyKeyReleases. hideNotify and the
 * cheat keys in keyPressed change state directly from the event call.
 */
public final class Game extends GameScreen implements Runnable {

    /**
     * True while a tutorial prompt waits for its input. updateRace then takes each deltaTime back
     * off the clock and skips the rest of the tick.
     */
    public boolean tutorialWaiting;
    /**
     * Tutorial stage, counted from 0. Reaching 8 ends the tutorial and returns to the intro
     * screen.
     */
    private int tutorialStep;
    /**
     * Set by startWheelie while a jump is being measured. It is cleared once both wheels land with
     * a size under 200, at a blackout, and in nextSlot.
     */
    private boolean speedPending;
    /**
     * Kind of jump passed to startWheelie. 0 picks one tip text and any other value picks the
     * other.
     */
    private int speedType;
    /**
     * Integer x, in pixels, where the measured jump began.
     */
    private int speedValue;
    /**
     * While true, startCrash does nothing. The tutorial turns it on for its early steps, cheat key
     * '0' toggles it, and restarting the tutorial from screen 607 sets it.
     */
    public static boolean cheatMode = false;
    /**
     * The run loop continues while this is true. It is set before the thread starts so the first
     * check passes.
     */
    public static boolean running = false;
    private final JTCMIDlet midlet;
    /**
     * Set while the race is halted behind menu 570. enterScreen also reads it to decide whether
     * race images must be swapped for menu images.
     */
    public static boolean paused = false;
    /**
     * Target tick length on screen 1000. run sleeps for whatever is left of it after the frame.
     */
    private static long frameMillis = Constants.frameDelayMs;
    /**
     * Key code of the last release. flushKeyRelease sets it back to 0 within the same tick.
     */
    public static int lastKeyReleased = 0;
    /**
     * Key code of the last press, or 0 once handled. handleScreenAction runs only while it is
     * non-zero and clears it at the end, so each press acts on one tick.
     */
    public static int currentKey = 0;
    /**
     * Held flags. keyPressed sets them from the key's game action, and they stay set until
     * applyKeyReleases sees the matching release flag.
     */
    public static boolean upPressed = false;
    public static boolean downPressed = false;
    public static boolean selectPressed = false;
    public static boolean backPressed = false;
    public static boolean actionPressed = false;
    public static boolean menuPressed = false;
    public static boolean confirmPressed = false;
    /**
     * Driving controls. updateInput derives them each tick from the held flags and gameMode.
     */
    public static boolean gasHeld = false;
    public static boolean brakeHeld = false;
    public static boolean rotateForward = false;
    public static boolean rotateBack = false;
    /**
     * Release flags set by keyReleased. They are consumed at the end of the tick, so a held flag
     * outlives its release by up to one tick.
     */
    public static boolean upReleased = false;
    public static boolean downReleased = false;
    public static boolean selectReleased = false;
    public static boolean backReleased = false;
    public static boolean actionReleased = false;
    public static boolean menuReleased = false;
    /**
     * The one canvas, set in the constructor. Static methods reach instance fields such as map and
     * replaying through it.
     */
    public static Game screen;
    /**
     * Set from the Enable-Cheat application property. Cheat keys are read only when it is true.
     */
    private boolean cheatEnabled;
    /**
     * Set by '*' on screen 1000 and cleared by the next key, whatever that key is.
     */
    private boolean cheatArmed;
    /**
     * Screen that resumeGame returns to. It is set to 1000 when the race is paused.
     */
    public static int resumeState = -1;
    /**
     * Current screen code, -1 until the constructor calls setScreen. It is assigned at the end of
     * setScreen, so code inside setScreen still sees the screen being left.
     */
    public static int screenState = -1;
    /**
     * Value of screenState when setScreen was last called. Back on 600, 605, 607 and 610 returns
     * to it.
     */
    public static int previousScreen;
    public static long lastTime;
    /**
     * Real milliseconds since the last tick, clamped in run. gameTime advances by it and timeStep
     * is derived from it.
     */
    public static long deltaTime;
    public static long now;
    /**
     * Race clock in milliseconds, capped at 5999999. Several paths hold it still by subtracting
     * deltaTime again in the same tick.
     */
    public static long gameTime;
    /**
     * deltaTime as a 16.16 fraction of timeoutMs, fed to the vehicle physics.
     */
    public static long timeStep;
    /**
     * Set when showNotify could not restart the music. run retries each tick until
     * MidiPlayer.resumeIfEnded returns true.
     */
    private boolean awaitingFocus;
    public static boolean musicOn = false;
    /**
     * Control layout 0 to 2. updateInput and the tutorial prompts use it, and it is saved with the
     * settings.
     */
    public static int gameMode;
    /**
     * soundSetting holds either soundOffSetting or musicSetting, chosen by menu codes 31 and 33.
     */
    public static int soundOffSetting = 0;
    public static int musicSetting = 2;
    public static int soundSetting = soundOffSetting;
    /**
     * Flat high score tables. Table t holds entries t * lineSpacing up to (t + 1) * lineSpacing -
     * 1, with each name at the same index as its value.
     */
    public static long[] scoreTimes;
    public static String[] scoreNames;
    private static String hiScoreStoreName = "hiScores";
    /**
     * Cursor on screen 510. Right and left move it within 0 to charSpacing + paddingTop.
     */
    public static int menuCursor;
    private static String settingsStoreName = "settings";
    /**
     * Stage of the intro on screen 400, 0 to 5. Stage 5 closes the demo replay and opens the main
     * menu.
     */
    public int introPhase;
    /**
     * Vertical offset of the sliding intro image. It counts down by 2 per tick from the image
     * height.
     */
    public int introOffset;
    public int introScroll;
    public int scrollX;
    public int scrollY;
    /**
     * Stream of recorded frames that drives the demo vehicle on the intro and main menu.
     * openReplay positions it after the header short.
     */
    private DataInputStream replayStream;
    /**
     * Frames read since the replay was opened. It is reset to 0 when the stream runs out.
     */
    private int replayFrames;
    public boolean replayActive;
    /**
     * Real time when the current replay was opened. The main menu switches replay once 10000 ms
     * have passed and the stream has ended.
     */
    private long replayStart;
    /**
     * Selects which of the three menu replays plays next; openReplay gets 1 + sourceIndex.
     */
    private int sourceIndex;
    /**
     * Intro scroll increment, a tenth of screenWidthHint + screenHeightHint, so stage 2 finishes
     * in about ten ticks.
     */
    private int scrollStep;
    /**
     * Race type. The code uses 0 and 3 with level lists, 2 and 4 with places, 5 for the run scored
     * by distance and height, and 6 for the tutorial.
     */
    public static byte raceType;
    /**
     * Set to 0 or 2 when a race ends. setScreen(1100) unlocks a level only when it is non-zero.
     */
    public static byte lastResult;
    /**
     * Place chosen for the race. It picks tile sheet image 74 + placeIndex and the tile setup
     * images, and loadNextStep keeps it below paddingTop.
     */
    public static int placeIndex;
    /**
     * Number of random chunks in a type 4 map, 3 to 6, set on screen 595.
     */
    public static int survivalLimit;
    /**
     * True from race start until countdownTicks drops below 0. Driving input is ignored until
     * countdownTicks reaches 0.
     */
    public boolean countdownActive;
    public int countdownTicks;
    /**
     * Real time of the last countdown tick, or 0 when the countdown has not begun. At 0,
     * updateRace plays the start track and sets it.
     */
    private long raceTimerBase;
    /**
     * Power-up flags. Index 0 is a boost held for use with the confirm key. The later indexes are
     * passed to meter.setPowerUp and expire after 28000 ms of race time.
     */
    public boolean[] lockedButtons;
    /**
     * Race time at which each of power-ups 1 to 4 was taken. collectPowerUp writes only indexes 1
     * to 4.
     */
    public long[] buttonTimes = new long[5];
    /**
     * Race time when the boost was started; the boost ends 10000 ms later.
     */
    private long lastCheckTime;
    /**
     * Set when another boost is collected while one is held. The end of the current boost then
     * leaves lockedButtons[0] set once.
     */
    private boolean pendingRelease;
    /**
     * Points for types 2 and 5, raised by jumps, landings and pickups.
     */
    public static int score;
    /**
     * Lives per car slot. A car with 0 left ends its run at the next loss. In types 3 and 4 that
     * sets it to -1, which marks the car as out.
     */
    public int[] carLives;
    /**
     * Car whose turn it is in types 3 and 4.
     */
    public static int activeSlot;
    /**
     * Number of cars in the race: 2 to 4 for types 3 and 4, set to 1 by loadNextStep for the
     * others.
     */
    public static int slotCount;
    /**
     * Race time of each car. It is saved on a change of turn and restored when the car plays
     * again.
     */
    public long slotTimes[];
    /**
     * While true, updateRace holds the clock and waits for fire.
     */
    public boolean frozen;
    /**
     * While true, updateRace keeps simulating with the clock held. 2000 ms of real time after
     * crashStart it calls map.onDeath and clears the flag.
     */
    public static boolean crashing;
    public static long crashStart;
    /**
     * Set when map.update reports false. The clock holds, and the race ends after 2000 ms of real
     * time.
     */
    public static boolean blackoutActive;
    /**
     * Race time recorded when a race of type 0 or 2 ends, used for the table entry.
     */
    public static long resultTime;
    /**
     * Set when a car restarts after losing a life. Driving input is ignored until the vehicle is
     * no longer airborne.
     */
    public static boolean finishing;
    /**
     * Level being raced. For types 0 and 3 it is the time table index and picks the map array.
     */
    public static int currentLevel;
    /**
     * Last level started in types 0 and 3. The level list on 580 opens with it highlighted.
     */
    public static int unlockedLevel;
    /**
     * Highest level that may be started. Winning it raises the value, which is saved with the
     * settings.
     */
    public static int maxLevel;
    /**
     * Set when the last result unlocked a new level.
     */
    public static boolean levelWon;
    /**
     * Set once maxLevel passes charSpacing. Screen 1100 then waits for the left soft key before
     * showing its menu.
     */
    public static boolean gameWon;
    /**
     * True from the start of run until the first race has loaded. setScreen(900) and loadNextStep
     * change their image handling on it.
     */
    public static boolean initialized;
    /**
     * Value of now when the pause began.
     */
    public long pauseStart;
    /**
     * Type 5 start marker from map.indexOfType(2), compared with the rear wheel's pixel x;
     * startTop is the map's screen y there. endLeft and endTop do the same for type 3.
     */
    public int startLeft;
    public int endLeft;
    public int startTop;
    public int endTop;
    /**
     * Type 5 only: pixels travelled past startLeft. For scoring it is then divided by half a unit.
     */
    public int distance;
    /**
     * Type 5 only: the largest wy - startTop seen for the rear wheel. It is also divided by half a
     * unit for scoring.
     */
    public int height;
    /**
     * Type 5 score percentage, 0 to 100.
     */
    public int accuracy;
    /**
     * True while the camera fly-over runs. Driving input and the end-of-map check are skipped
     * during it.
     */
    public boolean replaying;
    /**
     * Camera point moved along the map during the fly-over. It stays null until the first fly-over
     * tick copies the front wheel position.
     */
    public Vec2 replayCursor;
    /**
     * Fly-over stage, 0 to 4. Fire on screen 1000 jumps to 4.
     */
    public int replayPhase;
    public long replayPhaseTime;
    /**
     * Indexes of the cars still in, ordered by time by sortSlots. Name entry walks them using
     * sortedIndex.
     */
    public static int[] sortedSlots;
    public static int finishedCount;
    public static int sortedIndex;
    /**
     * When set, steering is forced to neutral and any depth reported by simulate calls startCrash.
     * startCrash clears it.
     */
    public static boolean skipPhase;
    /**
     * Real time of the last blackout blink and race time of the last boost prompt blink. Several
     * paths reset it to 0.
     */
    private long blackoutTime;
    /**
     * Blink state shared by the blackout tip and the boost prompt.
     */
    public boolean blinkOn;
    /**
     * Extra key code that deletes the last name character.
     */
    public static int deleteKey = -8;
    /**
     * Presses of the same digit within this many milliseconds cycle its letters instead of adding
     * a new one.
     */
    public int keyRepeatMillis = 650;
    /**
     * Position in the letter list of the digit key last pressed.
     */
    public int charRepeatIndex = 0;
    /**
     * Digit of the last multi-tap key, or -1 after any other key, so the next digit starts a new
     * letter.
     */
    public int lastCharKey = -1;
    public long lastCharTime;
    /**
     * Name being typed on screen 1200. A new empty buffer is made each time that screen opens.
     */
    public static StringBuffer nameBuffer = null;
    /**
     * First character shown of nameBuffer. It is raised so that the tail of the name fits the
     * screen.
     */
    public static int nameScroll = 0;
    /**
     * Name length limit, set to 8 by setScreen(1200).
     */
    private int nameMaxLength;
    /**
     * Letters per digit key, indexed by digit. Each entry ends with the digit itself.
     */
    private static final String[] multiTapLetters = {
            "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };

    /**
     * Creates the game canvas and starts its thread.
     * @param midlet The MIDlet.
     */
    public Game(JTCMIDlet midlet) {
        super();
        screen = this;
        this.midlet = midlet;
        // Title text built from the MIDlet-Version property. Screen 575 shows it.
        JTCMIDlet.title = new StringBuffer("版本号：v").append(midlet.getAppProperty("MIDlet-Version")).toString();
        // Cheat keys are enabled only when Enable-Cheat is present and equals "ON" exactly.
        if ((midlet.getAppProperty("Enable-Cheat") != null) && (midlet.getAppProperty("Enable-Cheat").compareTo("ON") == 0)) {
            this.cheatEnabled = true;
        }
        // Six power-up flags, matching the loop in updateRace.
        lockedButtons = new boolean[6];
        // Settings load before any screen reads gameMode or soundSetting.
        loadSettings();
        this.game = this;
        // labels is filled before setScreen runs, because its cases read it.
        labels = Assets.getStringTable(229);
        Assets.preloadImages(new int[]{8}, true);
        // Screen 250 resets gameTime and clears logoDrawn. updateScreen leaves it 1500 ms after
        // the logo is drawn.
        setScreen(250);
        running = true;
        // The loop loads the scores first, on the new thread.
        new Thread(this).start();
    }

    /**
     * Allocates the tables once: charSpacing + 1 + paddingTop tables of lineSpacing entries each.
     * Example: charSpacing 9, paddingTop 3 and lineSpacing 5 give 13 tables and 65 entries. Names
     * start as "" so writeUTF in saveScores is never handed null.
     */
    public static final void initScores() {
        int count = (Constants.charSpacing + 1) + paddingTop;
        if (scoreTimes == null) {
            scoreTimes = new long[count * Constants.lineSpacing];
            scoreNames = new String[count * Constants.lineSpacing];
            for (int i = 0; i < scoreNames.length; i++) {
                scoreNames[i] = "";
            }
        }
    }

    /**
     * Returns the 0-based position a new value would take in table type, or -1 when it does not
     * make the table. Types below charSpacing and from charSpacing + 1 + paddingTop upward are
     * time tables; the types between rank scores. Example for the time table {41000, 45000, 0, 0,
     * 0}: 43000 gives 1 and 50000 gives 2.
     */
    public static final int findScoreSlot(long time, int type) {

        int slot = -1;
        int t = (Constants.charSpacing + 1);
        int k = t + paddingTop;
        int n = type * Constants.lineSpacing;
        if (type < Constants.charSpacing || type >= k) {
            // Time tables: lower is better, empty entries are free.
            for (int i = n; i < n + Constants.lineSpacing; i++) {
                if ((time < scoreTimes[i]) || (scoreTimes[i] == 0)) {
                    slot = i - n;
                    break;
                }
            }
        } else {
            // Score tables: higher is better.
            for (int i = n; i < n + Constants.lineSpacing; i++) {
                // A tie with an existing entry places the new score after it. A score of 0 never
                // enters, since no entry is below it.
                if ((time > scoreTimes[i])) {
                    slot = i - n;
                    return slot;
                }
            }
        }
        return slot;
    }

    public static final void insertScore(long time, String name, int type) {

        int slot = 0;
        // Values above 999999 are cut to 999999 in tables charSpacing and charSpacing +
        // paddingTop.
        if (((type == Constants.charSpacing + paddingTop) || (type == Constants.charSpacing))
                && (time > 999999)) {
            time = 999999;
        }
        // Shifts entries from the found slot one place down and drops the last one. Example: slot
        // 1 in {41000, 45000, 47000, 0, 0} gives {41000, time, 45000, 47000, 0}.
        if ((slot = findScoreSlot(time, type)) != -1) {
            int n = type * Constants.lineSpacing + slot,
                    k = (type + 1) * Constants.lineSpacing - 1;
            // Walks from the table's last entry k down to n + 1, so each value is copied before it
            // is overwritten.
            for (int i = k; i > n; i--) {
                scoreTimes[i] = scoreTimes[i - 1];
                scoreNames[i] = scoreNames[i - 1];
            }
            scoreTimes[n] = time;
            scoreNames[n] = name;
        }
    }

    /**
     * Reads record 1 of the hiScores store into the tables: every long of scoreTimes, then every
     * UTF string of scoreNames, the order saveScores writes. It returns false for an empty store
     * or any read error. An error part way through leaves the entries read so far replaced and the
     * rest as before. The table sizes must stay the same between save and load, or values land in
     * the wrong tables.
     */
    public static final boolean loadScores() {

        RecordStore rs = null;
        DataInputStream dis = null;
        // The tables exist before any read, so a failed load still leaves them usable.
        initScores();
        try {
            rs = RecordStore.openRecordStore(hiScoreStoreName, true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return false;
            }

            // The record is copied out before the store is closed, so parsing does not keep the
            // store open.
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            dis = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < scoreTimes.length; i++) {
                scoreTimes[i] = dis.readLong();
            }
            for (int i = 0; i < scoreNames.length; i++) {
                scoreNames[i] = dis.readUTF();
            }
            dis.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes all times, then all names, into one record. A store with no record is deleted and
     * recreated before addRecord, so the new record gets id 1, which loadScores reads. Otherwise
     * record 1 is overwritten.
     */
    public static final void saveScores() {

        RecordStore rs = null;
        DataOutputStream dos = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            for (int i = 0; i < scoreTimes.length; i++) {
                dos.writeLong(scoreTimes[i]);
            }
            for (int i = 0; i < scoreNames.length; i++) {
                dos.writeUTF(scoreNames[i]);
            }

            byte[] data = bos.toByteArray();
            dos.close();
            rs = RecordStore.openRecordStore(hiScoreStoreName, true);

            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(hiScoreStoreName);
                rs = RecordStore.openRecordStore(hiScoreStoreName, true);
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the five settings fields from record 1 of the settings store. Returns true only when
     * all five were read.
     */
    public static final boolean loadSettings() {

        RecordStore rs = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore(settingsStoreName, true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return false;
            }
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            dis = new DataInputStream(new ByteArrayInputStream(data));
            // Field order must match saveSettings: maxLevel, unlockedLevel, gameMode,
            // soundSetting, then musicOn. With no record, false is returned and the static
            // defaults remain.
            maxLevel = dis.readInt();
            unlockedLevel = dis.readInt();
            gameMode = dis.readInt();
            soundSetting = dis.readInt();
            musicOn = dis.readBoolean();
            dis.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the five fields in the order loadSettings reads them. Unlike saveScores, any record
     * count other than one makes it delete and recreate the store with a single record.
     */
    public static final void saveSettings() {
        RecordStore rs = null;
        DataOutputStream dos = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeInt(maxLevel);
            dos.writeInt(unlockedLevel);
            dos.writeInt(gameMode);
            dos.writeInt(soundSetting);
            dos.writeBoolean(musicOn);
            byte[] data = bos.toByteArray();
            dos.close();
            rs = RecordStore.openRecordStore(settingsStoreName, true);
            if (rs.getNumRecords() != 1) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(settingsStoreName);
                rs = RecordStore.openRecordStore(settingsStoreName, true);
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The game loop. Each tick it clamps the real elapsed time, derives timeStep, advances
     * gameTime unless paused, handles input and screen logic, paints at once through
     * serviceRepaints, then sleeps. Exceptions are printed and the loop goes on with the next
     * tick.
     */
    public final void run() {
        loadScores();
        initialized = true;
        lastTime = System.currentTimeMillis();
        while (running) {
            try {
                now = System.currentTimeMillis();
                deltaTime = now - lastTime;
                if (awaitingFocus) {
                    awaitingFocus = !MidiPlayer.resumeIfEnded();
                }
                // A zero interval counts as one frame, and anything of two frames or more counts
                // as two, so a stall does not move the physics in one big step. Example: with
                // frameDelayMs 50, a 300 ms stall gives deltaTime 100.
                if (deltaTime == 0) {
                    deltaTime = Constants.frameDelayMs;
                } else if (deltaTime >= 2 * Constants.frameDelayMs) {
                    deltaTime = 2 * Constants.frameDelayMs;
                }
                // Example: deltaTime equal to timeoutMs gives 65536, which is 1.0 in 16.16; half
                // of timeoutMs gives 32768.
                timeStep = (deltaTime << 16) / timeoutMs;
                lastTime = now;
                if (!paused) {
                    gameTime += deltaTime;
                    // 5999999 ms is shown by formatTime with ms as "99:59:99": 99 minutes, 59
                    // seconds, 99 hundredths.
                    if (gameTime > 5999999L) {
                        gameTime = 5999999L;
                    }
                }
                // Order per tick: key edges become actions, the screen logic runs on them, and
                // only then does applyKeyReleases drop flags whose release has arrived. A key pressed and
                // released within one tick is still seen as held for a full tick.
                updateInput();
                updateScreen();
                applyKeyReleases();
                repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - now;
                // The loading screen 900 never sleeps, so images load as fast as the loop turns.
                // Screen 1000 sleeps whatever is left of frameMillis, and other screens sleep a
                // fixed 50 ms. A frame longer than frameMillis only yields.
                if ((elapsed < frameMillis) && (screenState != 900)) {
                    if (screenState == 1000) {
                        Thread.sleep(frameMillis - elapsed);
                    } else {
                        Thread.sleep(50);
                    }
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Paired with addPausedTime when the pause ends.
     */
    public final void markPause() {
        pauseStart = now;
    }

    /**
     * The countdown is the only part timed in real time, so only its base is moved forward by the
     * length of the pause, and the count resumes where it stopped.
     */
    public final void addPausedTime() {
        if (countdownActive) {
            raceTimerBase += now - pauseStart;
        }
    }

    /**
     * Called when the canvas is hidden. Held flags are cleared because their release events may
     * never arrive. On screen 1000 the race pauses to menu 570 with its pause time recorded, just
     * as the right soft key does.
     */
    public final void hideNotify() {
        upPressed = false;
        selectPressed = false;
        backPressed = false;
        menuPressed = false;
        rotateBack = false;
        rotateForward = false;
        brakeHeld = false;
        actionPressed = false;
        downPressed = false;
        MidiPlayer.pause();
        if (screenState == 1000) {
            paused = true;
            // resumeState ends up equal to screenState, which is 1000 here.
            resumeState = screenState != resumeState ? screenState : resumeState;
            needsStatusRedraw = true;
            needsTopRedraw = true;
            markPause();
            setScreen(570);
        }
        needsHudRedraw = true;
    }

    /**
     * Music resumes only when no pause menu is up. When it cannot resume yet, awaitingFocus makes
     * run retry.
     */
    public final void showNotify() {
        if (!paused) {
            awaitingFocus = !MidiPlayer.resumeIfEnded();
        }
        menuVisible = true;
        needsHudRedraw = true;
    }

    public final void keyPressed(int keyCode) {
        // Cheat keys: '*' arms them, the next key picks the effect.
        if (cheatEnabled && screenState == 1000) {
            if (keyCode == 42) {
                cheatArmed = true;
            } else if (cheatArmed) {
                // The codes are characters. '0' toggles cheatMode, '1' crashes, '2' to '7' give
                // power-ups 0 to 5, '8' gives power-up 8, '9' raises maxLevel up to charSpacing -
                // 2, and '#' adds 600000 ms to the clock. Any other key only disarms.
                switch (keyCode) {
                    case 48:
                        cheatMode = !cheatMode;
                        break;
                    case 49:
                        startCrash(gameTime);
                        break;
                    case 50:
                        collectPowerUp(0);
                        break;
                    case 51:
                        collectPowerUp(1);
                        break;
                    case 52:
                        collectPowerUp(2);
                        break;
                    case 53:
                        collectPowerUp(3);
                        break;
                    case 54:
                        collectPowerUp(4);
                        break;
                    case 55:
                        collectPowerUp(5);
                        break;
                    case 56:
                        collectPowerUp(8);
                        break;
                    case 57:
                        maxLevel++;
                        if (maxLevel > Constants.charSpacing - 2) {
                            maxLevel = Constants.charSpacing - 2;
                        }
                        break;
                    case 35:
                        gameTime += 600000;
                        break;

                }
                // The key that picked the effect is consumed and reaches no other handling.
                cheatArmed = false;
                return;
            }
        }

        // Both sides are cleared first, so only the later of left and right counts as held.
        selectPressed = false;
        backPressed = false;
        currentKey = keyCode;
        // One press sets at most one action flag; soft keys map to none.
        int action = toGameAction(keyCode);
        switch (action) {
            case UP:
                upPressed = true;
                break;
            case LEFT:
                backPressed = true;
                break;
            case RIGHT:
                selectPressed = true;
                break;
            case DOWN:
                downPressed = true;
                break;
            case FIRE:
                actionPressed = true;
                break;
        }

        // The left soft key also sets menuPressed, which several tutorial steps wait for.
        if (currentKey == leftSoftKey) {
            menuPressed = true;
        }
        // Name keys are handled here, directly in the event call. Once map.cameraY has reached
        // -TileMap.viewHeight the name can be typed. The left hint shows only for a non-empty
        // name, which is the case in which handleScreenAction saves it.
        if (screenState == 1200 && map.cameraY <= -TileMap.viewHeight) {
            handleNameKey(keyCode, toGameAction(keyCode));
            if (nameBuffer.length() > 0) {
                setMessage(labels[76], labels[77]);
            } else {
                setMessage(null, null);
            }
        }
    }

    public final void keyReleased(int keyCode) {
        lastKeyReleased = keyCode;
        // A release only marks the action. applyKeyReleases clears the held flag at the end of the
        // tick, after the screen logic has seen it once more.
        int action = toGameAction(keyCode);
        switch (action) {
            case UP:
                upReleased = true;
                break;
            case LEFT:
                backReleased = true;
                break;
            case RIGHT:
                selectReleased = true;
                break;
            case DOWN:
                downReleased = true;
                break;
            case FIRE:
                actionReleased = true;
                break;
        }

        if (lastKeyReleased == leftSoftKey) {
            menuReleased = true;
        }
    }

    /**
     * gameMode picks the layout. In mode 0 gasHeld is on whenever fire is not held, so fire
     * switches between the two.
     */
    public final void updateInput() {
        switch (gameMode) {
            case 0:
                // confirmPressed follows the last press, so it is true only for the tick in which
                // the left soft key or '1' was pressed.
                confirmPressed = (currentKey == leftSoftKey) || (currentKey == '1');
                brakeHeld = actionPressed;
                gasHeld = !brakeHeld;
                rotateForward = selectPressed;
                rotateBack = backPressed;
                break;
            case 1:
                confirmPressed = (currentKey == leftSoftKey) || (currentKey == '1');
                gasHeld = upPressed;
                brakeHeld = downPressed;
                rotateForward = selectPressed;
                rotateBack = backPressed;
                break;
            case 2:
                confirmPressed = (currentKey == leftSoftKey) || (currentKey == '1');
                gasHeld = actionPressed;
                brakeHeld = downPressed;
                rotateForward = selectPressed;
                rotateBack = backPressed;
                break;
        }
        // Screen actions run only on a tick that follows a new press.
        if (currentKey != 0) {
            handleScreenAction();
        }
        if (lastKeyReleased != 0) {
            flushKeyRelease();
        }
    }

    private void applyKeyReleases() {
        if (upReleased) {
            upPressed = false;
            upReleased = false;
        }
        if (downReleased) {
            downPressed = false;
            downReleased = false;
        }
        if (backReleased) {
            backPressed = false;
            backReleased = false;
        }
        if (selectReleased) {
            selectPressed = false;
            selectReleased = false;
        }
        if (actionReleased) {
            actionPressed = false;
            actionReleased = false;
        }
        if (menuReleased) {
            menuPressed = false;
            menuReleased = false;
        }
    }

    /**
     * Digit keys 2, 4, 5, 6 and 8 map to actions before getGameAction, so the keypad acts the same
     * on every device. leftSoftKey and rightSoftKey never map to an action. Codes getGameAction rejects
     * give Integer.MIN_VALUE, which matches no case.
     */
    private int toGameAction(int keyCode) {
        if ((keyCode == leftSoftKey) || (keyCode == rightSoftKey)) {
            return Integer.MIN_VALUE;
        } else if (keyCode == '2') {
            return UP;
        } else if (keyCode == '8') {
            return DOWN;
        } else if (keyCode == '4') {
            return LEFT;
        } else if (keyCode == '6') {
            return RIGHT;
        } else if (keyCode == '5') {
            return FIRE;
        } else {
            int action = Integer.MIN_VALUE;
            try {
                if (keyCode != noActionKeyCode) {
                    action = getGameAction(keyCode);
                }
            } catch (IllegalArgumentException iae) {
            } catch (Exception e) {
            }

            return action;
        }
    }

    /**
     * Acts on the key pressed since the last tick, according to the screen. The first switch
     * handles fire, the left soft key and the arrows per screen. The second switch handles the
     * right soft key: it goes back to the parent screen and restores that screen's highlight.
     */
    public final void handleScreenAction() {
        int action = toGameAction(currentKey);
        switch (screenState) {
            case 200:
            case 500:
            case 520:
            case 521:
            case 522:
            case 550:
            case 551:
            case 560:
            case 565:
            case 570:
            case 575:
            case 576:
            case 580:
            case 590:
            case 1233:
                handleMenuKey(action);
                break;
            case 400:
                // Any key on the intro jumps to stage 5. The same tick's updateScreen then closes
                // the replay and opens the main menu.
                introPhase = 5;
                break;
            case 510:
                if (selectPressed) {
                    menuCursor++;
                    if (menuCursor > Constants.charSpacing + paddingTop) {
                        menuCursor = Constants.charSpacing + paddingTop;
                    }
                } else if (backPressed) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 0;
                    }
                }
                break;
            case 540:
                // Fire or the left soft key starts the tutorial as race type 6, through the
                // loading screen.
                if ((currentKey == leftSoftKey) || actionPressed) {
                    raceType = 6;
                    setScreen(900);

                }
                break;
            case 595:
                // Left and right change survivalLimit within 3 to 6. handleMenuKey still handles
                // fire and up/down for the same key.
                if (backPressed) {
                    survivalLimit--;
                    if (survivalLimit < 3) {
                        survivalLimit = 3;
                    }
                } else if (selectPressed) {
                    survivalLimit++;
                    if (survivalLimit > 6) {
                        survivalLimit = 6;
                    }
                }
                handleMenuKey(action);
                break;
            case 600:
                // Fire or the left soft key confirms the exit.
                if ((currentKey == leftSoftKey) || actionPressed) {
                    midlet.shutdown();
                }
                break;
            case 605:
                if ((currentKey == leftSoftKey) || actionPressed) {
                    // Abandons the race. The map is dropped and cheatMode is turned off before
                    // returning to the intro.
                    map = null;
                    cheatMode = false;
                    System.gc();
                    setScreen(400);
                }
                break;
            case 607:
                if ((currentKey == leftSoftKey) || actionPressed) {
                    // Restarts the current race in place. The clock and score are reset; types 3
                    // and 4 go back to car 0; type 5 replays its fly-over; the tutorial starts
                    // over. map.reset and map.restart run before setScreen(1000), which restarts
                    // the countdown and refills the lives.
                    gameTime = 0;
                    score = 0;
                    if ((raceType == 3) || (raceType == 4)) {
                        activeSlot = 0;
                        meter.loadImage(activeSlot);
                    }
                    if (raceType == 5) {
                        replaying = true;
                        replayPhase = 0;
                        replayCursor = null;
                    }
                    if (raceType == 6) {
                        tutorialWaiting = false;
                        tutorialStep = 0;
                        cheatMode = true;
                    }

                    // A new array puts every car's time back to 0.
                    slotTimes = new long[slotCount];
                    distance = 0;
                    setTip(null, false);
                    blackoutActive = false;
                    blackoutTime = 0;
                    pendingRelease = false;
                    map.reset();
                    map.restart();
                    setScreen(1000);
                }
                break;
            case 610:
                if (backPressed) {
                    // Left and right choose 2 to 4 cars. Fire, handled in handleMenuKey, then
                    // starts loading.
                    slotCount--;
                    if (slotCount < 2) {
                        slotCount = 2;
                    }
                } else if (selectPressed) {
                    slotCount++;
                    if (slotCount > 4) {
                        slotCount = 4;
                    }
                }
                handleMenuKey(action);
                break;
            case 1000:
                // Fire skips the type 5 fly-over to its last stage, the return to the vehicle.
                if (actionPressed && (raceType == 5) && replaying) {
                    replayPhase = 4;
                }
                // The right soft key pauses, except during the countdown.
                if ((currentKey == rightSoftKey) && !countdownActive) {
                    paused = true;
                    resumeState = screenState;
                    markPause();
                    setScreen(570);
                }
                // The confirm key spends a held boost. lastCheckTime starts its 10000 ms run,
                // measured in race time.
                if (confirmPressed && lockedButtons[0] && !meter.boost) {
                    MidiPlayer.play(MidiPlayer.boostTrack, 1);
                    meter.setBoost(true);
                    lastCheckTime = gameTime;
                    setMessage(null, labels[73]);
                }
                // Cleared here so the second switch does not see the right soft key after a pause
                // to 570. That switch would resume at once.
                currentKey = 0;
                break;
            case 1100:
                // After the whole game is won, the results screen first waits for the left soft
                // key, then rebuilds its menu with gameWon false.
                if (gameWon && (currentKey == leftSoftKey)) {
                    gameWon = false;
                    menuVisible = true;
                    setMessage(labels[71], null);
                    setupMenuLines(1100);
                    break;
                }

                if (!gameWon) {
                    // While map.cameraY is above -TileMap.viewHeight, unless the screen was
                    // entered from 1200 or 607, fire or the menu key only sets it to that value.
                    // The menu acts after that.
                    if ((map.cameraY > -TileMap.viewHeight) && (previousScreen != 1200) && (previousScreen != 607)) {
                        if (actionPressed || menuPressed) {
                            map.cameraY = -TileMap.viewHeight;
                        }
                        break;
                    }
                    handleMenuKey(action);
                    break;
                }

                break;
            case 1200:
                // The same camera wait as on 1100 applies before the name can be saved.
                if ((map.cameraY > -TileMap.viewHeight) && (previousScreen != 1200)) {
                    if (actionPressed || menuPressed) {
                        map.cameraY = -TileMap.viewHeight;
                    }
                    break;
                }
                // The left soft key saves a non-empty name to the table for the race type. Type 2
                // uses score table charSpacing + paddingTop, type 0 the level's time table, and
                // type 5 the score table of its place. saveScores runs after any such key with a
                // non-empty name.
                if (currentKey == leftSoftKey) {
                    if (nameBuffer.length() > 0) {
                        if (raceType == 2) {
                            insertScore(score, nameBuffer.toString(), Constants.charSpacing + paddingTop);
                            setScreen(1100);
                        } else if (raceType == 0) {
                            insertScore(resultTime, nameBuffer.toString(), currentLevel);
                            setScreen(1100);
                        } else if (raceType == 3) {
                            // Type 3 enters names one car at a time, in sortedSlots order, while
                            // the cars still qualify. Each new setScreen(1200) sets up the texts
                            // for the next car.
                            if ((sortedIndex < finishedCount) && (findScoreSlot(slotTimes[sortedSlots[sortedIndex]], currentLevel) != -1)) {
                                insertScore(slotTimes[sortedSlots[sortedIndex]], nameBuffer.toString(), currentLevel);
                                sortedIndex++;
                                if (sortedIndex < finishedCount) {
                                    setScreen(1200);
                                } else {
                                    setScreen(1100);
                                }
                            } else {
                                setScreen(1100);
                            }
                        } else if (raceType == 5) {
                            insertScore(score, nameBuffer.toString(), Constants.charSpacing + placeIndex);
                            setScreen(1100);
                        }
                        saveScores();
                    }

                }
                break;
        }
        // Back (rightSoftKey) returns to the parent screen. setScreen rebuilds the parent's menu and
        // resets its highlight, so setLevelIndex must come after it. The index puts the highlight
        // back on the item that opened the screen being left: 8 on the main list {1, 7, 15, 14,
        // 13, 20, 19, 16, 70} is code 70, which opened 600.
        if (currentKey == rightSoftKey) {
            switch (screenState) {
                case 200:
                case 500:
                case 551:
                    // These screens have no parent, so back asks to exit.
                    setScreen(600);
                    break;
                case 510:
                    setScreen(500);
                    setLevelIndex(2);
                    setMessage(labels[71], labels[70]);
                    break;
                case 520:
                    // 520 can be opened from the pause menu or from the main menu. The index puts
                    // the highlight back on code 13 in either list.
                    if (paused) {
                        setScreen(570);
                        setLevelIndex(3);
                    } else {
                        setScreen(500);
                        setLevelIndex(4);
                    }
                    break;
                case 521:
                    setScreen(520);
                    setLevelIndex(1);
                    setMessage(labels[71], labels[72]);
                    break;
                case 530:
                    // indentFirstItem, set when 530 opened, is cleared. From the pause menu the
                    // images preloaded for 530 are released again. Index 2 of the pause list and
                    // index 3 of the main list are both code 14.
                    indentFirstItem = false;
                    if (paused) {
                        Assets.releaseImages(new int[]{20, 21 + gameMode, 24});
                        setScreen(570);
                        setLevelIndex(2);
                    } else {
                        setScreen(500);
                        setLevelIndex(3);
                    }
                    break;
                case 540:
                    setScreen(500);
                    setLevelIndex(5);
                    break;
                case 560:
                    setScreen(500);
                    setLevelIndex(0);
                    setMessage(labels[71], labels[70]);
                    break;
                case 565:
                    setScreen(500);
                    setLevelIndex(1);
                    setMessage(labels[71], labels[70]);
                    break;
                case 570:
                    resumeGame();
                    break;
                case 575:
                    setScreen(500);
                    setLevelIndex(7);
                    setMessage(labels[71], labels[70]);
                    break;
                case 576:
                    setScreen(500);
                    setLevelIndex(6);
                    setMessage(labels[71], labels[70]);
                    break;
                case 580:
                    // Back from the level list returns to the list that chose the race type. Codes
                    // 2 and 6 sit at 0 and 2 on 560; code 2 sits at 0 on 565.
                    switch (raceType) {
                        case 0:
                            setScreen(560);
                            setLevelIndex(0);
                            break;
                        case 3:
                            setScreen(565);
                            setLevelIndex(0);
                            break;
                        case 5:
                            setScreen(560);
                            setLevelIndex(2);
                            break;
                    }
                    break;
                case 590:
                    // Code 5 sits at 1 on 560, and code 8 sits at 1 on 565.
                    switch (raceType) {
                        case 2:
                            setScreen(560);
                            setLevelIndex(1);
                            break;
                        case 4:
                            setScreen(565);
                            setLevelIndex(1);
                            break;
                    }
                    break;
                case 595:
                    setScreen(565);
                    setLevelIndex(1);
                    break;
                case 600:
                    // From the main menu, index 8 is code 70. Otherwise index 5 is code 70 on the
                    // pause list {40, 21, 14, 13, 41, 70}. On the shorter fly-over list the index
                    // clamps to 4, which is also code 70.
                    int setting = 0;
                    if (previousScreen == 500) {
                        setting = 8;
                    } else {
                        setting = 5;
                    }
                    setScreen(previousScreen);
                    setLevelIndex(setting);
                    break;
                case 605:
                    setScreen(previousScreen);
                    // Index 4 is code 41, which opens 605, on the pause list {40, 21, 14, 13, 41,
                    // 70}.
                    setLevelIndex(4);
                    break;
                case 607:
                    setScreen(previousScreen);
                    // Code 21 sits at 1 on the pause list and at 0 on the results lists.
                    if (paused) {
                        setLevelIndex(1);
                    } else {
                        setLevelIndex(0);
                    }
                    break;
                case 610:
                    setScreen(previousScreen);
                    // Type 4 reached 610 from its place list and type 3 from its level list, so
                    // the highlight returns to the item chosen there.
                    if (raceType == 4) {
                        setLevelIndex(placeIndex);
                    } else {
                        setLevelIndex(currentLevel);
                    }
                    break;
                case 1233:
                    // setScreen(520) runs enterScreen, which sets the highlight back to 0. Item 0
                    // of {107, 17} is code 107, which opened 1233.
                    setLevelIndex(0);
                    setScreen(520);
                    setMessage(labels[71], labels[72]);
                    break;
            }
        } else if ((currentKey == exitKeyCode) && (screenState == 500)) {
            setScreen(600);
        }
        currentKey = 0;
    }

    /**
     * Returns to resumeState without calling setScreen, so the race state stays as it was and only
     * the menu list is restored. Action and brake are cleared so the key that chose resume does
     * not drive.
     */
    private void resumeGame() {
        paused = false;
        needsTopRedraw = true;
        needsStatusRedraw = true;
        actionPressed = false;
        brakeHeld = false;
        setupMenuLines(resumeState);
        screenState = resumeState;
        setMessage(null, labels[73]);
        // A tutorial prompt that was waiting is dismissed. Its step shows it again on a later tick
        // if the step's condition still holds.
        if (raceType == 6) {
            tutorialWaiting = false;
        }
        addPausedTime();
    }

    /**
     * Runs a menu action. Fire or the left soft key activates the highlighted code, and up and
     * down move the highlight or scroll text pages. On the level list 580 it also keeps
     * currentLevel and placeIndex in step with the highlight.
     */
    private void handleMenuKey(int action) {
        if ((action == FIRE) || (currentKey == leftSoftKey)) {
            // On the place lists the choice is stored in placeIndex before loading or the car
            // count screen opens. Their codes 94 to 96 have no case in the switch below, so
            // nothing more happens.
            if ((screenState == 590) || (screenState == 595)) {
                if (paddingTop == 1) {
                    placeIndex = 0;
                } else {
                    placeIndex = highlightIndex;
                }
                if ((raceType == 3) || (raceType == 4)) {
                    setScreen(610);
                } else {
                    System.out.println("tira survival");
                    setScreen(900);
                }
            } else if (screenState == 610) {
                setScreen(900);
                return;
            }
            switch (menuLines[highlightIndex]) {
                case 1:
                    setScreen(560);
                    setMessage(labels[71], labels[72]);
                    break;
                case 23:
                    // Next level from the results; placeIndex follows it, with levels split evenly
                    // across places. Example: charSpacing 9 and paddingTop 3 give 3 levels per
                    // place, so level 4 is in place 1. In type 5, levels map to places one to one.
                    currentLevel++;
                    placeIndex = currentLevel / (Constants.charSpacing / paddingTop);
                    if (raceType == 5) {
                        placeIndex = currentLevel;
                    }
                    setScreen(900);
                    break;
                case 2:
                    // Code 2 on list 560 starts a type 0 race and on 565 a type 3 race. Both then
                    // pick a level.
                    if (screenState == 560) {
                        raceType = 0;
                        setScreen(580);
                    } else if (screenState == 565) {
                        raceType = 3;
                        setScreen(580);
                    }
                    break;
                case 5:
                    raceType = 2;
                    // The place list is skipped when there is only one place.
                    if (paddingTop > 1) {
                        setScreen(590);
                    } else {
                        setScreen(900);
                    }
                    break;
                case 6:
                    raceType = 5;
                    setScreen(580);
                    break;
                case 7:
                    setScreen(565);
                    setMessage(labels[71], labels[72]);
                    break;
                case 8:
                    raceType = 4;
                    setScreen(595);
                    // survivalLimit starts at its minimum of 3 each time.
                    survivalLimit = 3;
                    break;
                case 13:
                    setScreen(520);
                    setMessage(labels[71], labels[72]);
                    break;
                case 40:
                    resumeGame();
                    break;
                case 14:
                    setScreen(530);
                    setMessage(null, labels[72]);
                    break;
                case 41:
                    setScreen(605);
                    break;
                case 15:
                    setScreen(510);
                    // The cursor starts at the first entry.
                    menuCursor = 0;
                    setMessage(null, labels[72]);
                    break;
                case 17:
                    setScreen(521);
                    break;
                case 16:
                    // The page opens only when not already on it, so fire on the page does not set
                    // it up again.
                    if (screenState != 575) {
                        setScreen(575);
                    }
                    break;
                case 19:
                    if (screenState != 576) {
                        setScreen(576);
                    }
                    break;
                case 20:
                    setScreen(540);
                    setMessage(labels[76], labels[72]);
                    break;
                case 21:
                    setScreen(607);
                    break;
                case 70:
                    setScreen(600);
                    break;
                case 22:
                    // Picks another race of the same type. The map is dropped, menu music
                    // restarts, and the place list opens for types 2 and 4 or the level list
                    // otherwise.
                    map = null;
                    System.gc();
                    MidiPlayer.play(MidiPlayer.musicTrack, -1);
                    if (raceType == 2) {
                        setScreen(590);
                    } else if (raceType == 4) {
                        setScreen(595);
                    } else {
                        setScreen(580);
                    }
                    break;
                case 24:
                    // Back to the intro, with the map dropped.
                    map = null;
                    System.gc();
                    setScreen(400);
                    MidiPlayer.play(MidiPlayer.musicTrack, -1);
                    break;
                case 87:
                case 88:
                case 89:
                    System.out.println("tira crash mode");
                    setScreen(900);
                    break;
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 86:
                    // Levels past maxLevel are locked and ignore fire. Type 0 loads at once; type
                    // 3 first asks for the car count.
                    if (maxLevel >= highlightIndex) {
                        if (raceType == 0) {
                            System.out.println("tira single race");
                            setScreen(900);
                        } else {
                           setScreen(610);
                        }
                    }
                    break;
                case 107:
                    setScreen(1233);
                    break;
                case 108:
                case 109:
                case 110:
                    // Items 108 to 110 sit at highlights 0 to 2, which become the gameMode. The
                    // choice is saved at once.
                    gameMode = highlightIndex;
                    saveSettings();
                    setScreen(previousScreen);
                    break;
                case 31:
                    // Sound off. From 200 the game continues to 250; from the options it returns
                    // to 520 and pauses the music.
                    soundSetting = soundOffSetting;
                    saveSettings();
                    if (screenState == 200) {
                        setScreen(250);
                    } else {
                        MidiPlayer.pause();
                        setScreen(520);
                        setLevelIndex(1);
                    }
                    break;
                case 33:
                    // Music on. It starts playing only when no race is paused.
                    soundSetting = musicSetting;
                    saveSettings();
                    if (screenState == 200) {
                        setScreen(250);
                    } else {
                        setScreen(520);
                        setLevelIndex(1);
                        if (!paused) {
                            MidiPlayer.play(MidiPlayer.musicTrack, -1);
                        }
                    }
                    break;
            }
        } else if ((action == DOWN) && ((screenState == 575) || (screenState == 576))) {
            scrollMenu(true);
        } else if ((action == UP) && ((screenState == 575) || (screenState == 576))) {
            scrollMenu(false);
        } else if (action == DOWN) {
            moveHighlight(true);
        } else if (action == UP) {
            moveHighlight(false);
        }
        // Runs after the switch on every key, including the one that has just opened 580, so
        // currentLevel and placeIndex follow the highlight from the start. The left hint appears
        // only for a level that can be started.
        if (screenState == 580) {
            currentLevel = highlightIndex;
            if (raceType == 5) {
                placeIndex = currentLevel;
            } else {
                placeIndex = currentLevel / (Constants.charSpacing / paddingTop);
            }
            if ((maxLevel >= currentLevel)||(raceType == 5)) {
                setMessage(labels[71], labels[72]);
            } else {
                setMessage(null, labels[72]);
            }
        }
    }

    /**
     * Steps the highlight by one. setLevelIndex clamps it, so the ends do not wrap.
     */
    private void moveHighlight(boolean dir) {
        if (dir) {
            setLevelIndex(++highlightIndex);
        } else {
            setLevelIndex(--highlightIndex);
        }
    }

    private void setLevelIndex(int index) {
        // The highlight clamps to the list. With three visible rows, the highlight sits in the
        // middle row and the last item in the bottom row. With 9 items, highlight 4 gives
        // scrollIndex 3 and highlight 8 gives 6.
        highlightIndex = index;
        if (highlightIndex > menuLines.length - 1) {
            highlightIndex = menuLines.length - 1;
        } else if (highlightIndex < 0) {
            highlightIndex = 0;
        }
        // With any other row count, or at highlight 0, scrollIndex is not touched here.
        if ((visibleRows == 3) && (highlightIndex > 0)) {
            scrollIndex = highlightIndex - 1;
            if ((highlightIndex == menuLines.length - 1) && (menuLines.length > 2)) {
                scrollIndex--;
            }
        }
    }

    /**
     * Moves the first visible text line by one, kept between 0 and totalLines - visibleCount.
     */
    public final void scrollMenu(boolean step) {
        if (step) {
            firstVisibleLine++;
            if (firstVisibleLine > totalLines - visibleCount) {
                firstVisibleLine = totalLines - visibleCount;
            }
        } else {
            firstVisibleLine--;
            if (firstVisibleLine < 0) {
                firstVisibleLine = 0;
            }
        }
    }

    public final void flushKeyRelease() {
        lastKeyReleased = 0;
    }

    /**
     * Switches to screen state and prepares it; each case sets up its menus, images, texts and
     * timers. previousScreen gets the screen being left. Codes with no case only change
     * screenState.
     */
    public final void setScreen(int state){
        menuVisible = true;
        previousScreen = screenState;
        switch(state){
            case 200:
            case 500:
            case 551:
                // The wrapped text is built only when arriving from 200 or 551.
                if(screenState ==200 ||screenState ==551){
                    wrappedLines = wrapText(2, labels[30], '|', screenWidth - unit);
                }
                enterScreen(state);
                setMessage(labels[71], labels[70]);
                // Entering these screens ends any pause.
                paused = false;
                break;
            case 250:
            case 300:
                // Logo screens time their 1500 ms from here. updateScreen also waits for
                // logoDrawn.
                gameTime = 0;
                lastTime = now = System.currentTimeMillis();
                deltaTime = 0;
                logoDrawn = false;

                setMessage(null, null);
                break;
            case 400:
                Assets.preloadImages(new int[]{80,87,4,5,6}, true);
                // A fresh vehicle for the intro's demo replay, which readReplayFrame moves frame
                // by frame.
                meter = new Vehicle(0);
                replayActive = false;
                openReplay(0);
                gameTime = 0;
                // The image starts offset by its own height and slides in during intro stage 0.
                introOffset = Assets.image(5).getHeight();
                introScroll = 0;
                // The ticker starts at the right screen edge.
                scrollX = screenWidth;
                scrollY = 12;
                introPhase = 0;
                MidiPlayer.play(MidiPlayer.musicTrack, -1);
                break;
            case 530:
                // The images for screen 530 include the one for the current layout, 21 + gameMode.
                Assets.preloadImages(new int[]{20, 21 + gameMode, 24}, false);
                indentFirstItem = true;
                break;
            case 520:
            case 521:
            case 522:
            case 550:
            case 560:
            case 565:
            case 570:
                enterScreen(state);
                setMessage(labels[71], labels[72]);
                break;
            case 1233:
                enterScreen(state);
                highlightIndex = gameMode;
                setMessage(labels[71], labels[72]);
                break;
            case 580:
                Assets.preloadImages(new int[] {5, 17, 16}, false);

                wrappedLines = wrapText(0,
                        labels[58], '|',
                        screenWidth - (unit*2));

                enterScreen(state);
                // The level list opens on the last level started.
                setLevelIndex(unlockedLevel);
                setMessage(labels[71], labels[72]);
                break;
            case 576:
                // A text page with a single entry.
                optionCodes = new int[1];
                optionTexts = new String[]{labels[196]};
                setOptions(unit / 2,
                        unit / 2,
                        screenWidth - unit,
                        screenHeight - bottomBarHeight - unit,
                        optionCodes,
                        optionTexts);
                setMessage(null, labels[72]);
                break;
            case 575:
                // Option codes and texts for the page; the title from the constructor is second.
                optionCodes = new int[]{2, 0, 0, 0, 0};
                optionTexts = new String[]{labels[103], JTCMIDlet.title, labels[104], labels[105], labels[106]};
                setOptions(unit / 2,
                        unit / 2,
                        screenWidth - unit,
                        screenHeight - bottomBarHeight - unit,
                        optionCodes,
                        optionTexts);

                setMessage(null, labels[72]);
                break;
            case 590:
                enterScreen(state);
                setMessage(labels[71], labels[72]);
                break;
            case 595:
                enterScreen(state);
                setMessage(labels[71], labels[72]);
                break;
            case 600:
            case 605:
            case 607:
                setMessage(labels[74], labels[75]);
                break;
            case 610:
                 // The car count starts at 2.
                 slotCount = 2;
                 break;
            case 1000:
                // Race start. countdownActive is set for types other than 5; type 5 begins with
                // the fly-over set up in loadNextStep. Each car gets 2 lives, or 0 in type 5,
                // where the first loss ends the run.
                paused = false;
                if(raceType ==5){ setMessage(null, labels[73]);}
                if(raceType !=5){
                    countdownActive = true;
                }
                countdownTicks = 3;
                raceTimerBase = 0;
                gameTime = 0;

                for (int i = 0; i < slotCount; i++) {
                    if (raceType == 5) {
                        carLives[i] = 0;
                    } else {
                        carLives[i] = 2;
                    }
                }
                activeSlot = 0;
                break;
            case 900:
                levelWon = false;
                // Progress bar limit, used until loadNextStep replaces it with the count of queued
                // images.
                setProgressMax(53);

                if (!initialized) {
                    // After the first race has loaded, variant is picked from the clock modulo 3.
                    variant = (int) ((now + placeIndex - highlightIndex) % 3L);
                    indentFirstItem = false;
                } else {
                    indentFirstItem = true;
                }
                break;
            case 1100:
                // Winning the highest unlocked level unlocks the next and saves at once. When
                // maxLevel reaches charSpacing, it is raised once more and saved, which keeps this
                // branch from firing again and marks the game won. Example with 9 levels: winning
                // level 8 moves maxLevel from 8 to 9, then to 10 with gameWon set.
                if ((raceType == 0) || (raceType == 3)) {
                    if ((currentLevel == maxLevel) && (lastResult != 0)) {
                        maxLevel++;
                        levelWon = true;
                        saveSettings();
                    }
                    if (maxLevel == Constants.charSpacing) {
                        maxLevel++;
                        levelWon = false;
                        gameWon = true;
                        saveSettings();
                    }
                }

                if((raceType == 3)||(raceType == 4))
                {
                // For types 3 and 4: the winning car's number, set in endTurn, and the level name.
                itemName = Assets.formatString(labels[185], new String[]{Integer.toString(selectedIndex)});
                ownerName = Assets.formatString(labels[179], new String []{labels[78+currentLevel]});
                }
                else if(raceType == 0)
                {
                ownerName = Assets.formatString(labels[179], new String []{labels[78+currentLevel]});
                }
                // Both keys are cleared so the key that ended the race does not act on the
                // results.
                currentKey = 0;
                lastKeyReleased = 0;
                // enterScreen builds the results menu after maxLevel and gameWon have been updated
                // above.
                enterScreen(state);
                if (gameWon) {
                    setMessage(labels[76],null);
                } else {
                    setMessage(labels[71],null);
                }
                break;
            case 1200:
                if (raceType == 3) {
                    // For type 3, the car to name is sortedSlots[sortedIndex], shown 1-based, with
                    // its rank text at 186 + sortedIndex.
                    itemName = Assets.formatString(labels[184], new String[]{Integer.toString(sortedSlots[sortedIndex] + 1),
                                labels[186 + sortedIndex]});
                    ownerName = Assets.formatString(labels[182], new String[]{Integer.toString(sortedSlots[sortedIndex] + 1)});

                } else if (raceType == 2) {
                    // The rank text index comes from the table position the value will take.
                    itemName = Assets.formatString(labels[183], new String[]{labels[186 + findScoreSlot(score, Constants.charSpacing + paddingTop)]});
                    ownerName = Assets.formatString(labels[180], new String[]{labels[5]});
                } else if (raceType == 5) {
                    itemName = Assets.formatString(labels[183], new String[]{labels[186 + findScoreSlot(score, Constants.charSpacing + placeIndex)]});
                    ownerName = Assets.formatString(labels[180], new String[]{labels[90 + placeIndex]});
                } else {
                    itemName = Assets.formatString(labels[183], new String[]{labels[186 + findScoreSlot(gameTime, currentLevel)]});
                    ownerName = Assets.formatString(labels[179], new String[]{labels[78 + currentLevel]});
                }
                // Starts an empty name of at most 8 characters.
                setNameBuffer(null,8);
                setMessage(null, null);
                break;
        }
        screenState = state;
    }

    /**
     * Loads the images a screen needs and builds its menu. When not paused and the state is not
     * one of 570, 1100, 1200, 1233, 200 or 551, the menu images are preloaded. When paused and
     * moving to one of the listed menus, the map is dropped and garbage collection runs before and
     * after the larger image set loads. Any other case loads only a small set.
     */
    public static final void enterScreen(int state) {
        if (!paused && (state != 570) && (state != 1100) && (state != 1200) && (state != 1233)
                && (state != 200) && (state != 551)) {
            Assets.preloadImages(new int[]{5, 4, 18, 19, 16, 17}, false);
        } else if (paused && ((state == 500) || (state == 580) || (state == 580) || (state == 590) || (state == 595) || (state == 400))) {
            Game.screen.map = null;
            System.gc();
            Assets.preloadImages(new int[]{5, 4, 18, 19, 16, 17, 6, 80, 87, 67, 68, 69, 70, 71}, true);
            System.gc();
        } else {
            Assets.preloadImages(new int[]{18, 19, 16, 17}, false);
        }
        // Highlight and scroll are reset before setupMenuLines, which for 200 and 521 may move the
        // highlight to the saved setting.
        highlightIndex = 0;
        scrollIndex = 0;
        setupMenuLines(state);
    }

    /**
     * Menu code lists per screen, handled by the cases of handleMenuKey. Screens with no list here
     * keep the previous menuLines.
     */
    private static final void setupMenuLines(int state) {
        // Each list holds item codes in display order; these are the values handleMenuKey switches
        // on.
        switch (state) {
            case 500:
                menuLines = new int[]{1, 7, 15, 14, 13, 20, 19, 16, 70};
                break;
            case 510:
                menuLines = new int[]{37, 38, 39};
                break;
            case 521:
            case 200:
                menuLines = new int[]{31, 33};
                // The highlight starts on the current choice: index 1 when music is on.
                if (soundSetting == musicSetting) {
                    highlightIndex = 1;
                }
                break;
            case 522:
                break;
            case 520:
                menuLines = new int[]{107, 17};
                break;
            case 550:
            case 551:
                break;
            case 560:
                menuLines = new int[]{2, 5, 6};
                break;
           case 565:
                menuLines = new int[]{2, 8};
                break;
            case 590:
            case 595:
                menuLines = new int[]{94, 95, 96};
                break;

            case 570:
                menuLines = new int[]{40, 21, 14, 13, 41, 70};
                // During the type 5 fly-over, the restart code 21 is left out.
                if((raceType ==5)&&(Game.screen.replaying)){
                    menuLines = new int[]{40,14, 13, 41, 70};
                }
                break;
            case 580:
                switch (raceType) {
                    case 0:
                    case 3:
                        // One entry per level, codes 78 upward, handled by the cases from 78 in
                        // handleMenuKey.
                        menuLines = new int[Constants.charSpacing];
                        for(int i = 0; i < menuLines.length; i++)
                        {
                        menuLines[i] = 78+i;
                        }
                        break;

                    case 5:
                        menuLines = new int[]{87, 88, 89};
                        break;
                }
                break;
           case 1100:
                if (gameWon) {
                    break;
                }
                // The results list. Code 23 is offered when the next level is below both maxLevel
                // and charSpacing and the type is neither 5 nor 2, or for type 5 up to level 1.
                // Code 22 is dropped for type 2 with one place or while maxLevel is below 1. All
                // three lists have 21 and 24.
                if (((currentLevel < maxLevel) && (currentLevel + 1 < Constants.charSpacing)
                        && (raceType != 5) && (raceType != 2))
                        || ((raceType == 5) && (currentLevel < 2))) {
                    menuLines = new int[]{21, 23, 22, 24};
                } else if (((raceType == 2) && (paddingTop == 1)) || (maxLevel < 1)) {
                    menuLines = new int[]{21, 24};
                } else {
                    menuLines = new int[]{21, 22, 24};
                }
                break;
           case 1233:
                menuLines = new int[] {108,109,110};
                break;
          default:
                break;
        }

    }

    /**
     * Moves the ticker 1 px left per tick. Once it is fully off the left edge it reappears at the
     * right, at a y taken from gameTime modulo the height left beside images 5 and 6.
     */
    public void scrollTicker() {
        scrollX--;
        if (scrollX + Assets.image(6).getWidth() < 0) {
            scrollX = screenWidth;
            scrollY = (int) (gameTime % (screenHeight - Assets.image(5).getHeight() - Assets.image(6).getHeight()));
        }
    }

    /**
     * Opens resource index as a replay, skipping the first short of the data before frames are
     * read. replayStart is set first, even if opening fails.
     */
    public final void openReplay(int index) {
        replayStart = now;

        byte[] data = Assets.readResource(index);
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            dis.readShort();
            replayStream = dis;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one 9-byte frame, two shorts and five bytes, and applies it to meter. At the end of
     * the data it returns false, resets replayFrames and closes the stream; later calls keep
     * returning false.
     */
    public final boolean readReplayFrame() {
        boolean result = true;
        try {
            short px = replayStream.readShort();
            short py = replayStream.readShort();
            byte segment = replayStream.readByte();
            byte subpos = replayStream.readByte();
            byte flag0 = replayStream.readByte();
            byte flag1 = replayStream.readByte();
            byte flag2 = replayStream.readByte();

            meter.segment = segment;
            meter.setPosition(px, py, flag1, flag2, subpos, flag0);
            replayFrames++;
        } catch (Exception e) {
            result = false;
            replayFrames = 0;
            try {
                replayStream.close();
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        return result;
    }

    public final void closeReplay() {
        try {
            replayStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        replayActive = false;
    }

    /**
     * Per-tick logic of the current screen. Screens without a case only react to keys.
     */
    private void updateScreen() {
        switch (screenState) {
            case 250:
                // Leaves a logo screen after 1500 ms of clock, but only once the logo has been
                // drawn. While waiting it preloads the next screen's images.
                if ((gameTime > 1500) && logoDrawn) {
                    setScreen(300);
                }
                if (logoDrawn) {
                    Assets.preloadImages(new int[]{7}, false);
                }
                break;
            case 300:
                if ((gameTime > 1500) && logoDrawn) {
                    setScreen(400);
                }
                if (logoDrawn) {
                    Assets.preloadImages(new int[]{4, 5, 6}, false);
                }
                break;
            case 400:
                scrollTicker();
                // Intro stages: 0 slides the image in by 2 px per tick; 1 plays replay frames
                // until more than ten have been read; 2 scrolls introScroll up to screenWidthHint
                // + screenHeightHint; 3 brings it back by 1 per tick to screenWidthHint; 4 plays
                // the replay to its end; 5 closes it. Example: hints 240 and 320 give a step of
                // 56, so stage 2 takes ten ticks.
                switch (introPhase) {
                    case 0:
                        if (introOffset > 0) {
                            introOffset -= 2;
                        } else {
                            introOffset = 0;
                            introPhase++;
                            gameTime = 0;
                        }
                        break;
                    case 1:
                        replayActive = readReplayFrame();
                        if (replayFrames > 10) {
                            introPhase++;
                        }
                        scrollStep = (screenWidthHint + screenHeightHint) / 10;
                        break;

                    case 2:
                        replayActive = readReplayFrame();
                        if (introScroll < screenWidthHint + screenHeightHint) {
                            introScroll += scrollStep;
                        } else {
                            introScroll = screenWidthHint + screenHeightHint;
                            introPhase++;
                        }
                        break;
                    case 3:
                        replayActive = readReplayFrame();
                        if (introScroll > screenWidthHint) {
                            introScroll--;
                        } else {
                            introScroll = screenWidthHint;
                            introPhase++;
                        }
                        break;
                    case 4:
                        replayActive = readReplayFrame();
                        if (!replayActive) {
                            introPhase++;
                        }
                        break;
                    case 5:
                        closeReplay();
                        break;
                }
                // Stage 5 ends the intro on the same tick, whether the replay or a key led there.
                if (introPhase == 5) {
                    setScreen(500);
                    gameTime = 0;
                }
                break;
            case 500:
                // The demo replay plays behind the main menu. After it ends and 10000 ms have
                // passed since it opened, the next of resources 1 to 3 opens in turn.
                replayActive = readReplayFrame();
                if (!replayActive && (now - replayStart > 10000)) {
                    sourceIndex = (sourceIndex + 1) % 3;
                    openReplay(1 + sourceIndex);
                }
                break;
            case 1000:
                // Driving input acts only once the countdown reaches 0, outside the fly-over, and
                // after a restarted car is back on the ground.
                if ((!countdownActive || countdownTicks <= 0) && !replaying && !finishing) {
                    if (brakeHeld) {
                        meter.updateIdle(timeStep);
                    }
                    if (rotateBack) {
                        meter.updateSteer(timeStep, -1);
                    } else if (rotateForward) {
                        meter.updateSteer(timeStep, 1);
                    }
                    // With skipPhase, or with neither direction held, steering gets 0. With
                    // skipPhase and a direction held, both calls are made.
                    if (!rotateBack && !rotateForward || skipPhase) {
                        meter.updateSteer(timeStep, 0);
                    }
                    if (gasHeld) {
                        meter.updateDrive(timeStep);
                        // Emits only while both wheels are on the ground (airborne is set in the air).
                        if (!screen.countdownActive && !meter.frontWheel.airborne && !meter.rearWheel.airborne && !map.transition) {
                            backgroundLayer.emit();
                        }
                    }
                    // The boost sends seven particles per tick across three layers.
                    if (meter.boost && !map.transition && !screen.countdownActive && !screen.frozen && !crashing) {
                        effectLayer.emit();
                        effectLayer.emit();
                        effectLayer.emit();
                        enemyLayer.emit();
                        enemyLayer.emit();
                        itemLayer.emit();
                        itemLayer.emit();
                    }
                }
                // updateRace runs on every race tick, even while driving input is ignored.
                updateRace();
                break;
            case 900:
                loadNextStep();
                break;
            default:
                break;
        }
    }

    /**
     * Loads a race over several ticks of screen 900, with progressValue as the stage. Stage 0
     * clears the old race and stage 1 queues images. Each later tick loads one queued image; once
     * none remain, the vehicle, particle layers and map are built and screen 1000 opens.
     */
    private void loadNextStep() {
        if (progressValue == 0) {
            map = null;
            System.gc();
            setMessage(null,null);
            Assets.releaseImages(new int[] {5, 4});
            tutorialWaiting = false;
            tipText = null;
            score = 0;
            // placeIndex is kept within the paddingTop places.
            if(placeIndex >= paddingTop)
            {
                placeIndex = paddingTop-1;
            }

        } else if (progressValue == 1) {
            MidiPlayer.loadPlayers();
            Assets.addPendingImages(new int[]{24, 20, 21 + gameMode, 80, 74 + placeIndex, 88, 86, 90, 91, 89, 92, 93, 94, 95, 96, 85, 98, 72, 73, 68, 67, 66, 87, 64, 69, 70, 71, 58, 6, 65}, true);

            if(!initialized){
                Assets.releaseImages(new int[]{24, 20, 21 + gameMode});
            }
            if (raceType == 0) {
                Assets.addPendingImages(new int[]{94, 95, 98, 72, 73}, false);
            } else if ((raceType == 3) || (raceType == 4)) {
                Assets.addPendingImages(new int[]{97, 95, 85, 98, 72, 73}, false);
            } else if(raceType == 2){
                Assets.addPendingImages(new int[]{98}, false);
            } else if(raceType == 5){
                 Assets.addPendingImages(new int[]{99, 100, 101}, false);
            }

            int[] loadSetups = new int[GameScreen.fontSize];
            // Tile setup images: fontSize consecutive ids per place, starting at 102. Example:
            // fontSize 4 and place 1 give 106 to 109.
            int t = 102 + GameScreen.fontSize * placeIndex;
            for(int i =0;i<loadSetups.length;i++){
                loadSetups[i] = t+i;
            }
            // The progress limit is the number of queued images plus one.
            progressMax = Assets.addPendingImages(loadSetups, false)+1;
            if (!indentFirstItem) {
                menuVisible = false;
            }
        } else if (!Assets.loadNextPending()) {
            meter = new Vehicle(0);
            // Only types 3 and 4 race several cars.
            if ((raceType != 3) && (raceType != 4)) {
                slotCount = 1;
            }
            carLives = new int[slotCount];
            slotTimes = new long[slotCount];

            // Particle layers, each given its image, gravity, velocity, jitter and mode here.
            // Several get new origins and velocities during the race.
            backgroundLayer = new ParticleEmitter(Assets.image(68));
            playerLayer = new ParticleEmitter(Assets.image(67));
            playerLayer.gravity = 16384;
            playerLayer.setVelocity(new Vec2(0, -3));
            playerLayer.jitter = new Vec2(327680L, 32768L);
            playerLayer.setMode((byte) 1, (byte) 20);
            overlayLayer = new ParticleEmitter(Assets.image(66));
            overlayLayer.gravity = 8192;
            frontLayer = new ParticleEmitter(Assets.image(66));
            frontLayer.gravity = 16384;
            enemyLayer = new ParticleEmitter(Assets.image(64));
            enemyLayer.gravity = 0;
            enemyLayer.setVelocity(new Vec2(1, 0));
            enemyLayer.jitter = new Vec2(0, 0);
            enemyLayer.setMode((byte) 0, (byte) 10);
            itemLayer = new ParticleEmitter(Assets.image(64));
            itemLayer.gravity = 0;
            itemLayer.setVelocity(new Vec2(1, 0));
            itemLayer.jitter = new Vec2(0, 0);
            itemLayer.setMode((byte) 0, (byte) 10);
            effectLayer = new ParticleEmitter(Assets.image(65));
            effectLayer.gravity = 0;
            effectLayer.setVelocity(new Vec2(1, 0));
            effectLayer.jitter = new Vec2(0, 0);
            effectLayer.setMode((byte) 0, (byte) 8);
            bulletLayer = new ParticleEmitter(Assets.image(68), Assets.image(87));
            bulletLayer.gravity = 16384;
            bulletLayer.jitter = new Vec2(0L, 0L);
            bulletLayer.setMode((byte) 1, (byte) 20);
            tileLayer = new ParticleEmitter(Assets.image(68), Assets.image(87));
            tileLayer.gravity = 16384;
            tileLayer.jitter = new Vec2(0L, 0L);
            tileLayer.setMode((byte) 1, (byte) 20);
            particleLayer = new ParticleEmitter(Assets.image(68), Assets.image(69));
            particleLayer.gravity = 16384;
            particleLayer.jitter = new Vec2(0L, 0L);
            particleLayer.setMode((byte) 1, (byte) 30);
            labelLayer = new ParticleEmitter(Assets.image(68), Assets.image(70));
            labelLayer.gravity = 16384;
            labelLayer.jitter = new Vec2(0L, 0L);
            labelLayer.setMode((byte) 1, (byte) 30);
            cursorLayer = new ParticleEmitter(Assets.image(68), Assets.image(71));
            cursorLayer.gravity = 16384;
            cursorLayer.jitter = new Vec2(0L, 0L);
            cursorLayer.setMode((byte) 1, (byte) 30);
            replaying = false;
            // Map data per type. The tutorial and type 5 use three-byte arrays. Type 2 passes
            // null. Types 0 and 3 take one of nine fixed arrays by currentLevel. Type 4 builds
            // placeIndex and survivalLimit followed by that many random values taken modulo 26.
            if (raceType == 6) {
                tutorialStep = 0;
                byte[] lv = new byte[3];
                lv[1]=1;
                lv[2] = 0x1E;
                map = new TileMap(lv);
            } else if (raceType == 2) {
                map = new TileMap(null);
            } else if ((raceType == 0) || (raceType == 3)) {
                byte[][] chunks = new byte[9][];

                chunks[0] = new byte[]{0, 3, 0, 1, 2};
                chunks[1] = new byte[]{0, 3, 3, 4, 5};
                chunks[2] = new byte[]{0, 3, 6, 7, 8};
                chunks[3] = new byte[]{0, 3, 9, 10, 11};
                chunks[4] = new byte[]{0, 3, 12, 13, 14};
                chunks[5] = new byte[]{0, 3, 15, 16, 17};
                chunks[6] = new byte[]{0, 3, 18, 19, 20};
                chunks[7] = new byte[]{0, 3, 21, 22, 23};
                chunks[8] = new byte[]{0, 3, 24, 25, 26};

                map = new TileMap(chunks[currentLevel]);

                // Remembered so the level list reopens on this level.
                unlockedLevel = currentLevel;
            } else if (raceType == 4) {
                Random rnd = new Random();
                byte[] chunks = new byte[2 + survivalLimit];
                chunks[0] =(byte) placeIndex;
                chunks[1] = (byte) survivalLimit;
                for (int i = 0; i < survivalLimit; i++) {
                    chunks[2 + i] = (byte) (abs(rnd.nextInt()) % 26);
                }
                map = new TileMap(chunks);
            } else if (raceType == 5) {
                byte []chunks = new byte[3];
                chunks[0] = 0;
                chunks[1] = 1;
                chunks[2] = (byte) (27 + currentLevel);
                map = new TileMap(chunks);
                map.setTileSheet(Assets.image(74 + placeIndex));
                // Start and end markers of the run, as x from indexOfType and the screen y there;
                // screenYAt takes the x in 16.16.
                startLeft = map.indexOfType(2);
                startTop = map.screenYAt(startLeft << 16);
                endLeft = map.indexOfType(3);
                endTop = map.screenYAt(endLeft << 16);
                distance = 0;
                replaying = true;
                replayPhase = 0;
            }
            bottomBarY = screenHeight - bottomBarHeight - Assets.image(93).getHeight();
            cellSize = Assets.image(88).getHeight();
            map.setTileSheet(Assets.image(74 + placeIndex));
            map.setViewport(screenWidth, bottomBarY);

            map.attach(meter);
            initLayout();
            // Timing restarts here so the loading time does not count as one long first step.
            lastTime = System.currentTimeMillis();
            deltaTime = 0;


            resetProgress();
            System.gc();
            indentFirstItem = false;
            initialized = false;
            // Music stops for the race.
            MidiPlayer.pause();
            MidiPlayer.releaseCurrent();
            setScreen(1000);
        }
        // Runs on every loading tick, including the one that opens the race.
        blackoutActive = false;
        blackoutTime = 0;
        setTip(null, true);
        progressValue++;
    }

    /**
     * Ends the current car's turn in types 3 and 4. It stores the car's time, moves to the next
     * car not out, restores that car's time and image, and restarts the countdown. Returns false
     * when the move wrapped to the same or an earlier slot. Example: 3 cars, active 1, car 2 out:
     * car 2 is skipped to 3, which wraps to 0, so false is returned.
     */
    public final boolean nextSlot() {
        boolean result = true;
        speedPending = false;
        countdownActive = true;
        countdownTicks = 3;
        raceTimerBase = now;
        slotTimes[activeSlot] = gameTime;
        int old = activeSlot;
        activeSlot = ++activeSlot % slotCount;
        // Two skip passes with a wrap between them let the search run from the end of the slots
        // back to the start.
        for (int i = activeSlot; (i < slotCount) && (carLives[i] == -1); i++) {
            activeSlot++;
        }
        activeSlot %= slotCount;
        for (int i = activeSlot; (i < slotCount) && (carLives[i] == -1); i++) {
            activeSlot++;
        }
        activeSlot %= slotCount;
        if (activeSlot <= old) {
            result = false;
        }
        gameTime = slotTimes[activeSlot];
        meter.loadImage(activeSlot);
        return result;
    }

    /**
     * True when a car after activeSlot can still play, so this turn is not the last of the round.
     * Example: with 3 cars and activeSlot 2, next is 0, and 0 is not above 2, giving false.
     */
    public final boolean hasNextSlot() {
        boolean result = true;
        int next = (activeSlot + 1) % slotCount;
        for (int i = next; (i < slotCount) && (carLives[next] == -1); i++) {
            next++;
        }
        if ((next % slotCount) <= activeSlot) {
            result = false;
        }
        return result;
    }

    public final int findMinSlot() {
        // Only slots up to activeSlot are compared. Callers use this once hasNextSlot is false, so
        // no car still in follows activeSlot and the range covers all of them. activeSlot itself
        // may have just gone out in the last section; then the first car still in replaces it.
        // Otherwise a strictly lower time is needed to replace the current pick.
        int index = activeSlot;
        long min = slotTimes[index];
        for (int i = 0; i < activeSlot; i++) {
            if ((carLives[i] != -1) && ((slotTimes[i] < min) || (carLives[index] == -1))) {
                index = i;
                min = slotTimes[i];
            }
        }
        return index;
    }

    /**
     * Counts the cars still in and insertion-sorts their indexes by time, lowest first. Equal
     * times keep slot order.
     */
    public final void sortSlots() {

        finishedCount = 0;
        for (int i = 0; i < slotCount; i++) {
            if (carLives[i] != -1) {
                finishedCount++;
            }
        }
        sortedSlots = new int[finishedCount];
        int index = 0;
        for (int i = 0; i < slotCount; i++) {
            if (carLives[i] != -1) {
                sortedSlots[index] = i;
                index++;
            }
        }
        for (int i = 1; i < finishedCount; i++) {
            int key = sortedSlots[i],
                    j = i - 1;
            while ((j >= 0) && (slotTimes[key] < slotTimes[sortedSlots[j]])) {
                sortedSlots[j + 1] = sortedSlots[j];
                j--;
            }
            sortedSlots[j + 1] = key;
        }
    }

    /**
     * Stores a pending wheelie measurement: its type and the integer part of the 16.16 x. Ignored
     * during a blackout.
     */
    public final void startWheelie(int type, long x) {
        if (!blackoutActive) {
            speedPending = true;
            speedType = type;
            speedValue = (int) (x >> 16);
        }
    }

    /**
     * Ends a car's turn in types 3 and 4. When no car follows in this round, the race is over: the
     * last time is stored and selectedIndex becomes the fastest car, 1-based. Type 3 goes to name
     * entry when that time qualifies for the level table, otherwise to the results; type 4 goes to
     * the results.
     */
    private void endTurn() {
        if (raceType == 3) {
            if (!hasNextSlot()) {
                slotTimes[activeSlot] = gameTime;
                lastResult = 2;
                selectedIndex = findMinSlot() + 1;
                if (findScoreSlot(slotTimes[findMinSlot()], currentLevel) != -1) {
                    sortSlots();
                    sortedIndex = 0;
                    setScreen(1200);
                } else {
                    setScreen(1100);
                }
            } else {
                map.onDeath();
            }
        } else if (raceType == 4) {

            if (!hasNextSlot()) {
                slotTimes[activeSlot] = gameTime;
                selectedIndex = findMinSlot() + 1;
                lastResult = 2;
                setScreen(1100);
            } else {
                map.onDeath();
            }
        }
    }

    /**
     * One race tick on screen 1000. In order it handles holds and timers, the countdown and
     * tutorial, physics and checks while the map is not in transition, lives after a transition,
     * particle updates, the end-of-map check, the type 5 measures and the fly-over. Frozen,
     * crashing and a waiting tutorial return early and hold the race still.
     */
    private void updateRace() {
        if (frozen) {
            setMessage(null, null);
            // Subtracting deltaTime undoes what run added this tick, so the clock holds.
            gameTime -= deltaTime;
            if (actionPressed) {
                frozen = false;
                // A zero base makes the countdown block play its start track and restart its
                // timing.
                raceTimerBase = 0;
                setTip(null, true);
            }
            return;
        }
        // Tips stay up for 2000 ms of race time, after which a queued tip replaces the current
        // one.
        if ((tipText != null) && (gameTime > messageTime + 2000L)) {
            if (pendingTip != null) {
                tipSticky = false;
                setTip(pendingTip, false);
                pendingTip = null;
            } else {
                tipText = null;
                tipSticky = false;
            }
        }
        if (crashing) {
            meter.simulate(map, timeStep);
            gameTime -= deltaTime;
            if (now > crashStart + 2000L) {
                map.onDeath();
                blackoutTime = 0;
                setMessage(null, labels[73]);
                crashing = false;
            }
            return;
        }
        // During a blackout the tip blinks every 400 ms of real time.
        if (blackoutActive && (now - blackoutTime > 400L)) {
            blackoutTime = now;
            blinkOn = !blinkOn;
            if (blinkOn) {
                setTip(labels[135], true);
            } else {
                setTip(null, false);
            }
        }
        // A boost that is held but unused makes the hint blink every 400 ms of race time.
        if (lockedButtons[0] && !meter.boost && (gameTime - blackoutTime > 400L)) {
            blackoutTime = gameTime;
            blinkOn = !blinkOn;
            setMessage(blinkOn ? labels[120] : null, labels[73]);
        }
        // A boost runs for 10000 ms of race time. If another was collected meanwhile,
        // pendingRelease keeps lockedButtons[0] set so it can still be used; otherwise the boost
        // is spent.
        if (lockedButtons[0] && meter.boost && (gameTime - lastCheckTime > 10000L)) {
            if (!pendingRelease) {
                lockedButtons[0] = false;
            }
            pendingRelease = false;
            meter.setBoost(false);
            needsStatusRedraw = true;
        }
        // Power-ups after index 0 end 28000 ms after they were taken. From 25000 ms until then the
        // status bar is redrawn every tick.
        for (int i = 0; i < 6; i++) {
            if (i != 0) {
                if (lockedButtons[i] && (gameTime - buttonTimes[i] > 28000L)) {
                    lockedButtons[i] = false;
                    needsStatusRedraw = true;
                    meter.setPowerUp(i, false);
                } else if (lockedButtons[i] && (gameTime - buttonTimes[i] > 25000L)) {
                    needsStatusRedraw = true;
                }
            }
        }
        // The clock holds while countdownTicks is above 0, and each 1000 ms of real time takes one
        // off. Example: starting at 3, the count reads 2, 1 and 0 after about 1, 2 and 3 seconds.
        // At 0 driving and the clock start, and after about 4 seconds it reaches -1 and the
        // countdown ends.
        if (countdownActive) {
            if (raceTimerBase == 0) {
                MidiPlayer.play(MidiPlayer.startTrack, 1);
                raceTimerBase = now;
                setMessage(null, null);
            }
            meter.updateSteer(gameTime, 0);
            if ((countdownTicks > 0) && (gameTime > 0)) {
                gameTime -= deltaTime;
            }
            if (now - raceTimerBase > 1000L) {
                countdownTicks--;

                // Adding 1000 instead of setting now keeps the ticks on a 1 s grid when a tick
                // runs late.
                raceTimerBase += 1000L;

                if (countdownTicks < 0) {
                    countdownActive = false;
                    raceTimerBase = 0;
                    setTip(null, true);
                    setMessage(null, labels[73]);
                }
            }
        }
        // finishing ends once the car is back on the ground.
        if (finishing && !meter.airborne) {
            finishing = false;
        }

        // Each step waits for the rider to pass a set distance (43, 72, 100 or 154 times
        // unit), shows a prompt, and stops the clock until the asked-for input arrives.
        // A map transition jumps straight to step 6. Step 8 ends the tutorial and returns to the
        // intro.
        if (raceType == 6) {
            if ((map.transition) && (tutorialStep < 6)) {
                tutorialStep = 6;
            }
            switch (tutorialStep) {
                case 0:
                    if (!countdownActive) {
                        if ((!tutorialWaiting)) {
                            setHeaderFooter(0x97 + gameMode, 0xA1 + gameMode);
                            tutorialWaiting = true;
                            cheatMode = true;
                        }
                        // In mode 0 the first step ends on fire; in the other modes it ends on
                        // gasHeld.
                        if (tutorialWaiting && gasHeld && (gameMode != 0) || (gameMode == 0) && actionPressed) {
                            tutorialWaiting = false;
                            tutorialStep++;
                        }
                    }
                    break;
                case 1:
                    if ((!tutorialWaiting) && (meter.position.intX() > 43 * unit)) {
                        setHeaderFooter(0x9A, 0xA4 + gameMode);
                        tutorialWaiting = true;
                    }
                    if ((tutorialWaiting) && (brakeHeld)) {
                        tutorialWaiting = false;
                        tutorialStep++;
                    }
                    break;
                case 2:
                    if ((!tutorialWaiting) && (meter.position.intX() > 72 * unit)) {
                        setHeaderFooter(0x9B, 0xA7);
                        tutorialWaiting = true;
                    }
                    if ((tutorialWaiting) && ((backPressed) || (selectPressed))) {
                        tutorialWaiting = false;
                        tutorialStep++;
                    }
                    break;
                case 3:
                    if ((!tutorialWaiting) && (meter.position.intX() > 100 * unit)) {
                        setHeaderFooter(0x9C, 0xA9);
                        tutorialWaiting = true;
                    }
                    if ((tutorialWaiting) && (menuPressed)) {
                        tutorialWaiting = false;
                        tutorialStep++;
                    }
                    break;
                case 4:
                    // Step 4 also waits for a collected boost, then for the confirm key that uses
                    // it.
                    if ((!tutorialWaiting) && (meter.position.intX() > 100 * unit) && (lockedButtons[0])) {
                        setHeaderFooter(0x9D, 0xA8);
                        tutorialWaiting = true;
                    }
                    if ((tutorialWaiting) && (confirmPressed)) {
                        tutorialWaiting = false;
                        tutorialStep++;
                    }
                    break;
                case 5:
                    if ((!tutorialWaiting) && (meter.position.intX() > 154 * unit)) {
                        setHeaderFooter(0x9E, 0xA9);
                        tutorialWaiting = true;
                    }
                    if ((tutorialWaiting) && (menuPressed)) {
                        tutorialWaiting = false;
                        tutorialStep++;
                        // From here on, crashes count again.
                        cheatMode = false;
                    }
                    break;
                case 6:
                    if ((!tutorialWaiting) && (map.transition)) {
                        setHeaderFooter(0x9F, 0xA9);
                        tutorialWaiting = true;
                    }
                    if ((tutorialWaiting) && (menuPressed)) {
                        tutorialWaiting = false;
                        tutorialStep++;
                    }
                    break;
                case 7:
                    // Step 7 waits for the transition to end with the front wheel on the ground.
                    if ((!tutorialWaiting) && (!map.transition) && (!meter.frontWheel.airborne)) {
                        setHeaderFooter(0xA0, 0xA9);
                        tutorialWaiting = true;
                    }
                    if ((tutorialWaiting) && (menuPressed)) {
                        tutorialWaiting = false;
                        tutorialStep++;
                    }
                    break;
            }
            if (tutorialStep == 8) {
                cheatMode = false;
                setScreen(400);
            }
            // While a prompt waits, the clock holds and the rest of the tick, physics included, is
            // skipped.
            if (tutorialWaiting) {
                gameTime -= deltaTime;
                return;
            }
        }

        if (!map.transition) {
            // Any result other than Long.MAX_VALUE is handled further down as depth.
            long depth = meter.simulate(map, timeStep);
            // Moving backwards on the ground while meter.distance is below 23170 crashes.
            if ((meter.getSpeed() < 0) && (!meter.airborne) && (meter.distance < 23170L)) {
                startCrash(gameTime);
            }
            if (speedPending) {
                // Jump length is the rear wheel x minus the recorded start, wrapped by mapWidthPx
                // when the wheel has passed the map's end. It is counted in half paddings: 80 px
                // with unit 8 gives size 20. That is shown as a tip while between 4 and
                // 199, and worth 200 points once both wheels are down.
                int stability = meter.rearWheel.position.intX() - speedValue;
                // Wrap example: mapWidthPx 2000, start 1950 and the wheel at 30 give 2000 - 1950 +
                // 30 = 80.
                if (stability < 0) {
                    stability = TileMap.mapWidthPx - speedValue + meter.rearWheel.position.intX();
                }
                int size = stability / (unit / 2);
                if ((size > 3) && (size < 200)) {
                    if (speedType == 0) {
                        setTip(new StringBuffer().append(labels[137]).append(size).append(labels[130]).toString(), false);
                    } else {
                        setTip(new StringBuffer().append(labels[138]).append(size).append(labels[130]).toString(), false);
                    }
                }
                // Sizes of 3 or less end the measure with no tip and no points.
                if ((meter.frontWheel.slack == 0) && (meter.rearWheel.slack == 0) && (size < 200)) {
                    speedPending = false;
                    if (size > 3) {
                        score += size * 10;
                        if (speedType == 0) {
                            setTip(new StringBuffer().append(labels[137]).append(size).append(labels[130]).toString(), false);
                        } else {
                            setTip(new StringBuffer().append(labels[138]).append(size).append(labels[130]).toString(), false);
                        }
                    }
                }
            }
            // A depth other than Long.MAX_VALUE is handled here. Above 46340, or with skipPhase,
            // startCrash is called; otherwise a burst is emitted at the front wheel.
            if (depth != Long.MAX_VALUE) {
                if ((depth > 46340L) || (skipPhase)) {
                    startCrash(gameTime);
                } else {
                    // Type 2 adds five points per meter.phase on each such landing.
                    if ((raceType == 2) && (meter.phase > 0)) {
                        score += meter.phase * 5;
                        setTip(new StringBuffer().append(labels[136]).append(meter.phase).append(labels[130]).toString(), false);
                    }
                    // intensity falls as depth grows. Depth 32768 gives 10 - 8 = 2 and a mode
                    // value of 21; depth 0 gives 10 and a mode value of 5.
                    int intensity = 10 - (int) ((absValue(depth) * 16L) >> 16);
                    playerLayer.setMode((byte) 1, (byte) (25 - (2 * intensity)));
                    playerLayer.setOrigin(meter.frontWheel.position);
                    // Thirty particles burst from the front wheel.
                    int fx = 30;
                    while (fx-- > 0) {
                        playerLayer.emit();
                    }
                }
            }
            // Either wheel on a ground type other than 0 or 4 crashes.
            if (((meter.frontWheel.groundType != 0) && (meter.frontWheel.groundType != 4)) || ((meter.rearWheel.groundType != 0) && (meter.rearWheel.groundType != 4))) {
                startCrash(gameTime);
            }
            // For ground type 4 just ahead of the vehicle, the integer height there divided by
            // unit, less 2, goes to map.checkGround; a true result crashes.
            if (map.groundTypeAt(meter.position.intX() + meter.width) == 4) {
                int y = (int) map.heightAtFixed(meter.position.fixedX + (meter.width << 16)),
                        col = y >> 16;
                if (map.checkGround(col / unit - 2)) {
                    startCrash(gameTime);
                }
            }
            if (!screen.countdownActive && meter.getSpeed() > 32768) {
                backgroundLayer.emit();
            }
        } else if (map.animFrame < paddingLeft) {
            if (map.transition) {
                bulletLayer.setOrigin(meter.frontWheel.position);
                tileLayer.setOrigin(meter.rearWheel.position);
                particleLayer.setOrigin(meter.frontWheel.position);
                labelLayer.setOrigin(meter.frontSpring.anchor);
                cursorLayer.setOrigin(meter.rearSpring.anchor);
                bulletLayer.emit();
                tileLayer.emit();
                particleLayer.emit();
                labelLayer.emit();
                cursorLayer.emit();
            }
            map.updateTick(gameTime);
        } else if ((map.animFrame == paddingLeft) && (gameTime > map.tickDeadline + 1500L)) {
            // No lives left. Types 0 and 2 end the race with lastResult 0, with a table check for
            // type 2. Type 5 is scored. Types 3 and 4 mark the car out with -1.
            if (carLives[activeSlot] <= 0) {
                if ((raceType != 0) && (raceType != 2)) {
                    if (raceType == 5) {
                        int span = endLeft - startLeft;
                        // Within two paddings of the full span counts as 100, off by more than a
                        // quarter of the span as 0, and otherwise proportional. Distance is
                        // divided by only in the middle case, where it is at least three quarters
                        // of the span. Example: span 400, distance 380, unit 8 is off by
                        // 20; (20 << 16) / 380 = 3449, and * 100 >> 16 = 5, giving 95.
                        if (abs(span - distance) < unit * 2) {
                            accuracy = 100;
                        } else if (abs(span - distance) > span / 4) {
                            accuracy = 0;
                        } else {
                            accuracy = 100 - ((abs(span - distance) << 16) / distance * 100 >> 16);
                        }
                        distance /= unit / 2;
                        height /= unit / 2;
                        // Continuing the example, a height of 40 gives 10. The score is 95 * 10 +
                        // 10 * 100 = 1950. With accuracy 95, (95 << 16) / 100 = 62259, and 1950 *
                        // 62259 >> 16 = 1852.
                        score = (distance * 10 + height * 100);
                        score = (score * ((accuracy << 16) / 100) >> 16);
                        if (findScoreSlot(score, Constants.charSpacing + placeIndex) != -1) {
                            setScreen(1200);
                            return;
                        }
                        setScreen(1100);
                        return;
                    }
                    carLives[activeSlot]--;
                    // all stays 1 only while every car checked is out. In that case the race ends
                    // with lastResult 0.
                    int all = (carLives[0] == -1) ? 1 : 0;
                    for (int i = 1; (i < slotCount) && (all != 0); i++) {
                        all = (carLives[i] == -1) ? 1 : 0;
                    }
                    if (all != 0) {
                        lastResult = 0;
                        setScreen(1100);
                        return;
                    }
                    // Before the last section, map.onDeath runs and the race goes on;
                    // map.swapBuffers runs first when no car follows and the current section
                    // equals map.retryCount. On the last section, endTurn decides.
                    if (map.currentSection != map.sectionCount - 1) {
                        if ((!hasNextSlot()) && (map.currentSection == map.retryCount)) {
                            map.swapBuffers();
                        }
                        map.onDeath();
                        return;
                    }
                    endTurn();
                    return;
                }
                lastResult = 0;
                resultTime = gameTime;
                if (raceType == 2) {
                    int start = Constants.charSpacing + 1;
                    if (findScoreSlot(score, start + paddingTop - 1) != -1) {
                        setScreen(1200);
                        return;
                    }
                    setScreen(1100);
                    return;
                }
                setScreen(1100);
                return;
            }
            // A life remains: it is taken, power-ups are lost, and the car restarts through
            // map.restart with input held off until it lands.
            carLives[activeSlot]--;
            for (int i = 0; i < lockedButtons.length; i++) {
                lockedButtons[i] = false;
            }
            pendingRelease = false;
            finishing = true;
            map.restart();
        }
        // The dust layer follows the front spring anchor every tick.
        backgroundLayer.setOrigin(meter.frontSpring.anchor);
        backgroundLayer.update();
        playerLayer.update();
        overlayLayer.update();
        // When frontLayer.update returns true, all three HUD parts are redrawn.
        if (frontLayer.update()) {
            needsStatusRedraw = true;
            needsTopRedraw = true;
            needsHudRedraw = true;
        }
        // Boost exhaust: the layers start a quarter unit left and a sixth unit up from the front
        // spring anchor, 4 px apart vertically (262144 is 4 in 16.16). They move at 1.25 times the
        // rear wheel's x speed, with y speeds 0.5 apart. Example: unit 8 puts the origin 2 px
        // left.
        if (meter.boost) {
            long fx = meter.rearWheel.velocity.fixedX + (meter.rearWheel.velocity.fixedX / 4L),
                    x = meter.frontSpring.anchor.fixedX - 65536 * unit / 4,
                    offset = meter.frontSpring.anchor.fixedY - 65536 * unit / 6;
            enemyLayer.setVelocity(new Vec2(fx, meter.rearWheel.velocity.fixedY + 32768L));
            itemLayer.setVelocity(new Vec2(fx, meter.rearWheel.velocity.fixedY - 32768L));
            effectLayer.setVelocity(new Vec2(fx, meter.rearWheel.velocity.fixedY));
            effectLayer.setOrigin(new Vec2(x, offset));
            enemyLayer.setOrigin(new Vec2(x, offset - 262144L));
            itemLayer.setOrigin(new Vec2(x, offset + 262144L));
            effectLayer.update();
            enemyLayer.update();
            itemLayer.update();
        }
        bulletLayer.update();
        tileLayer.update();
        particleLayer.update();
        labelLayer.update();
        cursorLayer.update();
        // map.update returning false starts a blackout, with the clock stopped meanwhile. After 2
        // s of real time the race ends. Type 0 ends with lastResult 2 and a table check; other
        // types end through endTurn.
        if ((!replaying) && (!map.update(meter.frontWheel.position))) {
            if (!blackoutActive) {
                crashStart = now;
                blackoutActive = true;
                speedPending = false;
                setTip(null, false);
            } else {
                needsStatusRedraw = true;
                needsTopRedraw = true;
                if (gameTime < 5999999L) {
                    gameTime -= deltaTime;
                }
                if (now > crashStart + 2000L) {
                    blackoutActive = false;
                    if (raceType == 0) {
                        lastResult = 2;
                        resultTime = gameTime;
                        if (findScoreSlot(gameTime, currentLevel) != -1) {
                            setScreen(1200);
                        } else {
                            setScreen(1100);
                        }
                    } else {
                        endTurn();
                    }
                }
            }
        }
        // Type 5 measures the rear wheel past the start marker. distance keeps the latest x offset
        // and height keeps the largest wy - startTop.
        if (raceType == 5) {
            int wx = meter.rearWheel.position.intX(),
                    wy = meter.rearWheel.position.intY();
            if (wx > startLeft) {
                distance = wx - startLeft;
                if (wy - startTop > height) {
                    height = wy - startTop;
                }
            }
        }
        // Camera fly-over along the course before a type 5 run.
        if(replaying && (raceType==5)){


        if (replayCursor == null) {
            replayCursor = new Vec2(meter.frontWheel.position);
        }
        // Fly-over stages: 0 moves to the start marker at half a unit per tick; 1 holds for 2000
        // ms; 2 moves to the end marker; 3 holds again; 4 returns to the front wheel at unit - 1
        // px per tick and hands control back.
        switch (replayPhase) {
            case 0:
                if (replayCursor.intX() < startLeft) {
                    replayCursor.addInts(unit / 2, 0);
                    // The camera y is the average map height at the cursor and at one and two
                    // units behind it, which smooths out steps in the ground.
                    replayCursor.fixedY = ((map.heightAtFixed(replayCursor.fixedX)
                            + map.heightAtFixed(replayCursor.fixedX - (unit << 16))
                            + map.heightAtFixed(replayCursor.fixedX - (unit * 2 << 16))) / 3L);
                    map.update(replayCursor);
                } else {
                    replayPhase++;
                    replayPhaseTime = gameTime;
                    setTip(labels[111], false);
                }
                break;
            case 1:
                if (gameTime > replayPhaseTime + 2000L) {
                    replayPhase++;
                }
                break;
            case 2:
                if (replayCursor.intX() < endLeft) {
                    replayCursor.addInts(unit / 2, 0);
                    replayCursor.fixedY = ((map.heightAtFixed(replayCursor.fixedX)
                            + map.heightAtFixed(replayCursor.fixedX - (unit << 16))
                            + map.heightAtFixed(replayCursor.fixedX - (unit * 2 << 16))) / 3L);
                    map.update(replayCursor);
                } else {
                    replayPhase++;
                    replayPhaseTime = gameTime;
                setTip(labels[112], false);
                }
                break;
            case 3:
                if (gameTime > replayPhaseTime + 2000L) {
                    replayPhase++;
                }
                break;
            case 4:
                if (replayCursor.intX() > meter.frontWheel.position.intX()) {
                    replayCursor.addInts(-unit+1, 0);
                    // Moving left, the height samples are taken ahead of the cursor instead.
                    replayCursor.fixedY = ((map.heightAtFixed(replayCursor.fixedX)
                            + map.heightAtFixed(replayCursor.fixedX + (unit << 16))
                            + map.heightAtFixed(replayCursor.fixedX + (unit * 2 << 16))) / 3L);
                    map.update(replayCursor);
                } else {
                    replaying = false;
                    replayCursor = null;
                    replayPhase = 0;
                }
                break;
                }
            }
        }


    public final void startCrash(long x) {
        // Does nothing while cheatMode is set. This is how the checks in updateRace that call it
        // lose their effect during tutorial steps 0 to 4.
        if (!cheatMode) {
            MidiPlayer.play(MidiPlayer.crashTrack, 1);
            // All power-ups are lost.
            for (int i = 0; i < lockedButtons.length; i++) {
                lockedButtons[i] = false;
            }
            blackoutTime = 0;
            setMessage(null, labels[73]);
            skipPhase = false;
            map.startCrashAnimation(x);
            // Each of the five debris layers gets a random velocity in 16.16 with a negative y
            // part, plus half the vehicle speed in x. The bullet and cursor layers move in +x; the
            // tile, particle and label layers move in -x. Example: the bullet layer's x part,
            // before the speed is added, lies from 1 to just under 3.
            long a = 0, b = 0;
            long sx = meter.getSpeed() >> 1;
            Random random = new Random();
            a = absValue(random.nextLong()) % 131072L + 65536L;
            b = -(absValue(random.nextLong()) % 131072L + 131072L);
            bulletLayer.setVelocity(new Vec2(a + sx, b));
            a = absValue(random.nextLong()) % 131072L + 65536L;
            b = -(absValue(random.nextLong()) % 131072L + 131072L);
            tileLayer.setVelocity(new Vec2(-(a + sx), b));
            a = absValue(random.nextLong()) % 131072L + 196608L;
            b = absValue(random.nextLong()) % 131072L + 131072L;
            particleLayer.setVelocity(new Vec2(-(a + sx), -b));
            a = absValue(random.nextLong()) % 131072L + 196608L;
            b = absValue(random.nextLong()) % 131072L + 262144L;
            labelLayer.setVelocity(new Vec2(-(a + sx), -b));
            a = absValue(random.nextLong()) % 262144L + 196608L;
            b = absValue(random.nextLong()) % 131072L + 131072L;
            cursorLayer.setVelocity(new Vec2(a + sx, -b));
        }
    }

    /**
     * Sets the left and right soft key hints and asks for a HUD redraw.
     */
    private void setMessage(String left, String right) {
        needsHudRedraw = true;
        leftHint = left;
        rightHint = right;
    }

    private void handleNameKey(int keyCode, int action) {
        // Key 4 maps to LEFT but must type letters, so LEFT deletes only when it comes from
        // another key. deleteKey and rightSoftKey delete too.
        if (((action != LEFT) || (keyCode == '4')) && (keyCode != deleteKey)
                && (keyCode != rightSoftKey)) {
            switch (keyCode) {
                default:
                    // Any other key ends a multi-tap run.
                    lastCharKey = -1;
                    break;
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    // Multi-tap: repeated presses of the same key cycle its letters.
                    int key = keyCode - 48;
                    String chars = multiTapLetters[key];
                    long time = System.currentTimeMillis();
                    // Example: '2' pressed three times, each within 650 ms of the last, gives A,
                    // then B, then C in one place. A fourth press gives '2' and a fifth gives A
                    // again.
                    if ((key == lastCharKey) && (time - lastCharTime < keyRepeatMillis)) {
                        charRepeatIndex++;
                        if (charRepeatIndex >= chars.length()) {
                            charRepeatIndex = 0;
                        }
                        nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                    } else {
                        charRepeatIndex = 0;
                        lastCharKey = key;
                    }
                    if (nameBuffer.length() < nameMaxLength) {
                        // At the length limit a new letter is dropped, but a repeat still fits
                        // because the old letter was just removed.
                        nameBuffer.append(chars.charAt(charRepeatIndex % chars.length()));
                        // nameScroll grows until the text from that point fits 16 px inside the
                        // screen width.
                        while (stringWidth(nameBuffer.toString().substring(nameScroll)) > getWidth() - 16) {
                            nameScroll++;
                        }
                        lastCharTime = time;
                    }
                    break;
            }
        } else {
            if (nameBuffer.length() > 0) {
                nameBuffer.deleteCharAt(nameBuffer.length() - 1);
            }
            charRepeatIndex = 0;
            // After a delete, the scroll resets once the whole name fits 12 px inside the width.
            if (stringWidth(nameBuffer.toString()) < getWidth() - 12) {
                nameScroll = 0;
            }
            lastCharKey = -1;
        }
    }

    /**
     * Starts a fresh buffer, treating null as empty, and sets the length limit.
     */
    private void setNameBuffer(String text, int maxLength) {
        if (text == null) {
            text = "";
        }
        nameBuffer = new StringBuffer(text);
        this.nameMaxLength = maxLength;
    }

    /**
     * Formats milliseconds. With ms set the result is minutes:seconds:hundredths, with two-digit
     * seconds and "00:" below a minute; otherwise it is seconds:hundredths. Hundredths below 10
     * get a leading zero. Example: 83456 with ms gives "1:23:45", and 5070 without ms gives
     * "5:07".
     */
    public static final String formatTime(long time, boolean chrono, boolean ms) {
        StringBuffer output = new StringBuffer();
        if (ms) {
            if (time > 59999L) {
                output.append(time / 60000L);
                output.append(":");
                time %= 60000L;
            } else {
                output.append("00:");
            }
        }
        long seconds = time / 1000L;
        if ((seconds < 10L) && ms) {
            output.append("0");
        }
        output.append(seconds);
        long hundredths = (time % 1000L) / 10L;
        if (hundredths > 9L) {
            output.append(":");
        } else if (hundredths > -1L) {
            output.append(":0");
        }
        output.append(hundredths);
        return output.toString();
    }

    /**
     * Applies a pickup. It plays the sound, makes two particle bursts, one at map.hitX, map.hitY
     * and one at the power-up's cell in the status bar, then applies the effect. A negative button
     * does nothing.
     */
    public final void collectPowerUp(int button) {
        if (button > -1) {
            MidiPlayer.play(MidiPlayer.powerUpTrack, 1);
            if ((button != 0) && (button < buttonTimes.length)) {
                buttonTimes[button] = gameTime;
            }
            overlayLayer.setOriginXY(map.hitX, map.hitY);
            overlayLayer.setMode((byte) 1, (byte) 10);
            overlayLayer.jitter = new Vec2(0, 2);

            // Each of the ten particles leaves with 0.5 more x velocity, in 16.16, than the one
            // before.
            long a = 0x8000;
            Vec2 vel = new Vec2(-5, -5);
            overlayLayer.setVelocity(vel);

            int fx = 10;
            while (fx-- > 0) {
                vel.addFixed(a, 0L);
                overlayLayer.setVelocity(vel);
                overlayLayer.emit();
            }
            // Cells are counted from five cells left of the right edge. Example: screenWidth 176,
            // cellSize 16 and button 2 give 176 - 80 + 32 + 8 = 136.
            int x = screenWidth - (cellSize * 5) + (button * cellSize) + (cellSize / 2),
                    y = barY + cellSize / 2;
            frontLayer.setOriginXY(x, y);
            frontLayer.setMode((byte) 1, (byte) 8);
            frontLayer.jitter = new Vec2(0, 1);
            vel = new Vec2(-2, -2);
            frontLayer.setVelocity(vel);
            fx = 10;
            while (fx-- > 0) {
                vel.addFixed(a, 0L);
                frontLayer.setVelocity(vel);
                frontLayer.emit();
            }
            switch (button) {
                case 0:
                    // A second boost collected while one is held is kept through pendingRelease.
                    if (lockedButtons[0]) {
                        pendingRelease = true;
                    }
                    lockedButtons[0] = true;
                    setTip(labels[120], true);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    lockedButtons[button] = true;
                    meter.setPowerUp(button, true);
                    setTip(labels[120 + button], true);
                    break;
                case 5:
                    // Lives go up to 3. At 3, a different tip is shown instead.
                    if (carLives[activeSlot] < 3) {
                        carLives[activeSlot]++;
                        setTip(labels[125], true);
                    } else {
                        setTip(labels[129], true);
                    }
                    break;
                case 6:
                    setTip(labels[126], true);
                    score += 200;
                    break;
                case 7:
                    setTip(labels[127], true);
                    score += 500;
                    break;
                case 8:
                    setTip(labels[128], true);
                    score += 1000;
                    break;
            }
            // Lives are drawn in the top part; other effects are drawn in the status bar.
            if (button == 5) {
                needsTopRedraw = true;
            } else {
                needsStatusRedraw = true;
            }
        }
    }

    /**
     * Used for the random ranges in startCrash and for the depth in updateRace.
     */
    public static final long absValue(long value){
        return value>0?value:-value;
    }

}
