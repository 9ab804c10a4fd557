import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Instances hold only the glyph tables of a font such as defaultFont. All intro, script, cache and
 * loading state is static and shared.
 */
public final class GameScreen {
    private int[] glyphOffsets;
    private int[] glyphWidths;
    private short[] glyphChars;
    private byte[] glyphBits;
    private byte[] glyphAdvances;
    public static String gameTitle;
    public static String gameVersion;
    public static String gameVendor;
    private static Vector eventQueue = new Vector(3);
    public static int dialogResult;
    public static String[] messages;
    private static int[] wrapOffsets;
    public static int subState;
    private static int[] sizeBuffer = new int[2];
    public static boolean repaintNeeded = true;
    public static Sprite cursorSprite;
    public static Sprite arrowSprite;
    public static boolean finalSlideShown = false;
    public static byte[] levelData;
    public static int[] levelValues;
    public static short[] spriteIds;
    public static Sprite[] sprites;
    public static short[][] spriteFrames;
    public static boolean[] spriteLoaded;
    public static short[][][] animations;
    public static int[][][] animationOffsets;
    public static boolean[][] animationFlags;
    public static String okLabel;
    public static String backLabel;
    public static String yesLabel;
    public static String noLabel;
    public static String menuLabel;
    public static String exitLabel;
    public static String continueLabel;
    public static String soundOnLabel;
    public static String soundOffLabel;
    public static Sprite splashSprite;
    private static int logoX;
    private static int logoY;
    private static int logoTravel;
    private static int bounceHeight;
    private static int animTime;
    private static int splashX;
    private static int splashY;
    private static Sprite[] logoFrames;
    public static Sprite currentLogoFrame;
    private static Thread loaderThread;
    public static int slideIndex;
    public static int[] slideResources;
    private static Sprite[] slideSprites;
    public static final int[] DEFAULT_SCRIPT = {2, -2000000000};
    public static final Object[] DEFAULT_SCRIPT_ARGS = {null, null, new Integer(570360371)};
    private static int[] script = DEFAULT_SCRIPT;
    private static Object[] scriptArgs;
    private static int scriptPos;
    private static int defaultPackId;
    // resource cache: keys kept sorted by resource index
    private static int[] cacheKeys = new int[8];
    private static Object[] cacheValues = new Object[8];
    private static int cacheSize = 0;
    // loading progress, three weighted phases
    private static int[] progressTotals = new int[3];
    private static int[] progressDone = new int[3];
    private static int[] progressWeights = {20, 10, 70};
    private static int[] progressEvent = new int[2];
    private static int[] queuedResources;
    private static int[] loadedResources;
    private static int queuedCount = 0;
    private static boolean loadingPaused = false;
    public static boolean debugResourceIds;
    private static int expandDepth = 0;
    public static byte deviceModel;
    public static int[][] tableData;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static String debugTrace;
    public static int state;
    public static int screenHeight;
    public static int screenWidth;
    public static GameScreen defaultFont;
    public static boolean soundSupported;
    public static boolean skipSoundQuestion;
    public static int keyPressed;
    public static boolean fullRepaint;

    private static void updateIntro(int elapsed) {
        boolean skip = keyPressed != 0;
        int currentSubState = subState;
        logoX = splashX;
        logoY = splashY;
        int next;
        switch (state) {
            case 1:
                loadIntroAssets();
                next = 2;
                break;
            case 2:
                if (!skipSoundQuestion) {
                    next = 3;
                    break;
                }
                setSoundEnabled(false);
                next = 4;
                break;
            case 3:
                {
                    int result;
                    // Negative dialogResult means answered: -1 enables sound, and any other
                    // negative value disables it.
                    if ((result = dialogResult) < 0) {
                        setSoundEnabled(result == -1);
                        next = 4;
                        break;
                    }
                    return;
                }
            case 4:
                {
                    // Each frame adds at most 200 ms, so a long stall cannot skip most of the
                    // slide-in.
                    animTime += Math.min(elapsed, 200);
                    if (skip) {
                        next = 7;
                        break;
                    }
                    if (animTime > 1500) {
                        next = 5;
                        break;
                    }
                    // logo bounces while sliding in from the right
                    int phase = animTime % 500 - 250;
                    // phase runs from -250 to 249, so phase * phase / 62500 runs from 1 down to 0.
                    // The logo is at full bounceHeight at animTime 0 and 500, and at 0 at animTime
                    // 250.
                    logoY = bounceHeight * (phase * phase) / 62500;
                    // Moves linearly from screenWidth at animTime 0 to screenWidth - logoTravel at
                    // 1500.
                    logoX = screenWidth - logoTravel + logoTravel * (1500 - animTime) / 1500;
                    currentLogoFrame = logoFrames[0];
                    return;
                }
            case 5:
                if (skip) {
                    next = 7;
                    break;
                }
                if (tickTimer(1, elapsed)) {
                    animTime++;
                }
                // In this state animTime serves as the logo frame index, advanced once per
                // tickTimer tick.
                if (animTime < logoFrames.length) {
                    currentLogoFrame = logoFrames[animTime];
                    return;
                }
                next = 6;
                break;
            case 6:
                if (!skip && !tickTimer(1, elapsed)) {
                    return;
                }
                next = 7;
                break;
            case 7:
                // Stays in state 7 while loaderThread is null or still running. The slide list is
                // then loaded synchronously on this thread.
                if (loaderThread != null && !loaderThread.isAlive()) {
                    queueResource(622723864);
                    loadQueuedResources();
                    slideResources = getResourceList(622723864);
                    slideSprites = new Sprite[slideResources.length];
                    for (int i = 0; i < slideResources.length; i++) {
                        slideSprites[i] = getSprite(slideResources[i]);
                    }
                    next = 8;
                    break;
                }
                return;
            case 8:
                if (!skip && !tickTimer(1, elapsed)) {
                    animTime += elapsed;
                    return;
                }
                startSlideshow();
                next = 9;
                break;
            case 9:
                // -2000000000 in subState marks the current slide as finished. Re-entering state 9
                // starts the next one, and after the last slide the intro moves to state
                // -2000000000.
                if (currentSubState == -2000000000) {
                    slideIndex++;
                    if (slideIndex < slideResources.length) {
                        setIntroState(9);
                        if (slideResources[slideIndex] == 33555231) {
                            finalSlideShown = true;
                            return;
                        }
                        return;
                    }
                    next = -2000000000;
                    break;
                }
                return;
            case 10:
                return;
            case 2000000001:
                if (soundSupported) {
                    initSound();
                }
                next = 1;
                break;
            default:
                return;
        }
        setIntroState(next);
    }

    private static void paintIntro(Graphics graphics) {
        switch (state) {
            case 0:
            case 3:
                fullRepaint = true;
                return;
            case 4:
            case 5:
            case 6:
                fullRepaint = true;
                if (currentLogoFrame != null) {
                    currentLogoFrame.draw(graphics, logoX, logoY);
                    resetClip(graphics);
                    return;
                }
                break;
            case 7:
                fullRepaint = true;
                splashSprite.drawFrame(graphics, splashX, splashY, 0);
                return;
            case 8:
                {
                    fullRepaint = true;
                    graphics.setColor(0);
                    splashSprite.drawFrame(graphics, splashX, splashY, 0);
                    // ten horizontal bands that thicken over time
                    int bandHeight = splashSprite.height * animTime * 4 / 1000 / 10 / 3 + 1;
                    for (int band = 0; band < 10; band++) {
                        int width = splashSprite.width;
                        int top = logoY + splashSprite.height * band / 10;
                        for (int line = 0; line < bandHeight; line++) {
                            graphics.drawLine(logoX, top + line, logoX + width, top + line);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void setScript(int[] ops, Object[] args) {
        script = ops;
        scriptArgs = args;
    }

    private static Object[] copyDefaultScriptArgs() {
        Object[] copy = new Object[DEFAULT_SCRIPT_ARGS.length];
        System.arraycopy(DEFAULT_SCRIPT_ARGS, 0, copy, 0, copy.length);
        return copy;
    }

    private static boolean handleIntroEvent(int event, int arg, Object data) {
        boolean handled = false;
        switch (event) {
            case -2000000010:
                paintCurrentScreen((Graphics) data);
                break;
            case -2000000009:
                advanceScript();
                break;
            case -2000000008:
                // A copy is installed because event -2000000006 replaces the Integer ids in
                // scriptArgs with loaded objects in place.
                setScript(DEFAULT_SCRIPT, copyDefaultScriptArgs());
                break;
            case -2000000007:
                scriptPos = 0;
                setScriptState(2000000001);
                break;
            case -2000000006:
                for (int i = 0; i < scriptArgs.length; i++) {
                    if (scriptArgs[i] instanceof Integer) {
                        scriptArgs[i] = loadResource(((Integer) scriptArgs[i]).intValue());
                    }
                }
                break;
            case -2000000005:
                for (int i = 0; i < scriptArgs.length; i++) {
                    if (scriptArgs[i] instanceof Integer) {
                        queueResource(((Integer) scriptArgs[i]).intValue());
                    }
                }
                // Queues the script's Integer args plus 622723868. Resolving them (-2000000006)
                // only finds them cached if the queue has been loaded in between.
                queueResource(622723868);
                break;
            case -2000000004:
                setScript(DEFAULT_SCRIPT, DEFAULT_SCRIPT_ARGS);
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    private static void setScriptState(int newState) {
        repaintNeeded = true;
        int softKeys = 2;
        // A third soft key is shown unless the op at scriptPos is -1.
        if (script[scriptPos] != -1) {
            softKeys = 3;
        }
        switch (newState) {
            case 0:
                showSprite((Sprite) scriptArgs[0], -1);
                break;
            case 1:
                showText((String) scriptArgs[1], defaultFont, null, null);
                setTextArea(screenWidth / 2, screenHeight / 2, 0, 0, 432);
                break;
            case 2:
                showDialog(2, (String) scriptArgs[2], null);
                break;
            default:
                break;
        }
        if (newState != 2000000001) {
            setSoftKeys(softKeys);
        }
        state = newState;
    }

    private static void advanceScript() {
        transition: {
            int next;
            switch (state) {
                case 0:
                case 1:
                    // Text and sprite screens advance only on key 4194304 or 16. A dialog maps -2
                    // to -1 and -1 to -2000000000.
                    if (!isKeyPressed(4194304) && !isKeyPressed(16)) {
                        break transition;
                    }
                    next = script[scriptPos++];
                    break;
                case 2:
                    switch (dialogResult) {
                        case -2:
                            next = -1;
                            break;
                        case -1:
                            next = -2000000000;
                            break;
                        default:
                            break transition;
                    }
                    break;
                case 2000000001:
                    next = script[scriptPos++];
                    break;
                default:
                    break transition;
            }
            setScriptState(next);
        }
        // Key 2097152 forces state -1, even after a transition in the same call.
        if (isKeyPressed(2097152)) {
            setScriptState(-1);
        }
    }

    private static void paintCurrentScreen(Graphics graphics) {
        paintScreen(graphics, true);
    }

    private static void setDefaultPack(int packId) {
        defaultPackId = packId;
    }

    private static void resetProgress() {
        for (int i = 0; i < 3; i++) {
            progressTotals[i] = 0;
            progressDone[i] = 0;
        }
        addProgress(0, 0);
    }

    private static void startProgressPhase(int phase, int total) {
        progressTotals[phase] = total;
        progressDone[phase] = 0;
    }

    /**
     * The weighted sum always totals 100. For example, with phases 0 and 1 complete and phase 2 at
     * 5 of 10, this gives 20 + 10 + 70 * 5 / 10 = 65 of 100. Phases with no total contribute 0.
     * The same progressEvent array is posted every time, so a receiver holding it sees later
     * values.
     */
    private static void addProgress(int phase, int amount) {
        progressDone[phase] += amount;
        int done = 0;
        int total = 0;
        for (int i = 0; i < 3; i++) {
            if (progressTotals[i] > 0) {
                done += progressDone[i] * progressWeights[i] / progressTotals[i];
            }
            total += progressWeights[i];
        }
        progressEvent[0] = done;
        progressEvent[1] = total;
        postEvent(-2000000003, -1, progressEvent);
    }

    private static void finishProgressPhase(int phase) {
        // Adds whatever is left, so the phase reaches its full weight even if fewer units were
        // counted than announced.
        addProgress(phase, progressTotals[phase] - progressDone[phase]);
    }

    private static void clearCache() {
        cacheKeys = new int[8];
        cacheValues = new Object[8];
        cacheSize = 0;
    }

    private static void releaseResource(int id) {
        // Ids with bit 0x40000000 set are never evicted.
        if ((id & 0x40000000) != 0) {
            return;
        }
        evictResource(id);
    }

    /**
     * For a list resource, getResourceList first makes sure the raw id list is cached, so its
     * entries can be evicted recursively after the list itself.
     */
    private static void evictResource(int id) {
        if (resourceType(id) == 83886080) {
            getResourceList(id);
        }
        int pos;
        if ((pos = indexOfKey(cacheKeys, id, 32767, cacheSize)) >= 0) {
            Object value = cacheValues[pos];
            cacheValues[pos] = null;
            cacheKeys[pos] = Integer.MAX_VALUE;
            // The removed slot's key becomes Integer.MAX_VALUE, which masks to 32767, at least as
            // large as any stored 15-bit index. Re-sorting from pos therefore shifts every later
            // entry down one place and leaves the dead slot last, where cacheSize-- drops it.
            insertionSort(cacheKeys, cacheValues, 32767, pos, cacheSize);
            cacheSize--;
            resizeCache();
            switch (resourceType(id)) {
                case 83886080:
                    {
                        int[] children = (int[]) value;
                        for (int i = 0; i < children.length; i++) {
                            evictResource(children[i]);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static Object getCached(int id) {
        int pos;
        if ((pos = indexOfKey(cacheKeys, id, 32767, cacheSize)) < 0) {
            return null;
        }
        return cacheValues[pos];
    }

    private static void putCached(int id, Object value) {
        int pos;
        if ((pos = indexOfKey(cacheKeys, id, 32767, cacheSize)) < 0) {
            // There is always a free slot at cacheSize, because resizeCache doubles the arrays as
            // soon as they are full. The new entry is appended there, and a one-element insertion
            // sort moves it into key order.
            cacheValues[cacheSize] = value;
            // Only the 15-bit index is stored as the key, so ids that differ only in type or pack
            // bits share one cache slot.
            cacheKeys[cacheSize] = (short) resourceIndex(id);
            insertionSort(cacheKeys, cacheValues, 32767, cacheSize, ++cacheSize);
            resizeCache();
            return;
        }
        cacheValues[pos] = value;
    }

    /**
     * Doubles when full and halves when less than half used, but never goes below 8 slots. For
     * example, length 16 with 7 entries shrinks to 8, and length 8 with 8 entries grows to 16.
     */
    private static void resizeCache() {
        int length = cacheValues.length;
        int newLength = length;
        int half = length >> 1;
        if (cacheSize >= length) {
            newLength = length << 1;
        } else if (cacheSize < half) {
            newLength = half;
        }
        if (newLength != length && newLength >= 8) {
            int[] keys = new int[newLength];
            System.arraycopy(cacheKeys, 0, keys, 0, cacheSize);
            cacheKeys = keys;
            Object[] values = new Object[newLength];
            System.arraycopy(cacheValues, 0, values, 0, cacheSize);
            cacheValues = values;
        }
    }

    private static void insertionSort(int[] keys, Object[] values, int mask, int from, int to) {
        for (int i = from; i < to; i++) {
            int key = keys[i];
            Object value = values[i];
            int maskedKey = key & mask;
            int j;
            for (j = i; j > 0 && (keys[j - 1] & mask) > maskedKey; j--) {
                keys[j] = keys[j - 1];
                values[j] = values[j - 1];
            }
            keys[j] = key;
            values[j] = value;
        }
    }

    /**
     * Needs at least one element: for an empty array, last++ still asks for one element, and
     * arraycopy fails. The sort key is the pack byte plus the index (mask 0xFF7FFF), so ids from
     * one pack end up adjacent for loadFromPack. Only adjacent equal ids are dropped, so this
     * relies on the sort grouping duplicates.
     */
    private static int[] sortUnique(int[] ids, int mask) {
        sortByMask(ids, 0, ids.length - 1, mask);
        int length = ids.length;
        int last = 0;
        for (int i = 1; i < length; i++) {
            if (ids[i] != ids[last]) {
                last++;
                ids[last] = ids[i];
            }
        }
        last++;
        int[] result = new int[last];
        System.arraycopy(ids, 0, result, 0, last);
        return result;
    }

    /**
     * Overwrites cached ids in the caller's array with 0, so 0 must never be a real id. Returns
     * the same array if nothing is cached, and null if everything is.
     */
    private static int[] filterUncached(int[] ids) {
        int length = ids.length;
        int remaining = length;
        for (int i = 0; i < length; i++) {
            if (getCached(ids[i]) != null) {
                ids[i] = 0;
                remaining--;
            }
        }
        if (remaining == length) {
            return ids;
        }
        if (remaining == 0) {
            return null;
        }
        int[] result = new int[remaining];
        int pos = -1;
        for (int i = 0; i < length; i++) {
            if (ids[i] != 0) {
                pos++;
                result[pos] = ids[i];
            }
        }
        return result;
    }

    public static byte[] getResource(int id) {
        debugTrace = new StringBuffer().append("getResource: ").append(String.valueOf(id)).toString();
        return loadBytes(id, true);
    }

    private static byte[] loadBytes(int id, boolean useCache) {
        // 0 and 32767 both mean "no resource" and yield null.
        if (id != 32767 && id != 0) {
            Object cached;
            byte[] data;
            if ((cached = useCache ? getCached(id) : null) != null) {
                data = (byte[]) cached;
            } else if ((data = loadPackedBytes(id)) == null) {
                waitWhilePaused();
                byte[] buffer = new byte[512];
                InputStream in = openResourceFile(id);
                ByteArrayOutputStream out = new ByteArrayOutputStream(256);
                try {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.close();
                    data = out.toByteArray();
                } catch (IOException e) {
                    // IO failures are rethrown unchecked, so callers see a RuntimeException with
                    // no cause.
                    throw new RuntimeException();
                }
            }
            return data;
        }
        return null;
    }

    private static InputStream streamResource(int id) {
        debugTrace = new StringBuffer().append("streamResource: ").append(String.valueOf(id)).toString();
        if (id != 32767 && id != 0) {
            Object cached = getCached(id);
            byte[] data = cached != null ? (byte[]) cached : loadPackedBytes(id);
            return data == null ? openResourceFile(id) : new ByteArrayInputStream(data);
        }
        return null;
    }

    private static InputStream openResourceFile(int id) {
        waitWhilePaused();
        // Loose resources are files named by the lowercase hex of the 15-bit index. For example,
        // index 0x1A3 opens "/1a3".
        String path = new StringBuffer().append("/").append(Integer.toHexString(resourceIndex(id))).toString();
        return "/".getClass().getResourceAsStream(path);
    }

    private static byte[] loadPackedBytes(int id) {
        byte[] data = null;
        if ((id & 0x20000000) != 0) {
            loadFromPack(new int[]{id}, 0);
            data = (byte[]) getCached(id);
        }
        return data;
    }

    private static int[] getResourceList(int id) {
        if (id != 32767 && id != 0) {
            Object cached;
            if ((cached = getCached(id)) != null) {
                return (int[]) cached;
            }
            int count;
            int[] ids;
            try {
                DataInputStream in = new DataInputStream(streamResource(id));
                count = in.readUnsignedShort();
                ids = readIds(in, count);
                in.close();
            } catch (IOException e) {
                throw new RuntimeException();
            }
            putCached(id, ids);
            return expandResourceList(ids, 0, count);
        }
        return null;
    }

    /**
     * Entries of list type (83886080) are replaced by their expanded contents, and entries of type
     * 100663296 are dropped. In the result, nested lists come first in the order they were met,
     * then the remaining direct ids. Progress phase 0 is counted only at the outermost call.
     */
    private static int[] expandResourceList(int[] ids, int from, int to) {
        int depth = expandDepth++;
        int total = to - from;
        int out = 0;
        int[] direct = new int[total];
        Vector parts = new Vector(total);
        while (from < to) {
            int id;
            switch (resourceType(id = ids[from])) {
                case 83886080:
                    {
                        int[] nested = getResourceList(id);
                        parts.addElement(nested);
                        // Makes room for the nested contents in place of the list entry itself.
                        // For example, a list of 3 children adds 2 to total.
                        total += nested.length - 1;
                    }
                    // falls through: the list entry itself is replaced by its contents
                case 100663296:
                    id = 0;
                    break;
                default:
                    break;
            }
            direct[out] = id;
            if (depth == 0) {
                addProgress(0, 1);
            }
            from++;
            out++;
        }
        parts.addElement(direct);
        int pos = 0;
        int[] result = new int[total];
        for (int p = 0; p < parts.size(); p++) {
            int[] part = (int[]) parts.elementAt(p);
            for (int k = 0; k < part.length; k++) {
                if (part[k] != 0) {
                    result[pos++] = part[k];
                }
            }
        }
        expandDepth--;
        return result;
    }

    /**
     * Reads, in one pass over the pack, as many consecutive ids starting at index as appear in the
     * pack's entry order, and returns the index of the first id not read. Pack byte 255 means
     * defaultPackId. If not even the first id is found, it throws.
     */
    private static int loadFromPack(int[] ids, int index) {
        int start = index;
        int count = ids.length;
        int packId;
        if ((packId = (ids[index] & 0xff0000) >> 16) == 255) {
            packId = defaultPackId;
        }
        DataInputStream in = new DataInputStream(openResourceFile(packId));
        try {
            // pack header: flags, entry count, then either a first id or one id per entry
            boolean sequential = (in.readUnsignedShort() & 0x8000) != 0;
            int entryCount;
            int[] entryIds = new int[entryCount = in.readUnsignedShort()];
            int[] offsets = new int[entryCount + 1];
            int firstId = 0;
            if (sequential) {
                firstId = in.readUnsignedShort();
            }
            for (int e = 0; e < entryCount; e++) {
                if (sequential) {
                    entryIds[e] = firstId + e;
                } else {
                    entryIds[e] = in.readUnsignedShort();
                }
                offsets[e] = in.readInt();
            }
            // The extra trailing offset lets every entry's size be computed as offsets[e + 1] -
            // offsets[e].
            offsets[entryCount] = in.readInt();
            int skip = 0;
            for (int e = 0; e < entryCount && index < count; e++) {
                waitWhilePaused();
                int size = offsets[e + 1] - offsets[e];
                if (entryIds[e] == resourceIndex(ids[index])) {
                    // Bytes of unwanted entries are accumulated and skipped only just before the
                    // next wanted entry is read.
                    if (skip > 0) {
                        in.skip(skip);
                        skip = 0;
                    }
                    Object value;
                    if (resourceType(ids[index]) == 16777216) {
                        // String entries carry their own length prefix, so the entry size is not
                        // used here.
                        value = in.readUTF();
                    } else {
                        byte[] bytes = new byte[size];
                        in.readFully(bytes);
                        value = bytes;
                    }
                    putCached(ids[index], value);
                    index++;
                    // Single-id loads (from loadPackedBytes) do not report progress.
                    if (count > 1) {
                        addProgress(2, 1);
                    }
                } else {
                    skip += size;
                }
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException();
        }
        if (index == start) {
            throw new RuntimeException();
        }
        return index;
    }

    private static int[] loadResources(int[] ids) {
        if (ids.length > 0) {
            // Phase 1 has two steps: the sort and the cache filter.
            startProgressPhase(1, 2);
            int[] sorted = sortUnique(ids, 16744447);
            addProgress(1, 1);
            ids = filterUncached(sorted);
            finishProgressPhase(1);
            if (ids != null) {
                startProgressPhase(2, ids.length);
                int index = 0;
                while (index < ids.length) {
                    int id;
                    if (((id = ids[index]) & 0x20000000) != 0) {
                        index = loadFromPack(ids, index);
                        continue;
                    }
                    // The cache check is skipped because filterUncached has already removed cached
                    // ids.
                    putCached(id, loadBytes(id, false));
                    index++;
                    addProgress(2, 1);
                }
                finishProgressPhase(2);
            }
        }
        // Returns only the ids actually loaded, or null when all were cached; loadedResources
        // keeps this so that releaseLoadedResources frees only these.
        return ids;
    }

    private static String getString(int id) {
        // With debugResourceIds set, strings in the default pack (pack byte 255) show as their
        // decimal id instead of being loaded.
        if (debugResourceIds && (id & 0x20000000) != 0 && (id & 0xff0000) == 16711680) {
            return String.valueOf(id);
        }
        if (id != 32767 && id != 0) {
            Object value;
            if ((value = getCached(id)) == null) {
                loadResources(new int[]{id});
                value = getCached(id);
            }
            return (String) value;
        }
        return null;
    }

    private static void queueResource(int id) {
        if (id != 32767 && id != 0) {
            if (queuedResources == null) {
                queuedResources = new int[Math.max(8, queuedCount >> 1)];
                queuedCount = 0;
            }
            queuedResources[queuedCount] = id;
            queuedCount++;
            int length = queuedResources.length;
            // Grows right after filling the last slot, so the next call always has room.
            if (queuedCount >= length) {
                int[] grown = new int[length << 1];
                System.arraycopy(queuedResources, 0, grown, 0, length);
                queuedResources = grown;
            }
        }
    }

    public static void loadQueuedResources() {
        resetProgress();
        if (queuedResources == null) {
            return;
        }
        startProgressPhase(0, queuedCount);
        int[] ids = expandResourceList(queuedResources, 0, queuedCount);
        finishProgressPhase(0);
        queuedCount = 0;
        loadedResources = loadResources(ids);
    }

    private static void releaseLoadedResources() {
        if (loadedResources != null) {
            for (int i = loadedResources.length - 1; i >= 0; i--) {
                releaseResource(loadedResources[i]);
            }
            loadedResources = null;
        }
    }

    /**
     * Polls every 500 ms and ignores interrupts. It is called before each file open and each pack
     * entry, so a pause takes effect between entries rather than mid-read.
     */
    private static void waitWhilePaused() {
        while (loadingPaused) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {}
        }
    }

    private static void setLoadingPaused(boolean paused) {
        loadingPaused = paused;
    }

    private static int resourceType(int id) {
        return id & 0x1f000000;
    }

    private static int resourceIndex(int id) {
        return id & 0x7fff;
    }

    private static Object loadResource(int id) {
        switch (resourceType(id)) {
            case 16777216:
                return getString(id);
            case 33554432:
            case 100663296:
                return getSprite(id);
            default:
                return getResource(id);
        }
    }

    private static void patchBytes(byte[] target, byte[] patch) {
        // target must hold at least 41 + patch.length bytes, or arraycopy throws.
        System.arraycopy(patch, 0, target, 41, patch.length);
    }

    private static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Four black copies offset by one pixel form the outline, and the white text goes on top. This
     * leaves the colour set to white.
     */
    private static void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, anchor);
    }

    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
}
