// Stand-in for Applied Flux's EnergyType: the kinds of energy that Applied Flux keeps in ME storage.
package com.glodblock.github.appflux.common.me.key.type;

public enum EnergyType {
    FE
}
