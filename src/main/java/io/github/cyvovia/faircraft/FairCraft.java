/*
 * Requires each joining player to answer a random challenge, within ten seconds, with a signature
 * that checks against a fixed RSA public key, and kicks the player otherwise. Joining issues a
 * challenge and schedules a KickTask. The player answers with verify commands carrying the hex
 * signature in pieces, which collect in signatureBuild until the last piece triggers verification.
 * A valid signature cancels the kick timer, drops the challenge and starts a CheckTask that
 * repeats the whole exchange every five minutes. All four maps are keyed by player name and
 * emptied for a player on quit.
 */
package io.github.cyvovia.faircraft;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class FairCraft extends JavaPlugin implements Listener {
	/**
	 * Player name to the outstanding challenge; without an entry, verify kicks instead of
	 * checking.
	 */
	HashMap<String, String> challenges;
	/**
	 * Player name to the signature text gathered from pieces 0 to 6.
	 */
	HashMap<String, String> signatureBuild;

	/**
	 * Player name to the pending kick; each CheckTask round replaces the entry with a fresh timer.
	 */
	HashMap<String, ScheduledFuture<?>> timers;
	/**
	 * Player name to the repeating re-check, created at most once per name.
	 */
	HashMap<String, ScheduledFuture<?>> checkers;
	/**
	 * A single thread times every kick and re-check task; each task hands its work to the server's
	 * main thread, which alone touches the maps above. It runs while the plug-in is enabled.
	 */
	public static ScheduledExecutorService worker;

	@Override
	public void onEnable() {
		challenges = new HashMap<String, String>();
		signatureBuild = new HashMap<String, String>();

		timers = new HashMap<String, ScheduledFuture<?>>();
		checkers = new HashMap<String, ScheduledFuture<?>>();
		worker = Executors.newSingleThreadScheduledExecutor();

		getServer().getPluginManager().registerEvents(this, this);
	}

	@Override
	public void onDisable() {
		// shutdownNow drops pending kicks and re-checks, so none fire after the plug-in stops.
		worker.shutdownNow();
	}

	private SecureRandom random = new SecureRandom();

	public String nextSessionId() {
		// 130 random bits written in base 32 give at most 26 characters (130 / 5), fewer when the
		// leading bits are zero.
		return new BigInteger(130, random).toString(32);
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) {
		String pn = e.getPlayer().getName();
		Runnable task = new KickTask(e.getPlayer(), this);
		// The kick timer is scheduled before the challenge is sent, so the ten seconds cover
		// delivery and the reply.
		timers.put(pn, worker.schedule(task, 10, TimeUnit.SECONDS));

		String challenge = nextSessionId();

		challenges.put(e.getPlayer().getName(), challenge);
		e.getPlayer().sendMessage("[FairCraft Challenge] " + challenge);
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent e) {
		// Cancelling here keeps a kick or re-check from firing for a player who has left; clearing
		// all four maps lets a rejoin start fresh.
		if (timers.containsKey(e.getPlayer().getName())) {
			timers.get(e.getPlayer().getName()).cancel(true);
			timers.remove(e.getPlayer().getName());
		}
		if (checkers.containsKey(e.getPlayer().getName())) {
			checkers.get(e.getPlayer().getName()).cancel(true);
			checkers.remove(e.getPlayer().getName());
		}
		if (challenges.containsKey(e.getPlayer().getName())) {
			challenges.remove(e.getPlayer().getName());
		}
		if (signatureBuild.containsKey(e.getPlayer().getName())) {
			signatureBuild.remove(e.getPlayer().getName());
		}
	}

	public static byte[] toByteArray(String s) {
		// Text with an odd length or non-hex characters throws IllegalArgumentException, which the
		// verify branch turns into a kick.
		return DatatypeConverter.parseHexBinary(s);
	}

	public boolean verifySignature(String sign, String challenge)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchProviderException, InvalidKeyException, SignatureException {
		// The key is rebuilt on every call from a fixed modulus and public exponent 17.
		BigInteger modulus = new BigInteger(
				"111241184227207368205155360597671927242778756779492145854695438104044838972748918641228336106228455261024812251093575150164307352503222839665156994081440843425422976035136524035338716556788655688107026185282885988087624322533765957108501406472360957571930630598332243282059901231601179020567423216634700901649");
		BigInteger pubExp = new BigInteger("17");

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, pubExp);

		PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);

		byte[] sigToVerify = toByteArray(sign);

		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(pubKey);
		// The signature covers the challenge text's bytes in the platform default charset.
		sig.update(challenge.getBytes());

		return sig.verify(sigToVerify);
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {

		// Commands from the console fall through to false, so the server treats them as unhandled.
		if (cmd.getName().equalsIgnoreCase("faircraft")
				&& sender instanceof Player) {

			if (args.length > 0 && args[0].equalsIgnoreCase("challenge")) {
				String challenge = nextSessionId();

				challenges.put(sender.getName(), challenge);
				sender.sendMessage("[FairCraft Challenge] " + challenge);
			}
			if (args.length > 0 && args[0].equalsIgnoreCase("verify")) {
				try {
					// The hex signature arrives in parts indexed 0 to 7;
					// part 7 completes it and triggers verification.
					String idx = args[1];
					// Missing arguments or a non-numeric index throw here or below and land in the
					// catch, which kicks.
					String sign = args[2];
					if (challenges.containsKey(sender.getName())) {
						if (Integer.parseInt(idx) == 7) {
							// If no piece 0 arrived, get returns null and the concatenation starts
							// with the text "null", which hex parsing rejects, so the player is
							// kicked.
							String completeSign = signatureBuild.get(sender
									.getName()) + sign;
							signatureBuild.remove(sender.getName());
							if (verifySignature(completeSign, challenges
									.get(sender.getName()))) {
								// Success is acted on only while a kick timer entry exists.
								if (timers.containsKey(sender.getName())) {
									sender.sendMessage("[FairCraft] The server has verified that you are clean of cheats. The server will randomly continue to check you until you logout.");
									timers.get(sender.getName()).cancel(true);
									challenges.remove(sender.getName());

									if (!checkers.containsKey(sender.getName())) {
										Runnable task = new CheckTask(
												(Player) sender, this);
										// The first re-check runs five minutes after verifying and
										// then five minutes after each previous run ends.
										checkers.put(
												sender.getName(),
												worker.scheduleWithFixedDelay(
														task, 5, 5,
														TimeUnit.MINUTES));
									}
								}
							} else {
								((Player) sender)
										.kickPlayer("FairCraft couldn't verify the signature you sent in. That most likely means you were cheating.");
							}
						}
						// Piece 0 replaces any earlier partial signature, so a restarted sequence
						// starts clean.
						if (Integer.parseInt(idx) == 0) {
							signatureBuild.put(sender.getName(), sign);
						}
						// Pieces 1 to 6 append in arrival order; indexes outside 0 to 7 are
						// ignored.
						if (Integer.parseInt(idx) < 7
								&& Integer.parseInt(idx) > 0) {
							signatureBuild.put(sender.getName(),
									signatureBuild.get(sender.getName()) + sign);
						}

					} else {
						((Player) sender)
								.kickPlayer("You verified without generating a challenge. Most likely there is something wrong with your FairCraft installation.");
					}
				} catch (Exception e) {
					((Player) sender)
							.kickPlayer("FairCraft couldn't verify the signature you sent in. That most likely means you were cheating.");
				}
			}

			return true;
		}

		return false;
	}
}
