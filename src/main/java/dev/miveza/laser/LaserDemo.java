/*
 * Registers operator-only (permission level 2) commands that build ready-to-run laser multiblocks
 * in front of a creative-mode player. The commands build one machine of a chosen kind, a full
 * chain ending in a CORE and a RECEIVER, or a shorter chain feeding a high-energy workstation.
 * Each builder computes a list of machine positions and facings and passes it to the shared place
 * method. That method merges every structure template into one block plan and refuses to build if
 * the templates disagree or any target cell is unusable. It then places the blocks, pre-charges
 * the machine block entities and, for the workstation, stocks inputs for one recipe.
 */
package dev.miveza.laser;

import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingIngredient;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipe;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.miveza.ModContent;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.WorkstationRecipes;
import dev.miveza.workstation.WorkstationStructure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class LaserDemo {
    /**
     * One planned machine. pos is the controller position, and the template's offsets are added to
     * it. facing is set on the controller's FACING property and is also passed to the template.
     */
    private record Machine(BlockPos pos, LaserKind kind, Direction facing) {}

    private LaserDemo() {}

    public static void register(RegisterCommandsEvent event) {
        // Both registrations share the overload_sim root literal, and Brigadier merges them. The
        // tree ends up with laser demo, laser build <kind> and workstation demo, and each branch
        // is gated by permission level 2.
        event.getDispatcher().register(Commands.literal("overload_sim")
                .then(Commands.literal("laser")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("demo").executes(ctx -> demo(ctx.getSource())))
                        .then(Commands.literal("build")
                                .then(Commands.argument("kind", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Suggestions are the lower-case enum names, which
                                            // single maps back with an upper-case valueOf.
                                            for (LaserKind kind : LaserKind.values()) builder.suggest(kind.name().toLowerCase(Locale.ROOT));
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> single(ctx.getSource(), StringArgumentType.getString(ctx, "kind"))))))
        );
        event.getDispatcher().register(Commands.literal("overload_sim")
                .then(Commands.literal("workstation")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("demo").executes(ctx -> workstation(ctx.getSource())))));
    }

    /**
     * Reports a failure and returns null when the source is not a player or the player is not in
     * creative mode. Every command then returns 0.
     */
    private static ServerPlayer player(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null || !player.isCreative()) {
            source.sendFailure(Component.literal("此演示指令需要创造模式玩家。"));
            return null;
        }
        return player;
    }

    private static int single(CommandSourceStack source, String rawKind) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        final LaserKind kind;
        try {
            // Matching is case-insensitive. Any name that is not a LaserKind constant lands in the
            // catch, and the command returns 0.
            kind = LaserKind.valueOf(rawKind.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException bad) {
            source.sendFailure(Component.literal("未知设备；按 Tab 查看设备名。"));
            return 0;
        }
        Direction forward = player.getDirection();
        // The machine sits 4 blocks above the player's feet and 8 blocks along the horizontal
        // direction the player faces. For example, a player at (0, 64, 0) facing south gets it at
        // (0, 68, 8).
        BlockPos pos = player.blockPosition()
                .above(4)
                .relative(forward, 8);
        // 设备朝向玩家所在的方向。
        return place(source, List.of(new Machine(pos, kind, forward.getOpposite())), false);
    }

    private static int demo(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        Direction forward = player.getDirection();
        Direction facing = forward.getOpposite();
        BlockPos origin = player.blockPosition()
                .above(4)
                .relative(forward, 8);

        ArrayList<Machine> machines = new ArrayList<>();
        machines.add(new Machine(origin, LaserKind.EMITTER, facing));
        // along counts blocks from the emitter in the forward direction. remaining drops by 2 per
        // BURST and is reset to 6 by each CONSTRAINT. Starting from 4, the loop yields BURST at 8,
        // then CONSTRAINT 10, BURST 12 and 14, CONSTRAINT 16, BURST 18 and 20, and so on.
        int along = 6;
        int remaining = 4;
        // The ENHANCEMENT and every machine after it, up to FOCUS, sit 3 blocks below the
        // emitter's height.
        machines.add(new Machine(origin.relative(forward, along).below(3), LaserKind.ENHANCEMENT, facing));
        // 余量不足时先插入一台约束矩阵，再继续放置爆发矩阵。
        for (int i = 0; i < 16; ++i) {
            if (remaining <= 2) {
                along += 2;
                machines.add(new Machine(origin.relative(forward, along).below(3), LaserKind.CONSTRAINT, facing));
                remaining = 6;
            }
            along += 2;
            remaining -= 2;
            machines.add(new Machine(origin.relative(forward, along).below(3), LaserKind.BURST, facing));
        }
        // With 16 BURST and 8 CONSTRAINT machines the loop ends at along 54. FOCUS therefore lands
        // at 56, and the CORE, back at the emitter's height, lands at 63.
        along += 2;
        machines.add(new Machine(origin.relative(forward, along).below(3), LaserKind.FOCUS, facing));
        BlockPos core = origin.relative(forward, along + 7);
        machines.add(new Machine(core, LaserKind.CORE, facing));
        // 粒子约束仪以其结构中心对齐到核心前方 6 格处。
        BlockPos receiverCenter = core.relative(forward, 6);
        // centerOffset is subtracted to turn the wanted centre into the template origin, so the
        // RECEIVER's pos is not its centre.
        machines.add(new Machine(
                receiverCenter.subtract(LaserStructureGeometry.centerOffset(
                        LaserKind.RECEIVER, facing, true)),
                LaserKind.RECEIVER, facing));
        return place(source, machines, true);
    }

    private static int place(CommandSourceStack source, List<Machine> machines, boolean demo) {
        // Overload without a workstation, so only the laser templates are planned.
        return place(source, machines, demo, null, null);
    }

    private static int workstation(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        Direction forward = player.getDirection();
        Direction facing = forward.getOpposite();
        BlockPos origin = player.blockPosition().above(4).relative(forward, 8);
        ArrayList<Machine> machines = new ArrayList<>();
        machines.add(new Machine(origin, LaserKind.EMITTER, facing));
        // Uses the same spacing rule as demo but with 7 BURST machines. CONSTRAINTs land at 10, 16
        // and 22, the last BURST at 26 and a closing CONSTRAINT at 28. The workstation controller
        // goes 10 further, at 38, and 3 blocks down.
        int along = 6;
        int remaining = 4;
        machines.add(new Machine(origin.relative(forward, along).below(3), LaserKind.ENHANCEMENT, facing));
        for (int i = 0; i < 7; ++i) {
            if (remaining <= 2) {
                along += 2;
                machines.add(new Machine(origin.relative(forward, along).below(3), LaserKind.CONSTRAINT, facing));
                remaining = 6;
            }
            along += 2;
            remaining -= 2;
            machines.add(new Machine(origin.relative(forward, along).below(3), LaserKind.BURST, facing));
        }
        along += 2;
        machines.add(new Machine(origin.relative(forward, along).below(3), LaserKind.CONSTRAINT, facing));
        // The workstation is given the player's forward direction, while the laser machines face
        // back toward the player.
        BlockPos controller = origin.relative(forward, along + 10).below(3);
        return place(source, machines, false, controller, forward);
    }

    /**
     * Works in passes: plan, validate, then place, so no block is set unless every cell passed.
     * Only after that are the block entities initialised.
     */
    private static int place(CommandSourceStack source, List<Machine> machines, boolean demo,
                             BlockPos workstation, Direction workstationFacing) {
        ServerLevel level = source.getLevel();
        // Insertion order is kept, so blocks are placed in the order the machines and their
        // template cells were listed.
        LinkedHashMap<BlockPos, BlockState> plan = new LinkedHashMap<>();
        for (Machine machine : machines) {
            for (var entry : LaserStructureGeometry.template(machine.kind(), machine.facing(),
                    machine.kind() == LaserKind.RECEIVER, false, 2).entrySet()) {
                Block base = switch (entry.getValue()) {
                    case FRAME -> LaserContent.FRAME.get();
                    case SOURCE -> LaserContent.SOURCE.get();
                    case PORT -> LaserContent.PORT.get();
                    case GLASS -> LaserContent.GLASS.get();
                    // Only the CONTROLLER part depends on the machine kind. AIR maps to air, so
                    // that cell is still checked but never placed.
                    case CONTROLLER -> LaserContent.machine(machine.kind());
                    case AIR -> Blocks.AIR;
                };
                BlockState state = base.defaultBlockState();
                if (entry.getValue() == LaserStructureGeometry.Part.CONTROLLER) {
                    state = state.setValue(LaserMachineBlock.FACING, machine.facing());
                }
                BlockPos pos = machine.pos().offset(entry.getKey());
                // Two templates may share a cell only if they want an identical state. Any
                // conflict aborts before a block is touched.
                BlockState previous = plan.putIfAbsent(pos, state);
                if (previous != null && !previous.equals(state)) {
                    source.sendFailure(Component.literal("演示模板内部重叠，已取消生成。"));
                    return 0;
                }
            }
        }

        if (workstation != null) {
            for (var entry : WorkstationStructure.template(workstation, workstationFacing).entrySet()) {
                // Workstation cells join the same plan, so a clash with a laser template also
                // aborts.
                BlockState previous = plan.putIfAbsent(entry.getKey(), entry.getValue());
                if (previous != null && !previous.equals(entry.getValue())) {
                    source.sendFailure(Component.literal("演示模板内部重叠，已取消生成。"));
                    return 0;
                }
            }
        }
        // Every planned cell, AIR ones included, must be in a loaded chunk, inside build height
        // and the world border, and currently air. The first failing cell is reported and nothing
        // is built.
        for (BlockPos pos : plan.keySet()) {
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)
                    || !level.getWorldBorder().isWithinBounds(pos) || !level.getBlockState(pos).isAir()) {
                source.sendFailure(Component.literal("需要一片已加载的空地（完整演示长约 80 格）；当前位置受阻："
                        + pos.toShortString() + "。请在超平坦世界高处面向空地重试。"));
                return 0;
            }
        }

        for (var entry : plan.entrySet()) {
            // AIR entries were needed only for the emptiness check, and those cells are already
            // air.
            if (!entry.getValue().isAir()) level.setBlockAndUpdate(entry.getKey(), entry.getValue());
        }
        // Block entities are looked up at each machine's controller position only after all blocks
        // exist, so each structure check runs against the complete build.
        for (Machine machine : machines) {
            if (level.getBlockEntity(machine.pos()) instanceof LaserMachineBlockEntity host) {
                host.checkStructure();
                // Every kind except RECEIVER starts with a full energy buffer. ENHANCEMENT and
                // BURST machines also get fixed starting boost and extreme-lightning amounts.
                if (host.kind() != LaserKind.RECEIVER) host.energy().load(host.energy().capacity());
                if (host.kind() == LaserKind.ENHANCEMENT) host.setBoost(9_000_000L);
                if (host.kind() == LaserKind.BURST) host.setExtremeLightning(6_400L);
                if (host.kind() == LaserKind.RECEIVER) {
                    // 预先放入 64 个超越物质作为燃料。
                    host.fuelInput().setStackInSlot(0, new ItemStack(ModContent.TRANSCENDENT.get(), 64));
                }
                host.sync();
                host.saveChanges();
            }
        }
        if (workstation != null
                && level.getBlockEntity(workstation) instanceof HighEnergyWorkstationBlockEntity host) {
            host.checkStructure();
            // 选取第一个可用的纯物品配方（最多 9 种输入、无流体），按批次填入工作站输入缓冲。
            for (var entry : WorkstationRecipes.recipes(level.getRecipeManager())) {
                OverloadProcessingRecipe recipe = entry.recipe();
                if (recipe.itemInputs().isEmpty() || recipe.itemInputs().size() > 9
                        || !recipe.fluidInput().isEmpty()) {
                    continue;
                }
                boolean usable = true;
                for (OverloadProcessingIngredient input : recipe.itemInputs()) {
                    // A recipe with an ingredient that matches no item cannot be stocked, so it is
                    // skipped.
                    if (input.ingredient().getItems().length == 0) {
                        usable = false;
                        break;
                    }
                }
                if (!usable) continue;
                // Inputs go to consecutive slots starting at 0, one per ingredient, using the
                // first item each ingredient matches. The amount is count times 8192, capped at
                // 1,000,000: a count of 4 gives 32,768, and a count of 200 gives 1,638,400, which
                // is capped to 1,000,000.
                int slot = 0;
                for (OverloadProcessingIngredient input : recipe.itemInputs()) {
                    host.inputs().insert(slot++, input.ingredient().getItems()[0],
                            Math.min(1_000_000L, input.count() * 8192L),
                            false);
                }
                host.sync();
                // Only the first usable recipe is stocked.
                break;
            }
        }
        // The reported position is the first machine in the list: the EMITTER for both chains, or
        // the lone machine for build.
        source.sendSuccess(() -> Component.literal((workstation != null ? "强能工作站演示链"
                : demo ? "完整激光粒子演示链" : "多方块设备") + "已生成于 "
                + machines.getFirst().pos().toShortString()
                + "。已预充有限 FE / 极高压；右键控制器查看，耗尽后接入过载网络补充。"
                + (workstation == null ? "" : " 工作站：" + workstation.toShortString())), false);
        return 1;
    }
}
