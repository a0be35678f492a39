package dev.miveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.miveza.config.MachineSettings;

import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void theLoaderConstructsTheModAndLoadsItsMachineSettings() {
        HostLoader host = HostLoader.start();
        assertInstanceOf(OverloadSim.class, host.mod("overload_sim"));
        // Read through the ConfigValue itself, which throws unless the spec was registered and loaded.
        assertEquals(12, MachineSettings.EXPLOSION_RADIUS.get());
    }
}
