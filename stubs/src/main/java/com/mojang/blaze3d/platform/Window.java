// Stand-in for Blaze3D's Window: the game's window, named by its native handle, with the keys held
// down in it. The host has no keyboard: a run presses and releases keys (GLFW key codes).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class Window {
    private final long handle;
    private final Set<Integer> keysDown = new HashSet<>();

    public Window(long handle) {
        this.handle = handle;
    }

    public long getWindow() {
        return handle;
    }

    public void setKeyDown(int key, boolean down) {
        if (down) keysDown.add(key);
        else keysDown.remove(key);
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }
}
