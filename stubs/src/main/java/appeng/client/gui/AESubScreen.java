// Stand-in for AE2's AESubScreen: a screen laid out by its own style over its parent's menu, from
// which it goes back to the parent screen.
package appeng.client.gui;

import appeng.client.gui.style.StyleManager;
import appeng.menu.AEBaseMenu;


public abstract class AESubScreen<M extends AEBaseMenu, P extends AEBaseScreen<M>> extends AEBaseScreen<M> {
    private final P parent;

    protected AESubScreen(P parent, String stylePath) {
        super(parent.getMenu(), parent.getMenu().getPlayerInventory(), parent.getTitle(), StyleManager.loadStyleDoc(stylePath));
        this.parent = parent;
    }

    protected void returnToParent() {
        switchToScreen(parent);
    }
}
