/*
 * Callback a TutorialOverlayDialog calls when its tutorial is closed.
 */
package com.pridelia.woblet;

public interface TutorialOverlayDialogListener {
	void onTutorialOverlayClosed();
}
