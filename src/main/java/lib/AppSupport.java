/*
 * Runs a once-a-day update check that compares the local version string with text downloaded from
 * the configured server, and hides several menu and panel controls. It also keeps a lazy two-level
 * cache of codec option groups, keyed first by encoder versus decoder and then by kind (0 video, 1
 * audio). Each cache entry is built on first use from configuration JSON and then from a
 * CodecHost. Callers touch the cache only while holding the codecCache lock, and loadCodec hands
 * out ProgressTracker.deepCopy results rather than the cached maps.
 */
package lib;

/**
 * Version checks, menu state and cached codec option tables.
 */
public abstract class AppSupport
{
    /**
     * Maps the boolean encoder flag to a map from kind to profile map; it has no lock of its own,
     * so getCodecCache is only called while synchronized on it.
     */
    private static IntList codecCache = new ParallelArrayMap(2);

    public static int getVersionMajor()
    {
        return 1;
    }

    public static int getVersionCode()
    {
        return 20231017;
    }

    public static String getServerUrl()
    {
        return (String) ConfigStore.getOrDefault("app", "update_server", "http://updates.example");
    }

    public static int getMinVersion()
    {
        return 401;
    }

    public static boolean isUpdateAvailable()
    {
        try {
            // The stored value is the earliest time of the next check; the 0L default lets the
            // first call go through.
            long updateAfter = (Long) ConfigStore.getOrDefault("app", "version_check", 0L);
            if (updateAfter >= System.currentTimeMillis()) {
                return false;
            }

            // check at most once a day
            ConfigStore.set("app", "version_check", System.currentTimeMillis() + 86400000L);

            // The major number and the version code are joined by a dot; the result is both sent
            // as a query value and compared with the reply.
            String appVersion = Integer.toString(getVersionMajor()) + '.' + getVersionCode();

            String serverVersion = TextDownloader.downloadText(getServerUrl() + "/f/cms/10/ver.txt?v=" + appVersion);
            if (serverVersion == null) {
                return false;
            }

            // Any difference from the trimmed reply counts as an update, whether the server's
            // version is higher or lower.
            if (appVersion.equals(serverVersion.trim())) {
                return false;
            }

            return true;
        }
        catch (Exception e) {
            Log.log((byte) 4, e);
            return false;
        }
    }

    /**
     * Resets the state of several menu controls.
     */
    public static void applyMenuState(ActionDispatcher dispatcher)
    {
        dispatcher.session.getWorkspace().getStatusPanel().getChild(2).setVisibleAndRefresh(false, false, false);
        WorkspaceView workspace = (WorkspaceView) dispatcher.session.getWorkspace().getEditorPane().getFileView().getChild(0);
        workspace.getChild(1).setVisibleAndRefresh(false, false, false);
        workspace.getChild(2).setVisibleAndRefresh(false, false, false);
        MainMenu menu = dispatcher.session.getWorkspace().getEditorPane().getFileView().getBrowserList().getThumbnailView();
        menu.getChild(FontLoader.indexOfChild(menu, 415)).setVisibleAndRefresh(false, false, false);
        menu.getCloudDownloadItem().setVisibleAndRefresh(false, false, false);
        menu.getChild(FontLoader.indexOfChild(menu, 417)).setVisibleAndRefresh(false, false, false);
    }

    public static void init()
    {
    }

    /**
     * Each JSON key becomes a group keyed Integer.MIN_VALUE + 1 + current size, so the first group
     * gets MIN_VALUE + 1 and the second MIN_VALUE + 2. Because these keys are negative, loadCodec
     * with a non-negative preferredGroup never selects them. Every listed name starts as a
     * QuadEntry with third set to FALSE, which buildCodecMenu skips.
     */
    private static void fillCodecOptions(JsonObject jsonObject, ObjectMap map)
    {
        for (String key : (Iterable<String>) jsonObject.elements()) {
            ObjectList group = new ObjectList();
            map.put(Integer.MIN_VALUE + 1 + map.size(), new KeyValue(key, group));

            JsonArray array = (JsonArray) jsonObject.getAs(key, JsonArray.class, null, true);
            for (int i = 0, l = array.size(); i < l; i++) {
                QuadEntry value = new QuadEntry((String) array.getOrDefault(i, null), null, Boolean.FALSE, null);
                group.add(value);
            }
        }
    }

    /**
     * Builds the profile map on first request: configuration groups go in first, then the host
     * adds its codecs to the same map, and the map is trimmed. The first request for a kind other
     * than 0 or 1 throws.
     */
    private static IntList getCodecCache(final CodecHost host, final boolean forEncoder, final int flags)
    {
        IntList flagCache = (IntList) codecCache.get(forEncoder);
        if (flagCache == null) {
            flagCache = new ParallelArrayMap(6);
            codecCache.put(forEncoder, flagCache);
        }

        IntList profileMap = (IntList) flagCache.get(flags);
        if (profileMap == null) {
            profileMap = new ParallelArrayMap(1024);
            flagCache.put(flags, profileMap);

            switch (flags) {
                case 1:
                    fillCodecOptions((JsonObject) ConfigStore.getOrDefault("app", (forEncoder) ? "encode_audio_codec" : "decode_audio_codec", new JsonObject()), profileMap);
                    host.fillCodecs(forEncoder, flags, profileMap);
                    ((ParallelArrayMap) profileMap).trimToSize();
                    break;
                case 0:
                    fillCodecOptions((JsonObject) ConfigStore.getOrDefault("app", (forEncoder) ? "encode_video_codec" : "decode_video_codec", new JsonObject()), profileMap);
                    host.fillCodecs(forEncoder, flags, profileMap);
                    ((ParallelArrayMap) profileMap).trimToSize();
                    break;
                default:
                    throw new UnsupportedOperationException(Integer.toString(flags));
            }
        }

        return profileMap;
    }

    /** Fills the codec caches for encoding and decoding, video and audio. */
    public static void initCodecs()
    {
        synchronized (codecCache) {
            // Builds all four direction and kind combinations up front under the lock, with one
            // GrabberBase as the host.
            GrabberBase m = new GrabberBase("a");
            getCodecCache(m, true, 0);
            getCodecCache(m, true, 1);
            getCodecCache(m, false, 0);
            getCodecCache(m, false, 1);
        }
    }

    /**
     * Fill a group map with codec info
     * @param preferredGroup the group to copy, or a negative value for all groups
     * @param filler to receive a copy of the codec information
     */
    public static void loadCodec(final CodecHost host, final boolean forEncoder, final int flags, final int preferredGroup, final IntList filler)
    {
        IntList profileMap;
        synchronized (codecCache) {
            profileMap = getCodecCache(host, forEncoder, flags);
        }

        // A negative group copies every group; otherwise only the entry under preferredGroup is
        // copied into filler under the same key.
        if (preferredGroup < 0) {
            filler.putAll((ObjectMap) ProgressTracker.deepCopy((Object) profileMap));
        }
        else {
            KeyValue orig = (KeyValue) profileMap.get(preferredGroup);
            filler.put(preferredGroup, (KeyValue) ProgressTracker.deepCopy(orig));
        }
    }

    /**
     * Fills a menu with the enabled codec options and selects the default entry.
     * @param messages used to localise the descriptions
     * @return menu
     */
    public static ValueAttribute buildCodecMenu(final CodecHost host, final boolean forEncoder, final int flags, ValueAttribute output, StringTable messages, final boolean forVideoOnly)
    {
        // Groups and their entries are walked from last to first. Only entries whose third field
        // is TRUE are added, each with a TripleEntry of group key, entry key and the optional
        // fourth list.
        IntList profileMap = new ParallelArrayMap();
        loadCodec(host, forEncoder, flags, -1, profileMap);

        for (int map = profileMap.size(); --map >= 0; ) {
            ObjectList group = (ObjectList) ((KeyValue) profileMap.valueAt(map)).value;
            for (int i = group.size(); --i >= 0; ) {
                QuadEntry spec = (QuadEntry) group.get(i);
                if ((Boolean) spec.third) {
                    TripleEntry template;
                    if (spec.fourth == null) {
                        template = new TripleEntry((Integer) profileMap.keyAt(map), (String) spec.key, null);
                    }
                    else {
                        template = new TripleEntry((Integer) profileMap.keyAt(map), (String) spec.key, (ObjectList) spec.fourth);
                    }
                    output.addAttributeValue((String) ((KeyValue) profileMap.valueAt(map)).key, (String) spec.value, (Boolean) spec.third, template);
                }
            }
        }
        output.rebuild();

        // The extra video-only entry is keyed Integer.MIN_VALUE and labelled from message 10915.
        // It is added and selected only when forVideoOnly is set and the host is not a FileSource;
        // otherwise the default comes from the video or audio setting chosen by flags.
        boolean assumeVid = forVideoOnly;
        if (host instanceof FileSource) {
            assumeVid = false;
        }

        if (assumeVid) {
            output.addAttributeValue(messages.getString(10915, null), messages.getString(10916, null), true, new TripleEntry(Integer.MIN_VALUE, null, null));
        }

        if (assumeVid) {
            output.setSelectedName(messages.getString(10915, null));
        }
        else if (flags == 0) {
            EncoderSettings.selectDefaultOption(output, "video_codec_default");
        }
        else {
            EncoderSettings.selectDefaultOption(output, "audio_codec_default");
        }

        return output;
    }

    /**
     * Linear search comparing key with each option's KeyValue.value; returns the first matching
     * index or -1, and key must not be null.
     */
    public static int indexOfOption(ValueAttribute optional, String key)
    {
        for (int i = 0, l = optional.size(); i < l; i++) {
            if (key.equals(((KeyValue) optional.getValue(i)).value)) {
                return i;
            }
        }

        return -1;
    }
}
