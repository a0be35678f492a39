// Stand-in for AE2's ICraftingLink: the tie between a crafting job and the machine that asked for it.
package appeng.api.networking.crafting;

public interface ICraftingLink {
}
