package com.velmedex.server.ejb.xml.spread.v29;

import com.velmedex.server.exception.ServerException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The spreads of a document, read from the spread XML of version 2.9 that {@code DocumentLocal.getSpreads} gives
 * with the option "xmlversion:2.9":
 *
 * <pre>
 * &lt;spreads&gt;
 *   &lt;spread pagecount="2"&gt;&lt;page sequence="1"/&gt;&lt;page sequence="2"/&gt;&lt;/spread&gt;
 *   ...
 * &lt;/spreads&gt;
 * </pre>
 *
 * The spreads are listed in document order, so a spread's sequence number is its index in {@link #getSpreads()}.
 * Without a pagecount attribute the page count is the number of page elements of the spread; a page without a
 * sequence attribute has the number after the one of the page before it (the first page of the document is 1).
 */
public class DocumentSpreadInfo {

	private final List<SpreadInfo> spreads = new ArrayList<>();

	/** The page sequence numbers of each spread, in the order of {@link #spreads}. */
	private final List<Set<Integer>> pageSequences = new ArrayList<>();

	/**
	 * @param xml the spread XML
	 * @throws ServerException when the XML is missing or cannot be parsed
	 */
	public DocumentSpreadInfo(String xml) throws ServerException {
		org.w3c.dom.Document document;
		try {
			document = parse(xml);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ServerException(-1, this, "The spread XML cannot be parsed: " + e.getMessage(), e);
		}
		int lastPage = 0;
		NodeList spreadElements = document.getElementsByTagName("spread");
		for (int i = 0; i < spreadElements.getLength(); i++) {
			Element spread = (Element) spreadElements.item(i);
			Set<Integer> pages = new HashSet<>();
			int count = 0;
			for (Node child = spread.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element && "page".equals(((Element) child).getTagName())) {
					String sequence = ((Element) child).getAttribute("sequence").trim();
					if (sequence.isEmpty()) {
						lastPage++;
					} else {
						try {
							lastPage = Integer.parseInt(sequence);
						} catch (NumberFormatException e) {
							throw new ServerException(-1, this, "Invalid page sequence '" + sequence + "' in the spread XML.");
						}
					}
					pages.add(lastPage);
					count++;
				}
			}
			String pagecount = spread.getAttribute("pagecount").trim();
			spreads.add(new SpreadInfo(pagecount.isEmpty() ? String.valueOf(count) : pagecount));
			pageSequences.add(pages);
		}
	}

	/**
	 * Parses spread XML securely: no doctype, fatal errors thrown instead of also printed to stderr.
	 *
	 * @return the parsed document
	 */
	public static org.w3c.dom.Document parse(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler());
		return builder.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * @param pageSequenceNo the sequence number of a page in the document (the first page is 1)
	 * @return the index of the spread that holds the page, or -1 (also for a value that is not a number)
	 */
	public int getSpreadSequenceFromPageSequence(String pageSequenceNo) {
		if (pageSequenceNo == null) {
			return -1;
		}
		int page;
		try {
			page = Integer.parseInt(pageSequenceNo.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
		for (int i = 0; i < pageSequences.size(); i++) {
			if (pageSequences.get(i).contains(page)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the spreads in document order
	 */
	public List<SpreadInfo> getSpreads() {
		return spreads;
	}
}
