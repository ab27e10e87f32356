/*
 * Drives the FairCraft plug-in through a StandInServer whose printed output is captured in a
 * buffer, checking the join, verify, kick, check and quit paths against the plug-in's per-player
 * maps and the captured text. Before each test, start builds a fresh server and joins alice, so
 * her challenge and kick timer already exist. The helpers send verify lines as alice and check a
 * kick's text. They also check that all four maps dropped her, then clear the buffer so a later
 * check in the same test sees only new output.
 */
package io.github.cyvovia.faircraft;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

public class FairCraftTest {
	private static final String UNVERIFIED = "FairCraft couldn't verify the signature";
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StandInServer server;
	private FairCraft plugin;
	private Player alice;

	@Before
	public void start() throws Exception {
		// Autoflush is on so every line the server prints, including what players are sent, is in
		// the buffer by the time an assertion reads it.
		server = new StandInServer(new PrintStream(out, true));
		plugin = (FairCraft) server.plugin;
		alice = server.join("alice");
	}

	private void verify(String... parts) {
		for (String part : parts) {
			server.console("alice /faircraft verify " + part);
		}
	}

	private void assertKicked(String reason) {
		assertTrue(out.toString(), out.toString().contains("alice was kicked: " + reason));
		assertForgotten();
		out.reset();
	}

	private void assertForgotten() {
		assertFalse(plugin.challenges.containsKey("alice") || plugin.signatureBuild.containsKey("alice")
				|| plugin.timers.containsKey("alice") || plugin.checkers.containsKey("alice"));
	}

	private void assertNewChallengeSent(String old) {
		String challenge = plugin.challenges.get("alice");
		assertNotEquals(old, challenge);
		assertTrue(out.toString().contains("[alice] [FairCraft Challenge] " + challenge));
	}

	@Test
	public void joinSendsChallengeAndStartsKickTimer() {
		assertNewChallengeSent(null);
		long left = plugin.timers.get("alice").getDelay(TimeUnit.MILLISECONDS);
		// The timer is expected to be pending and due within ten seconds of joining.
		assertTrue(left > 0 && left <= 10000);
	}

	@Test
	public void wrongSignatureKicks() {
		String part = "0123456789abcdef0123456789abcdef";
		// Seven 32-character parts (indexes 0 to 6) build 224 characters with no kick; the test
		// expects the eighth, index 7, to complete the signature and fail verification.
		for (int i = 0; i < 7; i++) {
			verify(i + " " + part);
		}
		assertEquals(7 * part.length(), plugin.signatureBuild.get("alice").length());
		verify("7 " + part);
		assertKicked(UNVERIFIED);
	}

	@Test
	public void verifyErrorPaths() {
		// Indexes 8 and -1 are expected to be ignored without a kick or a buffered signature,
		// while a lone index and a non-numeric index each kick.
		verify("8 ab", "-1 ab");
		assertFalse(out.toString().contains("kicked") || plugin.signatureBuild.containsKey("alice"));
		verify("0");
		assertKicked(UNVERIFIED);
		// A kick removed alice, so she rejoins to get a fresh challenge and timer before the next
		// case.
		server.join("alice");
		verify("x ab");
		assertKicked(UNVERIFIED);
		server.join("alice");
		// With the challenge removed, a verify line is expected to kick with its own reason rather
		// than the signature one.
		plugin.challenges.remove("alice");
		verify("0 ab");
		assertKicked("You verified without generating a challenge.");
	}

	@Test
	public void kickTaskKicksWithInstallReason() throws Exception {
		// get() waits for the task on the plug-in's worker, so the kick is printed before the
		// assertion reads the buffer.
		FairCraft.worker.submit(new KickTask(alice, plugin)).get();
		assertKicked("Either you were cheating or you don't have FairCraft installed.");
	}

	@Test
	public void checkTaskSendsNewChallengeWithNewTimer() {
		ScheduledFuture<?> timer = plugin.timers.get("alice");
		String old = plugin.challenges.get("alice");
		new CheckTask(alice, plugin).run();
		assertNewChallengeSent(old);
		assertNotSame(timer, plugin.timers.get("alice"));
		// A new timer started now reads under ten whole seconds, since getDelay truncates.
		assertTrue(plugin.timers.get("alice").getDelay(TimeUnit.SECONDS) < 10);
	}

	@Test
	public void quitCancelsTasksAndForgetsPlayer() {
		ScheduledFuture<?> timer = plugin.timers.get("alice");
		// The five-minute checker is placed by hand so quit's cancellation can be seen without the
		// check ever running.
		ScheduledFuture<?> checker = FairCraft.worker.scheduleWithFixedDelay(new CheckTask(alice, plugin), 5, 5,
				TimeUnit.MINUTES);
		plugin.checkers.put("alice", checker);
		verify("0 ab");
		server.quit("alice");
		assertTrue(timer.isCancelled() && checker.isCancelled());
		assertForgotten();
	}

	@Test
	public void challengeCommandReplacesPendingChallenge() {
		ScheduledFuture<?> timer = plugin.timers.get("alice");
		String old = plugin.challenges.get("alice");
		server.console("alice /faircraft challenge");
		assertNewChallengeSent(old);
		// Unlike CheckTask, the challenge command is expected to keep the running kick timer.
		assertSame(timer, plugin.timers.get("alice"));
	}

	@Test
	public void consoleCommandIsNotHandled() {
		server.console("/faircraft verify");
		// The console is not a player, so the plug-in is expected to return false, which makes the
		// server print the usage text from plugin.yml.
		assertTrue(out.toString().contains("[CONSOLE] /faircraft challenge |"));
	}
}
