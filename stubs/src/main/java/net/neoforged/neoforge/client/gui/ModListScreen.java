// Stand-in for NeoForge's ModListScreen: the loaded mods, a button each with its display name;
// the selected mod's information lines, built by updateCache through FML's translations, are drawn
// beside the list.
package net.neoforged.neoforge.client.gui;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.i18n.FMLTranslations;
import net.neoforged.fml.loading.HostLoader;

public class ModListScreen extends Screen {
    private final Screen parentScreen;
    private String selected;
    private List<String> lines = List.of();

    public ModListScreen(Screen parentScreen) {
        super(Component.literal("Mods"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void init() {
        int y = 20;
        for (Map.Entry<String, String> mod : HostLoader.start().modNames().entrySet()) {
            addRenderableWidget(Button.builder(Component.literal(mod.getValue()), button -> {
                selected = mod.getKey();
                updateCache();
            }).bounds(6, y, 120, 20).build());
            y += 22;
        }
    }

    private void updateCache() {
        // The list opens once loading is over, so every mod in it is in the DONE state.
        lines = List.of(HostLoader.start().modNames().get(selected),
                FMLTranslations.parseMessage("fml.menu.mods.info.idstate", selected, "DONE"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, 6, 6, 0xFFFFFF, false);
        for (int i = 0; i < lines.size(); i++) graphics.drawString(font, lines.get(i), 136, 20 + 12 * i, 0xFFFFFF, false);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parentScreen);
    }
}
