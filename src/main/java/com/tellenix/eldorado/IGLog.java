package com.tellenix.eldorado;

/**
 * Logging switches.
 */
public class IGLog
{
	/**
	 * Headers and bodies of HTTP responses are logged only in the engine's debug builds.
	 */
	public static boolean VERBOSE_HTTP_LOGGING()
	{
		return EldoradoApplication.IS_DEBUG();
	}
}
