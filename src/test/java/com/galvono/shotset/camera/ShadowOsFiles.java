/*
 * Lets tests route Os.dup and Os.lseek to real host files. Each dup records the path behind the
 * descriptor it was given and returns a freshly opened copy. A later lseek on that same
 * descriptor, once it is closed, reopens the path. It then grafts the new descriptor number into
 * the existing FileDescriptor object before seeking.
 */
package com.galvono.shotset.camera;

import android.system.Os;
import android.system.OsConstants;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's dup and lseek, which ExifInterface uses on a file descriptor and Robolectric leaves
 * out: dup reopens the same file through /proc, lseek moves the descriptor's real offset. A JVM
 * FileInputStream closes the descriptor it wraps, which Android's does not: lseek reopens it.
 */
@Implements(Os.class)
public class ShadowOsFiles {
    /**
     * FileDescriptor does not override equals, so lookups match the exact object passed to dup;
     * weak keys let an entry go once that object is unreachable.
     */
    private static final Map<FileDescriptor, String> paths = new WeakHashMap<>();
    /**
     * Holds every file opened here so its descriptor stays reachable for the rest of the run.
     */
    private static final List<RandomAccessFile> open = new ArrayList<>();

    private static Field field(String name) throws ReflectiveOperationException {
        Field field = FileDescriptor.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Implementation
    protected static FileDescriptor dup(FileDescriptor fd) throws IOException {
        try {
            // Needs a host with /proc, where the private int fd names a symlink to the open file.
            String path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field("fd").getInt(fd))).toString();
            paths.put(fd, path);
            // The copy has its own file offset, starting at 0, rather than sharing the original's.
            RandomAccessFile copy = new RandomAccessFile(path, "rw");
            open.add(copy);
            return copy.getFD();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws IOException {
        if (!fd.valid() && paths.containsKey(fd)) {
            RandomAccessFile again = new RandomAccessFile(paths.get(fd), "rw");
            open.add(again);
            try {
                // Writing the new number and clearing closed revives the caller's own
                // FileDescriptor object, so code still holding it keeps working.
                field("fd").setInt(fd, field("fd").getInt(again.getFD()));
                field("closed").setBoolean(fd, false);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
        FileChannel channel = new FileInputStream(fd).getChannel();
        // SEEK_CUR counts from the current position, SEEK_END from the size and any other whence
        // from 0, so SEEK_END with -2 on a 100-byte file lands at 98.
        long base = whence == OsConstants.SEEK_CUR ? channel.position() : whence == OsConstants.SEEK_END ? channel.size() : 0L;
        channel.position(base + offset);
        return channel.position();
    }
}
