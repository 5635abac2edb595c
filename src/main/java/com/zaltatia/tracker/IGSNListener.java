package com.zaltatia.tracker;

/**
 * Handed to GSNTracker.setListener by the game, which hears each install source passed to install,
 * installSource or installSourceFB.
 */
public interface IGSNListener
{
	void onInstallReferrer(String source);
}
