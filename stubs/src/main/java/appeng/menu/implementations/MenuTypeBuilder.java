// Stand-in for AE2's MenuTypeBuilder: builds a menu type whose menus are made for a host of one
// type; the server finds the host through a locator, which travels to the client so that it finds
// its own copy of the host.
package appeng.menu.implementations;

import appeng.menu.AEBaseMenu;
import appeng.menu.locator.MenuHostLocator;
import appeng.menu.locator.MenuLocators;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public final class MenuTypeBuilder<M extends AEBaseMenu, H> {
    /** The builders of the menu types built so far, for MenuOpener. */
    private static final Map<MenuType<?>, MenuTypeBuilder<?, ?>> BUILT = new ConcurrentHashMap<>();

    @FunctionalInterface
    public interface MenuFactory<M, H> {
        M create(int containerId, Inventory inventory, H host);
    }

    private final MenuFactory<M, H> factory;
    private final Class<H> hostType;
    private Function<H, Component> menuTitle = host -> Component.empty();
    private ResourceLocation id;

    private MenuTypeBuilder(MenuFactory<M, H> factory, Class<H> hostType) {
        this.factory = factory;
        this.hostType = hostType;
    }

    public static <M extends AEBaseMenu, H> MenuTypeBuilder<M, H> create(MenuFactory<M, H> factory, Class<H> hostType) {
        return new MenuTypeBuilder<>(factory, hostType);
    }

    public MenuTypeBuilder<M, H> withMenuTitle(Function<H, Component> menuTitle) {
        this.menuTitle = menuTitle;
        return this;
    }

    /** The type still has to be registered under that id. */
    public MenuType<M> buildUnregistered(ResourceLocation id) {
        this.id = id;
        MenuType<M> type = IMenuTypeExtension.create((containerId, inventory, data) -> {
            MenuHostLocator locator = MenuLocators.readFromPacket(data);
            H host = locator.locate(inventory.player, hostType);
            if (host == null) {
                throw new IllegalStateException("menu " + id + " opened on the client without its host");
            }
            M menu = factory.create(containerId, inventory, host);
            menu.setLocator(locator);
            return menu;
        });
        BUILT.put(type, this);
        return type;
    }

    /** The builder that made that menu type, or null. */
    public static MenuTypeBuilder<?, ?> forType(MenuType<?> type) {
        return BUILT.get(type);
    }

    /** Opens a menu for the located host; false when the host is not there or the player opened nothing. */
    public boolean open(Player player, MenuHostLocator locator) {
        H host = locator.locate(player, hostType);
        if (host == null) {
            return false;
        }
        SimpleMenuProvider provider = new SimpleMenuProvider(
                (containerId, inventory, opener) -> {
                    M menu = factory.create(containerId, inventory, host);
                    menu.setLocator(locator);
                    return menu;
                },
                menuTitle.apply(host));
        return player.openMenu(provider, data -> MenuLocators.writeToPacket(data, locator)).isPresent();
    }

    @Override
    public String toString() {
        return "MenuTypeBuilder[" + id + "]";
    }
}
