/*
 * The unload hook is resolved once per binding class through ClassValue and kept only if it is a
 * public, non-static, parameterless void method. chunkUnloaded invokes it and returns; when no
 * hook exists or it cannot be accessed, setRemoved is called instead.
 */
package dev.miveza.compat;

import com.moakiee.ae2lt.api.frequency.FrequencyBindingAccess;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

/**
 * Performs AE2LT binding teardown on chunk unload. Calls the binding's public
 * {@code onChunkUnloaded} hook through reflection when it exists, and falls
 * back to {@code setRemoved} otherwise.
 */
public final class FrequencyBindingLifecycle {
    private static final ClassValue<Optional<Method>> UNLOAD_HOOK =
            new ClassValue<>() {
                @Override
                protected Optional<Method> computeValue(Class<?> type) {
                    try {
                        // getMethod finds only public methods, inherited ones included, taking no
                        // parameters.
                        Method method = type.getMethod("onChunkUnloaded");
                        return method.getReturnType() == void.class
                                && !Modifier.isStatic(method.getModifiers())
                                ? Optional.of(method) : Optional.empty();
                    } catch (NoSuchMethodException | SecurityException absent) {
                        return Optional.empty();
                    }
                }
            };

    private FrequencyBindingLifecycle() {
    }

    public static void chunkUnloaded(FrequencyBindingAccess binding) {
        Optional<Method> hook = UNLOAD_HOOK.get(binding.getClass());
        if (hook.isPresent()) {
            try {
                hook.get().invoke(binding);
                return;
            } catch (IllegalAccessException ignored) {
                // Fall back to removing the binding below.
            } catch (InvocationTargetException failed) {
                // The hook's own failure is rethrown unchanged when it is unchecked and wrapped
                // otherwise; setRemoved is not called after a failed hook.
                Throwable cause = failed.getCause();
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (cause instanceof Error error) {
                    throw error;
                }
                throw new IllegalStateException("AE2LT frequency unload hook failed", cause);
            }
        }
        binding.setRemoved();
    }
}
