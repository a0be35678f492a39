package dev.miveza.tool;

import dev.miveza.ModContent;
import dev.miveza.config.MachineSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The coil's core and installed modules: the coil's own modules (CoilModuleItem) and AE2LT's
 * energy module, which raises the FE capacity.
 */
public final class CoilModules {
    private CoilModules() {
    }

    public static boolean isCoil(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ModContent.COIL.get());
    }

    /** Whether a module of this type is installed in the coil. */
    public static boolean has(ItemStack stack, CoilModuleItem.Type type) {
        return installed(stack, type.id());
    }

    /** The installed modules, one stack each. */
    public static List<ItemStack> entries(ItemStack stack) {
        return ids(stack).stream().map(id -> new ItemStack(BuiltInRegistries.ITEM.get(id))).toList();
    }

    public static boolean hasCore(ItemStack stack) {
        return !core(stack).isEmpty();
    }

    /** The installed core, or empty. */
    public static ItemStack core(ItemStack stack) {
        ResourceLocation id = isCoil(stack) ? stack.get(ModContent.COIL_CORE.get()) : null;
        return id == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(id));
    }

    public static void setCore(ItemStack stack, ItemStack core) {
        if (!isCoil(stack)) return;
        if (core.isEmpty()) stack.remove(ModContent.COIL_CORE.get());
        else stack.set(ModContent.COIL_CORE.get(), BuiltInRegistries.ITEM.getKey(core.getItem()));
    }

    /** The module's type id: "" for a stack that is no module, "energy" for AE2LT's energy module. */
    public static String typeId(ItemStack module) {
        if (module.isEmpty()) return "";
        if (module.getItem() instanceof CoilModuleItem item) return item.type().id();
        // AE2LT's energy modules, one item per tier (energy_module_t1 and up).
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(module.getItem());
        return id.getNamespace().equals("ae2lt") && id.getPath().startsWith("energy_module") ? "energy" : "";
    }

    /** A module installs once per type id, into a coil. */
    public static boolean canInstall(ItemStack stack, ItemStack module) {
        String id = typeId(module);
        return isCoil(stack) && !id.isEmpty() && !installed(stack, id);
    }

    /** Installs one of the module; the input stack is not shrunk. */
    public static boolean install(ItemStack stack, ItemStack module) {
        if (!canInstall(stack, module)) return false;
        List<ResourceLocation> ids = new ArrayList<>(ids(stack));
        ids.add(BuiltInRegistries.ITEM.getKey(module.getItem()));
        stack.set(ModContent.COIL_MODULES.get(), List.copyOf(ids));
        return true;
    }

    /** Removes the module with this type id and returns it, or empty when none is installed. */
    public static ItemStack uninstall(ItemStack stack, String id) {
        List<ResourceLocation> ids = new ArrayList<>(ids(stack));
        for (int i = 0; i < ids.size(); i++) {
            ItemStack module = new ItemStack(BuiltInRegistries.ITEM.get(ids.get(i)));
            if (!typeId(module).equals(id)) continue;
            ids.remove(i);
            if (ids.isEmpty()) stack.remove(ModContent.COIL_MODULES.get());
            else stack.set(ModContent.COIL_MODULES.get(), List.copyOf(ids));
            return module;
        }
        return ItemStack.EMPTY;
    }

    /**
     * The FE capacity, read live from the settings: the module capacity limit while an energy
     * module is installed, otherwise the base capacity.
     */
    public static long capacity(ItemStack stack) {
        return installed(stack, "energy") ? MachineSettings.longValue(MachineSettings.COIL_CAPACITY_LIMIT)
                : MachineSettings.longValue(MachineSettings.COIL_BASE_CAPACITY);
    }

    private static boolean installed(ItemStack stack, String id) {
        return entries(stack).stream().anyMatch(module -> typeId(module).equals(id));
    }

    private static List<ResourceLocation> ids(ItemStack stack) {
        return isCoil(stack) ? stack.getOrDefault(ModContent.COIL_MODULES.get(), List.of()) : List.of();
    }
}
