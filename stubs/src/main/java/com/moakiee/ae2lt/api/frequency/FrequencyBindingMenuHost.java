// Stand-in for AE2LT's FrequencyBindingMenuHost: marks a menu whose host can be bound to a
// wireless frequency.
package com.moakiee.ae2lt.api.frequency;

public interface FrequencyBindingMenuHost {
}
