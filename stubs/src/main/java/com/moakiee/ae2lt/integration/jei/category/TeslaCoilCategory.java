// Stand-in for AE2LT's TeslaCoilCategory, its JEI category of the Tesla coil's modes: only its
// recipe type, which the Tesla coil screen's click area opens. The category itself is not
// registered here.
package com.moakiee.ae2lt.integration.jei.category;

import com.moakiee.ae2lt.machine.teslacoil.TeslaCoilMode;

import mezz.jei.api.recipe.RecipeType;

public final class TeslaCoilCategory {
    public static final RecipeType<TeslaCoilMode> TYPE = RecipeType.create("ae2lt", "tesla_coil", TeslaCoilMode.class);

    private TeslaCoilCategory() {}
}
