/*
 * Presents a native toolbar toggle button, found by class name at runtime, as a local Button so
 * screens can use it without compiling against it. The static block resolves the native enum,
 * listener interface, constructor and two setters once; each instance builds the native button
 * with a proxy listener that forwards changes to an IntConsumer. Press, render and tooltip calls
 * first copy this widget's position, size, active, visible and focus state onto the delegate, then
 * forward to it.
 */
package dev.miveza.client;

import appeng.client.gui.widgets.ITooltip;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

public final class TextureToggleButton extends Button implements ITooltip {
    /**
     * Constant names must match the native ButtonType field names, since the constructor looks
     * them up by name.
     */
    public enum ButtonType {
        MODE, AUTO_EXPORT, SPEED, FREQUENCY_BIND
    }

    private static final Class<?> NATIVE = AE2LTClientBridge.type(
            "com.moakiee.ae2lt.client.widgets.TextureToggleButton",
            "com.moakiee.ae2lt.client.TextureToggleButton");
    private static final Constructor<?> CONSTRUCTOR;
    private static final Class<?> TYPE;
    private static final Class<?> LISTENER;
    private static final Method STATE;
    private static final Method TOOLTIP;
    private final Button delegate;

    static {
        // Any missing member fails class initialisation with IllegalStateException, so no instance
        // can be made against an incompatible button API.
        try {
            TYPE = Class.forName(NATIVE.getName() + "$ButtonType");
            LISTENER = Class.forName(NATIVE.getName() + "$Listener");
            CONSTRUCTOR = NATIVE.getConstructor(TYPE, LISTENER);
            STATE = NATIVE.getMethod("setState", boolean.class);
            TOOLTIP = NATIVE.getMethod("setTooltipAt", int.class, List.class);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(
                    "Unsupported AE2LT toolbar button API", failure);
        }
    }

    public TextureToggleButton(ButtonType type, IntConsumer listener) {
        // Placeholder size and no-op action: the size is replaced by the delegate's, and the press
        // action lives in the delegate.
        super(0, 0, 18, 18, Component.empty(), button -> {}, DEFAULT_NARRATION);
        try {
            Object nativeType = TYPE.getField(type.name()).get(null);
            // The proxy handles onChange by passing its first argument to the consumer, answers
            // equals, hashCode and toString by proxy identity, and throws for any other method.
            Object nativeListener = Proxy.newProxyInstance(LISTENER.getClassLoader(),
                    new Class<?>[] { LISTENER }, (proxy, method, arguments) -> {
                if (method.getName().equals("onChange")) {
                    listener.accept((Integer) arguments[0]);
                    return null;
                }
                if (method.getName().equals("equals")) {
                    return proxy == arguments[0];
                }
                if (method.getName().equals("hashCode")) {
                    return System.identityHashCode(proxy);
                }
                if (method.getName().equals("toString")) {
                    return "Lightning Tech: Simulation toolbar listener";
                }
                throw new UnsupportedOperationException(method.toString());
            });
            delegate = (Button) CONSTRUCTOR.newInstance(nativeType, nativeListener);
            // Adopts the native button's own dimensions instead of the 18 by 18 placeholder.
            setSize(delegate.getWidth(), delegate.getHeight());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot create AE2LT toolbar button",
                    failure);
        }
    }

    /**
     * An exception thrown inside the native setter arrives as InvocationTargetException, also a
     * ReflectiveOperationException, so it too is rethrown as IllegalStateException.
     */
    private void call(Method method, Object... arguments) {
        try {
            method.invoke(delegate, arguments);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot update AE2LT toolbar button",
                    failure);
        }
    }

    public void setState(boolean state) {
        call(STATE, state);
    }

    public void setTooltipAt(int state, List<Component> lines) {
        call(TOOLTIP, state, lines);
    }

    /**
     * State 1 is on and state 0 is off for tooltip purposes.
     */
    public void setTooltipOn(List<Component> lines) {
        setTooltipAt(1, lines);
    }

    public void setTooltipOff(List<Component> lines) {
        setTooltipAt(0, lines);
    }

    public void setVisibility(boolean visible) {
        // Changes only this wrapper; the delegate picks it up at the next synchronisation.
        this.visible = visible;
    }

    /**
     * Screens move and toggle this wrapper, not the delegate, so the delegate must be brought in
     * line before each forwarded call or it would draw, click and report tooltips with stale
     * state.
     */
    private void synchronizeWidget() {
        delegate.setPosition(getX(), getY());
        delegate.setSize(getWidth(), getHeight());
        delegate.active = active;
        delegate.visible = visible;
        delegate.setFocused(isFocused());
    }

    @Override
    public void onPress() {
        synchronizeWidget();
        // The native press ends in the proxy listener and so in the consumer given at
        // construction.
        delegate.onPress();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY,
            float partial) {
        synchronizeWidget();
        delegate.render(graphics, mouseX, mouseY, partial);
    }

    @Override
    public List<Component> getTooltipMessage() {
        // Casts the delegate to ITooltip, so the native class must implement it or this throws
        // ClassCastException.
        return ((ITooltip) delegate).getTooltipMessage();
    }

    @Override
    public Rect2i getTooltipArea() {
        synchronizeWidget();
        return ((ITooltip) delegate).getTooltipArea();
    }

    @Override
    public boolean isTooltipAreaVisible() {
        synchronizeWidget();
        return ((ITooltip) delegate).isTooltipAreaVisible();
    }
}
