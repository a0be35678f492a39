// Stand-in for JEI's IJeiUserInput: a mouse button or key, pressed (simulate) or released.
package mezz.jei.api.gui.inputs;

import com.mojang.blaze3d.platform.InputConstants;

public interface IJeiUserInput {
    InputConstants.Key getKey();

    /** True while the button is pressed: the handler says whether it takes the input, and acts on release. */
    boolean isSimulate();
}
