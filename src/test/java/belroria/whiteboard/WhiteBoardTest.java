/*
 * Checks that the command factory builds whiteboard commands by type name. It also checks that a
 * collab session's chalk, once a tutor locks it, stays with that tutor until unlocked. Chalk state
 * is read from the returned Chalk, and from the system chat messages that lastMessage reads.
 */
package belroria.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belroria.collab.CollabMessageContext;
import belroria.collab.CollabSession;
import belroria.collab.CollabSessionClient;
import belroria.collab.CollabSessionKey;
import belroria.whiteboard.command.WhiteBoardCommandFactory;
import belroria.whiteboard.command.WhiteBoardCommandLine;

import org.junit.Test;

/**
 * Whiteboard commands, and the chalk of a session that a tutor can lock.
 */
public class WhiteBoardTest {

	@Test
	public void commandsAreMadeByType() throws Exception {
		// An equation keeps its path as given, while a resource id is wrapped in a whiteboard URL.
		assertEquals("equation:/help/collab/resource/eq_1.png",
				WhiteBoardCommandFactory.createCommand("equation", "/help/collab/resource/eq_1.png").getSerializedString());
		assertEquals("resource:/collab/whiteboard?resource_id=42",
				WhiteBoardCommandFactory.createCommand("resource", "42").getSerializedString());
		assertTrue(WhiteBoardCommandFactory.createCommand("line", "0,0,10,10") instanceof WhiteBoardCommandLine);
		try {
			// An unknown type name makes createCommand throw.
			WhiteBoardCommandFactory.createCommand("circle", "");
			fail("unknown type");
		} catch (Exception e) {
			// expected
		}
	}

	/**
	 * Returns the last of the messages getNewMessages(0) gives, and fails if that array is empty.
	 */
	private static String lastMessage(CollabSession session) {
		CollabMessageContext[] messages = session.getNewMessages(0);
		return messages[messages.length - 1].getMessage();
	}

	@Test
	public void aLockedChalkStaysWithItsTutorUntilUnlocked() throws Exception {
		CollabSession session = new CollabSession();
		session.setSessionKey(new CollabSessionKey(77, "wb_key"));
		CollabSessionClient tutor = session.registerOrReregisterClient("tutor", "Tina");
		CollabSessionClient student = session.registerOrReregisterClient("student", "Sam");

		// The student asks for the chalk first, then the tutor's lock takes it over, as the next
		// asserts show.
		session.requestWhiteboardChalk(student, true);
		session.lockWhiteboardChalk(tutor, true);
		assertEquals("$SYS$chat:message:tutor:[Tina] locked whiteboard ..", lastMessage(session));
		// A release request (false) from the tutor does not free a locked chalk and posts no new
		// message.
		Chalk chalk = session.requestWhiteboardChalk(tutor, false);
		assertTrue(chalk.isLocked());
		assertEquals(tutor, chalk.getClient());
		assertEquals("$SYS$chat:message:tutor:[Tina] locked whiteboard ..", lastMessage(session));

		session.lockWhiteboardChalk(tutor, false);
		// Unlocking also clears the holder.
		assertFalse(chalk.isLocked());
		assertNull(chalk.getClient());
		// Once unlocked, the student can take the chalk, and a release request leaves it with no
		// holder.
		assertEquals(student, session.requestWhiteboardChalk(student, true).getClient());
		assertNull(session.requestWhiteboardChalk(student, false).getClient());
	}
}
