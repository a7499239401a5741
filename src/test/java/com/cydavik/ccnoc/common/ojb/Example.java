package com.cydavik.ccnoc.common.ojb;

import org.apache.ojb.broker.query.Criteria;

/**
 * The library's start: a caller's part, on the test model. Stores one fruit per name given, then
 * reads, pages, fetches and deletes them through OjbUtils.
 */
public final class Example
{
	private Example()
	{
	}

	/**
	 * Runs the example.
	 *
	 * @param args Names of the fruits to store.
	 */
	public static void main(String[] args)
	{
		if (args.length == 0)
		{
			System.out.println("usage: mvn -q test-compile exec:exec -Dexample.args=\"NAME...\"");
			System.exit(0);
		}
		int status = 0;
		try
		{
			TestModel.create();
			Fruit[] fruits = new Fruit[args.length];
			for (int i = 0; i < args.length; i++)
				fruits[i] = new Fruit(args[i], null);
			OjbUtils.store(fruits);

			Criteria byId = TestModel.byId();
			System.out.println("all: " + TestModel.names(OjbUtils.getArray(Fruit.class, byId)));
			System.out.println("count: " + OjbUtils.getCount(Fruit.class, new Criteria()));
			System.out.println("page (limit 2, offset 1): "
					+ TestModel.names(OjbUtils.getArray(Fruit.class, byId, new String[0], 2, 1)));
			Fruit first = (Fruit)OjbUtils.get(Fruit.class, fruits[0].getId());
			System.out.println("by id " + first.getId() + ": " + first.getName());
			OjbUtils.delete(first);
			System.out.println("count after deleting " + first.getName() + ": "
					+ OjbUtils.getCount(Fruit.class, new Criteria()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			status = 1;
		}
		// Exits with 1 when a call failed.
		System.exit(status);
	}
}
