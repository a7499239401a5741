package com.cydavik.ccnoc.common.ojb;

/**
 * Test model: a fruit, with a reference to its basket that OJB does not load with it. Mapped in
 * test-repository.xml.
 */
public class Fruit implements Persistent
{
	private Integer id;
	private String name;
	private Integer basketId;
	private Basket basket;

	/**
	 * Constructs an empty fruit, as OJB does when it reads one.
	 */
	public Fruit()
	{
	}

	/**
	 * Constructs a fruit to store.
	 *
	 * @param name Name.
	 * @param basket Basket it lies in, or <code>null</code>; only its id is kept.
	 */
	public Fruit(String name, Basket basket)
	{
		this.name = name;
		this.basketId = basket == null ? null : basket.getId();
	}

	/**
	 * {@inheritDoc}
	 */
	public Integer getId()
	{ return id; }

	/**
	 * Returns the name.
	 *
	 * @return Name.
	 */
	public String getName()
	{ return name; }

	/**
	 * Sets the name.
	 *
	 * @param name Name.
	 */
	public void setName(String name)
	{ this.name = name; }

	/**
	 * Returns the basket, once OJB has loaded it.
	 *
	 * @return Basket or <code>null</code>.
	 */
	public Basket getBasket()
	{ return basket; }
}
