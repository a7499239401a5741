package com.cydavik.ccnoc.common.java.util;

/**
 * An immutable pair of a key and a value.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class Pair<K, V>
{
	private final K _key;
	private final V _value;

	/**
	 * Constructs the pair.
	 *
	 * @param key Key.
	 * @param value Value.
	 */
	public Pair(K key, V value)
	{
		_key = key;
		_value = value;
	}

	/**
	 * Returns the key.
	 *
	 * @return Key.
	 */
	public K getKey()
	{
		return _key;
	}

	/**
	 * Returns the value.
	 *
	 * @return Value.
	 */
	public V getValue()
	{
		return _value;
	}
}
