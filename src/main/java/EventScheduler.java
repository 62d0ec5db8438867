/*
 * Runs two static lists of effects. scheduled holds one int array per running animated effect.
 * delayed holds sequences that fire timed steps from GameDataLoader.effectGroups. updateDelayed
 * compares each sequence's frame counter with its step table; a matching step can schedule
 * effects, remove tagged ones, start a flash, set screen shake or end the sequence.
 * processScheduled counts down each effect's delay, draws its current motion frame through
 * ImageCache at a chosen depth, moves frames on by their per-frame durations, and restarts or
 * removes the effect by its repeat count.
 */
import java.util.Vector;

public final class EventScheduler {
    public static final byte SEQ_KIND_0 = 0;
    public static final byte SEQ_KIND_1 = 1;
    public static final byte SEQ_KIND_2 = 2;
    public static final byte SEQ_KIND_3 = 3;
    public static final byte SEQ_KIND_4 = 4;
    public static final byte SEQ_KIND_5 = 5;
    public static final byte SEQ_KIND_6 = 6;
    public static final byte SEQ_KIND_7 = 7;
    public static final byte SEQ_KIND_8 = 8;
    public static final byte SEQ_KIND_9 = 9;
    public static final byte SEQ_KIND_10 = 10;
    public static final byte SEQ_KIND_11 = 11;
    public static final byte STEP_KIND_0 = 0;
    public static final byte STEP_KIND_1 = 1;
    public static final byte STEP_KIND_2 = 2;
    public static final byte STEP_KIND_3 = 3;
    public static final byte STEP_KIND_4 = 4;
    public static final byte STEP_KIND_5 = 5;
    public static final byte STEP_KIND_6 = 6;
    public static final byte STEP_KIND_7 = 7;
    public static final byte STEP_KIND_8 = 8;
    public static final byte STEP_KIND_9 = 9;
    // entries: {x, y, frame, effectId, facing, depth, frameTimer, repeats, tag, delay, minFrames, variant}
    public static Vector scheduled = new Vector();
    /**
     * Entries: {x, y, frame counter, sequenceId, facing, depth}; updateDelayed raises the counter
     * by one on each call and compares it with each step's frame.
     */
    public static Vector delayed = new Vector();
    /**
     * When set, processScheduled draws effects at depth 1998 instead of the entry's own depth, and
     * effect 29 at 1997; effects 9 and 17 keep their fixed depths either way.
     */
    public static boolean fastMode = false;
    public static int frameCounter = 0;
    private static final byte PHASE_0 = 0;
    private static final byte PHASE_1 = 1;
    private static final byte PHASE_2 = 2;
    private static final byte PHASE_3 = 3;
    private static final byte PHASE_4 = 4;
    private static final byte PHASE_5 = 5;
    private static final byte PHASE_6 = 6;
    private static final byte PHASE_7 = 7;
    public static final byte MODE_A = 0;
    public static final byte MODE_B = 1;
    public static final byte MODE_C = 2;

    // Restarts the entry, or removes it once its repeat count runs out (-1 repeats forever).
    private static int restartOrRemove(int[] entry, int index) {
        if(entry[7] == -1) {
            entry[2] = 0;
        } else if(--entry[7] == 0) {
            scheduled.removeElementAt(index);
            --index;
        } else {
            entry[2] = 0;
        }

        return index;
    }

    public static void processScheduled() {
        // Every removal inside this loop is paired with --index so that the next entry is not
        // skipped.
        for(int index = 0; index < scheduled.size(); ++index) {
            int[] entry = (int[])scheduled.elementAt(index);
            // A positive delay holds the effect back without drawing; delay 2 skips two calls and
            // the effect draws on the third.
            if(entry[9] > 0) {
                --entry[9];
            } else {
                short effectId = (short)entry[3];
                // The variant selects one motion table of the effect; each row is one frame, read
                // through getMotionValue fields 0 to 5.
                byte[][] motion = GameDataLoader.effectMotions[effectId][entry[11]];
                // Past the end of the table nothing is drawn, and the frame index keeps counting
                // up to minFrames; with 4 frames and minFrames 7, frames 4, 5 and 6 are blank and
                // the entry restarts when the index reaches 7.
                if(entry[2] >= motion.length) {
                    if(++entry[2] >= entry[10]) {
                        index = restartOrRemove(entry, index);
                    }
                } else if(ImageCache.getImage(3, effectId) == null) {
                    scheduled.removeElementAt(index);
                    --index;
                } else {
                    int depth = fastMode?1998:entry[5];
                    // Some effect ids override the depth whatever fastMode says; effect 17 also
                    // queues a rect over the whole view at the same depth, and effect 29 sets
                    // GameData.dimPriority.
                    switch(effectId) {
                        case 9:
                            depth = 1000;
                            break;
                        case 17:
                            depth = 3000;
                            ImageCache.addRect(TileMapView.scrollX, TileMapView.scrollY, TileMapView.viewWidth, TileMapView.viewHeight, true, (byte)0, 0, depth);
                            break;
                        case 29:
                            depth = fastMode?1997:999;
                            GameData.dimPriority = 1996;
                    }

                    int clipIndex = ImageCache.getMotionValue(motion[entry[2]], 0);
                    int flipValue = ImageCache.getMotionValue(motion[entry[2]], 1);
                    // Facing 1 mirrors the frame by toggling its flip bit, so a frame that is
                    // already flipped is drawn unflipped.
                    byte flip = (byte)(entry[4] == 1?flipValue ^ 1:flipValue);
                    // Fields 3 and 4 are x offsets for facing 0 and facing 1 and field 5 is the y
                    // offset; all three are negated before being added to the position.
                    int offsetX = ImageCache.getMotionValue(motion[entry[2]], 3) * -1;
                    int offsetXFlipped = ImageCache.getMotionValue(motion[entry[2]], 4) * -1;
                    int offsetY = ImageCache.getMotionValue(motion[entry[2]], 5) * -1;
                    // Effect 3 draws nothing and starts a GameData flash instead, but its frames
                    // still advance below.
                    if(effectId == 3) {
                        GameData.startFlash(5, 7);
                    } else if(GameDataLoader.effectRegions[effectId] == null) {
                        ImageCache.addImage(3, effectId, entry[0] + (entry[4] == 0?offsetX:offsetXFlipped), entry[1] + offsetY, (byte)2, flip, depth);
                    } else if(GameDataLoader.effectFrames[effectId] == null) {
                        ImageCache.addImageFromBytes(3, effectId, entry[0] + (entry[4] == 0?offsetX:offsetXFlipped), entry[1] + offsetY, GameDataLoader.effectRegions[effectId][clipIndex], (byte)2, flip, depth);
                    } else {
                        ImageCache.addPieceEffect(3, effectId, GameDataLoader.effectFrames[effectId], GameDataLoader.effectRegions[effectId], entry[0] + (entry[4] == 0?offsetX:offsetXFlipped), entry[1] + offsetY, clipIndex, flip != 0, (byte)2, depth);
                    }

                    // The timer is loaded from field 2 when a frame starts, so a frame with
                    // duration 3 is drawn on three calls before the index moves on; a duration of
                    // 0 or 1 lasts one call.
                    if(entry[6] <= 0) {
                        entry[6] = ImageCache.getMotionValue(motion[entry[2]], 2);
                    }

                    // The cycle ends at the larger of minFrames and the table length; a minFrames
                    // beyond the table leads into the blank-frame branch above.
                    if(--entry[6] <= 0 && ++entry[2] >= Math.max(entry[10], motion.length)) {
                        index = restartOrRemove(entry, index);
                    }
                }
            }
        }

    }

    /**
     * Plays once with tag -1, no delay and no minimum frame count, so removeByTag(-1) also removes
     * these entries.
     */
    public static void schedule(int x, int y, int effectId, int facing, int depth) {
        scheduleFull(x, y, effectId, facing, depth, 1, -1, 0, 0);
    }

    /**
     * Some ids are aliases: 42 and 41 become 23 and 25 with variant 1, and 35 to 38 become 34 with
     * variants 1 to 4. The image index is loaded for the resolved id.
     */
    public static void scheduleFull(int x, int y, int effectId, int facing, int depth, int repeats, int tag, int delay, int minFrames) {
        int variant = 0;
        if(effectId == 42) {
            variant = 1;
            effectId = 23;
        }

        if(effectId == 41) {
            variant = 1;
            effectId = 25;
        }

        if(effectId > 34 && effectId < 39) {
            variant = effectId - 34;
            effectId = 34;
        }

        ImageCache.loadImageIndex(3, effectId);
        scheduled.addElement(new int[]{x, y, 0, effectId, facing, depth, 0, repeats, tag, delay, minFrames, variant});
    }

    public static void scheduleAt(int x, int y, int effectId, int facing, int depth, int variant) {
        scheduleEntry(x, y, effectId, facing, depth, 1, -1, 0, 0, variant);
    }

    /**
     * Unlike scheduleFull, this takes the variant directly and does not remap ids.
     */
    public static void scheduleEntry(int x, int y, int effectId, int facing, int depth, int repeats, int tag, int delay, int minFrames, int variant) {
        ImageCache.loadImageIndex(3, effectId);
        scheduled.addElement(new int[]{x, y, 0, effectId, facing, depth, 0, repeats, tag, delay, minFrames, variant});
    }

    public static void removeByTag(int tag) {
        // Iterates backwards so that each removal shifts only entries already checked.
        for(int index = scheduled.size() - 1; index >= 0; --index) {
            if(((int[])scheduled.elementAt(index))[8] == tag) {
                scheduled.removeElementAt(index);
            }
        }

    }

    /**
     * The counter starts at 0, so steps at frame 0 fire on the next updateDelayed call.
     */
    public static void queueDelayed(int x, int y, int sequenceId, int facing, int depth) {
        delayed.addElement(new int[]{x, y, 0, sequenceId, facing, depth});
    }

    public static void updateDelayed() {
        for(int index = 0; index < delayed.size(); ++index) {
            int[] entry = (int[])delayed.elementAt(index);
            short[][] steps = GameDataLoader.effectGroups[entry[3]];
            // Facing 1 negates each step's x offset and toggles its facing flag: an offset of 10
            // with facing 0 becomes -10 with facing 1.
            int mirrored = entry[4] == 1?1:0;
            int depth = entry[5];

            // Steps are matched by equality, so every step whose frame equals the counter fires in
            // table order; a frame the counter has passed never fires again.
            for(int stepIndex = 0; stepIndex < steps.length; ++stepIndex) {
                short action = steps[stepIndex][0];
                short stepFrame = steps[stepIndex][1];
                if(entry[2] == stepFrame) {
                    switch(action) {
                        case 0:
                            short effectId = steps[stepIndex][2];
                            schedule(entry[0] + steps[stepIndex][3] * (mirrored != 0?-1:1), entry[1] + steps[stepIndex][4], effectId, ((steps[stepIndex][5] == 1?1:0) ^ mirrored) != 0?1:0, depth + steps[stepIndex][6]);
                            break;
                        case 1:
                            short fullEffectId = steps[stepIndex][2];
                            // This action also passes repeats, tag, delay and minFrames from step
                            // columns 7 to 10.
                            scheduleFull(entry[0] + steps[stepIndex][3] * (mirrored != 0?-1:1), entry[1] + steps[stepIndex][4], fullEffectId, ((steps[stepIndex][5] == 1?1:0) ^ mirrored) != 0?1:0, depth + steps[stepIndex][6], steps[stepIndex][7], steps[stepIndex][8], steps[stepIndex][9], steps[stepIndex][10]);
                            break;
                        case 2:
                        case 4:
                        default:
                            break;
                        case 3:
                            removeByTag(steps[stepIndex][2]);
                            break;
                        case 5:
                            GameData.startFlash(steps[stepIndex][3], steps[stepIndex][2]);
                            break;
                        case 6:
                            GameData.shakeTimer = steps[stepIndex][2];
                            GameData.shakeAmount = steps[stepIndex][3];
                            break;
                        case 7:
                            // The sequence leaves the list, but the remaining steps of this frame
                            // still run, and the counter below is still raised on the removed
                            // array.
                            delayed.removeElementAt(index);
                            --index;
                            break;
                    }
                }
            }

            ++entry[2];
        }

    }
}
