package io.github.cyvovia.faircraft;

import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;

/**
 * Check on a single player.
 * 
 */
public class CheckTask implements Runnable {
	public Player player;
	public FairCraft inst;

	public CheckTask(Player player, FairCraft instance) {
		this.player = player;
		inst = instance;
	}

	/**
	 * On the server's main thread, issues a fresh challenge and starts a new 10-second kick timer,
	 * which only a valid signature for this challenge cancels.
	 */
	@Override
	public void run() {
		inst.getServer().getScheduler().runTask(inst, () -> {
			String challenge = inst.nextSessionId();

			inst.challenges.put(player.getName(), challenge);
			player.sendMessage("[FairCraft Challenge] " + challenge);

			String pn = player.getName();
			Runnable task = new KickTask(player, inst);
			inst.timers.put(pn, FairCraft.worker.schedule(task, 10, TimeUnit.SECONDS));
		});
	}
}
