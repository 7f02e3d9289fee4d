/*
 * Checks Name parsing, grouping, containment, wildcard matching and the per-thread root that
 * toString abbreviates as ".../". The thread root is set in some tests, so it is cleared after
 * every test.
 */
package com.melrelix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NameTest {

	/**
	 * The thread root belongs to the running thread, so without this reset a root set in one test
	 * would change how later tests on the same thread parse and print names.
	 */
	@AfterEach
	void clearRoot() {
		Name.clearThreadRoot();
	}

	@Test
	void parsesGroupAndName() {
		Name name = Name.parse("/demo/jobs/hello/");
		assertEquals("hello", name.getName());
		assertEquals("/demo/jobs/hello", name.getPath());
		assertEquals(Name.parse("/demo/jobs"), name.getGroup());
		assertNull(Name.parse("/top").getGroup());
		assertNull(Name.parse("other:/x"));
		// Joining a parent with parts gives the same name as parsing the whole path, and a
		// trailing slash on a part is ignored.
		assertEquals(Name.parse("/a/b/c"), Name.parse(Name.parse("/a"), "b/", "c"));
	}

	@Test
	void containmentIsByPathSegment() {
		assertTrue(Name.parse("/a").contains(Name.parse("/a/b")));
		// "/ab" starts with the text "/a" but is not under it, because containment compares whole
		// path segments.
		assertFalse(Name.parse("/a").contains(Name.parse("/ab")));
		assertTrue(Name.ROOT.contains(Name.parse("/x/y")));
	}

	@Test
	void wildcardsMatchGroupOrSubtree() {
		assertTrue(Name.parse("/a/b").matches(Name.parse("/a/*")));
		// A single star matches exactly one level below "/a", while a double star matches any
		// depth.
		assertFalse(Name.parse("/a/b/c").matches(Name.parse("/a/*")));
		assertTrue(Name.parse("/a/b/c").matches(Name.parse("/a/**")));
	}

	@Test
	void threadRootIsExpandedAndShown() {
		Name.setThreadRoot(Name.parse("/home/user"));
		Name name = Name.parse(".../job");
		assertEquals("/home/user/job", name.getPath());
		// getPath gives the expanded path, while toString replaces the root prefix with ".../".
		assertEquals(".../job", name.toString());
	}

	@Test
	void nameUnderRootThreadRootParsesBack() {
		Name.setThreadRoot(Name.ROOT);
		Name name = Name.parse("/a/b");
		// Even with ROOT as the thread root the name prints as ".../a/b", and parsing that text
		// gives an equal name.
		assertEquals(".../a/b", name.toString());
		assertEquals(name, Name.parse(name.toString()));
	}
}
