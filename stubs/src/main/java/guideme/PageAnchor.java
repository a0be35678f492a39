// Stand-in for GuideME's PageAnchor: a place in the guide, a page id with an optional anchor.
package guideme;

import net.minecraft.resources.ResourceLocation;

public record PageAnchor(ResourceLocation pageId, String anchor) {}
