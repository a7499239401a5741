/*
 * Exercises OjbUtils, which works on a broker and transaction bound to the calling thread rather
 * than on one passed in, together with OpenKimonoOjbUtils, which hands that broker out. setUp
 * makes the tables; tearDown aborts whatever transaction a failed test left open on the thread and
 * deletes every row, so no test sees another's data. The helpers build a criteria that crosses the
 * basket reference and count every fruit. The tests pin down transaction endings, paging, outer
 * joins, modification kinds, per-thread distinct and argument checks.
 */
package com.cydavik.ccnoc.common.ojb;

import static org.junit.Assert.*;

import com.cydavik.ccnoc.common.java.PersistenceException;

import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.util.ObjectModification;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of OjbUtils and OpenKimonoOjbUtils on the thread's own broker and transaction.
 */
public class OjbUtilsTest
{
	@Before
	public void setUp() throws Exception
	{
		TestModel.create();
	}

	@After
	public void tearDown() throws Exception
	{
		TestModel.clean();
	}

	/**
	 * Fruits in the big basket or of the name: the outer join keeps those without a basket.
	 */
	private static Criteria inBigOr(String name)
	{
		// The path basket.label reaches through the reference; without an outer join, fruits that
		// have no basket fall out even when their name matches.
		Criteria inBig = new Criteria();
		inBig.addEqualTo("basket.label", "big");
		inBig.addOrCriteria(TestModel.named(name));
		return inBig;
	}

	private static int fruits() throws Exception
	{
		return OjbUtils.getCount(Fruit.class, new Criteria());
	}

	@Test
	public void abortDiscardsCommitKeepsAndCloseCommitsTheThreadsTransaction() throws Exception
	{
		OjbUtils.TransactionKey tx = OjbUtils.beginTransaction();
		OjbUtils.store(new Fruit("apple", null));
		// A store inside the transaction is already visible to reads on the same thread.
		assertEquals(1, fruits());
		tx.abort();
		// Close after abort keeps nothing.
		tx.close();
		assertEquals(0, fruits());

		tx = OjbUtils.beginTransaction();
		OjbUtils.store(new Fruit("pear", null));
		tx.commit();
		// Abort after commit does not undo the commit, so the count rises to 1.
		tx.abort();
		tx.close();
		assertEquals(1, fruits());

		tx = OjbUtils.beginTransaction();
		OjbUtils.store(new Fruit("plum", null));
		// Close with neither commit nor abort commits, bringing the count to 2.
		tx.close();
		assertEquals(2, fruits());
	}

	@Test
	public void aFailedStoreOrDeleteOutsideATransactionKeepsNoneOfItsWork() throws Exception
	{
		Fruit apple = new Fruit("apple", null);
		try
		{
			// Outside a transaction a batch is all or nothing: the valid apple is lost with the
			// 105-character name.
			OjbUtils.store(new Fruit[] { apple, new Fruit("apple".repeat(21), null) });
			fail("a name longer than its column was stored");
		}
		catch (PersistenceException expected)
		{
		}
		assertEquals(0, fruits());

		OjbUtils.store(apple);
		try
		{
			// The string has no mapping, so the whole delete fails and apple stays.
			OjbUtils.delete(new Object[] { apple, "not mapped" });
			fail("an object with no mapping was deleted");
		}
		catch (PersistenceException expected)
		{
		}
		assertEquals(1, fruits());
	}

	@Test
	public void storesAnObjectAndGetsItBackById() throws Exception
	{
		Fruit apple = new Fruit("apple", null);
		OjbUtils.store(apple);

		Fruit found = (Fruit)OjbUtils.get(Fruit.class, apple.getId());
		assertEquals("apple", found.getName());
		// No fruit has the next id, so get returns null rather than throwing.
		assertNull(OjbUtils.get(Fruit.class, apple.getId() + 1));
	}

	@Test
	public void getsOneObjectByCriteria() throws Exception
	{
		OjbUtils.store(new Fruit[] { new Fruit("apple", null), new Fruit("pear", null) });

		assertEquals("pear", OjbUtils.get(Fruit.class, TestModel.named("pear")).getName());
		assertNull(OjbUtils.get(Fruit.class, TestModel.named("plum")));
	}

	@Test
	public void getsTypedArraysWithJoinsAndPages() throws Exception
	{
		Basket basket = new Basket("big");
		OjbUtils.store(basket);
		OjbUtils.store(new Fruit[] { new Fruit("apple", basket), new Fruit("pear", basket), new Fruit("plum", null) });

		Fruit[] all = OjbUtils.getArray(Fruit.class, TestModel.byId());
		assertEquals("apple pear plum", TestModel.names(all));
		// No match gives an empty array, not null.
		assertEquals(0, OjbUtils.getArray(Fruit.class, TestModel.named("fig")).length);

		Criteria plumOrInBig = inBigOr("plum");
		plumOrInBig.addOrderByAscending("id");
		// -1 for both limit and offset means no paging; the basket path joins outer, so plum
		// without a basket is kept.
		assertEquals("apple pear plum", TestModel.names(OjbUtils.getArray(Fruit.class, plumOrInBig, new String[] { "basket" }, -1, -1)));

		// First int is the limit, second the offset: limit 2 gives apple pear, offset 1 gives pear
		// plum, both together give pear.
		assertEquals("apple pear", TestModel.names(OjbUtils.getArray(Fruit.class, TestModel.byId(), new String[0], 2, -1)));
		assertEquals("pear plum", TestModel.names(OjbUtils.getArray(Fruit.class, TestModel.byId(), new String[0], -1, 1)));
		assertEquals("pear", TestModel.names(OjbUtils.getArray(Fruit.class, TestModel.byId(), new String[0], 1, 1)));
	}

	@Test
	public void countsWithAndWithoutJoins() throws Exception
	{
		Basket basket = new Basket("big");
		OjbUtils.store(basket);
		OjbUtils.store(new Fruit[] { new Fruit("apple", basket), new Fruit("pear", null) });

		assertEquals(2, OjbUtils.getCount(Fruit.class, new Criteria()));
		// With the outer join path, pear without a basket counts; without it only apple does.
		assertEquals(2, OjbUtils.getCount(Fruit.class, inBigOr("pear"), new String[] { "basket" }));
		assertEquals(1, OjbUtils.getCount(Fruit.class, inBigOr("pear")));
	}

	@Test
	public void storesOneOrManyWithOrWithoutAModification() throws Exception
	{
		Fruit apple = new Fruit("apple", null);
		OjbUtils.store(apple, ObjectModification.INSERT);
		OjbUtils.store(new Fruit[] { new Fruit("pear", null), new Fruit("plum", null) }, ObjectModification.INSERT);
		assertEquals(3, fruits());

		apple.setName("fig");
		OjbUtils.store(apple, ObjectModification.UPDATE);
		assertEquals(1, OjbUtils.getCount(Fruit.class, TestModel.named("fig")));
		apple.setName("kiwi");
		// The array store without a modification updates the stored apple in place instead of
		// adding a row, so the count stays 3.
		OjbUtils.store(new Fruit[] { apple });
		assertEquals(1, OjbUtils.getCount(Fruit.class, TestModel.named("kiwi")));
		assertEquals(3, fruits());
		// An UPDATE of an object never stored inserts nothing.
		OjbUtils.store(new Fruit("lime", null), ObjectModification.UPDATE);
		assertEquals(3, fruits());
	}

	@Test
	public void deletesAnObjectAnArrayWhatMatchesAndAll() throws Exception
	{
		Fruit apple = new Fruit("apple", null);
		Fruit pear = new Fruit("pear", null);
		Fruit plum = new Fruit("plum", null);
		OjbUtils.store(new Fruit[] { apple, pear, plum, new Fruit("fig", null), new Fruit("kiwi", null) });

		OjbUtils.delete(apple);
		OjbUtils.delete(new Fruit[] { pear, plum });
		assertEquals("fig kiwi", TestModel.names(OjbUtils.getArray(Fruit.class, TestModel.byId())));
		OjbUtils.delete(Fruit.class, TestModel.named("fig"));
		assertEquals("kiwi", TestModel.names(OjbUtils.getArray(Fruit.class, TestModel.byId())));
		OjbUtils.deleteAll(Fruit.class);
		assertEquals(0, fruits());
	}

	@Test
	public void retrievesReferencesNotLoadedWithTheObject() throws Exception
	{
		Basket basket = new Basket("big");
		OjbUtils.store(basket);
		Fruit apple = new Fruit("apple", basket);
		OjbUtils.store(apple);

		Fruit found = OjbUtils.get(Fruit.class, TestModel.named("apple"));
		// The basket stays null until its references are retrieved explicitly.
		assertNull(found.getBasket());
		OjbUtils.retrieveAllReferences(found);
		assertEquals("big", found.getBasket().getLabel());
	}

	@Test
	public void distinctIsPerThreadAndCopiedByThreadsCreatedLater() throws Exception
	{
		assertTrue(OjbUtils.usingDistinct());
		OjbUtils.useDistinct(false);
		try
		{
			assertFalse(OjbUtils.usingDistinct());
			// Starts true, so a false here can only come from the new thread reading false.
			final boolean[] seen = new boolean[] { true };
			Thread later = new Thread()
			{
				public void run()
				{
					seen[0] = OjbUtils.usingDistinct();
				}
			};
			later.start();
			later.join();
			assertFalse(seen[0]);
		}
		finally
		{
			// Restored in finally so the rest of this thread keeps the default.
			OjbUtils.useDistinct(true);
		}
		assertTrue(OjbUtils.usingDistinct());
	}

	@Test
	public void openKimonoHandsOutTheBrokerOfTheThreadsTransaction() throws Exception
	{
		OjbUtils.TransactionKey tx = OjbUtils.beginTransaction();
		PersistenceBroker broker = OpenKimonoOjbUtils.broker();
		// The broker is the one carrying the thread's open transaction and stays the same instance
		// across calls.
		assertTrue(broker.isInTransaction());
		OjbUtils.store(new Fruit("apple", null));
		assertSame(broker, OpenKimonoOjbUtils.broker());
		// Counting through that broker sees the uncommitted apple; the abort then leaves none.
		assertEquals(1, ByobOjbUtils.getCount(broker, Fruit.class, new Criteria(), new String[0]));
		tx.abort();
		tx.close();
		assertEquals(0, fruits());
	}

	@Test
	public void refusesNullArgumentsAndAnEmptyArrayToStore() throws Exception
	{
		// Here an empty array is refused along with null, unlike ByobOjbUtils.store.
		Object[] calls = new Object[] { null, new Fruit[0] };
		for (Object argument : calls)
		{
			try
			{
				OjbUtils.store((Object[])argument);
				fail("store accepted " + argument);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
		try
		{
			OjbUtils.store((Object)null, ObjectModification.INSERT);
			fail("store accepted null");
		}
		catch (IllegalArgumentException expected)
		{
		}
		try
		{
			OjbUtils.delete((Object)null);
			fail("delete accepted null");
		}
		catch (IllegalArgumentException expected)
		{
		}
		try
		{
			OjbUtils.deleteAll(null);
			fail("deleteAll accepted null");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
