/*
 * Tests the auto-configured file service against a real database. Before each test a principal is
 * authenticated. Content is then stored through the service into folders under a random top
 * folder. It is read back through the service or checked in the files and folders tables with
 * JdbcTemplate. Content records whether the service closed the stream it was handed. One test
 * starts two more application contexts in turn on another schema, to show that tables created at
 * the first start survive the second.
 */
package com.fenmeno.spring.dbfileservice.test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenmeno.spring.dbfileservice.DbFileService;
import com.fenmeno.spring.dbfileservice.db.DbOperations;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

@SpringBootTest
class DbFileServiceTest {

	/**
	 * Used only by the restart test, which drops and recreates this schema before each run.
	 */
	private static final String OTHER_SCHEMA = "dbfileservice_other";

	@Autowired
	private ApplicationContext context;

	@Autowired
	private DbFileService service;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** A top folder of each test's own, so that the tests pass again on the same database. */
	private final String root = UUID.randomUUID().toString();

	/** Remembers whether the service closed it. */
	private static class Content extends ByteArrayInputStream {
		/**
		 * Set by close instead of releasing anything, so a test can read it after the service
		 * returns.
		 */
		boolean closed;

		Content(String text) {
			super(text.getBytes(UTF_8));
		}

		@Override
		public void close() {
			closed = true;
		}
	}

	@BeforeEach
	void authenticate() {
		Principal principal = () -> "tester";
		// The principal is a Principal lambda whose getName gives "tester", the value the
		// created_by and changed_by test expects.
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(principal, null));
	}

	@Test
	void autoConfigurationProvidesTheBeans() {
		// Exactly one of each must exist, or injecting them by type would be ambiguous.
		assertEquals(1, context.getBeansOfType(DbFileService.class).size());
		assertEquals(1, context.getBeansOfType(DbOperations.class).size());
	}

	@Test
	void startCreatesMissingTablesInTheNamedSchemaAndKeepsThemOnTheNextStart() throws IOException {
		// The schema starts empty, so the first start has to create both tables itself.
		jdbcTemplate.execute("DROP SCHEMA IF EXISTS " + OTHER_SCHEMA + " CASCADE; CREATE SCHEMA " + OTHER_SCHEMA);
		// Try-with-resources closes each context before the next one starts, so the second context
		// runs on the tables the first left behind.
		try (ConfigurableApplicationContext first = startWithOtherSchema()) {
			first.getBean(DbFileService.class).storeFile("kept.txt", "a", new Content("kept"));
		}
		// A count of 2 shows that both files and folders exist in the other schema itself.
		assertEquals(2, jdbcTemplate.queryForObject(
				"SELECT count(*) FROM information_schema.tables WHERE table_schema = ? AND table_name IN ('files', 'folders')",
				Integer.class, OTHER_SCHEMA));
		try (ConfigurableApplicationContext second = startWithOtherSchema()) {
			// Reading the row stored by the first context shows that the second start neither
			// emptied nor replaced the tables.
			assertEquals("kept", second.getBean(DbFileService.class).getTextFileContent("kept.txt", "a"));
		}
	}

	private ConfigurableApplicationContext startWithOtherSchema() {
		// The command-line property changes the schema for this context only; the test's autowired
		// beans keep the default one.
		return new SpringApplicationBuilder(TestApplication.class).run("--dbfileservice.schema=" + OTHER_SCHEMA);
	}

	@Test
	void storeFileFromStreamCreatesEachFolderAndClosesTheStream() throws IOException {
		Content content = new Content("stored");
		service.storeFile("a.txt", root + "/b/c", content);
		// The service must close the stream even though the caller opened it.
		assertTrue(content.closed);
		assertEquals("stored", service.getTextFileContent("a.txt", root + "/b/c"));
	}

	@Test
	void storeFileFromUploadUsesTheOriginalName() throws IOException {
		service.storeFile(new MockMultipartFile("file", "upload.txt", "text/plain", "uploaded".getBytes(UTF_8)), root);
		assertEquals("uploaded", service.getTextFileContent("upload.txt", root));
	}

	@Test
	void getFileGivesTheContentAsStream() throws IOException {
		service.storeFile("s.txt", root, new Content("streamed"));
		try (InputStream in = service.getFile("s.txt", root)) {
			assertEquals("streamed", new String(in.readAllBytes(), UTF_8));
		}
	}

	@Test
	void getFileContentGivesTheBytes() throws IOException {
		// These values cover zero and both signed-byte extremes, so any lossy conversion would
		// change the array.
		byte[] bytes = { 0, -1, 127, -128 };
		service.storeFile("b.bin", root, new ByteArrayInputStream(bytes));
		assertArrayEquals(bytes, service.getFileContent("b.bin", root));
	}

	@Test
	void getTextFileContentDecodesUtf8() throws IOException {
		// In UTF-8, ü and ß take two bytes each and € takes three, so decoding with another
		// charset would change the string.
		service.storeFile("t.txt", root, new Content("Grüße, €"));
		assertEquals("Grüße, €", service.getTextFileContent("t.txt", root));
	}

	@Test
	void sameNameTwiceInOneFolderFailsAndStillClosesTheStream() throws IOException {
		service.storeFile("twice.txt", root, new Content("first"));
		Content second = new Content("second");
		assertThrows(IOException.class, () -> service.storeFile("twice.txt", root, second));
		// The failed store still closes the second stream, and the next line shows that the first
		// content was not overwritten.
		assertTrue(second.closed);
		assertEquals("first", service.getTextFileContent("twice.txt", root));
	}

	@Test
	void missingFileOrFolderGivesIOException() throws IOException {
		service.storeFile("here.txt", root, new Content("here"));
		assertThrows(IOException.class, () -> service.getFile("missing.txt", root));
		// A missing folder fails like a missing file, with an IOException.
		assertThrows(IOException.class, () -> service.getFile("here.txt", root + "/missing"));
	}

	@Test
	void backslashAndSlashReachTheSameFolder() throws IOException {
		service.storeFile("one.txt", root + "\\b/c", new Content("one"));
		service.storeFile("two.txt", root + "/b/c", new Content("two"));
		assertEquals("one", service.getTextFileContent("one.txt", root + "/b\\c"));
		assertEquals("two", service.getTextFileContent("two.txt", root + "\\b\\c"));
		// Trailing separators add no folder, on reading as on storing.
		assertEquals("one", service.getTextFileContent("one.txt", root + "/b/c/"));
		// A path of "/" alone names the top level, and the next line reaches it with "\\".
		service.storeFile(root + ".txt", "/", new Content("top"));
		assertEquals("top", service.getTextFileContent(root + ".txt", "\\"));
		// One 'b' row under the test's top folder shows that mixed separators and trailing slashes
		// reused the folder rows instead of adding duplicates.
		assertEquals(1, jdbcTemplate.queryForObject("SELECT count(*) FROM folders WHERE name = 'b' AND parent = "
				+ "(SELECT id FROM folders WHERE name = ? AND parent = ?)", Integer.class, root, DbOperations.ROOT_ID));
	}

	@Test
	void userNameLandsInCreatedByAndChangedBy() throws IOException {
		service.storeFile("u.txt", root, new Content("user"));
		Map<String, Object> row = jdbcTemplate.queryForMap("SELECT f.created_by, f.changed_by FROM files f "
				+ "JOIN folders d ON d.id = f.folder WHERE f.filename = 'u.txt' AND d.name = ?", root);
		assertEquals("tester", row.get("created_by"));
		assertEquals("tester", row.get("changed_by"));
		// A form or basic login's principal is a UserDetails, which is no Principal.
		SecurityContextHolder.getContext().setAuthentication(
				new TestingAuthenticationToken(User.withUsername("former").password("pw").roles("USER").build(), null));
		// Here the name is taken from the UserDetails username, "former".
		service.storeFile("f.txt", root, new Content("form"));
		assertEquals("former", jdbcTemplate.queryForObject("SELECT f.created_by FROM files f "
				+ "JOIN folders d ON d.id = f.folder WHERE f.filename = 'f.txt' AND d.name = ?", String.class, root));
	}
}
