package com.aldetro.drasticdemo;

import java.security.Permission;

/**
 * Keeps the test JVM alive when a game ends: the emulator thread calls System.exit once
 * startGame returns, as the app ends its process then. Installed once; from then on that call
 * throws SecurityException, which the emulator thread's crash handler takes. Other exits, such as
 * the test runner's own, go through.
 */
public final class NoExit {
	private NoExit() {}

	@SuppressWarnings("removal")
	public static synchronized void install() {
		// If a security manager is already set, it is left in place, so install() may be called
		// more than once.
		if (System.getSecurityManager() != null) return;
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is allowed, so only exit is ever affected.
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkPermission(Permission perm, Object context) {}
			@Override public void checkExit(int status) {
				// The exit is refused only when the emulator activity's class is on the calling
				// stack.
				for (StackTraceElement e : new Throwable().getStackTrace())
					if (e.getClassName().equals(DraSticEmuActivity.class.getName()))
						throw new SecurityException("exit " + status);
			}
		});
	}
}
