/*
 * Clickable text span that, when tapped, performs its stored accessibility action on the host's
 * node, passing its span id in the action arguments so the node can tell which span fired.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilitySpan extends ClickableSpan {
	
	public final AccessibilityNodeHost host;
	public final int spanId;
	public final int action;

	public AccessibilitySpan(int spanId, AccessibilityNodeHost host, int action) {
		this.spanId = spanId;
		this.host = host;
		this.action = action;
	}
	
	@Override
	public void onClick(View widget) {
		final Bundle args = new Bundle();
		args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
		host.nodeInfo.performAction(action, args);
	}	
	
}
