// Stand-in for NeoForge's IPayloadContext: the receiving side of one payload: who sent it, and the
// main thread to do the work on.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable work);
}
