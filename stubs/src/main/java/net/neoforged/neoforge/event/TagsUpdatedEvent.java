// Stand-in for NeoForge's TagsUpdatedEvent: posted after loaded data rebinds the tags.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
}
