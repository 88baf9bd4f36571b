/*
 * Value object for a sound file path: equality and hashing use only the full path string. The
 * constructor splits the path on "/" and keeps the last segment as the file name. The index starts
 * at -1 and can be set freely afterwards.
 */
package com.lanralor.mobile;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.List;

public final class SoundFile {
    private final String pathName;
    private final String fileName;
    private List<String> pathParts;
    private int index;

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final String getPathName() {
        return this.pathName;
    }

    public SoundFile(String pathName) {
        Intrinsics.checkNotNullParameter(pathName, "pathName");
        this.pathName = pathName;
        // Example: "music/clips/a.wav" splits into [music, clips, a.wav], so fileName becomes
        // "a.wav"; a path ending in "/" gives an empty file name.
        this.pathParts = StringsKt.split(this.pathName, new String[]{"/"}, false, 0);
        this.fileName = this.pathParts.get(this.pathParts.size() - 1);
        this.index = -1;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SoundFile) {
                SoundFile sound = (SoundFile)other;
                if (Intrinsics.areEqual(this.pathName, sound.pathName)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        return this.pathName.hashCode();
    }

    @Override
    public String toString() {
        return "Sound(pathName=" + this.pathName + ")";
    }
}
