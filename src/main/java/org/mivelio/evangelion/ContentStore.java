package org.mivelio.evangelion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The slot folders of website content under files/reader-content. */
final class ContentStore {
    private ContentStore() {}

    /** Moves the finished staging folder to its slot name in one atomic step. */
    static void commit(File staging, File target) throws IOException {
        try {
            Files.move(staging.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            throw new IOException("The website update could not be saved.");
        }
    }

    static void remove(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) remove(child);
        file.delete();
    }

    /** Keeps the active slot and the pending one; old slots and leftover downloads go. */
    static void prune(File root, File active, String pending) {
        File[] children = root.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (!child.equals(active) && !child.getName().equals(pending)) remove(child);
        }
    }
}
