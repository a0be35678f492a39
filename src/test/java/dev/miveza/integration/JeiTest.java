/*
 * Starts JEI over the loader and checks the mod's integration: the number of categories, the
 * layout and text of each category's first recipe, and the structure preview's outline, layer
 * stepping and drag rotation. A Tesla coil screen built from its own menu and block entity then
 * checks that its click area lists both Tesla categories.
 */
package dev.miveza.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moakiee.ae2lt.blockentity.TeslaCoilBlockEntity;
import com.moakiee.ae2lt.client.TeslaCoilScreen;
import com.moakiee.ae2lt.integration.jei.category.TeslaCoilCategory;
import com.moakiee.ae2lt.menu.TeslaCoilMenu;
import com.moakiee.ae2lt.registry.ModBlocks;

import dev.miveza.integration.jei.SimulationJeiPlugin;
import dev.miveza.integration.jei.StructurePreviewCategory;

import java.util.List;

import mezz.jei.HostJei;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.api.Test;

/** The stand-in JEI registers the plugin and lays out each category; the preview takes input. */
class JeiTest {
    @Test
    void categoriesLayOutAndThePreviewStepsAndRotates() {
        HostJei jei = HostJei.start(HostLoader.start());
        // Exactly three categories must be registered.
        assertEquals(3, jei.categories().size());
        // The first recipe of each category must draw more than three texts.
        jei.categories().forEach(c -> assertTrue(jei.layout(c.getRecipeType(), 0).draw(0, 0).texts().size() > 3));
        assertEquals(8, jei.recipes(StructurePreviewCategory.TYPE).size());
        var page = jei.layout(StructurePreviewCategory.TYPE, 0);
        // The block under the viewport's centre is outlined and named.
        assertEquals(24, page.draw(92, 57).bufferSource().drawn(RenderType.lines()).size());
        var all = page.draw(92, 57).texts();
        // A click at (125, 100) shows a single layer, the first of five. A click at (150, 100)
        // brings back the exact texts of the full view.
        assertTrue(page.click(125, 100, 0) && page.draw(92, 57).texts().contains("Layer 1/5"));
        assertTrue(page.click(150, 100, 0) && page.draw(92, 57).texts().equals(all));
        // A press, a 60-pixel horizontal drag and a release must each be accepted. Rotating
        // changes what lies under the centre, so the texts differ afterwards.
        assertTrue(page.press(92, 57, 0) && page.drag(99, 57, 0, 60, 0) && page.release(99, 57, 0));
        assertNotEquals(all, page.draw(92, 57).texts());
        // TeslaJeiClickAreaMixin: AE2LT's Tesla coil click area also opens this mod's Tesla category.
        var inv = HostLoader.start().player().getInventory();
        var tesla = new TeslaCoilScreen(new TeslaCoilMenu(0, inv, new TeslaCoilBlockEntity(BlockPos.ZERO, ModBlocks.TESLA_COIL.get().defaultBlockState())), inv, Component.empty());
        // The click area at the screen's origin lists AE2LT's Tesla category first and this mod's
        // second.
        assertEquals(List.of(TeslaCoilCategory.TYPE, SimulationJeiPlugin.TESLA), jei.clickAreas(tesla, 0, 0).getFirst().types());
    }
}
