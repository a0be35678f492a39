// Stand-in for AE2's AEBaseMenu: a menu with slot semantics, the player's inventory slots, named
// client actions (sent from the client menu to its server menu in-process, with the argument as
// JSON) and @GuiSync fields copied from the server menu to its client menu on every broadcast.
package appeng.menu;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEKey;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.helpers.InventoryAction;
import appeng.menu.slot.FakeSlot;
import appeng.menu.guisync.GuiSync;
import appeng.menu.locator.MenuHostLocator;
import appeng.menu.slot.AppEngSlot;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class AEBaseMenu extends AbstractContainerMenu {
    private static final Gson GSON = new Gson();

    /** A menu is found by its player's id and container id; the client and server sides each keep their own. */
    private record Session(UUID player, int containerId) {}

    private static final Map<Session, WeakReference<AEBaseMenu>> SERVER_MENUS = new ConcurrentHashMap<>();
    private static final Map<Session, WeakReference<AEBaseMenu>> CLIENT_MENUS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> SYNCED_FIELDS = new ConcurrentHashMap<>();

    private record ClientAction<T>(Class<T> argumentType, Consumer<T> handler) {}

    private final Inventory playerInventory;
    /** The object the menu was opened for. */
    private final Object target;
    private final Session session;
    private final Map<Slot, SlotSemantic> semantics = new IdentityHashMap<>();
    private final Map<String, ClientAction<?>> clientActions = new HashMap<>();
    /** How the menu found its host; set by the opener, null for a menu made otherwise. */
    private MenuHostLocator locator;

    protected AEBaseMenu(MenuType<?> menuType, int id, Inventory playerInventory, Object host) {
        super(menuType, id);
        this.playerInventory = playerInventory;
        this.target = host;
        this.session = new Session(playerInventory.player.getUUID(), id);
        Map<Session, WeakReference<AEBaseMenu>> menus = menus(isClientSide());
        menus.values().removeIf(reference -> reference.get() == null);
        menus.put(session, new WeakReference<>(this));
    }

    private static Map<Session, WeakReference<AEBaseMenu>> menus(boolean clientSide) {
        return clientSide ? CLIENT_MENUS : SERVER_MENUS;
    }

    /** The menu of the same kind on the other side, or null. */
    private AEBaseMenu counterpart() {
        WeakReference<AEBaseMenu> reference = menus(!isClientSide()).get(session);
        AEBaseMenu other = reference == null ? null : reference.get();
        return other != null && other.getClass() == getClass() ? other : null;
    }

    public Player getPlayer() {
        return playerInventory.player;
    }

    public MenuHostLocator getLocator() {
        return locator;
    }

    public void setLocator(MenuHostLocator locator) {
        this.locator = locator;
    }

    public Inventory getPlayerInventory() {
        return playerInventory;
    }

    public boolean isClientSide() {
        return getPlayer().level().isClientSide;
    }

    public boolean isServerSide() {
        return !isClientSide();
    }

    protected Slot addSlot(Slot slot, SlotSemantic semantic) {
        Slot added = addSlot(slot);
        semantics.put(added, semantic);
        return added;
    }

    /** One slot per card slot of the upgrades. */
    protected void setupUpgrades(IUpgradeInventory upgrades) {
        for (int slot = 0; slot < size(upgrades); slot++) {
            addSlot(new AppEngSlot(upgrades, slot), SlotSemantics.UPGRADE);
        }
    }

    private static int size(IUpgradeInventory upgrades) {
        int size = 0;
        for (var ignored : upgrades) {
            size++;
        }
        return size;
    }

    /** Sets a filter slot to a copy of the stack; other slots are left alone. */
    public void setFilter(int slot, ItemStack stack) {
        if (slot >= 0 && slot < slots.size() && slots.get(slot) instanceof FakeSlot filter) {
            filter.set(stack.copy());
        }
    }

    /** Where a container being filled draws its resource from. */
    @FunctionalInterface
    protected interface FillingSource {
        long extract(long amount, Actionable mode);
    }

    /**
     * Fills empty buckets that the player carries with the fluid, a bucket at a time (all of them
     * when fillAll), taking each bucket's worth from source.
     */
    protected void handleFillingHeldItem(FillingSource source, AEKey what, boolean fillAll) {
        ItemStack carried = getCarried();
        if (!(what instanceof AEFluidKey fluid) || carried.isEmpty()) {
            return;
        }
        net.minecraft.world.item.Item filled = fluid.toStack(1).getFluid().getBucket();
        if (filled == null || filled == net.minecraft.world.item.Items.AIR
                || !carried.is(net.minecraft.world.item.Items.BUCKET)) {
            return;
        }
        int buckets = fillAll ? carried.getCount() : 1;
        for (int i = 0; i < buckets && !getCarried().isEmpty(); i++) {
            if (source.extract(1000, Actionable.SIMULATE) < 1000 || source.extract(1000, Actionable.MODULATE) < 1000) {
                return;
            }
            ItemStack empties = getCarried().copy();
            empties.shrink(1);
            if (empties.isEmpty()) {
                setCarried(new ItemStack(filled));
            } else {
                setCarried(empties);
                getPlayerInventory().placeItemBackInInventory(new ItemStack(filled));
            }
        }
    }

    /** The 27 main inventory slots, then the 9 hotbar slots. */
    protected void createPlayerInventorySlots(Inventory inventory) {
        for (int index = 9; index < 36; index++) {
            addSlot(new Slot(inventory, index, 0, 0), SlotSemantics.PLAYER_INVENTORY);
        }
        for (int index = 0; index < 9; index++) {
            addSlot(new Slot(inventory, index, 0, 0), SlotSemantics.PLAYER_HOTBAR);
        }
    }

    /**
     * A menu opened for a block entity stays valid while that block entity is still in place and
     * the player is within 8 blocks of it; other menus stay valid.
     */
    @Override
    public boolean stillValid(Player player) {
        if (target instanceof BlockEntity entity) {
            Level level = entity.getLevel();
            return level != null && !entity.isRemoved() && player.level() == level
                    && level.getBlockEntity(entity.getBlockPos()) == entity
                    && player.distanceToSqr(entity.getBlockPos().getCenter()) <= 64.0;
        }
        return true;
    }

    public SlotSemantic getSlotSemantic(Slot slot) {
        return semantics.get(slot);
    }

    public List<Slot> getSlots(SlotSemantic semantic) {
        List<Slot> result = new ArrayList<>();
        for (Slot slot : slots) {
            if (semantics.get(slot) == semantic) {
                result.add(slot);
            }
        }
        return result;
    }

    protected boolean isPlayerSideSlot(Slot slot) {
        SlotSemantic semantic = semantics.get(slot);
        return semantic != null && semantic.playerSide();
    }

    protected void registerClientAction(String name, Runnable handler) {
        registerClientAction(name, Void.class, ignored -> handler.run());
    }

    protected <T> void registerClientAction(String name, Class<T> argumentType, Consumer<T> handler) {
        if (clientActions.putIfAbsent(name, new ClientAction<>(argumentType, handler)) != null) {
            throw new IllegalArgumentException("client action registered twice: " + name);
        }
    }

    protected void sendClientAction(String name) {
        sendClientAction(name, null);
    }

    /**
     * On the client, the action goes to the server menu of the same player and container (and is
     * dropped when there is none); on the server, it runs here.
     */
    protected void sendClientAction(String name, Object argument) {
        String json = GSON.toJson(argument);
        AEBaseMenu target = isClientSide() ? counterpart() : this;
        if (target != null) {
            target.receiveClientAction(name, json);
        }
    }

    /** Runs a registered action with its argument parsed from JSON ("null" for none). */
    public void receiveClientAction(String name, String json) {
        ClientAction<?> action = clientActions.get(name);
        if (action == null) {
            throw new IllegalArgumentException("unknown client action: " + name);
        }
        run(action, json);
    }

    private static <T> void run(ClientAction<T> action, String json) {
        T argument;
        if (action.argumentType() == Void.class) {
            argument = null;
        } else {
            try {
                argument = GSON.fromJson(json, action.argumentType());
            } catch (JsonParseException invalid) {
                throw new IllegalArgumentException("invalid client action argument: " + json, invalid);
            }
        }
        action.handler().accept(argument);
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (isServerSide()) {
            AEBaseMenu client = counterpart();
            if (client != null) {
                try {
                    for (Field field : syncedFields(getClass())) {
                        field.set(client, field.get(this));
                    }
                } catch (IllegalAccessException unexpected) {
                    throw new IllegalStateException(unexpected);
                }
            }
        }
    }

    private static List<Field> syncedFields(Class<?> type) {
        return SYNCED_FIELDS.computeIfAbsent(type, ignored -> {
            Map<Integer, Field> byId = new TreeMap<>();
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    GuiSync sync = field.getAnnotation(GuiSync.class);
                    if (sync == null || Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    if (byId.put(sync.value(), field) != null) {
                        throw new IllegalStateException("GuiSync id used twice in " + type + ": " + sync.value());
                    }
                    field.setAccessible(true);
                }
            }
            return List.copyOf(byId.values());
        });
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        menus(isClientSide()).computeIfPresent(session, (key, reference) -> reference.get() == this ? null : reference);
    }

    /** Slots a quick move from the given side may go to, in the order they are filled. */
    protected List<Slot> getQuickMoveDestinationSlots(ItemStack stack, boolean fromPlayer) {
        List<Slot> result = new ArrayList<>();
        for (Slot slot : slots) {
            if (isPlayerSideSlot(slot) != fromPlayer && slot.isActive()) {
                result.add(slot);
            }
        }
        return result;
    }

    /**
     * Moves the slot's stack to the destination slots, first onto matching stacks, then into empty
     * slots; what does not fit stays.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot source = slots.get(index);
        if (!source.hasItem() || !source.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        ItemStack moving = source.getItem().copy();
        int before = moving.getCount();
        List<Slot> destinations = getQuickMoveDestinationSlots(moving, isPlayerSideSlot(source));
        for (int pass = 0; pass < 2 && !moving.isEmpty(); pass++) {
            for (Slot destination : destinations) {
                if (moving.isEmpty()) {
                    break;
                }
                if (destination == source || !destination.mayPlace(moving)) {
                    continue;
                }
                ItemStack current = destination.getItem();
                boolean matching = !current.isEmpty() && ItemStack.isSameItemSameComponents(current, moving);
                if (pass == 0 ? !matching : !current.isEmpty()) {
                    continue;
                }
                int room = destination.getMaxStackSize(moving) - current.getCount();
                int moved = Math.min(room, moving.getCount());
                if (moved <= 0) {
                    continue;
                }
                destination.set(moving.copyWithCount(current.getCount() + moved));
                moving.shrink(moved);
            }
        }
        if (moving.getCount() != before) {
            source.set(moving.isEmpty() ? ItemStack.EMPTY : moving);
            source.setChanged();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canDragTo(Slot slot) {
        return !(slot instanceof AppEngSlot appEngSlot && !appEngSlot.isDraggable()) && super.canDragTo(slot);
    }

    /** Swaps the stacks of two slots when both may be picked up from and take the other's stack. */
    public void swapSlotContents(int first, int second) {
        if (first < 0 || second < 0 || first >= slots.size() || second >= slots.size() || first == second) {
            return;
        }
        Slot a = slots.get(first);
        Slot b = slots.get(second);
        ItemStack fromA = a.getItem().copy();
        ItemStack fromB = b.getItem().copy();
        if (!a.mayPickup(getPlayer()) || !b.mayPickup(getPlayer())
                || !fromB.isEmpty() && !a.mayPlace(fromB) || !fromA.isEmpty() && !b.mayPlace(fromA)) {
            return;
        }
        a.set(fromB);
        b.set(fromA);
    }

    /** Performs an inventory action a client asked for on a slot. */
    public void doAction(ServerPlayer player, InventoryAction action, int slot, long id) {
        if (slot < 0 || slot >= slots.size()) {
            return;
        }
        switch (action) {
            case PICKUP_OR_SET_DOWN -> clicked(slot, 0, ClickType.PICKUP, player);
            case SPLIT_OR_PLACE_SINGLE -> clicked(slot, 1, ClickType.PICKUP, player);
            case SHIFT_CLICK -> clicked(slot, 0, ClickType.QUICK_MOVE, player);
        }
    }
}
