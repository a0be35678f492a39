/*
 * Looks up AE2LT client members by reflection, so this code works with either of two package
 * layouts. For each class it tries the current name first and falls back to the previous one. Two
 * lazily initialized holder classes each resolve one member the first time their public accessor
 * is called: the device configuration key mapping, and a method handle for the connector face
 * render type. Any lookup failure surfaces as an IllegalStateException naming the missing piece.
 */
package dev.miveza.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.RenderType;

public final class AE2LTClientBridge {

    private AE2LTClientBridge() {
    }

    /**
     * Returns the first class that loads; if neither name resolves, the exception names the
     * current class and keeps the second lookup's failure as its cause.
     */
    static Class<?> type(String current, String previous) {
        try {
            return Class.forName(current);
        } catch (ClassNotFoundException absent) {
            try {
                return Class.forName(previous);
            } catch (ClassNotFoundException failure) {
                throw new IllegalStateException("Unsupported AE2LT client API: " + current, failure);
            }
        }
    }

    private static final class Keys {

        /**
         * Read when openConfigKey first touches this holder; a failure here escapes class
         * initialization wrapped in ExceptionInInitializerError, and later reads then fail with
         * NoClassDefFoundError.
         */
        static final KeyMapping OPEN_CONFIG = resolve();

        private static KeyMapping resolve() {
            try {
                // getField only finds public fields, and the null receiver reads OPEN_CONFIG as a
                // static field.
                return (KeyMapping) type(
                    "com.moakiee.ae2lt.client.hub.DeviceHubKeyMappings",
                    "com.moakiee.ae2lt.client.DeviceHubKeyMappings"
                ).getField("OPEN_CONFIG").get(null);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot read AE2LT device configuration key", failure);
            }
        }
    }

    public static KeyMapping openConfigKey() {
        return Keys.OPEN_CONFIG;
    }

    private static final class Faces {

        static final MethodHandle TYPE = resolve();

        private static MethodHandle resolve() {
            try {
                var type = type(
                    "com.moakiee.ae2lt.client.render.Ae2ltRenderTypes",
                    "com.moakiee.ae2lt.client.Ae2ltRenderTypes"
                );
                return MethodHandles.publicLookup().unreflect(type.getMethod("getFaceSeeThrough"));
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot resolve AE2LT connector face material", failure);
            }
        }
    }

    public static RenderType faceSeeThrough() {
        try {
            // invokeExact needs the handle's type to be exactly ()RenderType, so getFaceSeeThrough
            // must be static, take no arguments and declare RenderType as its return type;
            // otherwise the call throws WrongMethodTypeException, which is wrapped below.
            return (RenderType) Faces.TYPE.invokeExact();
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot obtain AE2LT connector face material", failure);
        }
    }
}
