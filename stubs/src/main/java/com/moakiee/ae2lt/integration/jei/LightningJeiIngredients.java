// Stand-in for AE2LT's LightningJeiIngredients: the JEI ingredient type of lightning keys.
package com.moakiee.ae2lt.integration.jei;

import com.moakiee.ae2lt.me.key.LightningKey;

import mezz.jei.api.ingredients.IIngredientType;

public final class LightningJeiIngredients {
    public static final IIngredientType<LightningKey> TYPE = new IIngredientType<>() {};

    private LightningJeiIngredients() {
    }
}
