package com.cydavik.ccnoc.common.ojb;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of OjbUtils on the thread's own broker and transaction.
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
		OjbUtils.deleteAll(Fruit.class);
		OjbUtils.deleteAll(Basket.class);
	}

	@Test
	public void storesAnObjectAndGetsItBackById() throws Exception
	{
		Fruit apple = new Fruit("apple", null);
		OjbUtils.store(apple);

		Fruit found = (Fruit)OjbUtils.get(Fruit.class, apple.getId());
		assertEquals("apple", found.getName());
		assertNull(OjbUtils.get(Fruit.class, apple.getId() + 1));
	}
}
