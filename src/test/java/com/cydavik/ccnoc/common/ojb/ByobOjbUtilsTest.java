/*
 * Exercises ByobOjbUtils on brokers the test supplies itself, the queue that OjbUtils.store feeds
 * while the committer thread is switched on, how failures reach the caller and the log, and which
 * arguments are refused. setUp makes the tables and opens one shared broker that the count helper
 * and direct stores use; tearDown closes it and empties the model. The committer mode is static
 * state, so each test switches it off again in a finally block before anything else stores.
 */
package com.cydavik.ccnoc.common.ojb;

import static org.junit.Assert.*;

import com.cydavik.ccnoc.common.java.PersistenceException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.ojb.broker.PBKey;
import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.PersistenceBrokerException;
import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.util.ObjectModification;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of ByobOjbUtils on a broker the caller brings, the store queue, and failures.
 */
public class ByobOjbUtilsTest
{
	private PersistenceBroker broker;

	@Before
	public void setUp() throws Exception
	{
		TestModel.create();
		broker = ByobOjbUtils.broker();
	}

	@After
	public void tearDown() throws Exception
	{
		broker.close();
		// The failure test drops BASKET, so the tables are made again before clean, whose
		// deleteAll of Basket needs that table.
		TestModel.create();
		TestModel.clean();
	}

	private int count(Criteria crit) throws Exception
	{
		// The empty array names no reference path, so the count runs on Fruit alone.
		return ByobOjbUtils.getCount(broker, Fruit.class, crit, new String[0]);
	}

	@Test
	public void runsEveryJobOnABrokerTheCallerBrings() throws Exception
	{
		// Every call below receives this broker explicitly; the counts through the shared broker
		// show that its work is visible outside it.
		PersistenceBroker own = ByobOjbUtils.broker(new PBKey("cydavik"));
		try
		{
			Fruit apple = new Fruit("apple", null);
			ByobOjbUtils.store(own, apple);
			ByobOjbUtils.store(own, new Fruit[] { new Fruit("pear", null), new Fruit("plum", null) }, ObjectModification.INSERT);

			assertEquals("apple", ((Fruit)ByobOjbUtils.get(own, Fruit.class, apple.getId())).getName());
			assertEquals("pear", ByobOjbUtils.get(own, Fruit.class, TestModel.named("pear")).getName());
			// Limit 1, offset 1 over the id order apple, pear, plum skips apple and returns only
			// pear.
			Fruit[] page = ByobOjbUtils.getArray(own, Fruit.class, TestModel.byId(), new String[0], 1, 1);
			assertEquals("pear", page[0].getName());
			assertEquals(3, ByobOjbUtils.getCount(own, Fruit.class, new Criteria(), new String[0]));

			ByobOjbUtils.delete(own, apple);
			ByobOjbUtils.delete(own, Fruit.class, TestModel.named("pear"));
			assertEquals(1, count(new Criteria()));
			ByobOjbUtils.deleteAll(own, Fruit.class);
			assertEquals(0, count(new Criteria()));
		}
		finally
		{
			own.close();
		}
		// Opening the broker must succeed; only the first query on it has to fail, which proves
		// the key's user and password are the ones used.
		PersistenceBroker refused = ByobOjbUtils.broker(new PBKey("cydavik", "cydavik", "wrong password"));
		try
		{
			ByobOjbUtils.getCount(refused, Fruit.class, new Criteria(), new String[0]);
			fail("the given key's password was not used");
		}
		catch (PersistenceException expected)
		{
		}
		finally
		{
			refused.close();
		}
	}

	@Test
	public void queuedStoresWaitForTheCommitterThreadAndBlockDirectStores() throws Exception
	{
		OjbUtils.useCommitterThread(true);
		try
		{
			OjbUtils.store(new Fruit("queued", null));
		}
		finally
		{
			OjbUtils.useCommitterThread(false);
		}
		// Right after queuing, the row is not in the table yet.
		assertEquals(0, count(TestModel.named("queued")));
		try
		{
			// While an object waits in the queue, a direct store must be refused.
			ByobOjbUtils.store(broker, new Fruit("direct", null));
			fail("a direct store went ahead of the queue");
		}
		catch (PersistenceException expected)
		{
		}

		// The committer flushes once a minute.
		long end = System.currentTimeMillis() + 90000;
		while (count(TestModel.named("queued")) == 0 && System.currentTimeMillis() < end)
			Thread.sleep(250);
		assertEquals(1, count(TestModel.named("queued")));
		// Once the queue has drained, the same direct store succeeds.
		ByobOjbUtils.store(broker, new Fruit("direct", null));
		assertEquals(1, count(TestModel.named("direct")));

		// A flush that fails on one object keeps the others queued, rolled back, for the next one.
		OjbUtils.useCommitterThread(true);
		try
		{
			// "apple" repeated 21 times is 105 characters, more than NAME VARCHAR(100), so only
			// the middle object fails.
			OjbUtils.store(new Fruit[] { new Fruit("apple", null), new Fruit("apple".repeat(21), null), new Fruit("pear", null) });
		}
		finally
		{
			OjbUtils.useCommitterThread(false);
		}
		// The private flush is called by reflection so the test need not wait a minute; invoke
		// would throw if the flush itself threw. Two flushes leave exactly one apple and one pear.
		Method flush = ByobOjbUtils.class.getDeclaredMethod("commitObjects");
		flush.setAccessible(true);
		flush.invoke(null);
		flush.invoke(null);
		assertEquals(1, count(TestModel.named("apple")));
		assertEquals(1, count(TestModel.named("pear")));

		// The static thread must be a daemon so that it does not hold the JVM open.
		Field committer = ByobOjbUtils.class.getDeclaredField("m_committerThread");
		committer.setAccessible(true);
		assertTrue("the committer thread keeps the JVM alive", ((Thread)committer.get(null)).isDaemon());
	}

	@Test
	public void failuresReachTheCallerAsPersistenceExceptionWithTheirCauseAndAreLogged() throws Exception
	{
		final List<LogRecord> records = new ArrayList<LogRecord>();
		// Records of classes in this package reach the handler through the java.util.logging
		// parent chain.
		Logger log = Logger.getLogger("com.cydavik.ccnoc.common.ojb");
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				records.add(record);
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		log.addHandler(handler);
		try
		{
			Basket basket = new Basket("big");
			ByobOjbUtils.store(broker, basket);
			Fruit apple = new Fruit("apple", basket);
			ByobOjbUtils.store(broker, apple);
			// After this, each call below that touches Basket fails at the database.
			TestModel.execute("DROP TABLE BASKET");

			// Four paths, each needing BASKET: get by id, loading a reference, a direct store, and
			// deleteAll.
			for (int call = 0; call < 4; call++)
			{
				// Cleared so that get(0) is the first record of this call.
				records.clear();
				try
				{
					switch (call)
					{
					case 0: OjbUtils.get(Basket.class, basket.getId()); break;
					case 1: OjbUtils.retrieveAllReferences(apple); break;
					case 2: ByobOjbUtils.store(broker, new Basket("small")); break;
					default: OjbUtils.deleteAll(Basket.class);
					}
					fail("call " + call + " succeeded without its table");
				}
				catch (PersistenceException e)
				{
					assertTrue(e.getCause() instanceof PersistenceBrokerException);
				}
				assertEquals(Level.SEVERE, records.get(0).getLevel());
				// The bracketed thread name shows that the error was logged on the caller's
				// thread.
				assertTrue(records.get(0).getMessage().startsWith("[" + Thread.currentThread().getName() + "]"));
			}
		}
		finally
		{
			log.removeHandler(handler);
		}
	}

	@Test
	public void refusesNullsButStoresAnEmptyArray() throws Exception
	{
		// ByobOjbUtils accepts an empty array, whereas OjbUtils.store refuses one.
		ByobOjbUtils.store(broker, new Fruit[0]);
		try
		{
			// The cast selects the single-object overload.
			ByobOjbUtils.store(broker, (Object)null);
			fail("store accepted null");
		}
		catch (IllegalArgumentException expected)
		{
		}
		try
		{
			ByobOjbUtils.store(broker, (Object[])null, ObjectModification.INSERT);
			fail("store accepted a null array");
		}
		catch (IllegalArgumentException expected)
		{
		}
		try
		{
			ByobOjbUtils.deleteAll(broker, null);
			fail("deleteAll accepted null");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
