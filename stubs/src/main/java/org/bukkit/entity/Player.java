/* Stand-in for the Bukkit API: only what the FairCraft plug-in calls. Not the real API. */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
	void kickPlayer(String reason);
}
