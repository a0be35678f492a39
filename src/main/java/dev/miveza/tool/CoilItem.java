package dev.miveza.tool;

import dev.miveza.config.MachineSettings;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The coil tool. It mines at the configured base speed, raised by its efficiency module, with
 * fortune and silk touch from their modules.
 */
public class CoilItem extends Item {
    public CoilItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * The base mining speed, plus efficiency squared plus 1 while the efficiency module is
     * installed and switched on. The chosen efficiency is capped by the server's limit.
     */
    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        double speed = MachineSettings.doubleValue(MachineSettings.COIL_BASE_MINING_SPEED);
        CoilSettings settings = CoilSettings.read(stack);
        if (CoilModules.has(stack, CoilModuleItem.Type.EFFICIENCY) && settings.efficiencyEnabled()) {
            int efficiency = Math.min(settings.efficiency(),
                    MachineSettings.intValue(MachineSettings.COIL_EFFICIENCY_LIMIT));
            speed += efficiency * efficiency + 1;
        }
        return (float) speed;
    }

    /**
     * Fortune at the level in effect (CoilSettings.fortuneLevel), and silk touch at level 1 while
     * its module is installed and switched on; other enchantments as the host gives them.
     */
    @Override
    public int getEnchantmentLevel(ItemStack stack, Holder<Enchantment> enchantment) {
        CoilSettings settings = CoilSettings.read(stack);
        if (enchantment.is(Enchantments.FORTUNE)) return settings.fortuneLevel(stack);
        if (enchantment.is(Enchantments.SILK_TOUCH)) {
            return CoilModules.has(stack, CoilModuleItem.Type.SILK) && settings.silk() ? 1 : 0;
        }
        return super.getEnchantmentLevel(stack, enchantment);
    }
}
