/*
 * Encodes DPObjects to bytes, reads them back and decodes them into model classes, checking
 * fields, missing-key defaults and edits. wire gives each built object the byte round trip before
 * it is read, as the app would receive it. PAIR_LIST decodes a ResultList whose items go through
 * Pair's decoder. An archive of the wrong class is rejected, and a bare array is archived with
 * Archiver and read back with Unarchiver.
 */
package com.dianping.archive;

import static org.junit.Assert.*;

import com.dianping.model.Category;
import com.dianping.model.Pair;
import com.dianping.model.Region;
import com.dianping.model.ResultList;

import org.junit.Test;

public class ArchiveTest {

	/** What an archive says once written to bytes and read back, as the app gets it. */
	private static DPObject wire(DPObject o) {
		byte[] b = o.toByteArray();
		return new DPObject(b, 0, b.length);
	}

	/**
	 * createInstance returns a ResultList only when the archive's class code equals hash16 of
	 * "ResultList", and null otherwise. The anonymous subclass supplies Pair.DECODER for the List
	 * items. createArray builds a generic array that Java cannot create directly, hence the
	 * unchecked cast.
	 */
	private static final DecodingFactory<ResultList<Pair>> PAIR_LIST = new DecodingFactory<ResultList<Pair>>() {
		@Override
		public ResultList<Pair> createInstance(int protocolCode) {
			return protocolCode != Archiver.hash16("ResultList") ? null : new ResultList<Pair>() {
				@Override
				public DecodingFactory<Pair> listDecodingFactory() {
					return Pair.DECODER;
				}
			};
		}

		@Override
		@SuppressWarnings("unchecked")
		public ResultList<Pair>[] createArray(int size) {
			return new ResultList[size];
		}
	};

	@Test
	public void resultListOfPairsIsReadByTheModelDecoders() throws ArchiveException {
		// No assertion reads the "Unknown" field. The List holds a Pair, a Category and a null,
		// which decode to three slots: the Pair, then null for the Category, then null.
		DPObject list = new DPObject("ResultList").edit().putInt("RecordCount", 40).putInt("StartIndex", 20)
				.putInt("NextStartIndex", 25).putBoolean("IsEnd", false).putString("QueryID", "q1")
				.putObject("Unknown", new DPObject("Pair").edit().putArray("List", new DPObject[] { new DPObject() }).generate())
				.putArray("List", new DPObject[] {
						new DPObject("Pair").edit().putString("ID", "7").putString("Name", "KTV").putInt("Type", 2).generate(),
						new DPObject("Category").edit().putInt("ID", 1).generate(), null })
				.generate();
		ResultList<Pair> r = wire(list).decodeToObject(PAIR_LIST);
		assertEquals(40, r.recordCount());
		assertEquals(20, r.startIndex());
		assertEquals(25, r.nextStartIndex());
		assertEquals("q1", r.queryId());
		// EmptyMsg is never put, so it reads null; IsEnd is put but never checked.
		assertNull(r.emptyMsg());
		assertEquals(3, r.list().length);
		assertEquals(new Pair("7", "KTV", 2), r.list()[0]);
		assertNull("an item of another class", r.list()[1]);
		assertNull(r.list()[2]);
	}

	@Test
	public void categoryAndRegionAreReadByTheirDecoders() throws ArchiveException {
		Category c = wire(new DPObject("Category").edit().putInt("ID", 10).putString("Name", "美食").putInt("ParentID", 1)
				.putInt("Distance", 0).putString("SearchPara", "c=10").putInt("Count", 3).generate())
				.decodeToObject(Category.DECODER);
		// toString joins ID and Name as "ID : Name", here "10 : 美食".
		assertEquals("10 : 美食", c.toString());
		assertEquals(1, c.parentId());
		assertEquals("a decoded distance of 0 reads back as 500", 500, c.distance());
		assertEquals("c=10", c.searchPara());
		assertEquals(3, c.count());

		Region r = wire(new DPObject("Region").edit().putInt("ID", 5).putString("Name", "朝阳区").putDouble("Lat", 39.92)
				.putDouble("Lng", 116.44).generate()).decodeToObject(Region.DECODER);
		assertEquals("5 : 朝阳区", r.toString());
		assertEquals(39.92, r.getLat(), 0);
		assertEquals(116.44, r.getLng(), 0);

		try {
			// No round trip is needed here: decoding a "Region" with the Category decoder throws
			// ArchiveException.
			new DPObject("Region").decodeToObject(Category.DECODER);
			fail("a Region is no Category");
		} catch (ArchiveException expected) {
		}
	}

	@Test
	public void gettersReadNestedObjectsArraysAndDefaults() throws ArchiveException {
		DPObject shop = new DPObject("Shop").edit().putString("Name", "店").putTime("Time", 1234567890123L).generate();
		DPObject deal = wire(new DPObject("Deal").edit().putObject("Shop", shop).putArray("Shops", new DPObject[] { shop })
				.putStringArray("Photos", new String[] { "a", "b" }).putIntArray("Ids", new int[] { 3, 4 })
				.putStringArray("None", new String[0]).putDouble("Price", 9.5).putBoolean("Valid", true).generate());
		assertTrue(deal.isClass("Deal"));
		assertFalse(deal.isClass("Shop"));
		assertTrue(deal.getObject("Shop").isClass("Shop"));
		assertEquals("店", deal.getObject("Shop").getString("Name"));
		assertEquals(1234567890123L, deal.getArray("Shops")[0].getTime("Time"));
		assertArrayEquals(new String[] { "a", "b" }, deal.getStringArray("Photos"));
		assertArrayEquals(new int[] { 3, 4 }, deal.getIntArray("Ids"));
		// An empty string array comes back as a zero-length array, not null.
		assertEquals(0, deal.getStringArray("None").length);
		assertEquals(9.5, deal.getDouble("Price"), 0);
		assertTrue(deal.getBoolean("Valid"));
		assertFalse(deal.contains("Missing"));
		// Missing keys read as null for strings and arrays, 0 for ints and false for booleans.
		assertNull(deal.getString("Missing"));
		assertNull(deal.getArray("Missing"));
		assertEquals(0, deal.getInt("Missing"));
		assertFalse(deal.getBoolean("Missing"));

		// edit works on a copy, so removing Shop and adding Count leaves deal's own Shop in place.
		DPObject edited = deal.edit().remove("Shop").putInt("Count", 2).generate();
		assertNull(edited.getObject("Shop"));
		assertEquals(2, edited.getInt("Count"));
		assertNotNull("the original is unchanged", deal.getObject("Shop"));

		// readValue on the archived bytes of an array returns a DPObject[].
		Object answer = new Unarchiver(Archiver.toBytes(new DPObject[] { shop })).readValue();
		assertEquals("店", ((DPObject[]) answer)[0].getString("Name"));
	}
}
