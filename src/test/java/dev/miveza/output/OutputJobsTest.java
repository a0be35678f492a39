/*
 * Runs sixteen game tests from three holder classes (output interface, menu and connector) as
 * JUnit cases. Each CSV row names a holder class in dev.miveza.gametest and one of its methods;
 * gametest resolves the holder by name and passes it, with the method name and the server from
 * HostLoader.start(), to GameTestRunner.run, so a row passes or fails as that game test does.
 */
package dev.miveza.output;

import net.minecraft.gametest.framework.GameTestRunner;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs, for each output interface and connector job, one of the first commit's own game tests. */
class OutputJobsTest {
    /**
     * Each row becomes its own parameterized invocation, so one failing game test does not stop
     * the others; a row must hold exactly the two columns, holder then method.
     */
    @ParameterizedTest
    @CsvSource({
            "OutputInterfaceGameTests, memoryCardCopiesOutputConfigurationWithoutCloningOwnedResources",
            "OutputInterfaceGameTests, wirelessTargetsShareQuantityBudgetRotateAndNeverExtractDestination",
            "OutputInterfaceGameTests, callbackRefusalPersistsRefundAndTemplateChangeCannotDeleteIt",
            "OutputInterfaceGameTests, outputEventClearingTemplateRefundsRatherThanExportingOldResource",
            "OutputInterfaceGameTests, outputOnlyCapabilitiesRejectEveryExternalInsertion",
            "OutputInterfaceGameTests, fuzzyProxyExposesRealVariantButAutomaticExportStaysExact",
            "OutputInterfaceGameTests, slotBindingsDeduplicatePersistAndFollowTemplate",
            "OutputInterfaceGameTests, inductionGatesEnergyAndDeduplicatesEndpointsAcrossEmptySlots",
            "OutputInterfaceGameTests, energySimulationClearingBindingCannotFeedOrphanedTarget",
            "OutputInterfaceGameTests, feCannotBecomeAResourceTemplateOrPassiveProxyWithoutInduction",
            "OutputMenuGameTests, hiddenConfigurationSlotsAndForgedAmountsCannotMutateTheOtherPage",
            "OutputMenuGameTests, targetDeletionRequiresHeldToolAndAcceptsOffhandConnector",
            "OutputConnectorGameTests, emptySlotsCycleAndRepeatClickDisconnectsOnlySelectedLink",
            "OutputConnectorGameTests, batchAddsEachContiguousTargetOnce",
            "OutputConnectorGameTests, upstreamPacketCannotBypassAddonHeldSlotProtocol",
            "OutputConnectorGameTests, selectionPreservesForeignDataAndOriginalSelectionClearsAddon",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        // The holder is a simple class name prefixed with the package, so a class in a subpackage
        // or a misspelled name throws ClassNotFoundException, which the method declares and which
        // fails that row.
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
    }
}
