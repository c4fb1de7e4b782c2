package com.talsarel.host;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host part: Robolectric's own shadow skips ZoomButtonsController's constructor, so the calls that
 * osmdroid's MapView makes on it would meet unset fields. With no on-screen zoom buttons in this
 * host, enabling or showing them does nothing.
 */
@Implements(ZoomButtonsController.class)
public class HostZoomButtonsController extends ShadowZoomButtonsController {
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
