package com.cydavik.ccnoc.common.ojb;

import java.sql.Statement;

import org.apache.ojb.broker.metadata.MetadataManager;
import org.apache.ojb.broker.query.Criteria;

/**
 * The test model of a caller: merges the mapping of Fruit and Basket into OJB's metadata and
 * makes their tables on the thread's broker.
 */
public final class TestModel
{
	private static boolean m_merged = false;

	private TestModel()
	{
	}

	/**
	 * Merges the mapping once, and makes the tables that are missing.
	 *
	 * @throws Exception when the mapping or the DDL fails.
	 */
	public static synchronized void create() throws Exception
	{
		if (! m_merged)
		{
			MetadataManager mm = MetadataManager.getInstance();
			mm.mergeDescriptorRepository(mm.readDescriptorRepository(
					TestModel.class.getResourceAsStream("/test-repository.xml")));
			m_merged = true;
		}
		execute("CREATE TABLE IF NOT EXISTS BASKET (ID INTEGER PRIMARY KEY, LABEL VARCHAR(100))");
		execute("CREATE TABLE IF NOT EXISTS FRUIT (ID INTEGER PRIMARY KEY, NAME VARCHAR(100), BASKET_ID INTEGER)");
	}

	/**
	 * Ends any transaction left open on the thread without keeping its work, then deletes every
	 * row of the model.
	 *
	 * @throws Exception when it fails.
	 */
	public static void clean() throws Exception
	{
		OjbUtils.TransactionKey tx = OjbUtils.beginTransaction();
		tx.abort();
		tx.close();
		OjbUtils.deleteAll(Fruit.class);
		OjbUtils.deleteAll(Basket.class);
	}

	/**
	 * Returns the criteria for fruits of a name.
	 *
	 * @param name Name.
	 *
	 * @return Criteria.
	 */
	public static Criteria named(String name)
	{
		Criteria crit = new Criteria();
		crit.addEqualTo("name", name);
		return crit;
	}

	/**
	 * Returns criteria that match every object, ordered by id.
	 *
	 * @return Criteria.
	 */
	public static Criteria byId()
	{
		Criteria crit = new Criteria();
		crit.addOrderByAscending("id");
		return crit;
	}

	/**
	 * Returns the names of fruits, separated by spaces.
	 *
	 * @param fruits Fruits.
	 *
	 * @return Names.
	 */
	public static String names(Fruit[] fruits)
	{
		StringBuilder names = new StringBuilder();
		for (Fruit fruit : fruits)
			names.append(names.length() == 0 ? "" : " ").append(fruit.getName());
		return names.toString();
	}

	/**
	 * Runs one DDL statement on the connection of the thread's broker.
	 *
	 * @param sql Statement.
	 *
	 * @throws Exception when it fails.
	 */
	public static void execute(String sql) throws Exception
	{
		Statement statement = OpenKimonoOjbUtils.broker().serviceConnectionManager().getConnection().createStatement();
		try
		{
			statement.execute(sql);
		}
		finally
		{
			statement.close();
		}
	}
}
