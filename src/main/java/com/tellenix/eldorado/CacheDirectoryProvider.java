package com.tellenix.eldorado;

import java.io.File;

/**
 * The app's cache directory, where downloads without a file name are stored.
 */
public enum CacheDirectoryProvider
{
	INSTANCE;

	public File getCacheDir()
	{
		return EldoradoApplication.getContext().getCacheDir();
	}

	/**
	 * Returns the absolute path of the written file, or null on failure.
	 */
	public String writeFile(String name, byte[] bytes)
	{
		return IGDocsFolder.sharedManager().writeFile(new File(getCacheDir(), name).getPath(), bytes);
	}
}
