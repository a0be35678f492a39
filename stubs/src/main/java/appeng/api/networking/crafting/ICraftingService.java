// Stand-in for AE2's ICraftingService: a grid's crafting, which a requester hands its requests to.
package appeng.api.networking.crafting;

public interface ICraftingService {
}
