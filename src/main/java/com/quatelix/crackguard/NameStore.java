/*
 * Holds two sets of names. Locked names are loaded from and saved to locked-names.txt in the
 * plug-in's data folder, one per line. Names seen cracked are kept only in memory. lockName and
 * unlockName lowercase their argument, but isLocked and markCrackedThisSession use it as given, so
 * callers must lowercase a name first for a lookup to match.
 */
package com.quatelix.crackguard;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Locked names, saved in locked-names.txt, and names seen cracked since start, all lowercase.
 * Concurrent sets, as pre-login is async.
 */
public class NameStore {

    private final File file;
    private final Set<String> safeNames = new ConcurrentSkipListSet<>();
    private final Set<String> crackedNamesThisSession = new ConcurrentSkipListSet<>();

    public NameStore(CrackGuard plugin) {
        this.file = new File(plugin.getDataFolder(), "locked-names.txt");
    }

    public void load() {
        // With no file the set is left as it is; loaded lines are added unchanged, with no
        // lowercasing.
        if (!file.exists()) return;
        try {
            safeNames.addAll(Files.readAllLines(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save() {
        try {
            Files.write(file.toPath(), safeNames);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void lockName(String name) {
        safeNames.add(name.toLowerCase());
    }

    public boolean unlockName(String name) {
        return safeNames.remove(name.toLowerCase());
    }

    public boolean isLocked(String name) {
        return safeNames.contains(name);
    }

    public void markCrackedThisSession(String name) {
        crackedNamesThisSession.add(name);
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getSafeNames() {
        return safeNames;
    }

    public Set<String> getCrackedNamesThisSession() {
        return crackedNamesThisSession;
    }

    public int size() {
        return safeNames.size();
    }
}
