/*
 * Stand-in for the unit's GPIO lines: it keeps the handler that UnitCore attaches. The lines do not
 * exist here, so no event is ever raised.
 */
package ATADevices.GPIO;

import MeltaNix.DrivesMediator;

public final class GPIOMediator {
    private static final GPIOMediator __Instance = new GPIOMediator();

    private DrivesMediator __EventHandler;

    private GPIOMediator() {
    }

    public static GPIOMediator Instance() {
        return __Instance;
    }

    public void AttachEventHander(DrivesMediator handler) {
        this.__EventHandler = handler;
    }
}
