package com.selrarix.gameframework;

// Contains platform-specific settings constants.
class GameFrameworkSettings
{
	/**
	 * A constant flag, so any code it guards is decided at build time.
	 */
	public static final boolean ENABLE_SOCIAL_GAMING = false;
}
