package com.aldetro.drasticdemo;

import java.security.Permission;

/**
 * Keeps the test JVM alive when a game ends: the emulator thread calls System.exit once
 * startGame returns, as the app ends its process then. Installed once; the app's System.exit
 * throws SecurityException from then on, which the emulator thread's crash handler takes. The test
 * runner's own exit still ends the JVM.
 */
public final class NoExit {
	private static final String APP = "com.aldetro.drasticdemo.DraSticEmuActivity";

	private NoExit() {}

	@SuppressWarnings("removal")
	public static synchronized void install() {
		if (System.getSecurityManager() != null) return;
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkPermission(Permission perm, Object context) {}
			@Override public void checkExit(int status) {
				if (StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getClassName().equals(APP))))
					throw new SecurityException("exit " + status);
			}
		});
	}
}
