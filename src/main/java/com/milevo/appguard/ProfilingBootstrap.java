package com.milevo.appguard;

import android.support.v4.soft.D_2;

class ProfilingBootstrap {

	private static final Object lock = new Object();

	/**
	 * Retries the loader every 5 seconds until it reports success (0).
	 */
	private static void loadProfilingMembers(String strKey, String member, String loadMethod) throws InterruptedException {
		while (profilingLoader(strKey, member, loadMethod) != 0) {
			synchronized (lock) {
				// wait needs lock's monitor held; nothing here notifies it, so retries are about 5
				// seconds apart.
				lock.wait(5000);
			}
		}
	}

	private static int profilingLoader(String strKey, String member, String loadMethod) {
		return new ProfileLoader().loader(strKey, member, loadMethod);
	}

	public static void start(String... args) {
		try {
			// Needs at least three arguments; fewer throws an uncaught
			// ArrayIndexOutOfBoundsException.
			loadProfilingMembers(args[0], args[1], args[2]);
			String[] members = D_2.k(4, args[2], 5).split(D_2.jII("44"));
			for (int i = 0; i < members.length; i++) {
				loadProfilingMembers(args[0], members[i], args[2]);
				AppGuard.m7++;
			}
		} catch (InterruptedException e) {
			// An interrupt drops the remaining loads and skips the final D_2.k call; the interrupt
			// flag is set again so that the caller can tell.
			Thread.currentThread().interrupt();
			return;
		}

		D_2.k(5, D_2.lII("45"), AppGuard.m7);

	}

}
