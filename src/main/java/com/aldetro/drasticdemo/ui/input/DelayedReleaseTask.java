/*
 * Sends a delayed release for a tap. It marks a tap pending and waits 100 ms. Only if pendingTap
 * is still set does it release the touch and send the combined state. For example, touchFlag
 * 0x80000003 becomes 3, with analog 0.
 */
package com.aldetro.drasticdemo.ui.input;

class DelayedReleaseTask implements Runnable {
	final VirtualController owner;
	DelayedReleaseTask(VirtualController owner) { this.owner = owner; }
	public void run() {
		owner.pendingTap = true;
		try { Thread.sleep(100); }
		catch (InterruptedException e) {}
		// An interrupted sleep still goes on to this check.
		if (owner.pendingTap) {
			owner.touchFlag &= Integer.MAX_VALUE; // clear the top bit
			owner.analogValue = 0;
			owner.listener.sendInput(owner.buttonState | owner.touchFlag, owner.analogValue);
		}
	}
}
