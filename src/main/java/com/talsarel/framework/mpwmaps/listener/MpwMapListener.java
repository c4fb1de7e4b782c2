/*
 * Abstract listener with two abstract members that subclasses must supply: a yes/no check on a new
 * integer status and an MpwMapStatus getter.
 */
package com.talsarel.framework.mpwmaps.listener;

import com.talsarel.framework.maps.listener.model.MpwMapStatus;

public abstract class MpwMapListener {
    
    public abstract boolean statusChangeAllowed(int newStatus);
    public abstract MpwMapStatus getMapStatus();

}
