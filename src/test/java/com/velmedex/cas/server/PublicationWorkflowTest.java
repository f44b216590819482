package com.velmedex.cas.server;

import static com.velmedex.cas.server.PlanningFixtures.call;
import static com.velmedex.cas.server.PlanningFixtures.f;
import static com.velmedex.cas.server.PlanningFixtures.id;
import static com.velmedex.cas.server.PlanningFixtures.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The PublicationWorkflow servlet: the states of an entity and the state of an object.
 */
class PublicationWorkflowTest {

	/**
	 * Every call goes to the PublicationWorkflow servlet with the given session; the params are
	 * name, value pairs.
	 */
	private static String w(String sid, String operation, String... params) throws Exception {
		return call("PublicationWorkflow", sid, operation, params);
	}

	@Test
	void getStatusListOfObjectListsTheStatesOfAType() throws Exception {
		String xml = w(login(), "getStatusListOfObject", "keynameOfEntity", "puc_document", "keyname", "masterdocument");
		assertEquals("2", f(xml, "rows"), xml);
		// The whole xmlresult is compared as one string, so the attribute order, the line breaks
		// and the ordering of rows by sort must all stay as they are.
		assertEquals("<rows>\n<row id=\"4\" keynameOfEntity=\"puc_document\" keyname=\"masterdocument\" label=\"new\" sort=\"1\"/>\n"
				+ "<row id=\"5\" keynameOfEntity=\"puc_document\" keyname=\"masterdocument\" label=\"released\" sort=\"2\"/>\n</rows>", f(xml, "xmlresult"));
	}

	@Test
	void setStatusOfObjectStoresWhatGetStatusOfObjectReads() throws Exception {
		String sid = login();
		String doc = id(call("ToDo", sid, "documentInsertUpdate", "label", "Workflow"));
		String none = f(w(sid, "getStatusOfObject", "keynameOfEntity", "puc_document", "objectID", doc), "xmlresult");
		// Before any state is set, a row is still returned, with an empty id.
		assertTrue(none.contains("<row id=\"\" keynameOfEntity=\"puc_document\""), none);
		String first = id(w(sid, "setStatusOfObject", "keynameOfEntity", "puc_document", "statusID", "1", "objectID", doc, "publicationID", ""));
		// A second set on the same object returns the first row's id, so the object's state is
		// updated in place instead of a second row being added; publicationID may be left out.
		assertEquals(first, id(w(sid, "setStatusOfObject", "keynameOfEntity", "puc_document", "statusID", "2", "objectID", doc)));
		String xml = w(sid, "getStatusOfObject", "keynameOfEntity", "puc_document", "keyname", "document", "objectID", doc);
		// The row shows state 2 with its label and sort, the object, the id of the row that the
		// sets share, and the empty publicationID that was given in the first set.
		assertEquals("<rows>\n<row id=\"2\" keynameOfEntity=\"puc_document\" keyname=\"document\" label=\"in progress\" sort=\"2\" objectID=\"" + doc
				+ "\" statusOfObjectID=\"" + first + "\" publicationID=\"\"/>\n</rows>", f(xml, "xmlresult"));
	}

	@Test
	void setStatusOfObjectChecksTheStateTheObjectAndTheOperation() throws Exception {
		String sid = login();
		String doc = id(call("ToDo", sid, "documentInsertUpdate", "label", "Checked"));
		// A state id with no row for the entity is named in the error, as are an object id with no
		// row and an unknown entity below.
		assertEquals("Status '99' of puc_document not found.", f(w(sid, "setStatusOfObject", "keynameOfEntity", "puc_document", "statusID", "99", "objectID", doc), "errorMessage"));
		assertEquals("Object '777777' of puc_document not found.", f(w(sid, "setStatusOfObject", "keynameOfEntity", "puc_document", "statusID", "1", "objectID", "777777"), "errorMessage"));
		assertEquals("Unknown entity 'users'.", f(w(sid, "setStatusOfObject", "keynameOfEntity", "users", "statusID", "1", "objectID", doc), "errorMessage"));
		// An operation name the servlet does not know yields resultCode -1.
		assertEquals("-1", f(w(sid, "noSuchOperation"), "resultCode"));
	}
}
