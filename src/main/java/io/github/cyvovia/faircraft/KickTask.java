package io.github.cyvovia.faircraft;

import org.bukkit.entity.Player;

/**
 * Kicks a player if the player doesn't complete the challenge
 * 
 */
public class KickTask implements Runnable {

	public Player player;
	public FairCraft inst;

	public KickTask(Player player, FairCraft instance) {
		this.player = player;
		inst = instance;
	}

	/**
	 * On the server's main thread, removes the unanswered challenge before kicking, so no verify can
	 * succeed for it afterwards.
	 */
	@Override
	public void run() {
		inst.getServer().getScheduler().runTask(inst, () -> {
			if (inst.challenges.containsKey(player.getName())) {
				inst.challenges.remove(player.getName());
			}
			player.kickPlayer("Either you were cheating or you don't have FairCraft installed. Please visit http://download.example/plugin to download FairCraft. The server requires FairCraft to be installed on your system.");
		});
	}
}
