/*
 * Declares the output interface's content. The block and item go into the shared ModContent
 * registers, and the block entity type and menu type go into two local deferred registers that
 * register(bus) must attach to the mod bus. setup must run only after registration has resolved,
 * because it calls get() on the holders. It links the block to its block entity and server ticker,
 * maps the entity type to its item, and sets which upgrade cards the block accepts. capabilities
 * passes the capability event on to the block entity with the resolved type.
 */
package dev.miveza.output;

import appeng.api.upgrades.Upgrades;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.core.definitions.AEItems;

import com.moakiee.ae2lt.logic.energy.AppFluxBridge;

import dev.miveza.ModContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the output interface's block, item, block entity and menu. */
public final class OutputContent {
   public static final DeferredBlock<OutputInterfaceBlock> BLOCK =
      ModContent.BLOCKS.register("overload_output_interface", OutputInterfaceBlock::new);
   public static final DeferredItem<BlockItem> ITEM = ModContent.ITEMS.registerSimpleBlockItem(BLOCK);

   private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
      DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "overload_sim");
   private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "overload_sim");

   public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OutputInterfaceBlockEntity>> ENTITY =
      ENTITIES.register("overload_output_interface",
         () -> BlockEntityType.Builder.of(OutputInterfaceBlockEntity::new, BLOCK.get()).build(null));

   public static final DeferredHolder<MenuType<?>, MenuType<OutputMenu>> MENU =
      MENUS.register("overload_output_interface", () -> OutputMenu.TYPE);

   public static void register(IEventBus bus) {
      ENTITIES.register(bus);
      MENUS.register(bus);
   }

   public static void setup() {
      BLOCK.get().setBlockEntity(
         OutputInterfaceBlockEntity.class,
         ENTITY.get(),
         null,
         (level, pos, state, host) -> ((OutputInterfaceBlockEntity) host).tick()
      );
      AEBaseBlockEntity.registerBlockEntityItem(ENTITY.get(), ITEM.get());
      // Each card is allowed at most once per block.
      Upgrades.add(AEItems.CRAFTING_CARD, ITEM.get(), 1);
      Upgrades.add(AEItems.FUZZY_CARD, ITEM.get(), 1);
      // The induction card comes from the AppFlux bridge and is registered only when the bridge
      // returns one.
      Item induction = AppFluxBridge.getInductionCard();
      if (induction != null) {
         Upgrades.add(induction, ITEM.get(), 1);
      }
   }

   public static void capabilities(RegisterCapabilitiesEvent event) {
      OutputInterfaceBlockEntity.registerCapabilities(event, ENTITY.get());
   }

   private OutputContent() {
   }
}
