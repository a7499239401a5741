package com.cydavik.ccnoc.common.ojb;

/**
 * Test model: a basket that fruits refer to. Mapped in test-repository.xml.
 */
public class Basket implements Persistent
{
	private Integer id;
	private String label;

	/**
	 * Constructs an empty basket, as OJB does when it reads one.
	 */
	public Basket()
	{
	}

	/**
	 * Constructs a basket to store.
	 *
	 * @param label Label.
	 */
	public Basket(String label)
	{
		this.label = label;
	}

	/**
	 * {@inheritDoc}
	 */
	public Integer getId()
	{ return id; }

	/**
	 * Returns the label.
	 *
	 * @return Label.
	 */
	public String getLabel()
	{ return label; }
}
