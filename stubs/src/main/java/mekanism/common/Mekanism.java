// Stand-in for Mekanism's mod class: registers the Mekanism blocks and items that this project
// names (fluorite storage block and ore, fluorite gem, sulfur dust) on its mod bus.
package mekanism.common;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("mekanism")
public final class Mekanism {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("mekanism");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("mekanism");

    public Mekanism(IEventBus bus) {
        ITEMS.registerSimpleBlockItem(BLOCKS.register("block_fluorite", () -> new Block(BlockBehaviour.Properties.of().strength(5.0F))));
        ITEMS.registerSimpleBlockItem(BLOCKS.register("fluorite_ore", () -> new Block(BlockBehaviour.Properties.of().strength(3.0F))));
        ITEMS.register("fluorite_gem", () -> new Item(new Item.Properties()));
        ITEMS.register("dust_sulfur", () -> new Item(new Item.Properties()));
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
