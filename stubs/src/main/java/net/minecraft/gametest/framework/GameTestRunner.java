// Stand-in for Minecraft's game test runner: runs one named @GameTest method on a fresh area of
// air in the overworld (templates are not written), ticking the server until the test succeeds,
// fails or times out. A failure or timeout is thrown as an AssertionError.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class GameTestRunner {
    private static final int SPACING = 256;
    private static int areas;

    private GameTestRunner() {}

    public static void run(MinecraftServer server, Class<?> holder, String name) {
        Method method;
        try {
            method = holder.getMethod(name, GameTestHelper.class);
        } catch (NoSuchMethodException e) {
            throw new AssertionError("No game test " + holder.getSimpleName() + "." + name);
        }
        GameTest test = method.getAnnotation(GameTest.class);
        if (test == null) throw new AssertionError(name + " is not a @GameTest");
        ServerLevel level = server.overworld();
        GameTestHelper helper = new GameTestHelper(level, new BlockPos(++areas * SPACING, 0, -SPACING * 8));
        try {
            method.invoke(null, helper);
        } catch (InvocationTargetException e) {
            throw failure(name, e.getCause());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        while (!helper.succeeded) {
            if (helper.tick >= test.timeoutTicks()) throw new AssertionError(name + " timed out after " + test.timeoutTicks() + " ticks");
            server.tickServer(() -> true);
            helper.tick++;
            try {
                for (GameTestHelper.Scheduled due : List.copyOf(helper.scheduled)) {
                    if (due.at() > helper.tick) continue;
                    helper.scheduled.remove(due);
                    due.action().run();
                }
                if (helper.succeedWhen != null && !helper.succeeded) {
                    try {
                        helper.succeedWhen.run();
                        helper.succeeded = true;
                    } catch (GameTestAssertException notYet) {
                        // Checked again next tick until the time runs out.
                    }
                }
            } catch (RuntimeException | Error e) {
                throw failure(name, e);
            }
        }
    }

    private static AssertionError failure(String name, Throwable cause) {
        return new AssertionError(name + " failed: " + cause.getMessage(), cause);
    }
}
