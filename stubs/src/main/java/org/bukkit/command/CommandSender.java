/* Stand-in for the Bukkit API: only what the FairCraft plug-in calls. Not the real API. */
package org.bukkit.command;

public interface CommandSender {
	String getName();

	void sendMessage(String message);
}
